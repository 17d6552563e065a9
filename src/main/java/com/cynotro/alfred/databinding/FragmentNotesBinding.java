/*
 * Builds a typed holder for the notes screen layout. inflate creates the view tree from
 * R.layout.fragment_notes and passes its root to bind. bind looks up each required child by id,
 * wraps the three included sub-layouts in their own binding classes, and returns one object whose
 * final fields point at those views. A caller that already has the tree can call bind directly.
 * Each bind call produces a fresh holder, and a missing required view ends it with a
 * NullPointerException naming the id.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentNotesBinding implements ViewBinding {
  /**
   * This is the same object as notesRoot, because bind takes both from the rootView it is given.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton notesBack;

  @NonNull
  public final RecyclerView notesCards;

  @NonNull
  public final TextView notesHeader;

  @NonNull
  public final MaterialButton notesNew;

  /**
   * This holds a nested binding for the included strip layout, not the view found by id;
   * notesSkeleton and notesState work the same way.
   */
  @NonNull
  public final ViewOfflineStripBinding notesOffline;

  @NonNull
  public final SwipeRefreshLayout notesRefresh;

  @NonNull
  public final CoordinatorLayout notesRoot;

  @NonNull
  public final TextInputEditText notesSearch;

  @NonNull
  public final TextInputLayout notesSearchLayout;

  @NonNull
  public final ViewListSkeletonBinding notesSkeleton;

  @NonNull
  public final ViewStateBinding notesState;

  @NonNull
  public final TextView notesStatus;

  private FragmentNotesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton notesBack, @NonNull RecyclerView notesCards,
      @NonNull TextView notesHeader, @NonNull MaterialButton notesNew,
      @NonNull ViewOfflineStripBinding notesOffline, @NonNull SwipeRefreshLayout notesRefresh,
      @NonNull CoordinatorLayout notesRoot, @NonNull TextInputEditText notesSearch,
      @NonNull TextInputLayout notesSearchLayout, @NonNull ViewListSkeletonBinding notesSkeleton,
      @NonNull ViewStateBinding notesState, @NonNull TextView notesStatus) {
    this.rootView = rootView;
    this.notesBack = notesBack;
    this.notesCards = notesCards;
    this.notesHeader = notesHeader;
    this.notesNew = notesNew;
    this.notesOffline = notesOffline;
    this.notesRefresh = notesRefresh;
    this.notesRoot = notesRoot;
    this.notesSearch = notesSearch;
    this.notesSearchLayout = notesSearchLayout;
    this.notesSkeleton = notesSkeleton;
    this.notesState = notesState;
    this.notesStatus = notesStatus;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout attributes on the XML root have no container to build params
    // from, so they are dropped until the caller adds the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that suit it. Attachment is always
    // false here and is done by addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on every inflate path, so a layout that lacks any required id fails at creation
    // rather than on first use of the field.
    return bind(root);
  }

  @NonNull
  public static FragmentNotesBinding bind(@NonNull View rootView) {
    // Each lookup records its id; the first missing view breaks out to the error below.
    int id;
    // Lookups run in alphabetical id order. If notes_back and notes_cards exist but notes_header
    // does not, id holds R.id.notes_header at the break and the message names it; notes_new and
    // every later id are never checked.
    missingId: {
      id = R.id.notes_back;
      MaterialButton notesBack = ViewBindings.findChildViewById(rootView, id);
      if (notesBack == null) {
        break missingId;
      }

      id = R.id.notes_cards;
      RecyclerView notesCards = ViewBindings.findChildViewById(rootView, id);
      if (notesCards == null) {
        break missingId;
      }

      id = R.id.notes_header;
      TextView notesHeader = ViewBindings.findChildViewById(rootView, id);
      if (notesHeader == null) {
        break missingId;
      }

      id = R.id.notes_new;
      MaterialButton notesNew = ViewBindings.findChildViewById(rootView, id);
      if (notesNew == null) {
        break missingId;
      }

      id = R.id.notes_offline;
      View notesOffline = ViewBindings.findChildViewById(rootView, id);
      if (notesOffline == null) {
        break missingId;
      }
      // The view found under notes_offline is the root of an included layout, and it is handed to
      // that layout's own bind so its children become reachable through the nested binding.
      ViewOfflineStripBinding binding_notesOffline = ViewOfflineStripBinding.bind(notesOffline);

      id = R.id.notes_refresh;
      SwipeRefreshLayout notesRefresh = ViewBindings.findChildViewById(rootView, id);
      if (notesRefresh == null) {
        break missingId;
      }

      // findChildViewById searches below rootView, so the root cannot be found by its own id and
      // is cast instead. A root that is not a CoordinatorLayout throws ClassCastException here,
      // before notes_search and the ids after it are checked.
      CoordinatorLayout notesRoot = (CoordinatorLayout) rootView;

      id = R.id.notes_search;
      TextInputEditText notesSearch = ViewBindings.findChildViewById(rootView, id);
      if (notesSearch == null) {
        break missingId;
      }

      id = R.id.notes_search_layout;
      TextInputLayout notesSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (notesSearchLayout == null) {
        break missingId;
      }

      id = R.id.notes_skeleton;
      View notesSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (notesSkeleton == null) {
        break missingId;
      }
      // The skeleton and state views are wrapped the same way as the offline strip, each by its
      // own binding class's bind.
      ViewListSkeletonBinding binding_notesSkeleton = ViewListSkeletonBinding.bind(notesSkeleton);

      id = R.id.notes_state;
      View notesState = ViewBindings.findChildViewById(rootView, id);
      if (notesState == null) {
        break missingId;
      }
      ViewStateBinding binding_notesState = ViewStateBinding.bind(notesState);

      id = R.id.notes_status;
      TextView notesStatus = ViewBindings.findChildViewById(rootView, id);
      if (notesStatus == null) {
        break missingId;
      }

      return new FragmentNotesBinding((CoordinatorLayout) rootView, notesBack, notesCards,
          notesHeader, notesNew, binding_notesOffline, notesRefresh, notesRoot, notesSearch,
          notesSearchLayout, binding_notesSkeleton, binding_notesState, notesStatus);
    }
    // getResourceName turns the int id into its full package:type/entry name, so the message shows
    // a readable name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
