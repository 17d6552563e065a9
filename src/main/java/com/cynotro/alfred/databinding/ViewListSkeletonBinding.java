/*
 * Wraps the view_list_skeleton layout, whose root LinearLayout is the only view referenced.
 * listSkeleton and getRoot return the same object, and bind does no child lookups, so it cannot
 * fail over a missing id.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cynotro.alfred.R;

public final class ViewListSkeletonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout listSkeleton;

  private ViewListSkeletonBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout listSkeleton) {
    this.rootView = rootView;
    this.listSkeleton = listSkeleton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewListSkeletonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewListSkeletonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_list_skeleton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Rejects a null root explicitly with a NullPointerException carrying "rootView"; a non-null
   * view that is not a LinearLayout fails at the cast below with a ClassCastException.
   */
  @NonNull
  public static ViewListSkeletonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Same view as the root, held under a second name.
    LinearLayout listSkeleton = (LinearLayout) rootView;

    return new ViewListSkeletonBinding((LinearLayout) rootView, listSkeleton);
  }
}
