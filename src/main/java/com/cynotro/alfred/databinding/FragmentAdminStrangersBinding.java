/*
 * Binds the fragment_admin_strangers layout to typed view references. Both inflate overloads build
 * the view tree and pass its root to bind. bind looks up each required child by ID in a fixed
 * order, wraps the included header and state views in their own bindings, and constructs the
 * binding only when every lookup succeeds. The root LinearLayout is held twice: privately for
 * getRoot and publicly as adminStrangersRoot.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.radiobutton.MaterialRadioButton;

/**
 * Backing class for {@code fragment_admin_strangers.xml}.
 */
public final class FragmentAdminStrangersBinding implements ViewBinding {
  /**
   * The same object as adminStrangersRoot, typed as LinearLayout so getRoot can narrow the
   * ViewBinding return type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout adminStrangersRoot;

  /**
   * A nested binding over the included view with ID header, so its own children are reached
   * through it rather than through this class.
   */
  @NonNull
  public final ViewAdminHeaderBinding header;

  @NonNull
  public final MaterialCardView policyReject;

  @NonNull
  public final MaterialRadioButton policyRejectRadio;

  @NonNull
  public final MaterialCardView policyTakeMessage;

  @NonNull
  public final MaterialRadioButton policyTakeMessageRadio;

  /**
   * A nested binding over the included view with ID state, built the same way as header.
   */
  @NonNull
  public final ViewAdminStateBinding state;

  @NonNull
  public final RecyclerView strangersCalls;

  @NonNull
  public final TextView strangersCallsEmpty;

  @NonNull
  public final LinearLayout strangersContent;

  @NonNull
  public final MaterialSwitch strangersNotify;

  /**
   * Private, so instances come only from bind, which passes the one root view both as rootView and
   * as adminStrangersRoot.
   */
  private FragmentAdminStrangersBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout adminStrangersRoot, @NonNull ViewAdminHeaderBinding header,
      @NonNull MaterialCardView policyReject, @NonNull MaterialRadioButton policyRejectRadio,
      @NonNull MaterialCardView policyTakeMessage,
      @NonNull MaterialRadioButton policyTakeMessageRadio, @NonNull ViewAdminStateBinding state,
      @NonNull RecyclerView strangersCalls, @NonNull TextView strangersCallsEmpty,
      @NonNull LinearLayout strangersContent, @NonNull MaterialSwitch strangersNotify) {
    this.rootView = rootView;
    this.adminStrangersRoot = adminStrangersRoot;
    this.header = header;
    this.policyReject = policyReject;
    this.policyRejectRadio = policyRejectRadio;
    this.policyTakeMessage = policyTakeMessage;
    this.policyTakeMessageRadio = policyTakeMessageRadio;
    this.state = state;
    this.strangersCalls = strangersCalls;
    this.strangersCallsEmpty = strangersCallsEmpty;
    this.strangersContent = strangersContent;
    this.strangersNotify = strangersNotify;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdminStrangersBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent gives the root no layout params from a container and leaves it
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdminStrangersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater create layout params for the root, while attachToRoot stays
    // false so the returned View is the layout's own root and not parent; attaching is done
    // explicitly below.
    View root = inflater.inflate(R.layout.fragment_admin_strangers, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdminStrangersBinding bind(@NonNull View rootView) {
    // The LinearLayout root itself is exposed as `adminStrangersRoot`.
    LinearLayout adminStrangersRoot = (LinearLayout) rootView;
    // Declared outside the labelled block so that after any break it still holds the ID of the
    // lookup that failed, which the message below names.
    int id;
    // Lookups run in this order and break out on the first null, so only the first missing view is
    // reported; for example, if policy_reject is absent, the radio, state and list lookups never
    // run.
    missingId: {
      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The nested binding is created only after the header view is known to exist.
      ViewAdminHeaderBinding header_ = ViewAdminHeaderBinding.bind(header);

      id = R.id.policy_reject;
      MaterialCardView policyReject = ViewBindings.findChildViewById(rootView, id);
      if (policyReject == null) {
        break missingId;
      }

      id = R.id.policy_reject_radio;
      MaterialRadioButton policyRejectRadio = ViewBindings.findChildViewById(rootView, id);
      if (policyRejectRadio == null) {
        break missingId;
      }

      id = R.id.policy_take_message;
      MaterialCardView policyTakeMessage = ViewBindings.findChildViewById(rootView, id);
      if (policyTakeMessage == null) {
        break missingId;
      }

      id = R.id.policy_take_message_radio;
      MaterialRadioButton policyTakeMessageRadio = ViewBindings.findChildViewById(rootView, id);
      if (policyTakeMessageRadio == null) {
        break missingId;
      }

      id = R.id.state;
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      ViewAdminStateBinding state_ = ViewAdminStateBinding.bind(state);

      id = R.id.strangers_calls;
      RecyclerView strangersCalls = ViewBindings.findChildViewById(rootView, id);
      if (strangersCalls == null) {
        break missingId;
      }

      id = R.id.strangers_calls_empty;
      TextView strangersCallsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (strangersCallsEmpty == null) {
        break missingId;
      }

      id = R.id.strangers_content;
      LinearLayout strangersContent = ViewBindings.findChildViewById(rootView, id);
      if (strangersContent == null) {
        break missingId;
      }

      id = R.id.strangers_notify;
      MaterialSwitch strangersNotify = ViewBindings.findChildViewById(rootView, id);
      if (strangersNotify == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned a view, so every public field is non-null.
      return new FragmentAdminStrangersBinding((LinearLayout) rootView, adminStrangersRoot, header_,
          policyReject, policyRejectRadio, policyTakeMessage, policyTakeMessageRadio, state_,
          strangersCalls, strangersCallsEmpty, strangersContent, strangersNotify);
    }
    // getResourceName gives the full package:type/entry form, so a missing strangers_notify shows
    // up as a name ending in id/strangers_notify.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported here as an exception instead of leaving a field null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
