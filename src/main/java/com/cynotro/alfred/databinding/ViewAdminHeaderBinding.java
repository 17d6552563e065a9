/*
 * Holds typed references to the three children of the view_admin_header layout, a status text, a
 * title text and a button, under a LinearLayout root. inflate builds the layout and passes it to
 * bind. bind looks up each child by id and throws a NullPointerException naming the first one it
 * cannot find.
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

public final class ViewAdminHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView adminHeaderStatus;

  @NonNull
  public final TextView adminTitle;

  @NonNull
  public final MaterialButton adminUp;

  private ViewAdminHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView adminHeaderStatus, @NonNull TextView adminTitle,
      @NonNull MaterialButton adminUp) {
    this.rootView = rootView;
    this.adminHeaderStatus = adminHeaderStatus;
    this.adminTitle = adminTitle;
    this.adminUp = adminUp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, leaving the root unattached for the caller to place.
   */
  @NonNull
  public static ViewAdminHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach off and then adds the root itself when asked; passing true with a null
   * parent fails at addView.
   */
  @NonNull
  public static ViewAdminHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_admin_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks admin_header_status, then admin_title, then admin_up. Because the block is left at the
   * first null, id holds exactly that id when the message is built, so a layout lacking both
   * admin_title and admin_up reports admin_title.
   */
  @NonNull
  public static ViewAdminHeaderBinding bind(@NonNull View rootView) {
    @SuppressWarnings("unused") int id;
    missingId: {
      id = R.id.admin_header_status;
      TextView adminHeaderStatus = ViewBindings.findChildViewById(rootView, id);
      if (adminHeaderStatus == null) {
        break missingId;
      }

      id = R.id.admin_title;
      TextView adminTitle = ViewBindings.findChildViewById(rootView, id);
      if (adminTitle == null) {
        break missingId;
      }

      id = R.id.admin_up;
      MaterialButton adminUp = ViewBindings.findChildViewById(rootView, id);
      if (adminUp == null) {
        break missingId;
      }

      return new ViewAdminHeaderBinding((LinearLayout) rootView, adminHeaderStatus, adminTitle,
          adminUp);
    }
    // Converts the numeric id into its resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
