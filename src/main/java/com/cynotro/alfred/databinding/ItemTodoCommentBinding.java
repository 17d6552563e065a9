/*
 * Binds the item_todo_comment layout, a LinearLayout holding a head and a body text view. The root
 * is also exposed as commentRoot. inflate creates the layout and hands it to bind, which finds
 * both text views or throws with the missing id's name.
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

public final class ItemTodoCommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentBody;

  @NonNull
  public final TextView commentHead;

  /**
   * This field is the root view itself, so it is the same object getRoot returns.
   */
  @NonNull
  public final LinearLayout commentRoot;

  private ItemTodoCommentBinding(@NonNull LinearLayout rootView, @NonNull TextView commentBody,
      @NonNull TextView commentHead, @NonNull LinearLayout commentRoot) {
    this.rootView = rootView;
    this.commentBody = commentBody;
    this.commentHead = commentHead;
    this.commentRoot = commentRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTodoCommentBinding inflate(@NonNull LayoutInflater inflater) {
    // Has no parent, so the comment row is created detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTodoCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is a separate step after inflation, so parent must be non-null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.item_todo_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTodoCommentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // comment_body is checked before comment_head, so it is the one named when both are missing.
    missingId: {
      id = R.id.comment_body;
      TextView commentBody = ViewBindings.findChildViewById(rootView, id);
      if (commentBody == null) {
        break missingId;
      }

      id = R.id.comment_head;
      TextView commentHead = ViewBindings.findChildViewById(rootView, id);
      if (commentHead == null) {
        break missingId;
      }

      // The cast follows both lookups, so a missing text view is reported before a wrong root type
      // raises ClassCastException.
      LinearLayout commentRoot = (LinearLayout) rootView;

      return new ItemTodoCommentBinding((LinearLayout) rootView, commentBody, commentHead,
          commentRoot);
    }
    // Uses the resource name of the failing id in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
