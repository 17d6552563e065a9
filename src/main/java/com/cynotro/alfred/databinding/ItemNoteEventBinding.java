/*
 * Binds the item_note_event layout, a LinearLayout row with three text views, a plain view and a
 * button. The inflate methods create the row and hand it to bind. bind checks all five ids in turn
 * and throws an error naming the first one it cannot find, so a returned binding never holds a
 * null view.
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

public final class ItemNoteEventBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView eventDetail;

  /**
   * This field is typed only as View, so any styling has to go through the base View methods.
   */
  @NonNull
  public final View eventDot;

  @NonNull
  public final TextView eventLabel;

  @NonNull
  public final MaterialButton eventOpen;

  @NonNull
  public final TextView eventWhen;

  private ItemNoteEventBinding(@NonNull LinearLayout rootView, @NonNull TextView eventDetail,
      @NonNull View eventDot, @NonNull TextView eventLabel, @NonNull MaterialButton eventOpen,
      @NonNull TextView eventWhen) {
    this.rootView = rootView;
    this.eventDetail = eventDetail;
    this.eventDot = eventDot;
    this.eventLabel = eventLabel;
    this.eventOpen = eventOpen;
    this.eventWhen = eventWhen;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNoteEventBinding inflate(@NonNull LayoutInflater inflater) {
    // Has no parent, so the row is neither attached nor given a container's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNoteEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent controls only the later addView call, and the inflate call itself never
    // attaches. A true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_note_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNoteEventBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The order is event_detail, event_dot, event_label, event_open, then event_when. The error
    // reports the earliest missing id in that order, even when later ones are missing too.
    missingId: {
      id = R.id.event_detail;
      TextView eventDetail = ViewBindings.findChildViewById(rootView, id);
      if (eventDetail == null) {
        break missingId;
      }

      id = R.id.event_dot;
      View eventDot = ViewBindings.findChildViewById(rootView, id);
      if (eventDot == null) {
        break missingId;
      }

      id = R.id.event_label;
      TextView eventLabel = ViewBindings.findChildViewById(rootView, id);
      if (eventLabel == null) {
        break missingId;
      }

      id = R.id.event_open;
      MaterialButton eventOpen = ViewBindings.findChildViewById(rootView, id);
      if (eventOpen == null) {
        break missingId;
      }

      id = R.id.event_when;
      TextView eventWhen = ViewBindings.findChildViewById(rootView, id);
      if (eventWhen == null) {
        break missingId;
      }

      // The root cast runs only after all five lookups succeed, so a LinearLayout root is required
      // but is checked last.
      return new ItemNoteEventBinding((LinearLayout) rootView, eventDetail, eventDot, eventLabel,
          eventOpen, eventWhen);
    }
    // Resolves the failing id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
