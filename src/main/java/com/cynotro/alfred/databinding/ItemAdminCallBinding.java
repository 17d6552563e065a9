/*
 * Binds the admin call card layout: a card holding an action button, several text views and a
 * Space. inflate creates the tree from R.layout.item_admin_call, attaching it to the parent only
 * when asked, and bind looks up each child in turn, builds the binding when all are present, and
 * otherwise throws naming the first one absent.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemAdminCallBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton callAction;

  @NonNull
  public final MaterialCardView callCard;

  @NonNull
  public final TextView callChip;

  @NonNull
  public final TextView callHint;

  @NonNull
  public final TextView callMeta;

  /**
   * A Space has no content of its own, yet it is required like the others: bind fails if call_pad
   * is absent.
   */
  @NonNull
  public final Space callPad;

  @NonNull
  public final TextView callWho;

  private ItemAdminCallBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton callAction, @NonNull MaterialCardView callCard,
      @NonNull TextView callChip, @NonNull TextView callHint, @NonNull TextView callMeta,
      @NonNull Space callPad, @NonNull TextView callWho) {
    this.rootView = rootView;
    this.callAction = callAction;
    this.callCard = callCard;
    this.callChip = callChip;
    this.callHint = callHint;
    this.callMeta = callMeta;
    this.callPad = callPad;
    this.callWho = callWho;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdminCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdminCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left out of inflate so the layout root, not the parent, is returned for bind;
    // with attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.item_admin_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdminCallBinding bind(@NonNull View rootView) {
    int id;
    // Six lookups run in order and the first null breaks out with id set to it; if call_chip and
    // call_who are both missing, only call_chip is reported.
    missingId: {
      id = R.id.call_action;
      MaterialButton callAction = ViewBindings.findChildViewById(rootView, id);
      if (callAction == null) {
        break missingId;
      }

      // The card is the root itself, taken by cast rather than a search, so callCard and rootView
      // are the same object.
      MaterialCardView callCard = (MaterialCardView) rootView;

      id = R.id.call_chip;
      TextView callChip = ViewBindings.findChildViewById(rootView, id);
      if (callChip == null) {
        break missingId;
      }

      id = R.id.call_hint;
      TextView callHint = ViewBindings.findChildViewById(rootView, id);
      if (callHint == null) {
        break missingId;
      }

      id = R.id.call_meta;
      TextView callMeta = ViewBindings.findChildViewById(rootView, id);
      if (callMeta == null) {
        break missingId;
      }

      id = R.id.call_pad;
      Space callPad = ViewBindings.findChildViewById(rootView, id);
      if (callPad == null) {
        break missingId;
      }

      id = R.id.call_who;
      TextView callWho = ViewBindings.findChildViewById(rootView, id);
      if (callWho == null) {
        break missingId;
      }

      return new ItemAdminCallBinding((MaterialCardView) rootView, callAction, callCard, callChip,
          callHint, callMeta, callPad, callWho);
    }
    // Only a break reaches this point; getResourceName turns the failed id into its full name for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
