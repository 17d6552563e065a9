package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

public final class FragmentNewTodoBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Chip newTodoAlfred;

  @NonNull
  public final MaterialButton newTodoBack;

  /**
   * Holds a second binding rather than a View, so callers reach the included fields through
   * newTodoFields followed by that binding's own members.
   */
  @NonNull
  public final PartialTodoFieldsBinding newTodoFields;

  @NonNull
  public final TextView newTodoHeader;

  @NonNull
  public final TextView newTodoHelp;

  @NonNull
  public final MaterialButton newTodoMore;

  @NonNull
  public final ScrollView newTodoRoot;

  @NonNull
  public final MaterialButton newTodoSave;

  @NonNull
  public final EditText newTodoText;

  private FragmentNewTodoBinding(@NonNull ScrollView rootView, @NonNull Chip newTodoAlfred,
      @NonNull MaterialButton newTodoBack, @NonNull PartialTodoFieldsBinding newTodoFields,
      @NonNull TextView newTodoHeader, @NonNull TextView newTodoHelp,
      @NonNull MaterialButton newTodoMore, @NonNull ScrollView newTodoRoot,
      @NonNull MaterialButton newTodoSave, @NonNull EditText newTodoText) {
    this.rootView = rootView;
    this.newTodoAlfred = newTodoAlfred;
    this.newTodoBack = newTodoBack;
    this.newTodoFields = newTodoFields;
    this.newTodoHeader = newTodoHeader;
    this.newTodoHelp = newTodoHelp;
    this.newTodoMore = newTodoMore;
    this.newTodoRoot = newTodoRoot;
    this.newTodoSave = newTodoSave;
    this.newTodoText = newTodoText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNewTodoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewTodoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed to the inflater so that bind gets the layout root rather than the
    // parent. attachToParent set to true with a null parent fails in addView.
    View root = inflater.inflate(R.layout.fragment_new_todo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewTodoBinding bind(@NonNull View rootView) {
    // id is updated before each lookup, so after a break it names the view that was absent.
    int id = 0;
    missingId: {
  id = R.id.new_todo_alfred;
  Chip newTodoAlfred = ViewBindings.findChildViewById(rootView, id);
  if (newTodoAlfred == null) {
    break missingId;
  }

  id = R.id.new_todo_back;
  MaterialButton newTodoBack = ViewBindings.findChildViewById(rootView, id);
  if (newTodoBack == null) {
    break missingId;
  }

  id = R.id.new_todo_fields;
  View newTodoFields = ViewBindings.findChildViewById(rootView, id);
  if (newTodoFields == null) {
    break missingId;
  }
  // The nested binding is built as soon as its container is found. If that call throws, none of
  // the lookups below it run.
  PartialTodoFieldsBinding newTodoFieldsBinding = PartialTodoFieldsBinding.bind(newTodoFields);

  id = R.id.new_todo_header;
  TextView newTodoHeader = ViewBindings.findChildViewById(rootView, id);
  if (newTodoHeader == null) {
    break missingId;
  }

  id = R.id.new_todo_help;
  TextView newTodoHelp = ViewBindings.findChildViewById(rootView, id);
  if (newTodoHelp == null) {
    break missingId;
  }

  id = R.id.new_todo_more;
  MaterialButton newTodoMore = ViewBindings.findChildViewById(rootView, id);
  if (newTodoMore == null) {
    break missingId;
  }

  // The root must be a ScrollView. Any other class fails here with a ClassCastException after the
  // first six checks have passed.
  ScrollView newTodoRoot = (ScrollView) rootView;

  id = R.id.new_todo_save;
  MaterialButton newTodoSave = ViewBindings.findChildViewById(rootView, id);
  if (newTodoSave == null) {
    break missingId;
  }

  id = R.id.new_todo_text;
  EditText newTodoText = ViewBindings.findChildViewById(rootView, id);
  if (newTodoText == null) {
    break missingId;
  }

  return new FragmentNewTodoBinding((ScrollView) rootView, newTodoAlfred, newTodoBack,
      newTodoFieldsBinding, newTodoHeader, newTodoHelp, newTodoMore, newTodoRoot, newTodoSave,
      newTodoText);
    }
    // The message uses the full resource name of the last ID tried, in the form
    // <package>:id/<entry>.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
