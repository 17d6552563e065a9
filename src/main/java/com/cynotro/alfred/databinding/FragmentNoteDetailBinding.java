/*
 * Inflates the note-detail screen layout and resolves its fifteen ID-addressed child views, plus
 * the root LinearLayout, into public final fields. Both inflate overloads funnel into bind, which
 * checks each ID in a fixed order. bind constructs the holder only after every lookup has returned
 * a view. The first null result ends the search, and a NullPointerException naming that ID is
 * thrown. The root is exposed both through getRoot and through noteDetailRoot, and both hold the
 * same object.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class FragmentNoteDetailBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root it receives to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton noteDetailBack;

  @NonNull
  public final MaterialButton noteDetailCancel;

  @NonNull
  public final MaterialCardView noteDetailCard;

  /**
   * Declared as LinearLayout, so the view under note_detail_events must be that class or a
   * subclass, or the assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final LinearLayout noteDetailEvents;

  @NonNull
  public final TextView noteDetailHeading;

  @NonNull
  public final MaterialCardView noteDetailLive;

  @NonNull
  public final TextView noteDetailLiveLast;

  @NonNull
  public final TextView noteDetailLiveMeta;

  @NonNull
  public final TextView noteDetailLiveTitle;

  @NonNull
  public final TextView noteDetailMessage;

  @NonNull
  public final TextView noteDetailMeta;

  @NonNull
  public final MaterialButton noteDetailOpen;

  /**
   * Not looked up by ID but taken from the root given to bind, so it is always identical to
   * getRoot's result.
   */
  @NonNull
  public final LinearLayout noteDetailRoot;

  /**
   * Typed as the androidx NestedScrollView. A framework ScrollView placed under note_detail_scroll
   * would fail the cast in bind.
   */
  @NonNull
  public final NestedScrollView noteDetailScroll;

  @NonNull
  public final TextView noteDetailStatus;

  @NonNull
  public final TextView noteDetailText;

  /**
   * The constructor is private, so instances come only from bind, after every argument has passed
   * its null check. The parameter order must match the argument list of the constructor call in
   * bind; because many parameters share the TextView type, a reordering would compile but bind the
   * wrong views.
   */
  private FragmentNoteDetailBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton noteDetailBack, @NonNull MaterialButton noteDetailCancel,
      @NonNull MaterialCardView noteDetailCard, @NonNull LinearLayout noteDetailEvents,
      @NonNull TextView noteDetailHeading, @NonNull MaterialCardView noteDetailLive,
      @NonNull TextView noteDetailLiveLast, @NonNull TextView noteDetailLiveMeta,
      @NonNull TextView noteDetailLiveTitle, @NonNull TextView noteDetailMessage,
      @NonNull TextView noteDetailMeta, @NonNull MaterialButton noteDetailOpen,
      @NonNull LinearLayout noteDetailRoot, @NonNull NestedScrollView noteDetailScroll,
      @NonNull TextView noteDetailStatus, @NonNull TextView noteDetailText) {
    this.rootView = rootView;
    this.noteDetailBack = noteDetailBack;
    this.noteDetailCancel = noteDetailCancel;
    this.noteDetailCard = noteDetailCard;
    this.noteDetailEvents = noteDetailEvents;
    this.noteDetailHeading = noteDetailHeading;
    this.noteDetailLive = noteDetailLive;
    this.noteDetailLiveLast = noteDetailLiveLast;
    this.noteDetailLiveMeta = noteDetailLiveMeta;
    this.noteDetailLiveTitle = noteDetailLiveTitle;
    this.noteDetailMessage = noteDetailMessage;
    this.noteDetailMeta = noteDetailMeta;
    this.noteDetailOpen = noteDetailOpen;
    this.noteDetailRoot = noteDetailRoot;
    this.noteDetailScroll = noteDetailScroll;
    this.noteDetailStatus = noteDetailStatus;
    this.noteDetailText = noteDetailText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNoteDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes have no container to build
    // LayoutParams from until the view is attached somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNoteDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here, so the inflater returns the layout root rather than the parent,
    // and bind receives the view it expects. When attachToParent is true, parent must be non-null,
    // or addView throws.
    View root = inflater.inflate(R.layout.fragment_note_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNoteDetailBinding bind(@NonNull View rootView) {
    // id tracks the ID of the latest lookup, so the error path can report it. The initial 0 is
    // never read, because every break follows an assignment to id.
    int id = 0;
    // Breaking out of this block skips the return and falls through to the exception. Normal
    // completion returns from inside the block, so the lines after it run only on a miss.
    missingId: {
  id = R.id.note_detail_back;
  MaterialButton noteDetailBack = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailBack == null) {
    break missingId;
  }

  id = R.id.note_detail_cancel;
  MaterialButton noteDetailCancel = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailCancel == null) {
    break missingId;
  }

  id = R.id.note_detail_card;
  MaterialCardView noteDetailCard = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailCard == null) {
    break missingId;
  }

  id = R.id.note_detail_events;
  LinearLayout noteDetailEvents = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailEvents == null) {
    break missingId;
  }

  id = R.id.note_detail_heading;
  TextView noteDetailHeading = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailHeading == null) {
    break missingId;
  }

  id = R.id.note_detail_live;
  MaterialCardView noteDetailLive = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailLive == null) {
    break missingId;
  }

  id = R.id.note_detail_live_last;
  TextView noteDetailLiveLast = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailLiveLast == null) {
    break missingId;
  }

  id = R.id.note_detail_live_meta;
  TextView noteDetailLiveMeta = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailLiveMeta == null) {
    break missingId;
  }

  id = R.id.note_detail_live_title;
  TextView noteDetailLiveTitle = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailLiveTitle == null) {
    break missingId;
  }

  id = R.id.note_detail_message;
  TextView noteDetailMessage = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailMessage == null) {
    break missingId;
  }

  id = R.id.note_detail_meta;
  TextView noteDetailMeta = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailMeta == null) {
    break missingId;
  }

  id = R.id.note_detail_open;
  MaterialButton noteDetailOpen = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailOpen == null) {
    break missingId;
  }

  // The cast comes after the first twelve lookups, so a root of the wrong class still passes those
  // checks and then fails here with a ClassCastException.
  LinearLayout noteDetailRoot = (LinearLayout) rootView;

  id = R.id.note_detail_scroll;
  NestedScrollView noteDetailScroll = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailScroll == null) {
    break missingId;
  }

  id = R.id.note_detail_status;
  TextView noteDetailStatus = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailStatus == null) {
    break missingId;
  }

  id = R.id.note_detail_text;
  TextView noteDetailText = ViewBindings.findChildViewById(rootView, id);
  if (noteDetailText == null) {
    break missingId;
  }

  // rootView is cast again for the private root field, which makes it the same reference as
  // noteDetailRoot.
  return new FragmentNoteDetailBinding((LinearLayout) rootView, noteDetailBack, noteDetailCancel,
      noteDetailCard, noteDetailEvents, noteDetailHeading, noteDetailLive, noteDetailLiveLast,
      noteDetailLiveMeta, noteDetailLiveTitle, noteDetailMessage, noteDetailMeta, noteDetailOpen,
      noteDetailRoot, noteDetailScroll, noteDetailStatus, noteDetailText);
    }
    // Only the first missing ID is reported. For example, if both note_detail_live and
    // note_detail_text are absent, the search stops at note_detail_live and the message ends in
    // <package>:id/note_detail_live.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
