/*
 * Holds typed references to the views of the to-do list screen so callers can reach the chips,
 * search field, card list, refresh wrapper and buttons without repeated id lookups. inflate builds
 * the view tree from R.layout.fragment_todo_list and passes its root to bind. bind finds each
 * required view, wraps the three included sub-layouts in their own binding classes and hands
 * everything to the private constructor. A binding is returned only when every field could be
 * filled, and its fields are final.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentTodoListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Chip chipCategory;

  @NonNull
  public final Chip chipCreated;

  @NonNull
  public final Chip chipDue;

  @NonNull
  public final Chip chipEst;

  @NonNull
  public final Chip chipParty;

  @NonNull
  public final Chip chipPriority;

  @NonNull
  public final ChipGroup modeChips;

  @NonNull
  public final MaterialButton todoBack;

  @NonNull
  public final RecyclerView todoCards;

  @NonNull
  public final MaterialButton todoFab;

  @NonNull
  public final TextView todoHeader;

  @NonNull
  public final ViewOfflineStripBinding todoOffline;

  @NonNull
  public final SwipeRefreshLayout todoRefresh;

  /**
   * bind fills this by casting the root instead of searching for it, so it is the same object
   * getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout todoRoot;

  @NonNull
  public final TextInputEditText todoSearch;

  @NonNull
  public final TextInputLayout todoSearchLayout;

  @NonNull
  public final ViewListSkeletonBinding todoSkeleton;

  @NonNull
  public final ViewStateBinding todoState;

  @NonNull
  public final TextView todoStatus;

  /**
   * Private so that bind is the only way in, and bind calls it only after every lookup came back
   * non-null.
   */
  private FragmentTodoListBinding(@NonNull CoordinatorLayout rootView, @NonNull Chip chipCategory,
      @NonNull Chip chipCreated, @NonNull Chip chipDue, @NonNull Chip chipEst,
      @NonNull Chip chipParty, @NonNull Chip chipPriority, @NonNull ChipGroup modeChips,
      @NonNull MaterialButton todoBack, @NonNull RecyclerView todoCards,
      @NonNull MaterialButton todoFab, @NonNull TextView todoHeader,
      @NonNull ViewOfflineStripBinding todoOffline, @NonNull SwipeRefreshLayout todoRefresh,
      @NonNull CoordinatorLayout todoRoot, @NonNull TextInputEditText todoSearch,
      @NonNull TextInputLayout todoSearchLayout, @NonNull ViewListSkeletonBinding todoSkeleton,
      @NonNull ViewStateBinding todoState, @NonNull TextView todoStatus) {
    this.rootView = rootView;
    this.chipCategory = chipCategory;
    this.chipCreated = chipCreated;
    this.chipDue = chipDue;
    this.chipEst = chipEst;
    this.chipParty = chipParty;
    this.chipPriority = chipPriority;
    this.modeChips = modeChips;
    this.todoBack = todoBack;
    this.todoCards = todoCards;
    this.todoFab = todoFab;
    this.todoHeader = todoHeader;
    this.todoOffline = todoOffline;
    this.todoRefresh = todoRefresh;
    this.todoRoot = todoRoot;
    this.todoSearch = todoSearch;
    this.todoSearchLayout = todoSearchLayout;
    this.todoSkeleton = todoSkeleton;
    this.todoState = todoState;
    this.todoStatus = todoStatus;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTodoListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to turn the root's layout attributes into
    // layout params, so the caller must add the view to a container that supplies its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTodoListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout attributes become params for it, but attaching is
    // always false here so inflate returns the layout root itself, which is what bind needs,
    // rather than the parent.
    View root = inflater.inflate(R.layout.fragment_todo_list, parent, false);
    // When true, parent must be non-null or addView throws a NullPointerException; the view is
    // attached before bind runs, so a later missing-view failure still leaves it in the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTodoListBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after an early exit it names the view that was
    // not found.
    int id;
    // Each lookup sets id, searches under rootView and breaks out of this labeled block on the
    // first null, skipping the rest. For example, if chip_category and chip_created are found but
    // chip_due is not, id is left at R.id.chip_due and the code after the block reports that view.
    missingId: {
      id = R.id.chip_category;
      Chip chipCategory = ViewBindings.findChildViewById(rootView, id);
      if (chipCategory == null) {
        break missingId;
      }

      id = R.id.chip_created;
      Chip chipCreated = ViewBindings.findChildViewById(rootView, id);
      if (chipCreated == null) {
        break missingId;
      }

      id = R.id.chip_due;
      Chip chipDue = ViewBindings.findChildViewById(rootView, id);
      if (chipDue == null) {
        break missingId;
      }

      id = R.id.chip_est;
      Chip chipEst = ViewBindings.findChildViewById(rootView, id);
      if (chipEst == null) {
        break missingId;
      }

      id = R.id.chip_party;
      Chip chipParty = ViewBindings.findChildViewById(rootView, id);
      if (chipParty == null) {
        break missingId;
      }

      id = R.id.chip_priority;
      Chip chipPriority = ViewBindings.findChildViewById(rootView, id);
      if (chipPriority == null) {
        break missingId;
      }

      id = R.id.mode_chips;
      ChipGroup modeChips = ViewBindings.findChildViewById(rootView, id);
      if (modeChips == null) {
        break missingId;
      }

      id = R.id.todo_back;
      MaterialButton todoBack = ViewBindings.findChildViewById(rootView, id);
      if (todoBack == null) {
        break missingId;
      }

      id = R.id.todo_cards;
      RecyclerView todoCards = ViewBindings.findChildViewById(rootView, id);
      if (todoCards == null) {
        break missingId;
      }

      id = R.id.todo_fab;
      MaterialButton todoFab = ViewBindings.findChildViewById(rootView, id);
      if (todoFab == null) {
        break missingId;
      }

      id = R.id.todo_header;
      TextView todoHeader = ViewBindings.findChildViewById(rootView, id);
      if (todoHeader == null) {
        break missingId;
      }

      id = R.id.todo_offline;
      // Included layouts are found as plain views first, then handed to their own binding class so
      // the field exposes the include's inner views.
      View todoOffline = ViewBindings.findChildViewById(rootView, id);
      if (todoOffline == null) {
        break missingId;
      }
      ViewOfflineStripBinding binding_todoOffline = ViewOfflineStripBinding.bind(todoOffline);

      id = R.id.todo_refresh;
      SwipeRefreshLayout todoRefresh = ViewBindings.findChildViewById(rootView, id);
      if (todoRefresh == null) {
        break missingId;
      }

      // Needs no null check since rootView is the argument itself; a root of another type throws
      // ClassCastException here instead of a missing-view error.
      CoordinatorLayout todoRoot = (CoordinatorLayout) rootView;

      id = R.id.todo_search;
      TextInputEditText todoSearch = ViewBindings.findChildViewById(rootView, id);
      if (todoSearch == null) {
        break missingId;
      }

      id = R.id.todo_search_layout;
      TextInputLayout todoSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (todoSearchLayout == null) {
        break missingId;
      }

      id = R.id.todo_skeleton;
      View todoSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (todoSkeleton == null) {
        break missingId;
      }
      ViewListSkeletonBinding binding_todoSkeleton = ViewListSkeletonBinding.bind(todoSkeleton);

      id = R.id.todo_state;
      View todoState = ViewBindings.findChildViewById(rootView, id);
      if (todoState == null) {
        break missingId;
      }
      ViewStateBinding binding_todoState = ViewStateBinding.bind(todoState);

      id = R.id.todo_status;
      TextView todoStatus = ViewBindings.findChildViewById(rootView, id);
      if (todoStatus == null) {
        break missingId;
      }

      return new FragmentTodoListBinding((CoordinatorLayout) rootView, chipCategory, chipCreated,
          chipDue, chipEst, chipParty, chipPriority, modeChips, todoBack, todoCards, todoFab,
          todoHeader, binding_todoOffline, todoRefresh, todoRoot, todoSearch, todoSearchLayout,
          binding_todoSkeleton, binding_todoState, todoStatus);
    }
    // Reached only through a break: getResourceName turns the last id tried into its full resource
    // name for the message, and no partial binding is ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
