/*
 * Holds typed references to the views of the view_admin_state layout. That layout is a
 * LinearLayout containing an error card with its text, a notice, an offline text, a retry button
 * and a skeleton container. The inflate overloads inflate the layout and delegate to bind. bind
 * looks up the six children by id in a fixed order and either builds the binding or throws for the
 * first view not found. No visibility or state handling happens here; callers drive these views
 * through the public fields.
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

public final class ViewAdminStateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The card alone is not enough for binding: adminErrorText is a separate required lookup.
   */
  @NonNull
  public final MaterialCardView adminError;

  @NonNull
  public final TextView adminErrorText;

  @NonNull
  public final TextView adminNotice;

  @NonNull
  public final TextView adminOffline;

  @NonNull
  public final MaterialButton adminRetry;

  /**
   * The lookup result is cast to this declared type, so a view with this id but of another class
   * throws a ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final LinearLayout adminSkeleton;

  private ViewAdminStateBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView adminError, @NonNull TextView adminErrorText,
      @NonNull TextView adminNotice, @NonNull TextView adminOffline,
      @NonNull MaterialButton adminRetry, @NonNull LinearLayout adminSkeleton) {
    this.rootView = rootView;
    this.adminError = adminError;
    this.adminErrorText = adminErrorText;
    this.adminNotice = adminNotice;
    this.adminOffline = adminOffline;
    this.adminRetry = adminRetry;
    this.adminSkeleton = adminSkeleton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching; the root is left for the caller to add.
   */
  @NonNull
  public static ViewAdminStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches by itself; the root is added to parent afterwards only when
   * attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ViewAdminStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_admin_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order is admin_error, admin_error_text, admin_notice, admin_offline, admin_retry,
   * admin_skeleton. For example, if only admin_skeleton is missing, five lookups succeed and the
   * sixth breaks out with id equal to R.id.admin_skeleton.
   */
  @NonNull
  public static ViewAdminStateBinding bind(@NonNull View rootView) {
    @SuppressWarnings("unused") int id;
    missingId: {
      id = R.id.admin_error;
      MaterialCardView adminError = ViewBindings.findChildViewById(rootView, id);
      if (adminError == null) {
        break missingId;
      }

      id = R.id.admin_error_text;
      TextView adminErrorText = ViewBindings.findChildViewById(rootView, id);
      if (adminErrorText == null) {
        break missingId;
      }

      id = R.id.admin_notice;
      TextView adminNotice = ViewBindings.findChildViewById(rootView, id);
      if (adminNotice == null) {
        break missingId;
      }

      id = R.id.admin_offline;
      TextView adminOffline = ViewBindings.findChildViewById(rootView, id);
      if (adminOffline == null) {
        break missingId;
      }

      id = R.id.admin_retry;
      MaterialButton adminRetry = ViewBindings.findChildViewById(rootView, id);
      if (adminRetry == null) {
        break missingId;
      }

      id = R.id.admin_skeleton;
      LinearLayout adminSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (adminSkeleton == null) {
        break missingId;
      }

      // The root is cast here, so a root of another ViewGroup type that holds all six children
      // fails with a ClassCastException at this point.
      return new ViewAdminStateBinding((LinearLayout) rootView, adminError, adminErrorText,
          adminNotice, adminOffline, adminRetry, adminSkeleton);
    }
    // Resource name for the message, for example "com.cynotro.alfred:id/admin_retry".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
