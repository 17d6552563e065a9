/*
 * Inflates the home screen layout and resolves each required child view by its resource ID into a
 * public final field, so callers never look views up themselves. Both inflate overloads end in
 * bind, and bind can also be called directly on a root that was inflated elsewhere. bind checks
 * the IDs one at a time in a fixed order and constructs the holder only after every lookup has
 * returned a view. The first lookup that comes back null stops the search, and bind then throws a
 * NullPointerException that names that ID. The root LinearLayout is reachable both through getRoot
 * and through the public homeRoot field, and both refer to the same object.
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
import com.cynotro.alfred.home.SwipeUpCard;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the supplied root to LinearLayout. A root of any
   * other class fails with a ClassCastException inside bind, so no holder ever exists with a root
   * of another type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAdmin;

  @NonNull
  public final MaterialCardView btnCall;

  @NonNull
  public final MaterialCardView btnNotes;

  @NonNull
  public final MaterialButton btnSettings;

  @NonNull
  public final MaterialCardView btnT3;

  /**
   * The lookup result is assigned to the app's own SwipeUpCard type. If the view under btn_todo
   * has any other class, bind fails with a ClassCastException rather than reporting a missing ID.
   */
  @NonNull
  public final SwipeUpCard btnTodo;

  @NonNull
  public final MaterialCardView btnVoiceNote;

  @NonNull
  public final MaterialButton homeEnterCode;

  @NonNull
  public final MaterialButton homePairingDocs;

  @NonNull
  public final MaterialButton homePasteLink;

  /**
   * This view is not found by ID. bind takes the root it was given, so this field always holds the
   * same object that getRoot returns.
   */
  @NonNull
  public final LinearLayout homeRoot;

  @NonNull
  public final LinearLayout homeTiles;

  @NonNull
  public final MaterialCardView homeUnpaired;

  @NonNull
  public final TextView homeUnpairedBody;

  @NonNull
  public final TextView homeUnpairedTitle;

  @NonNull
  public final TextView labelCall;

  @NonNull
  public final TextView labelNotes;

  @NonNull
  public final TextView labelT3;

  @NonNull
  public final TextView labelTodo;

  @NonNull
  public final TextView labelVoiceNote;

  @NonNull
  public final MaterialButton repliesChip;

  /**
   * Declared as plain View, so a view of any class placed under status_dot satisfies the lookup
   * without a cast failure.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView subCall;

  @NonNull
  public final TextView subNotes;

  @NonNull
  public final TextView subT3;

  @NonNull
  public final TextView subVoiceNote;

  @NonNull
  public final TextView todoBadge;

  @NonNull
  public final TextView todoSwipeHint;

  /**
   * The constructor is private, so instances come only from bind, and bind passes a view only
   * after that view's null check has succeeded. The parameter order must stay in step with the
   * argument list of the constructor call in bind; adjacent parameters of the same type would
   * otherwise be swapped silently.
   */
  private FragmentHomeBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAdmin,
      @NonNull MaterialCardView btnCall, @NonNull MaterialCardView btnNotes,
      @NonNull MaterialButton btnSettings, @NonNull MaterialCardView btnT3,
      @NonNull SwipeUpCard btnTodo, @NonNull MaterialCardView btnVoiceNote,
      @NonNull MaterialButton homeEnterCode, @NonNull MaterialButton homePairingDocs,
      @NonNull MaterialButton homePasteLink, @NonNull LinearLayout homeRoot,
      @NonNull LinearLayout homeTiles, @NonNull MaterialCardView homeUnpaired,
      @NonNull TextView homeUnpairedBody, @NonNull TextView homeUnpairedTitle,
      @NonNull TextView labelCall, @NonNull TextView labelNotes, @NonNull TextView labelT3,
      @NonNull TextView labelTodo, @NonNull TextView labelVoiceNote,
      @NonNull MaterialButton repliesChip, @NonNull View statusDot, @NonNull TextView statusText,
      @NonNull TextView subCall, @NonNull TextView subNotes, @NonNull TextView subT3,
      @NonNull TextView subVoiceNote, @NonNull TextView todoBadge, @NonNull TextView todoSwipeHint) {
    this.rootView = rootView;
    this.btnAdmin = btnAdmin;
    this.btnCall = btnCall;
    this.btnNotes = btnNotes;
    this.btnSettings = btnSettings;
    this.btnT3 = btnT3;
    this.btnTodo = btnTodo;
    this.btnVoiceNote = btnVoiceNote;
    this.homeEnterCode = homeEnterCode;
    this.homePairingDocs = homePairingDocs;
    this.homePasteLink = homePasteLink;
    this.homeRoot = homeRoot;
    this.homeTiles = homeTiles;
    this.homeUnpaired = homeUnpaired;
    this.homeUnpairedBody = homeUnpairedBody;
    this.homeUnpairedTitle = homeUnpairedTitle;
    this.labelCall = labelCall;
    this.labelNotes = labelNotes;
    this.labelT3 = labelT3;
    this.labelTodo = labelTodo;
    this.labelVoiceNote = labelVoiceNote;
    this.repliesChip = repliesChip;
    this.statusDot = statusDot;
    this.statusText = statusText;
    this.subCall = subCall;
    this.subNotes = subNotes;
    this.subT3 = subT3;
    this.subVoiceNote = subVoiceNote;
    this.todoBadge = todoBadge;
    this.todoSwipeHint = todoSwipeHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container from which to build LayoutParams for the root.
    // The root's layout_ attributes therefore take effect only once the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always passed false, so it returns the layout's own root rather than the
    // parent. bind therefore always receives the layout root, and any attaching is done by hand
    // below. If attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // id always holds the ID of the most recent lookup. After a break it therefore names exactly
    // the view that was missing. The initial 0 is never read, because each break comes after an
    // assignment to id.
    int id = 0;
    // A break jumps past the return inside this block to the error lines after it. Those lines run
    // only when some lookup has failed, because a successful pass returns from inside the block.
    missingId: {
  id = R.id.btn_admin;
  MaterialButton btnAdmin = ViewBindings.findChildViewById(rootView, id);
  if (btnAdmin == null) {
    break missingId;
  }

  id = R.id.btn_call;
  MaterialCardView btnCall = ViewBindings.findChildViewById(rootView, id);
  if (btnCall == null) {
    break missingId;
  }

  id = R.id.btn_notes;
  MaterialCardView btnNotes = ViewBindings.findChildViewById(rootView, id);
  if (btnNotes == null) {
    break missingId;
  }

  id = R.id.btn_settings;
  MaterialButton btnSettings = ViewBindings.findChildViewById(rootView, id);
  if (btnSettings == null) {
    break missingId;
  }

  id = R.id.btn_t3;
  MaterialCardView btnT3 = ViewBindings.findChildViewById(rootView, id);
  if (btnT3 == null) {
    break missingId;
  }

  id = R.id.btn_todo;
  SwipeUpCard btnTodo = ViewBindings.findChildViewById(rootView, id);
  if (btnTodo == null) {
    break missingId;
  }

  id = R.id.btn_voice_note;
  MaterialCardView btnVoiceNote = ViewBindings.findChildViewById(rootView, id);
  if (btnVoiceNote == null) {
    break missingId;
  }

  id = R.id.home_enter_code;
  MaterialButton homeEnterCode = ViewBindings.findChildViewById(rootView, id);
  if (homeEnterCode == null) {
    break missingId;
  }

  id = R.id.home_pairing_docs;
  MaterialButton homePairingDocs = ViewBindings.findChildViewById(rootView, id);
  if (homePairingDocs == null) {
    break missingId;
  }

  id = R.id.home_paste_link;
  MaterialButton homePasteLink = ViewBindings.findChildViewById(rootView, id);
  if (homePasteLink == null) {
    break missingId;
  }

  // The cast happens partway through the lookups. A root that is not a LinearLayout still passes
  // the first ten checks and then fails here with a ClassCastException.
  LinearLayout homeRoot = (LinearLayout) rootView;

  id = R.id.home_tiles;
  LinearLayout homeTiles = ViewBindings.findChildViewById(rootView, id);
  if (homeTiles == null) {
    break missingId;
  }

  id = R.id.home_unpaired;
  MaterialCardView homeUnpaired = ViewBindings.findChildViewById(rootView, id);
  if (homeUnpaired == null) {
    break missingId;
  }

  id = R.id.home_unpaired_body;
  TextView homeUnpairedBody = ViewBindings.findChildViewById(rootView, id);
  if (homeUnpairedBody == null) {
    break missingId;
  }

  id = R.id.home_unpaired_title;
  TextView homeUnpairedTitle = ViewBindings.findChildViewById(rootView, id);
  if (homeUnpairedTitle == null) {
    break missingId;
  }

  id = R.id.label_call;
  TextView labelCall = ViewBindings.findChildViewById(rootView, id);
  if (labelCall == null) {
    break missingId;
  }

  id = R.id.label_notes;
  TextView labelNotes = ViewBindings.findChildViewById(rootView, id);
  if (labelNotes == null) {
    break missingId;
  }

  id = R.id.label_t3;
  TextView labelT3 = ViewBindings.findChildViewById(rootView, id);
  if (labelT3 == null) {
    break missingId;
  }

  id = R.id.label_todo;
  TextView labelTodo = ViewBindings.findChildViewById(rootView, id);
  if (labelTodo == null) {
    break missingId;
  }

  id = R.id.label_voice_note;
  TextView labelVoiceNote = ViewBindings.findChildViewById(rootView, id);
  if (labelVoiceNote == null) {
    break missingId;
  }

  id = R.id.replies_chip;
  MaterialButton repliesChip = ViewBindings.findChildViewById(rootView, id);
  if (repliesChip == null) {
    break missingId;
  }

  id = R.id.status_dot;
  View statusDot = ViewBindings.findChildViewById(rootView, id);
  if (statusDot == null) {
    break missingId;
  }

  id = R.id.status_text;
  TextView statusText = ViewBindings.findChildViewById(rootView, id);
  if (statusText == null) {
    break missingId;
  }

  id = R.id.sub_call;
  TextView subCall = ViewBindings.findChildViewById(rootView, id);
  if (subCall == null) {
    break missingId;
  }

  id = R.id.sub_notes;
  TextView subNotes = ViewBindings.findChildViewById(rootView, id);
  if (subNotes == null) {
    break missingId;
  }

  id = R.id.sub_t3;
  TextView subT3 = ViewBindings.findChildViewById(rootView, id);
  if (subT3 == null) {
    break missingId;
  }

  id = R.id.sub_voice_note;
  TextView subVoiceNote = ViewBindings.findChildViewById(rootView, id);
  if (subVoiceNote == null) {
    break missingId;
  }

  id = R.id.todo_badge;
  TextView todoBadge = ViewBindings.findChildViewById(rootView, id);
  if (todoBadge == null) {
    break missingId;
  }

  id = R.id.todo_swipe_hint;
  TextView todoSwipeHint = ViewBindings.findChildViewById(rootView, id);
  if (todoSwipeHint == null) {
    break missingId;
  }

  // rootView is cast once more for the private root field, so rootView and homeRoot end up as the
  // same reference.
  return new FragmentHomeBinding((LinearLayout) rootView, btnAdmin, btnCall, btnNotes, btnSettings,
      btnT3, btnTodo, btnVoiceNote, homeEnterCode, homePairingDocs, homePasteLink, homeRoot,
      homeTiles, homeUnpaired, homeUnpairedBody, homeUnpairedTitle, labelCall, labelNotes, labelT3,
      labelTodo, labelVoiceNote, repliesChip, statusDot, statusText, subCall, subNotes, subT3,
      subVoiceNote, todoBadge, todoSwipeHint);
    }
    // getResourceName returns the full package:type/entry form. For example, if btn_call is
    // absent, the lookups stop there, id still holds R.id.btn_call, and the message ends in
    // <package>:id/btn_call. Views checked later in the order are never reported in that case.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is signalled with NullPointerException rather than a checked exception, so a
    // caller that wants to recover must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
