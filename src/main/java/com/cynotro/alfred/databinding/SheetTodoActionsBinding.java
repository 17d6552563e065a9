/*
 * Holds typed references to the views of the sheet_todo_actions layout. That layout is a scroll
 * view containing action buttons, a snooze group and a title. Both inflate overloads inflate the
 * layout and pass its root to bind. bind looks up every required child by id and either builds the
 * binding or throws for the first view it cannot find. bind can also be called on its own, on a
 * view inflated elsewhere from the same layout.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;

public final class SheetTodoActionsBinding implements ViewBinding {
  /**
   * Root of the layout, kept private and reached through getRoot, which returns it typed as
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton actionsDueShabbos;

  @NonNull
  public final MaterialButton actionsDueToday;

  @NonNull
  public final MaterialButton actionsDueTomorrow;

  @NonNull
  public final MaterialButton actionsEdit;

  @NonNull
  public final MaterialButton actionsSnooze1;

  @NonNull
  public final MaterialButton actionsSnooze3;

  @NonNull
  public final MaterialButton actionsSnooze30;

  @NonNull
  public final MaterialButton actionsSnooze7;

  @NonNull
  public final LinearLayout actionsSnoozeGroup;

  @NonNull
  public final TextView actionsTitle;

  @NonNull
  public final MaterialButton actionsUnsnooze;

  private SheetTodoActionsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton actionsDueShabbos, @NonNull MaterialButton actionsDueToday,
      @NonNull MaterialButton actionsDueTomorrow, @NonNull MaterialButton actionsEdit,
      @NonNull MaterialButton actionsSnooze1, @NonNull MaterialButton actionsSnooze3,
      @NonNull MaterialButton actionsSnooze30, @NonNull MaterialButton actionsSnooze7,
      @NonNull LinearLayout actionsSnoozeGroup, @NonNull TextView actionsTitle,
      @NonNull MaterialButton actionsUnsnooze) {
    this.rootView = rootView;
    this.actionsDueShabbos = actionsDueShabbos;
    this.actionsDueToday = actionsDueToday;
    this.actionsDueTomorrow = actionsDueTomorrow;
    this.actionsEdit = actionsEdit;
    this.actionsSnooze1 = actionsSnooze1;
    this.actionsSnooze3 = actionsSnooze3;
    this.actionsSnooze30 = actionsSnooze30;
    this.actionsSnooze7 = actionsSnooze7;
    this.actionsSnoozeGroup = actionsSnoozeGroup;
    this.actionsTitle = actionsTitle;
    this.actionsUnsnooze = actionsUnsnooze;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is
   * attached nowhere; the caller has to add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static SheetTodoActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attach off and adds the root by hand afterwards, so a given parent only
   * supplies layout parameters during inflation. Passing true for attachToParent requires a
   * non-null parent, because addView is called on it directly.
   */
  @NonNull
  public static SheetTodoActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_todo_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the children in a fixed order inside the labeled block; the first null leaves the
   * block early, and the code after it builds the error. The order follows the ids as strings, so
   * actions_snooze_30 is checked before actions_snooze_7. If both actions_snooze_1 and
   * actions_title are absent, only actions_snooze_1 is reported. A root that holds every id but is
   * not a ScrollView fails at the cast with a ClassCastException instead.
   */
  @NonNull
  public static SheetTodoActionsBinding bind(@NonNull View rootView) {
    // Set before each lookup, so that after an early exit it still holds the id that came back
    // null.
    @SuppressWarnings("unused") int id;
    missingId: {
      id = R.id.actions_due_shabbos;
      MaterialButton actionsDueShabbos = ViewBindings.findChildViewById(rootView, id);
      if (actionsDueShabbos == null) {
        break missingId;
      }

      id = R.id.actions_due_today;
      MaterialButton actionsDueToday = ViewBindings.findChildViewById(rootView, id);
      if (actionsDueToday == null) {
        break missingId;
      }

      id = R.id.actions_due_tomorrow;
      MaterialButton actionsDueTomorrow = ViewBindings.findChildViewById(rootView, id);
      if (actionsDueTomorrow == null) {
        break missingId;
      }

      id = R.id.actions_edit;
      MaterialButton actionsEdit = ViewBindings.findChildViewById(rootView, id);
      if (actionsEdit == null) {
        break missingId;
      }

      id = R.id.actions_snooze_1;
      MaterialButton actionsSnooze1 = ViewBindings.findChildViewById(rootView, id);
      if (actionsSnooze1 == null) {
        break missingId;
      }

      id = R.id.actions_snooze_3;
      MaterialButton actionsSnooze3 = ViewBindings.findChildViewById(rootView, id);
      if (actionsSnooze3 == null) {
        break missingId;
      }

      id = R.id.actions_snooze_30;
      MaterialButton actionsSnooze30 = ViewBindings.findChildViewById(rootView, id);
      if (actionsSnooze30 == null) {
        break missingId;
      }

      id = R.id.actions_snooze_7;
      MaterialButton actionsSnooze7 = ViewBindings.findChildViewById(rootView, id);
      if (actionsSnooze7 == null) {
        break missingId;
      }

      id = R.id.actions_snooze_group;
      LinearLayout actionsSnoozeGroup = ViewBindings.findChildViewById(rootView, id);
      if (actionsSnoozeGroup == null) {
        break missingId;
      }

      id = R.id.actions_title;
      TextView actionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (actionsTitle == null) {
        break missingId;
      }

      id = R.id.actions_unsnooze;
      MaterialButton actionsUnsnooze = ViewBindings.findChildViewById(rootView, id);
      if (actionsUnsnooze == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the root itself is cast rather than looked
      // up.
      return new SheetTodoActionsBinding((ScrollView) rootView, actionsDueShabbos, actionsDueToday,
          actionsDueTomorrow, actionsEdit, actionsSnooze1, actionsSnooze3, actionsSnooze30,
          actionsSnooze7, actionsSnoozeGroup, actionsTitle, actionsUnsnooze);
    }
    // Turns the numeric id into its full resource name for the message, for example
    // "com.cynotro.alfred:id/actions_edit".
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported as a NullPointerException, so a caller that wants to handle it
    // must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
