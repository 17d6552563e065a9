/*
 * Gives typed access to the item_note_row layout, a card root with three text views and one
 * button. Inflating and binding share one path: inflate builds the views and bind looks up the
 * four children by id. If any lookup fails, bind throws with that view's resource name.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemNoteRowBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView noteAck;

  @NonNull
  public final MaterialButton noteCancel;

  @NonNull
  public final TextView noteStatus;

  @NonNull
  public final TextView noteText;

  /**
   * Takes already-resolved views, and only bind calls it after every lookup has succeeded.
   */
  private ItemNoteRowBinding(@NonNull MaterialCardView rootView, @NonNull TextView noteAck,
      @NonNull MaterialButton noteCancel, @NonNull TextView noteStatus,
      @NonNull TextView noteText) {
    this.rootView = rootView;
    this.noteAck = noteAck;
    this.noteCancel = noteCancel;
    this.noteStatus = noteStatus;
    this.noteText = noteText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNoteRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNoteRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only lends layout params during inflation, and it must be non-null if attachToParent
    // is true because addView is then called on it.
    View root = inflater.inflate(R.layout.item_note_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNoteRowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Because id is reassigned before each lookup, a break leaves the failing id in place. With
    // note_status and note_text both missing, the message names note_status.
    missingId: {
      id = R.id.note_ack;
      TextView noteAck = ViewBindings.findChildViewById(rootView, id);
      if (noteAck == null) {
        break missingId;
      }

      id = R.id.note_cancel;
      MaterialButton noteCancel = ViewBindings.findChildViewById(rootView, id);
      if (noteCancel == null) {
        break missingId;
      }

      id = R.id.note_status;
      TextView noteStatus = ViewBindings.findChildViewById(rootView, id);
      if (noteStatus == null) {
        break missingId;
      }

      id = R.id.note_text;
      TextView noteText = ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      // The root cast happens only after all four children are found, and a non-card root throws
      // ClassCastException here.
      return new ItemNoteRowBinding((MaterialCardView) rootView, noteAck, noteCancel, noteStatus,
          noteText);
    }
    // Builds the message from the resource name instead of the raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
