/*
 * Ties the item_briefing layout to typed fields: a card root, reused as briefingCard, plus two
 * buttons, two text views and a plain view. Callers get an instance either through the static
 * inflate methods or by passing an already inflated root to bind. Both paths end in bind, which
 * resolves every id or throws an error naming the first one that is absent.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Every field is final and set once in the private constructor, so a binding always refers to the
 * views it was created with.
 */
public final class ItemBriefingBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton briefingAck;

  /**
   * This field is not looked up by id; it is the root view itself.
   */
  @NonNull
  public final MaterialCardView briefingCard;

  @NonNull
  public final TextView briefingContent;

  @NonNull
  public final View briefingDot;

  @NonNull
  public final TextView briefingMeta;

  @NonNull
  public final MaterialButton briefingOpen;

  private ItemBriefingBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton briefingAck, @NonNull MaterialCardView briefingCard,
      @NonNull TextView briefingContent, @NonNull View briefingDot, @NonNull TextView briefingMeta,
      @NonNull MaterialButton briefingOpen) {
    this.rootView = rootView;
    this.briefingAck = briefingAck;
    this.briefingCard = briefingCard;
    this.briefingContent = briefingContent;
    this.briefingDot = briefingDot;
    this.briefingMeta = briefingMeta;
    this.briefingOpen = briefingOpen;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBriefingBinding inflate(@NonNull LayoutInflater inflater) {
    // Has no parent, so the root is not attached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBriefingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params here, and attaching is done separately.
    // Passing attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_briefing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBriefingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in the order the fields are declared. If both briefing_meta and briefing_open
    // are missing, the thrown message names briefing_meta.
    missingId: {
      id = R.id.briefing_ack;
      MaterialButton briefingAck = ViewBindings.findChildViewById(rootView, id);
      if (briefingAck == null) {
        break missingId;
      }

      // A root that is not a MaterialCardView throws ClassCastException at this cast, before the
      // remaining ids are checked.
      MaterialCardView briefingCard = (MaterialCardView) rootView;

      id = R.id.briefing_content;
      TextView briefingContent = ViewBindings.findChildViewById(rootView, id);
      if (briefingContent == null) {
        break missingId;
      }

      id = R.id.briefing_dot;
      View briefingDot = ViewBindings.findChildViewById(rootView, id);
      if (briefingDot == null) {
        break missingId;
      }

      id = R.id.briefing_meta;
      TextView briefingMeta = ViewBindings.findChildViewById(rootView, id);
      if (briefingMeta == null) {
        break missingId;
      }

      id = R.id.briefing_open;
      MaterialButton briefingOpen = ViewBindings.findChildViewById(rootView, id);
      if (briefingOpen == null) {
        break missingId;
      }

      return new ItemBriefingBinding((MaterialCardView) rootView, briefingAck, briefingCard,
          briefingContent, briefingDot, briefingMeta, briefingOpen);
    }
    // Converts the failing int id to its resource name so the exception text says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
