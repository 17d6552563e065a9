/*
 * Binds the two views of the item_admin_strip layout: a LinearLayout root that holds a plain view
 * and a text label. inflate builds the layout and defers to bind, which resolves both ids and
 * throws if either is missing.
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

public final class ItemAdminStripBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This field is typed only as View, so callers get no widget-specific methods on it.
   */
  @NonNull
  public final View stripDot;

  @NonNull
  public final TextView stripLabel;

  private ItemAdminStripBinding(@NonNull LinearLayout rootView, @NonNull View stripDot,
      @NonNull TextView stripLabel) {
    this.rootView = rootView;
    this.stripDot = stripDot;
    this.stripLabel = stripLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdminStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdminStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies the root's layout params even though attaching happens in the next step, so
    // parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_admin_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdminStripBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // strip_dot is checked before strip_label, so if both are absent the error names strip_dot.
    missingId: {
      id = R.id.strip_dot;
      View stripDot = ViewBindings.findChildViewById(rootView, id);
      if (stripDot == null) {
        break missingId;
      }

      id = R.id.strip_label;
      TextView stripLabel = ViewBindings.findChildViewById(rootView, id);
      if (stripLabel == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed in is not a LinearLayout, which can happen
      // only after both children were found.
      return new ItemAdminStripBinding((LinearLayout) rootView, stripDot, stripLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
