/*
 * Binds the settings screen layout R.layout.fragment_settings to a holder with one final field per
 * required view. inflate builds the tree and hands its root to bind. bind finds each child by id
 * in turn; it stops at the first one that is absent and throws a NullPointerException naming it,
 * and otherwise passes every view to the private constructor in one call. The ScrollView root is
 * not looked up but cast from the view passed in, and getRoot returns it. There are no nested
 * bindings, so every field is a plain view reference, and each bind call yields an independent
 * holder.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * This is not one of the looked-up ids: it is the view handed to bind, cast to ScrollView only
   * after every child lookup has passed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView aboutLine;

  @NonNull
  public final MaterialButton btnCheckUpdates;

  @NonNull
  public final MaterialButton btnEnterPairCode;

  @NonNull
  public final MaterialButton btnInstallUpdate;

  @NonNull
  public final MaterialButton btnPairingDocs;

  @NonNull
  public final MaterialButton btnPastePairLink;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnSyncDiscard;

  @NonNull
  public final MaterialButton btnSyncRetry;

  @NonNull
  public final MaterialButton btnTestConnection;

  @NonNull
  public final MaterialButton btnUnpair;

  @NonNull
  public final TextInputEditText inputBaseUrl;

  @NonNull
  public final TextInputEditText inputToken;

  @NonNull
  public final TextInputLayout layoutBaseUrl;

  @NonNull
  public final TextView serverConfig;

  @NonNull
  public final MaterialButton settingsBack;

  @NonNull
  public final TextView syncLine;

  @NonNull
  public final LinearLayout syncRow;

  @NonNull
  public final TextView testResult;

  @NonNull
  public final TextView tokenHelp;

  @NonNull
  public final TextView updateLine;

  @NonNull
  public final LinearLayout updatesRow;

  /**
   * Arguments arrive with the root first, then in the same alphabetical order that bind looks them
   * up. The constructor only stores them and checks nothing.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull TextView aboutLine,
      @NonNull MaterialButton btnCheckUpdates, @NonNull MaterialButton btnEnterPairCode,
      @NonNull MaterialButton btnInstallUpdate, @NonNull MaterialButton btnPairingDocs,
      @NonNull MaterialButton btnPastePairLink, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnSyncDiscard, @NonNull MaterialButton btnSyncRetry,
      @NonNull MaterialButton btnTestConnection, @NonNull MaterialButton btnUnpair,
      @NonNull TextInputEditText inputBaseUrl, @NonNull TextInputEditText inputToken,
      @NonNull TextInputLayout layoutBaseUrl, @NonNull TextView serverConfig,
      @NonNull MaterialButton settingsBack, @NonNull TextView syncLine,
      @NonNull LinearLayout syncRow, @NonNull TextView testResult, @NonNull TextView tokenHelp,
      @NonNull TextView updateLine, @NonNull LinearLayout updatesRow) {
    this.rootView = rootView;
    this.aboutLine = aboutLine;
    this.btnCheckUpdates = btnCheckUpdates;
    this.btnEnterPairCode = btnEnterPairCode;
    this.btnInstallUpdate = btnInstallUpdate;
    this.btnPairingDocs = btnPairingDocs;
    this.btnPastePairLink = btnPastePairLink;
    this.btnSave = btnSave;
    this.btnSyncDiscard = btnSyncDiscard;
    this.btnSyncRetry = btnSyncRetry;
    this.btnTestConnection = btnTestConnection;
    this.btnUnpair = btnUnpair;
    this.inputBaseUrl = inputBaseUrl;
    this.inputToken = inputToken;
    this.layoutBaseUrl = layoutBaseUrl;
    this.serverConfig = serverConfig;
    this.settingsBack = settingsBack;
    this.syncLine = syncLine;
    this.syncRow = syncRow;
    this.testResult = testResult;
    this.tokenHelp = tokenHelp;
    this.updateLine = updateLine;
    this.updatesRow = updatesRow;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout attributes have no container to build params from, so
    // the caller must give it params when adding it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build suitable layout params for the root. Attaching is never
    // done by the inflater here, so the root cannot be added twice when addView runs below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      // addView is called on parent directly, so attachToParent true with a null parent throws
      // NullPointerException here.
      parent.addView(root);
    }
    // Every inflate goes through bind, so a layout missing any required id fails here, at
    // creation.
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id; the first missing view breaks out to the error below.
    int id;
    // id is declared outside the block so its last value survives the break. Lookups go
    // alphabetically from about_line to updates_row, so the reported id is the first missing one
    // in that order. Example: if only btn_save is absent, the six ids before it pass, id equals
    // R.id.btn_save at the break, and the fifteen ids after it are never looked up.
    missingId: {
      id = R.id.about_line;
      TextView aboutLine = ViewBindings.findChildViewById(rootView, id);
      if (aboutLine == null) {
        break missingId;
      }

      id = R.id.btn_check_updates;
      MaterialButton btnCheckUpdates = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdates == null) {
        break missingId;
      }

      id = R.id.btn_enter_pair_code;
      MaterialButton btnEnterPairCode = ViewBindings.findChildViewById(rootView, id);
      if (btnEnterPairCode == null) {
        break missingId;
      }

      id = R.id.btn_install_update;
      MaterialButton btnInstallUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnInstallUpdate == null) {
        break missingId;
      }

      id = R.id.btn_pairing_docs;
      MaterialButton btnPairingDocs = ViewBindings.findChildViewById(rootView, id);
      if (btnPairingDocs == null) {
        break missingId;
      }

      id = R.id.btn_paste_pair_link;
      MaterialButton btnPastePairLink = ViewBindings.findChildViewById(rootView, id);
      if (btnPastePairLink == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_sync_discard;
      MaterialButton btnSyncDiscard = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncDiscard == null) {
        break missingId;
      }

      id = R.id.btn_sync_retry;
      MaterialButton btnSyncRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncRetry == null) {
        break missingId;
      }

      id = R.id.btn_test_connection;
      MaterialButton btnTestConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConnection == null) {
        break missingId;
      }

      id = R.id.btn_unpair;
      MaterialButton btnUnpair = ViewBindings.findChildViewById(rootView, id);
      if (btnUnpair == null) {
        break missingId;
      }

      id = R.id.input_base_url;
      TextInputEditText inputBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (inputBaseUrl == null) {
        break missingId;
      }

      id = R.id.input_token;
      TextInputEditText inputToken = ViewBindings.findChildViewById(rootView, id);
      if (inputToken == null) {
        break missingId;
      }

      id = R.id.layout_base_url;
      TextInputLayout layoutBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (layoutBaseUrl == null) {
        break missingId;
      }

      id = R.id.server_config;
      TextView serverConfig = ViewBindings.findChildViewById(rootView, id);
      if (serverConfig == null) {
        break missingId;
      }

      id = R.id.settings_back;
      MaterialButton settingsBack = ViewBindings.findChildViewById(rootView, id);
      if (settingsBack == null) {
        break missingId;
      }

      id = R.id.sync_line;
      TextView syncLine = ViewBindings.findChildViewById(rootView, id);
      if (syncLine == null) {
        break missingId;
      }

      id = R.id.sync_row;
      // findChildViewById is generic, and the cast to LinearLayout happens at this assignment. If
      // sync_row has a different view type in the layout, a ClassCastException is thrown rather
      // than the missing-id error; the same holds for every typed lookup here.
      LinearLayout syncRow = ViewBindings.findChildViewById(rootView, id);
      if (syncRow == null) {
        break missingId;
      }

      id = R.id.test_result;
      TextView testResult = ViewBindings.findChildViewById(rootView, id);
      if (testResult == null) {
        break missingId;
      }

      id = R.id.token_help;
      TextView tokenHelp = ViewBindings.findChildViewById(rootView, id);
      if (tokenHelp == null) {
        break missingId;
      }

      id = R.id.update_line;
      TextView updateLine = ViewBindings.findChildViewById(rootView, id);
      if (updateLine == null) {
        break missingId;
      }

      id = R.id.updates_row;
      LinearLayout updatesRow = ViewBindings.findChildViewById(rootView, id);
      if (updatesRow == null) {
        break missingId;
      }

      // The root is cast only here, after all twenty-two lookups pass. A missing child is
      // therefore reported before a wrong root type could throw ClassCastException.
      return new FragmentSettingsBinding((ScrollView) rootView, aboutLine, btnCheckUpdates,
          btnEnterPairCode, btnInstallUpdate, btnPairingDocs, btnPastePairLink, btnSave,
          btnSyncDiscard, btnSyncRetry, btnTestConnection, btnUnpair, inputBaseUrl, inputToken,
          layoutBaseUrl, serverConfig, settingsBack, syncLine, syncRow, testResult, tokenHelp,
          updateLine, updatesRow);
    }
    // getResourceName gives the full package:type/entry form. For a missing btn_save, the message
    // ends in id/btn_save after the package name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
