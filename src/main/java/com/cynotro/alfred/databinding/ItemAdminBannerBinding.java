/*
 * Binds the admin banner card layout, a card with a text and an action button. inflate creates the
 * tree from R.layout.item_admin_banner and bind finds the button and text under the root, which is
 * itself the card, then builds the binding or throws naming the first view not found.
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

public final class ItemAdminBannerBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton bannerAction;

  /**
   * The root view itself, the same object getRoot returns.
   */
  @NonNull
  public final MaterialCardView bannerCard;

  @NonNull
  public final TextView bannerText;

  private ItemAdminBannerBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton bannerAction, @NonNull MaterialCardView bannerCard,
      @NonNull TextView bannerText) {
    this.rootView = rootView;
    this.bannerAction = bannerAction;
    this.bannerCard = bannerCard;
    this.bannerText = bannerText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdminBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdminBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_admin_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdminBannerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The button is looked up first, so if both it and banner_text are missing, the error names
      // banner_action.
      id = R.id.banner_action;
      MaterialButton bannerAction = ViewBindings.findChildViewById(rootView, id);
      if (bannerAction == null) {
        break missingId;
      }

      // Taken from the root by cast with no search; a root of another type throws
      // ClassCastException.
      MaterialCardView bannerCard = (MaterialCardView) rootView;

      id = R.id.banner_text;
      TextView bannerText = ViewBindings.findChildViewById(rootView, id);
      if (bannerText == null) {
        break missingId;
      }

      return new ItemAdminBannerBinding((MaterialCardView) rootView, bannerAction, bannerCard,
          bannerText);
    }
    // Reached only by a break, with id still holding the failed lookup, whose full resource name
    // goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
