/*
 * Binds the fragment_admin_switches layout to typed view references: three switches, each paired
 * with a meta text view, a text input with its layout and save button, a content container, an
 * effective-state text, and the included header and state views. inflate creates the view tree and
 * hands its root to bind. bind resolves all fourteen IDs one by one and stops at the first one
 * that is absent. The binding object is built only after every view has been found. The root
 * LinearLayout is exposed both through getRoot and as adminSwitchesRoot.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Backing class for {@code fragment_admin_switches.xml}.
 */
public final class FragmentAdminSwitchesBinding implements ViewBinding {
  /**
   * Holds the same object as adminSwitchesRoot; it stays private and is returned by getRoot as a
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout adminSwitchesRoot;

  @NonNull
  public final TextInputEditText cacheTokens;

  @NonNull
  public final TextView cacheTokensMeta;

  @NonNull
  public final MaterialButton cacheTokensSave;

  /**
   * A nested binding for the included header view, made by ViewAdminHeaderBinding.bind from the
   * view with ID header.
   */
  @NonNull
  public final ViewAdminHeaderBinding header;

  @NonNull
  public final TextInputLayout layoutCacheTokens;

  /**
   * A nested binding for the included state view, made from the view with ID state.
   */
  @NonNull
  public final ViewAdminStateBinding state;

  @NonNull
  public final MaterialSwitch switchCache;

  @NonNull
  public final TextView switchCacheMeta;

  @NonNull
  public final MaterialSwitch switchGuests;

  @NonNull
  public final TextView switchGuestsMeta;

  @NonNull
  public final MaterialSwitch switchVoiceTools;

  @NonNull
  public final TextView switchVoiceToolsMeta;

  @NonNull
  public final LinearLayout switchesContent;

  @NonNull
  public final TextView switchesEffective;

  /**
   * Only bind calls this, and it passes one root view both as rootView and as adminSwitchesRoot.
   */
  private FragmentAdminSwitchesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout adminSwitchesRoot, @NonNull TextInputEditText cacheTokens,
      @NonNull TextView cacheTokensMeta, @NonNull MaterialButton cacheTokensSave,
      @NonNull ViewAdminHeaderBinding header, @NonNull TextInputLayout layoutCacheTokens,
      @NonNull ViewAdminStateBinding state, @NonNull MaterialSwitch switchCache,
      @NonNull TextView switchCacheMeta, @NonNull MaterialSwitch switchGuests,
      @NonNull TextView switchGuestsMeta, @NonNull MaterialSwitch switchVoiceTools,
      @NonNull TextView switchVoiceToolsMeta, @NonNull LinearLayout switchesContent,
      @NonNull TextView switchesEffective) {
    this.rootView = rootView;
    this.adminSwitchesRoot = adminSwitchesRoot;
    this.cacheTokens = cacheTokens;
    this.cacheTokensMeta = cacheTokensMeta;
    this.cacheTokensSave = cacheTokensSave;
    this.header = header;
    this.layoutCacheTokens = layoutCacheTokens;
    this.state = state;
    this.switchCache = switchCache;
    this.switchCacheMeta = switchCacheMeta;
    this.switchGuests = switchGuests;
    this.switchGuestsMeta = switchGuestsMeta;
    this.switchVoiceTools = switchVoiceTools;
    this.switchVoiceToolsMeta = switchVoiceToolsMeta;
    this.switchesContent = switchesContent;
    this.switchesEffective = switchesEffective;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdminSwitchesBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is created without container layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdminSwitchesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attachToRoot false lets the root receive layout params for that container
    // while the inflater still returns the root itself; attaching happens below only if asked.
    View root = inflater.inflate(R.layout.fragment_admin_switches, parent, false);
    // A true attachToParent needs a non-null parent; with the one-argument overload it is always
    // false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdminSwitchesBinding bind(@NonNull View rootView) {
    // The LinearLayout root itself is exposed as `adminSwitchesRoot`.
    LinearLayout adminSwitchesRoot = (LinearLayout) rootView;
    // Kept outside the labelled block so the failing ID survives the break and can be named in the
    // exception.
    int id;
    // Each lookup searches under rootView by ID, in alphabetical order of the IDs rather than in
    // layout nesting order, and the first null breaks out; for example, a missing
    // cache_tokens_save stops the search before header is looked up.
    missingId: {
      id = R.id.cache_tokens;
      TextInputEditText cacheTokens = ViewBindings.findChildViewById(rootView, id);
      if (cacheTokens == null) {
        break missingId;
      }

      id = R.id.cache_tokens_meta;
      TextView cacheTokensMeta = ViewBindings.findChildViewById(rootView, id);
      if (cacheTokensMeta == null) {
        break missingId;
      }

      id = R.id.cache_tokens_save;
      MaterialButton cacheTokensSave = ViewBindings.findChildViewById(rootView, id);
      if (cacheTokensSave == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The header binding is created only once the header view has been found, so it is never
      // given null.
      ViewAdminHeaderBinding header_ = ViewAdminHeaderBinding.bind(header);

      id = R.id.layout_cache_tokens;
      TextInputLayout layoutCacheTokens = ViewBindings.findChildViewById(rootView, id);
      if (layoutCacheTokens == null) {
        break missingId;
      }

      id = R.id.state;
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      // Same pattern as header: check first, then wrap the found view in its own binding.
      ViewAdminStateBinding state_ = ViewAdminStateBinding.bind(state);

      id = R.id.switch_cache;
      MaterialSwitch switchCache = ViewBindings.findChildViewById(rootView, id);
      if (switchCache == null) {
        break missingId;
      }

      id = R.id.switch_cache_meta;
      TextView switchCacheMeta = ViewBindings.findChildViewById(rootView, id);
      if (switchCacheMeta == null) {
        break missingId;
      }

      id = R.id.switch_guests;
      MaterialSwitch switchGuests = ViewBindings.findChildViewById(rootView, id);
      if (switchGuests == null) {
        break missingId;
      }

      id = R.id.switch_guests_meta;
      TextView switchGuestsMeta = ViewBindings.findChildViewById(rootView, id);
      if (switchGuestsMeta == null) {
        break missingId;
      }

      id = R.id.switch_voice_tools;
      MaterialSwitch switchVoiceTools = ViewBindings.findChildViewById(rootView, id);
      if (switchVoiceTools == null) {
        break missingId;
      }

      id = R.id.switch_voice_tools_meta;
      TextView switchVoiceToolsMeta = ViewBindings.findChildViewById(rootView, id);
      if (switchVoiceToolsMeta == null) {
        break missingId;
      }

      id = R.id.switches_content;
      LinearLayout switchesContent = ViewBindings.findChildViewById(rootView, id);
      if (switchesContent == null) {
        break missingId;
      }

      id = R.id.switches_effective;
      TextView switchesEffective = ViewBindings.findChildViewById(rootView, id);
      if (switchesEffective == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed; the same root is passed twice, as
      // rootView and as adminSwitchesRoot.
      return new FragmentAdminSwitchesBinding((LinearLayout) rootView, adminSwitchesRoot,
          cacheTokens, cacheTokensMeta, cacheTokensSave, header_, layoutCacheTokens, state_,
          switchCache, switchCacheMeta, switchGuests, switchGuestsMeta, switchVoiceTools,
          switchVoiceToolsMeta, switchesContent, switchesEffective);
    }
    // The name comes back as package:type/entry, so a missing switches_effective is reported with
    // a name ending in id/switches_effective.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here keeps the non-null promise on every public field instead of returning a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
