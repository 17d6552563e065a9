/*
 * Exposes the item_todo_card layout: a card root with an add button, a count label, a title and a
 * LinearLayout container. inflate builds the card and passes it to bind. bind looks up the four
 * ids and throws with the first missing name, so a returned binding is complete.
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
import com.google.android.material.card.MaterialCardView;

public final class ItemTodoCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton cardAdd;

  @NonNull
  public final TextView cardCount;

  /**
   * This field is the container for rows. The binding only references it and adds or removes no
   * children itself.
   */
  @NonNull
  public final LinearLayout cardRows;

  @NonNull
  public final TextView cardTitle;

  private ItemTodoCardBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton cardAdd,
      @NonNull TextView cardCount, @NonNull LinearLayout cardRows, @NonNull TextView cardTitle) {
    this.rootView = rootView;
    this.cardAdd = cardAdd;
    this.cardCount = cardCount;
    this.cardRows = cardRows;
    this.cardTitle = cardTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTodoCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Has no parent, so the card is not attached and has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTodoCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only, and the addView below requires it to be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_todo_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTodoCardBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The ids are checked as card_add, card_count, card_rows, then card_title. For example, if
    // card_rows and card_title are both absent, the message names card_rows.
    missingId: {
      id = R.id.card_add;
      MaterialButton cardAdd = ViewBindings.findChildViewById(rootView, id);
      if (cardAdd == null) {
        break missingId;
      }

      id = R.id.card_count;
      TextView cardCount = ViewBindings.findChildViewById(rootView, id);
      if (cardCount == null) {
        break missingId;
      }

      id = R.id.card_rows;
      LinearLayout cardRows = ViewBindings.findChildViewById(rootView, id);
      if (cardRows == null) {
        break missingId;
      }

      id = R.id.card_title;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      // The cast to MaterialCardView comes after every lookup, so missing children are reported
      // before a wrong root type.
      return new ItemTodoCardBinding((MaterialCardView) rootView, cardAdd, cardCount, cardRows,
          cardTitle);
    }
    // Turns the failing id into a readable resource name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
