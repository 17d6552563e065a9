/*
 * Wraps the admin home screen layout: a swipe-refresh container, a RecyclerView of cards, a banner
 * container, a card strip with its item container, and the shared header and state sections.
 * inflate builds the tree from R.layout.fragment_admin_home and passes its root to bind. bind
 * resolves each child by id and binds the included sections through their own binding classes. It
 * constructs the object only when nothing is missing.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.card.MaterialCardView;

public final class FragmentAdminHomeBinding implements ViewBinding {
  /**
   * Shares its object with adminHomeRoot, as both come from the one view passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout adminBanners;

  @NonNull
  public final RecyclerView adminCards;

  @NonNull
  public final LinearLayout adminHomeRoot;

  @NonNull
  public final SwipeRefreshLayout adminRefresh;

  @NonNull
  public final MaterialCardView adminStrip;

  @NonNull
  public final LinearLayout adminStripItems;

  @NonNull
  public final ViewAdminHeaderBinding header;

  @NonNull
  public final ViewAdminStateBinding state;

  private FragmentAdminHomeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout adminBanners, @NonNull RecyclerView adminCards,
      @NonNull LinearLayout adminHomeRoot, @NonNull SwipeRefreshLayout adminRefresh,
      @NonNull MaterialCardView adminStrip, @NonNull LinearLayout adminStripItems,
      @NonNull ViewAdminHeaderBinding header, @NonNull ViewAdminStateBinding state) {
    this.rootView = rootView;
    this.adminBanners = adminBanners;
    this.adminCards = adminCards;
    this.adminHomeRoot = adminHomeRoot;
    this.adminRefresh = adminRefresh;
    this.adminStrip = adminStrip;
    this.adminStripItems = adminStripItems;
    this.header = header;
    this.state = state;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdminHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdminHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent while attaching is done by hand, so bind gets the layout
    // root. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_admin_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdminHomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in alphabetical order of field name. The first null breaks out while id still
      // holds that view's id.
      id = R.id.admin_banners;
      LinearLayout adminBanners = ViewBindings.findChildViewById(rootView, id);
      if (adminBanners == null) {
        break missingId;
      }

      id = R.id.admin_cards;
      RecyclerView adminCards = ViewBindings.findChildViewById(rootView, id);
      if (adminCards == null) {
        break missingId;
      }

      // No lookup here: the root itself is used. The cast runs after the first two lookups, so a
      // missing admin_banners or admin_cards is reported before a wrong root type.
      LinearLayout adminHomeRoot = (LinearLayout) rootView;

      id = R.id.admin_refresh;
      SwipeRefreshLayout adminRefresh = ViewBindings.findChildViewById(rootView, id);
      if (adminRefresh == null) {
        break missingId;
      }

      id = R.id.admin_strip;
      MaterialCardView adminStrip = ViewBindings.findChildViewById(rootView, id);
      if (adminStrip == null) {
        break missingId;
      }

      id = R.id.admin_strip_items;
      LinearLayout adminStripItems = ViewBindings.findChildViewById(rootView, id);
      if (adminStripItems == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The nested header bind can itself throw if the header's own children are missing.
      ViewAdminHeaderBinding binding_header = ViewAdminHeaderBinding.bind(header);

      id = R.id.state;
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      ViewAdminStateBinding binding_state = ViewAdminStateBinding.bind(state);

      return new FragmentAdminHomeBinding((LinearLayout) rootView, adminBanners, adminCards,
          adminHomeRoot, adminRefresh, adminStrip, adminStripItems, binding_header, binding_state);
    }
    // Reached only by a break. For example, a missing admin_strip gives a message ending in its
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
