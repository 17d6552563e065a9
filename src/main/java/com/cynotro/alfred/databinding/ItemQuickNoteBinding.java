/*
 * Binds the item_quick_note layout: a card root, exposed again as noteCard, holding three text
 * views. inflate creates the card and calls bind. bind resolves note_body, note_title and
 * note_when in that order and throws with the first missing name.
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
import com.google.android.material.card.MaterialCardView;

public final class ItemQuickNoteBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView noteBody;

  /**
   * This field refers to the same object as rootView and is taken from the root instead of being
   * searched for.
   */
  @NonNull
  public final MaterialCardView noteCard;

  @NonNull
  public final TextView noteTitle;

  @NonNull
  public final TextView noteWhen;

  private ItemQuickNoteBinding(@NonNull MaterialCardView rootView, @NonNull TextView noteBody,
      @NonNull MaterialCardView noteCard, @NonNull TextView noteTitle, @NonNull TextView noteWhen) {
    this.rootView = rootView;
    this.noteBody = noteBody;
    this.noteCard = noteCard;
    this.noteTitle = noteTitle;
    this.noteWhen = noteWhen;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuickNoteBinding inflate(@NonNull LayoutInflater inflater) {
    // Has no parent, so the card is left detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuickNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done after inflation, so a null parent together with attachToParent true fails
    // at addView.
    View root = inflater.inflate(R.layout.item_quick_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuickNoteBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If note_body is missing, the error names it even when the other two are missing as well.
    missingId: {
      id = R.id.note_body;
      TextView noteBody = ViewBindings.findChildViewById(rootView, id);
      if (noteBody == null) {
        break missingId;
      }

      // This cast sits between the body and title lookups, so a root of the wrong type throws
      // ClassCastException even if note_title is also missing.
      MaterialCardView noteCard = (MaterialCardView) rootView;

      id = R.id.note_title;
      TextView noteTitle = ViewBindings.findChildViewById(rootView, id);
      if (noteTitle == null) {
        break missingId;
      }

      id = R.id.note_when;
      TextView noteWhen = ViewBindings.findChildViewById(rootView, id);
      if (noteWhen == null) {
        break missingId;
      }

      return new ItemQuickNoteBinding((MaterialCardView) rootView, noteBody, noteCard, noteTitle,
          noteWhen);
    }
    // Reports the first missing view by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
