/*
 * Wraps the admin add-person screen's inflated layout in one object whose final fields point at
 * its views, so callers reach them without repeated id lookups. inflate builds the view tree from
 * R.layout.fragment_admin_add_person and hands the root to bind. bind finds each required child by
 * id and binds the included header and state sections through their own binding classes. Only then
 * does it call the private constructor, so an instance exists only after every lookup has
 * succeeded.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentAdminAddPersonBinding implements ViewBinding {
  /**
   * Holds the same LinearLayout object as adminAddPersonRoot, since both come from the view passed
   * to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView addFromCallCard;

  @NonNull
  public final TextView addFromCallText;

  @NonNull
  public final TextInputEditText addName;

  @NonNull
  public final TextView addNextNote;

  @NonNull
  public final TextInputEditText addNotes;

  @NonNull
  public final RadioGroup addPresets;

  @NonNull
  public final MaterialButton addSave;

  @NonNull
  public final LinearLayout adminAddPersonRoot;

  /**
   * A nested binding over the included header view, built by ViewAdminHeaderBinding.bind rather
   * than a plain view lookup.
   */
  @NonNull
  public final ViewAdminHeaderBinding header;

  @NonNull
  public final TextInputLayout layoutAddName;

  @NonNull
  public final ViewAdminStateBinding state;

  private FragmentAdminAddPersonBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView addFromCallCard, @NonNull TextView addFromCallText,
      @NonNull TextInputEditText addName, @NonNull TextView addNextNote,
      @NonNull TextInputEditText addNotes, @NonNull RadioGroup addPresets,
      @NonNull MaterialButton addSave, @NonNull LinearLayout adminAddPersonRoot,
      @NonNull ViewAdminHeaderBinding header, @NonNull TextInputLayout layoutAddName,
      @NonNull ViewAdminStateBinding state) {
    this.rootView = rootView;
    this.addFromCallCard = addFromCallCard;
    this.addFromCallText = addFromCallText;
    this.addName = addName;
    this.addNextNote = addNextNote;
    this.addNotes = addNotes;
    this.addPresets = addPresets;
    this.addSave = addSave;
    this.adminAddPersonRoot = adminAddPersonRoot;
    this.header = header;
    this.layoutAddName = layoutAddName;
    this.state = state;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdminAddPersonBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has nothing to build layout params from, so the root's
    // layout_ attributes have no effect until the caller adds the view to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdminAddPersonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false still gives the root layout params that suit parent.
    // Attaching by hand means bind always receives the layout's own root. When attachToParent is
    // true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_admin_add_person, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdminAddPersonBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break out of this labeled block leaves id
    // holding the view that was not found.
    missingId: {
      id = R.id.add_from_call_card;
      MaterialCardView addFromCallCard = ViewBindings.findChildViewById(rootView, id);
      if (addFromCallCard == null) {
        break missingId;
      }

      id = R.id.add_from_call_text;
      TextView addFromCallText = ViewBindings.findChildViewById(rootView, id);
      if (addFromCallText == null) {
        break missingId;
      }

      id = R.id.add_name;
      TextInputEditText addName = ViewBindings.findChildViewById(rootView, id);
      if (addName == null) {
        break missingId;
      }

      id = R.id.add_next_note;
      TextView addNextNote = ViewBindings.findChildViewById(rootView, id);
      if (addNextNote == null) {
        break missingId;
      }

      id = R.id.add_notes;
      TextInputEditText addNotes = ViewBindings.findChildViewById(rootView, id);
      if (addNotes == null) {
        break missingId;
      }

      id = R.id.add_presets;
      RadioGroup addPresets = ViewBindings.findChildViewById(rootView, id);
      if (addPresets == null) {
        break missingId;
      }

      id = R.id.add_save;
      MaterialButton addSave = ViewBindings.findChildViewById(rootView, id);
      if (addSave == null) {
        break missingId;
      }

      // The root itself serves as this view, so no lookup is done; the cast throws
      // ClassCastException if bind is given a view that is not a LinearLayout.
      LinearLayout adminAddPersonRoot = (LinearLayout) rootView;

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The nested bind checks the header's own required children and can throw for them as well.
      ViewAdminHeaderBinding binding_header = ViewAdminHeaderBinding.bind(header);

      id = R.id.layout_add_name;
      TextInputLayout layoutAddName = ViewBindings.findChildViewById(rootView, id);
      if (layoutAddName == null) {
        break missingId;
      }

      id = R.id.state;
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      ViewAdminStateBinding binding_state = ViewAdminStateBinding.bind(state);

      return new FragmentAdminAddPersonBinding((LinearLayout) rootView, addFromCallCard,
          addFromCallText, addName, addNextNote, addNotes, addPresets, addSave, adminAddPersonRoot,
          binding_header, layoutAddName, binding_state);
    }
    // Reached only through a break. For example, if add_save is absent, id still holds
    // R.id.add_save, and the message ends with a resource name such as
    // com.cynotro.alfred:id/add_save.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
