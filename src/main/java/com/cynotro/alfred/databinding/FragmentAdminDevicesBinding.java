/*
 * Wraps the admin devices screen layout: a swipe-refresh container, two RecyclerViews
 * (devices_list and devices_revoked), a toggle button, a footer text, and the shared header and
 * state sections. inflate builds the tree from R.layout.fragment_admin_devices and passes its root
 * to bind. bind resolves each view by id and wraps the included header and state in their own
 * bindings before constructing the object. The first view not found ends binding with a
 * NullPointerException that names it.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentAdminDevicesBinding implements ViewBinding {
  /**
   * Holds the same object as adminDevicesRoot; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout adminDevicesRoot;

  @NonNull
  public final SwipeRefreshLayout adminRefresh;

  @NonNull
  public final RecyclerView devicesList;

  @NonNull
  public final TextView devicesPairFooter;

  @NonNull
  public final RecyclerView devicesRevoked;

  @NonNull
  public final MaterialButton devicesRevokedToggle;

  @NonNull
  public final ViewAdminHeaderBinding header;

  @NonNull
  public final ViewAdminStateBinding state;

  private FragmentAdminDevicesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout adminDevicesRoot, @NonNull SwipeRefreshLayout adminRefresh,
      @NonNull RecyclerView devicesList, @NonNull TextView devicesPairFooter,
      @NonNull RecyclerView devicesRevoked, @NonNull MaterialButton devicesRevokedToggle,
      @NonNull ViewAdminHeaderBinding header, @NonNull ViewAdminStateBinding state) {
    this.rootView = rootView;
    this.adminDevicesRoot = adminDevicesRoot;
    this.adminRefresh = adminRefresh;
    this.devicesList = devicesList;
    this.devicesPairFooter = devicesPairFooter;
    this.devicesRevoked = devicesRevoked;
    this.devicesRevokedToggle = devicesRevokedToggle;
    this.header = header;
    this.state = state;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdminDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the caller must add getRoot() to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdminDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied through addView rather than the inflater, so bind always receives
    // the layout's own root. A true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_admin_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdminDevicesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException before any child is searched.
      LinearLayout adminDevicesRoot = (LinearLayout) rootView;

      // findChildViewById searches below rootView. id is set first so that the failure path can
      // report which view was missing.
      id = R.id.admin_refresh;
      SwipeRefreshLayout adminRefresh = ViewBindings.findChildViewById(rootView, id);
      if (adminRefresh == null) {
        break missingId;
      }

      id = R.id.devices_list;
      RecyclerView devicesList = ViewBindings.findChildViewById(rootView, id);
      if (devicesList == null) {
        break missingId;
      }

      id = R.id.devices_pair_footer;
      TextView devicesPairFooter = ViewBindings.findChildViewById(rootView, id);
      if (devicesPairFooter == null) {
        break missingId;
      }

      id = R.id.devices_revoked;
      RecyclerView devicesRevoked = ViewBindings.findChildViewById(rootView, id);
      if (devicesRevoked == null) {
        break missingId;
      }

      id = R.id.devices_revoked_toggle;
      MaterialButton devicesRevokedToggle = ViewBindings.findChildViewById(rootView, id);
      if (devicesRevokedToggle == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // header is found as a plain View and then wrapped by its own binding, which runs its own
      // required-view checks.
      ViewAdminHeaderBinding binding_header = ViewAdminHeaderBinding.bind(header);

      id = R.id.state;
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      ViewAdminStateBinding binding_state = ViewAdminStateBinding.bind(state);

      return new FragmentAdminDevicesBinding((LinearLayout) rootView, adminDevicesRoot,
          adminRefresh, devicesList, devicesPairFooter, devicesRevoked, devicesRevokedToggle,
          binding_header, binding_state);
    }
    // getResourceName turns the stored id into a readable name, such as
    // com.cynotro.alfred:id/devices_list, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
