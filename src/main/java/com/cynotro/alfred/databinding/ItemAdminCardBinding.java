/*
 * Binds the admin summary card layout: a card with title, summary and alert text views. inflate
 * creates the tree from R.layout.item_admin_card and bind finds the three texts under the root
 * card, building the binding only if all exist and otherwise throwing for the first one not found.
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
import com.google.android.material.card.MaterialCardView;

public final class ItemAdminCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView cardAlert;

  /**
   * The root view itself, so it is the same object getRoot returns.
   */
  @NonNull
  public final MaterialCardView cardRoot;

  @NonNull
  public final TextView cardSummary;

  @NonNull
  public final TextView cardTitle;

  private ItemAdminCardBinding(@NonNull MaterialCardView rootView, @NonNull TextView cardAlert,
      @NonNull MaterialCardView cardRoot, @NonNull TextView cardSummary,
      @NonNull TextView cardTitle) {
    this.rootView = rootView;
    this.cardAlert = cardAlert;
    this.cardRoot = cardRoot;
    this.cardSummary = cardSummary;
    this.cardTitle = cardTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdminCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdminCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_admin_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdminCardBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order with the root cast between them; the first null breaks out with
    // id naming it, so if only card_title is missing, the error names card_title after both
    // earlier lookups succeeded.
    missingId: {
      id = R.id.card_alert;
      TextView cardAlert = ViewBindings.findChildViewById(rootView, id);
      if (cardAlert == null) {
        break missingId;
      }

      // A root that is not a MaterialCardView throws ClassCastException here instead of the
      // missing-view error.
      MaterialCardView cardRoot = (MaterialCardView) rootView;

      id = R.id.card_summary;
      TextView cardSummary = ViewBindings.findChildViewById(rootView, id);
      if (cardSummary == null) {
        break missingId;
      }

      id = R.id.card_title;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      return new ItemAdminCardBinding((MaterialCardView) rootView, cardAlert, cardRoot, cardSummary,
          cardTitle);
    }
    // Reached only by a break: the id of the failed lookup becomes its full resource name for the
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
