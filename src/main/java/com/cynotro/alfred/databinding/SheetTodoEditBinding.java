/*
 * Holds typed references to the views of the sheet_todo_edit layout: a title input, a nested field
 * group, save and drop buttons, and a comments area with its list, status, input and send button.
 * The inflate overloads build the layout and pass the root to bind. bind resolves each required
 * child by id, binds the included field group through PartialTodoFieldsBinding, and throws on the
 * first view it cannot find. The root scroll view is exposed twice, through getRoot and as
 * editScroll, and both refer to the same object.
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
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class SheetTodoEditBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCheckBox commentAnswer;

  @NonNull
  public final TextInputEditText commentInput;

  @NonNull
  public final MaterialButton commentSend;

  @NonNull
  public final LinearLayout commentsList;

  @NonNull
  public final LinearLayout commentsSection;

  @NonNull
  public final TextView commentsStatus;

  @NonNull
  public final TextView commentsTitle;

  @NonNull
  public final MaterialButton editDrop;

  /**
   * Binding for the included field group, built from the child found under edit_fields rather than
   * held as a plain view.
   */
  @NonNull
  public final PartialTodoFieldsBinding editFields;

  @NonNull
  public final MaterialButton editSave;

  /**
   * Same object as the root; bind takes it by cast, not by id lookup.
   */
  @NonNull
  public final ScrollView editScroll;

  @NonNull
  public final TextInputEditText editTitle;

  @NonNull
  public final TextInputLayout layoutComment;

  @NonNull
  public final TextInputLayout layoutEditTitle;

  private SheetTodoEditBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCheckBox commentAnswer, @NonNull TextInputEditText commentInput,
      @NonNull MaterialButton commentSend, @NonNull LinearLayout commentsList,
      @NonNull LinearLayout commentsSection, @NonNull TextView commentsStatus,
      @NonNull TextView commentsTitle, @NonNull MaterialButton editDrop,
      @NonNull PartialTodoFieldsBinding editFields, @NonNull MaterialButton editSave,
      @NonNull ScrollView editScroll, @NonNull TextInputEditText editTitle,
      @NonNull TextInputLayout layoutComment, @NonNull TextInputLayout layoutEditTitle) {
    this.rootView = rootView;
    this.commentAnswer = commentAnswer;
    this.commentInput = commentInput;
    this.commentSend = commentSend;
    this.commentsList = commentsList;
    this.commentsSection = commentsSection;
    this.commentsStatus = commentsStatus;
    this.commentsTitle = commentsTitle;
    this.editDrop = editDrop;
    this.editFields = editFields;
    this.editSave = editSave;
    this.editScroll = editScroll;
    this.editTitle = editTitle;
    this.layoutComment = layoutComment;
    this.layoutEditTitle = layoutEditTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching; the caller places getRoot() into a hierarchy.
   */
  @NonNull
  public static SheetTodoEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attach off and the root added afterwards, so a parent
   * passed here contributes layout parameters only. A true attachToParent with a null parent fails
   * at addView.
   */
  @NonNull
  public static SheetTodoEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_todo_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves thirteen children by id, in the string order of their ids, and takes editScroll from
   * the root itself. The first missing child ends the block early, with id naming it. For example,
   * with edit_drop absent the seven comment lookups succeed and the error names edit_drop, even if
   * edit_title is missing too.
   */
  @NonNull
  public static SheetTodoEditBinding bind(@NonNull View rootView) {
    @SuppressWarnings("unused") int id;
    missingId: {
      id = R.id.comment_answer;
      MaterialCheckBox commentAnswer = ViewBindings.findChildViewById(rootView, id);
      if (commentAnswer == null) {
        break missingId;
      }

      id = R.id.comment_input;
      TextInputEditText commentInput = ViewBindings.findChildViewById(rootView, id);
      if (commentInput == null) {
        break missingId;
      }

      id = R.id.comment_send;
      MaterialButton commentSend = ViewBindings.findChildViewById(rootView, id);
      if (commentSend == null) {
        break missingId;
      }

      id = R.id.comments_list;
      LinearLayout commentsList = ViewBindings.findChildViewById(rootView, id);
      if (commentsList == null) {
        break missingId;
      }

      id = R.id.comments_section;
      LinearLayout commentsSection = ViewBindings.findChildViewById(rootView, id);
      if (commentsSection == null) {
        break missingId;
      }

      id = R.id.comments_status;
      TextView commentsStatus = ViewBindings.findChildViewById(rootView, id);
      if (commentsStatus == null) {
        break missingId;
      }

      id = R.id.comments_title;
      TextView commentsTitle = ViewBindings.findChildViewById(rootView, id);
      if (commentsTitle == null) {
        break missingId;
      }

      id = R.id.edit_drop;
      MaterialButton editDrop = ViewBindings.findChildViewById(rootView, id);
      if (editDrop == null) {
        break missingId;
      }

      id = R.id.edit_fields;
      View editFields = ViewBindings.findChildViewById(rootView, id);
      if (editFields == null) {
        break missingId;
      }
      // The nested binding is built here, from the view found under edit_fields, before edit_save
      // and the later ids are looked up.
      PartialTodoFieldsBinding binding_editFields = PartialTodoFieldsBinding.bind(editFields);

      id = R.id.edit_save;
      MaterialButton editSave = ViewBindings.findChildViewById(rootView, id);
      if (editSave == null) {
        break missingId;
      }

      // No lookup and no missing-id check for this one: the root is cast directly, so a root of
      // another type fails here with a ClassCastException.
      ScrollView editScroll = (ScrollView) rootView;

      id = R.id.edit_title;
      TextInputEditText editTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTitle == null) {
        break missingId;
      }

      id = R.id.layout_comment;
      TextInputLayout layoutComment = ViewBindings.findChildViewById(rootView, id);
      if (layoutComment == null) {
        break missingId;
      }

      id = R.id.layout_edit_title;
      TextInputLayout layoutEditTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutEditTitle == null) {
        break missingId;
      }

      // The root is passed twice, once as the root and once as editScroll.
      return new SheetTodoEditBinding((ScrollView) rootView, commentAnswer, commentInput,
          commentSend, commentsList, commentsSection, commentsStatus, commentsTitle, editDrop,
          binding_editFields, editSave, editScroll, editTitle, layoutComment, layoutEditTitle);
    }
    // Full resource name of the missing id, for example "com.cynotro.alfred:id/edit_save".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
