/*
 * Holds typed references to the view_offline_strip layout: the root LinearLayout, also exposed as
 * offlineStrip, plus a retry button and a text view found by id. inflate hands the inflated root
 * to bind. bind resolves the two children and throws a NullPointerException naming the first
 * missing one.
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

public final class ViewOfflineStripBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton offlineRetry;

  @NonNull
  public final LinearLayout offlineStrip;

  @NonNull
  public final TextView offlineText;

  private ViewOfflineStripBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton offlineRetry, @NonNull LinearLayout offlineStrip,
      @NonNull TextView offlineText) {
    this.rootView = rootView;
    this.offlineRetry = offlineRetry;
    this.offlineStrip = offlineStrip;
    this.offlineText = offlineText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent; the caller adds getRoot() to a container.
   */
  @NonNull
  public static ViewOfflineStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOfflineStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_offline_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * offline_retry is checked before offline_text, so a root missing both reports offline_retry.
   * The root cast for offlineStrip sits between the two lookups. A non-LinearLayout root that has
   * offline_retry therefore fails with a ClassCastException before offline_text is checked.
   */
  @NonNull
  public static ViewOfflineStripBinding bind(@NonNull View rootView) {
    @SuppressWarnings("unused") int id;
    missingId: {
      id = R.id.offline_retry;
      MaterialButton offlineRetry = ViewBindings.findChildViewById(rootView, id);
      if (offlineRetry == null) {
        break missingId;
      }

      LinearLayout offlineStrip = (LinearLayout) rootView;

      id = R.id.offline_text;
      TextView offlineText = ViewBindings.findChildViewById(rootView, id);
      if (offlineText == null) {
        break missingId;
      }

      return new ViewOfflineStripBinding((LinearLayout) rootView, offlineRetry, offlineStrip,
          offlineText);
    }
    // The message uses whichever id was assigned last, which is the one whose lookup returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
