/*
 * Holds typed references to the view_state layout, a NestedScrollView whose descendants include a
 * card, an icon, title and body texts and an action button. inflate passes the inflated root to
 * bind. bind looks up five children by id, takes the root itself as stateScroll, and throws for
 * the first child not found. getRoot and stateScroll return the same object.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ViewStateBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton stateAction;

  @NonNull
  public final TextView stateBody;

  @NonNull
  public final MaterialCardView stateCard;

  @NonNull
  public final ImageView stateIcon;

  @NonNull
  public final NestedScrollView stateScroll;

  @NonNull
  public final TextView stateTitle;

  private ViewStateBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton stateAction,
      @NonNull TextView stateBody, @NonNull MaterialCardView stateCard,
      @NonNull ImageView stateIcon, @NonNull NestedScrollView stateScroll,
      @NonNull TextView stateTitle) {
    this.rootView = rootView;
    this.stateAction = stateAction;
    this.stateBody = stateBody;
    this.stateCard = stateCard;
    this.stateIcon = stateIcon;
    this.stateScroll = stateScroll;
    this.stateTitle = stateTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached and has no container-supplied layout
   * parameters.
   */
  @NonNull
  public static ViewStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches by itself; when attachToParent is true the root is added to parent
   * afterwards, which then has to be non-null.
   */
  @NonNull
  public static ViewStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Order is state_action, state_body, state_card, state_icon, then the root cast, then
   * state_title. For example, a root lacking state_icon and state_title passes three lookups and
   * breaks out at state_icon, so only that id appears in the error.
   */
  @NonNull
  public static ViewStateBinding bind(@NonNull View rootView) {
    @SuppressWarnings("unused") int id;
    missingId: {
      id = R.id.state_action;
      MaterialButton stateAction = ViewBindings.findChildViewById(rootView, id);
      if (stateAction == null) {
        break missingId;
      }

      id = R.id.state_body;
      TextView stateBody = ViewBindings.findChildViewById(rootView, id);
      if (stateBody == null) {
        break missingId;
      }

      id = R.id.state_card;
      MaterialCardView stateCard = ViewBindings.findChildViewById(rootView, id);
      if (stateCard == null) {
        break missingId;
      }

      id = R.id.state_icon;
      ImageView stateIcon = ViewBindings.findChildViewById(rootView, id);
      if (stateIcon == null) {
        break missingId;
      }

      // Taken from the root by cast, with no id lookup; a root of another type fails here even
      // after the first four children were found.
      NestedScrollView stateScroll = (NestedScrollView) rootView;

      id = R.id.state_title;
      TextView stateTitle = ViewBindings.findChildViewById(rootView, id);
      if (stateTitle == null) {
        break missingId;
      }

      return new ViewStateBinding((NestedScrollView) rootView, stateAction, stateBody, stateCard,
          stateIcon, stateScroll, stateTitle);
    }
    // Full resource name of the missing id, for example "com.cynotro.alfred:id/state_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
