/*
 * Binds the fragment_admin_web layout to typed references: a container frame, an error panel with
 * its text and retry button, a linear progress indicator, and the included header. inflate builds
 * the tree and passes its root to bind. bind resolves each ID in turn, stops at the first missing
 * one with an exception naming it, and otherwise returns a binding whose root is also exposed as
 * adminWebRoot.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Backing class for {@code fragment_admin_web.xml}.
 */
public final class FragmentAdminWebBinding implements ViewBinding {
  /**
   * The same object as adminWebRoot; getRoot returns it as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adminWebContainer;

  @NonNull
  public final LinearLayout adminWebError;

  @NonNull
  public final TextView adminWebErrorText;

  @NonNull
  public final LinearProgressIndicator adminWebProgress;

  @NonNull
  public final MaterialButton adminWebRetry;

  @NonNull
  public final LinearLayout adminWebRoot;

  /**
   * A nested binding over the included header view, made from the view with ID header.
   */
  @NonNull
  public final ViewAdminHeaderBinding header;

  /**
   * Only bind calls this, passing the one root view both as rootView and as adminWebRoot.
   */
  private FragmentAdminWebBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout adminWebContainer, @NonNull LinearLayout adminWebError,
      @NonNull TextView adminWebErrorText, @NonNull LinearProgressIndicator adminWebProgress,
      @NonNull MaterialButton adminWebRetry, @NonNull LinearLayout adminWebRoot,
      @NonNull ViewAdminHeaderBinding header) {
    this.rootView = rootView;
    this.adminWebContainer = adminWebContainer;
    this.adminWebError = adminWebError;
    this.adminWebErrorText = adminWebErrorText;
    this.adminWebProgress = adminWebProgress;
    this.adminWebRetry = adminWebRetry;
    this.adminWebRoot = adminWebRoot;
    this.header = header;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdminWebBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdminWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attachToRoot is false so the layout's own root is
    // returned, and attaching is done explicitly below.
    View root = inflater.inflate(R.layout.fragment_admin_web, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdminWebBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so after a break it names the view that was not found.
    int id;
    // Six lookups run in order, and the first null jumps straight to the exception below.
    missingId: {
      id = R.id.admin_web_container;
      FrameLayout adminWebContainer = ViewBindings.findChildViewById(rootView, id);
      if (adminWebContainer == null) {
        break missingId;
      }

      id = R.id.admin_web_error;
      LinearLayout adminWebError = ViewBindings.findChildViewById(rootView, id);
      if (adminWebError == null) {
        break missingId;
      }

      id = R.id.admin_web_error_text;
      TextView adminWebErrorText = ViewBindings.findChildViewById(rootView, id);
      if (adminWebErrorText == null) {
        break missingId;
      }

      id = R.id.admin_web_progress;
      LinearProgressIndicator adminWebProgress = ViewBindings.findChildViewById(rootView, id);
      if (adminWebProgress == null) {
        break missingId;
      }

      id = R.id.admin_web_retry;
      MaterialButton adminWebRetry = ViewBindings.findChildViewById(rootView, id);
      if (adminWebRetry == null) {
        break missingId;
      }

      // The LinearLayout root itself is exposed as `adminWebRoot`.
      LinearLayout adminWebRoot = (LinearLayout) rootView;

      // The root cast just above runs only after the first five lookups succeed, so a root that is
      // not a LinearLayout but also lacks one of those children fails with the missing-ID
      // exception first.
      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      ViewAdminHeaderBinding header_ = ViewAdminHeaderBinding.bind(header);

      // Reached only when all six lookups returned a view.
      return new FragmentAdminWebBinding((LinearLayout) rootView, adminWebContainer, adminWebError,
          adminWebErrorText, adminWebProgress, adminWebRetry, adminWebRoot, header_);
    }
    // getResourceName gives package:type/entry, so a missing admin_web_retry shows up with a name
    // ending in id/admin_web_retry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
