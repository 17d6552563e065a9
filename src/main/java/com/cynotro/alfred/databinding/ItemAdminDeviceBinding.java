/*
 * Holds typed references to the views of the item_admin_device layout, whose card root is also
 * exposed as deviceCard. Both inflate overloads build the layout from resources and pass its root
 * to bind. bind looks up each child by id and throws with the name of the first id it cannot find.
 * Once built, the object only returns the references it was given and never looks views up again.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Instances come only from bind because the constructor is private, so every public field is a
 * view that was actually found.
 */
public final class ItemAdminDeviceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView deviceAdmin;

  /**
   * This is the same object as the private rootView, because bind passes the root cast to
   * MaterialCardView for both.
   */
  @NonNull
  public final MaterialCardView deviceCard;

  @NonNull
  public final TextView deviceLabel;

  @NonNull
  public final LinearLayout devicePills;

  @NonNull
  public final MaterialButton deviceRevoke;

  @NonNull
  public final TextView deviceSeen;

  @NonNull
  public final TextView deviceThis;

  private ItemAdminDeviceBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView deviceAdmin, @NonNull MaterialCardView deviceCard,
      @NonNull TextView deviceLabel, @NonNull LinearLayout devicePills,
      @NonNull MaterialButton deviceRevoke, @NonNull TextView deviceSeen,
      @NonNull TextView deviceThis) {
    this.rootView = rootView;
    this.deviceAdmin = deviceAdmin;
    this.deviceCard = deviceCard;
    this.deviceLabel = deviceLabel;
    this.devicePills = devicePills;
    this.deviceRevoke = deviceRevoke;
    this.deviceSeen = deviceSeen;
    this.deviceThis = deviceThis;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdminDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Has no parent, so the root gets no layout params from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdminDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false still lets the parent supply layout params for the
    // root, and the root is then added by hand. As a result, parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_admin_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdminDeviceBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each lookup sets id before it searches, so after a break id still holds the id that failed.
    // The checks run in field order, so if device_label and device_seen are both absent, the
    // message names device_label.
    missingId: {
      id = R.id.device_admin;
      TextView deviceAdmin = ViewBindings.findChildViewById(rootView, id);
      if (deviceAdmin == null) {
        break missingId;
      }

      // The card needs no lookup because it is the root itself. A root of another type throws
      // ClassCastException here instead of the missing-view error.
      MaterialCardView deviceCard = (MaterialCardView) rootView;

      id = R.id.device_label;
      TextView deviceLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceLabel == null) {
        break missingId;
      }

      id = R.id.device_pills;
      LinearLayout devicePills = ViewBindings.findChildViewById(rootView, id);
      if (devicePills == null) {
        break missingId;
      }

      id = R.id.device_revoke;
      MaterialButton deviceRevoke = ViewBindings.findChildViewById(rootView, id);
      if (deviceRevoke == null) {
        break missingId;
      }

      id = R.id.device_seen;
      TextView deviceSeen = ViewBindings.findChildViewById(rootView, id);
      if (deviceSeen == null) {
        break missingId;
      }

      id = R.id.device_this;
      TextView deviceThis = ViewBindings.findChildViewById(rootView, id);
      if (deviceThis == null) {
        break missingId;
      }

      return new ItemAdminDeviceBinding((MaterialCardView) rootView, deviceAdmin, deviceCard,
          deviceLabel, devicePills, deviceRevoke, deviceSeen, deviceThis);
    }
    // getResourceName turns the int id into its full package:type/entry name, which makes the
    // message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
