/*
 * Gives typed access to the views of the voice note screen: acknowledgement and status texts, the
 * notes list with its empty-state text, the send, switch, back and cancel-hold buttons, and the
 * editable text field. inflate builds the tree from R.layout.fragment_voice_note and passes its
 * root to bind, which looks up each view and fails on the first one absent. The private
 * constructor only stores what bind found, so any instance a caller holds has all fields set.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentVoiceNoteBinding implements ViewBinding {
  /**
   * The same LinearLayout that voiceRoot refers to, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView voiceAck;

  @NonNull
  public final MaterialButton voiceBack;

  @NonNull
  public final MaterialButton voiceCancelHold;

  @NonNull
  public final TextView voiceMic;

  @NonNull
  public final RecyclerView voiceNotes;

  @NonNull
  public final TextView voiceNotesEmpty;

  @NonNull
  public final TextView voiceNotice;

  @NonNull
  public final LinearLayout voicePanel;

  /**
   * Filled by casting the root rather than by a search, so it and rootView are one object.
   */
  @NonNull
  public final LinearLayout voiceRoot;

  @NonNull
  public final MaterialButton voiceSend;

  @NonNull
  public final TextView voiceStatus;

  @NonNull
  public final MaterialButton voiceSwitch;

  @NonNull
  public final TextView voiceSync;

  @NonNull
  public final EditText voiceText;

  @NonNull
  public final TextView voiceTranscript;

  /**
   * Reached only from bind after every lookup succeeded, so no argument here is null.
   */
  private FragmentVoiceNoteBinding(@NonNull LinearLayout rootView, @NonNull TextView voiceAck,
      @NonNull MaterialButton voiceBack, @NonNull MaterialButton voiceCancelHold,
      @NonNull TextView voiceMic, @NonNull RecyclerView voiceNotes,
      @NonNull TextView voiceNotesEmpty, @NonNull TextView voiceNotice,
      @NonNull LinearLayout voicePanel, @NonNull LinearLayout voiceRoot,
      @NonNull MaterialButton voiceSend, @NonNull TextView voiceStatus,
      @NonNull MaterialButton voiceSwitch, @NonNull TextView voiceSync, @NonNull EditText voiceText,
      @NonNull TextView voiceTranscript) {
    this.rootView = rootView;
    this.voiceAck = voiceAck;
    this.voiceBack = voiceBack;
    this.voiceCancelHold = voiceCancelHold;
    this.voiceMic = voiceMic;
    this.voiceNotes = voiceNotes;
    this.voiceNotesEmpty = voiceNotesEmpty;
    this.voiceNotice = voiceNotice;
    this.voicePanel = voicePanel;
    this.voiceRoot = voiceRoot;
    this.voiceSend = voiceSend;
    this.voiceStatus = voiceStatus;
    this.voiceSwitch = voiceSwitch;
    this.voiceSync = voiceSync;
    this.voiceText = voiceText;
    this.voiceTranscript = voiceTranscript;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVoiceNoteBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the view without a parent, so the root's layout attributes are not resolved into
    // layout params until the caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVoiceNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never done by the inflater so that it returns the layout root for bind rather
    // than the parent.
    View root = inflater.inflate(R.layout.fragment_voice_note, parent, false);
    // A true flag with a null parent makes addView throw a NullPointerException before any binding
    // happens.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVoiceNoteBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order and the first null breaks out of this block with id still set
    // to that view's id; if voice_notes alone is missing, the lookups after it never run and the
    // error names voice_notes.
    missingId: {
      id = R.id.voice_ack;
      TextView voiceAck = ViewBindings.findChildViewById(rootView, id);
      if (voiceAck == null) {
        break missingId;
      }

      id = R.id.voice_back;
      MaterialButton voiceBack = ViewBindings.findChildViewById(rootView, id);
      if (voiceBack == null) {
        break missingId;
      }

      id = R.id.voice_cancel_hold;
      MaterialButton voiceCancelHold = ViewBindings.findChildViewById(rootView, id);
      if (voiceCancelHold == null) {
        break missingId;
      }

      id = R.id.voice_mic;
      TextView voiceMic = ViewBindings.findChildViewById(rootView, id);
      if (voiceMic == null) {
        break missingId;
      }

      id = R.id.voice_notes;
      RecyclerView voiceNotes = ViewBindings.findChildViewById(rootView, id);
      if (voiceNotes == null) {
        break missingId;
      }

      id = R.id.voice_notes_empty;
      TextView voiceNotesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (voiceNotesEmpty == null) {
        break missingId;
      }

      id = R.id.voice_notice;
      TextView voiceNotice = ViewBindings.findChildViewById(rootView, id);
      if (voiceNotice == null) {
        break missingId;
      }

      id = R.id.voice_panel;
      LinearLayout voicePanel = ViewBindings.findChildViewById(rootView, id);
      if (voicePanel == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here rather than the
      // missing-view error below.
      LinearLayout voiceRoot = (LinearLayout) rootView;

      id = R.id.voice_send;
      MaterialButton voiceSend = ViewBindings.findChildViewById(rootView, id);
      if (voiceSend == null) {
        break missingId;
      }

      id = R.id.voice_status;
      TextView voiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (voiceStatus == null) {
        break missingId;
      }

      id = R.id.voice_switch;
      MaterialButton voiceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (voiceSwitch == null) {
        break missingId;
      }

      id = R.id.voice_sync;
      TextView voiceSync = ViewBindings.findChildViewById(rootView, id);
      if (voiceSync == null) {
        break missingId;
      }

      id = R.id.voice_text;
      EditText voiceText = ViewBindings.findChildViewById(rootView, id);
      if (voiceText == null) {
        break missingId;
      }

      id = R.id.voice_transcript;
      TextView voiceTranscript = ViewBindings.findChildViewById(rootView, id);
      if (voiceTranscript == null) {
        break missingId;
      }

      return new FragmentVoiceNoteBinding((LinearLayout) rootView, voiceAck, voiceBack,
          voiceCancelHold, voiceMic, voiceNotes, voiceNotesEmpty, voiceNotice, voicePanel, voiceRoot,
          voiceSend, voiceStatus, voiceSwitch, voiceSync, voiceText, voiceTranscript);
    }
    // Only a break reaches this point; the id left from the failed lookup becomes its full
    // resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
