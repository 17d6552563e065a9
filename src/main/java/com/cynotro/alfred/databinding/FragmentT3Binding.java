/*
 * Binds R.layout.fragment_t3 to a holder of four buttons, a progress bar, a title text and a frame
 * container, with a LinearLayout root. inflate creates the tree and calls bind. bind finds each
 * child by id in alphabetical order and throws a NullPointerException naming the first one that is
 * absent; otherwise it builds the holder in a single constructor call, and getRoot returns the
 * root it was given.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentT3Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnOpenBrowser;

  @NonNull
  public final MaterialButton btnPasteLink;

  @NonNull
  public final MaterialButton btnReload;

  @NonNull
  public final MaterialButton btnT3Home;

  @NonNull
  public final ProgressBar t3Progress;

  @NonNull
  public final TextView t3Title;

  @NonNull
  public final FrameLayout t3WebContainer;

  private FragmentT3Binding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnOpenBrowser,
      @NonNull MaterialButton btnPasteLink, @NonNull MaterialButton btnReload,
      @NonNull MaterialButton btnT3Home, @NonNull ProgressBar t3Progress,
      @NonNull TextView t3Title, @NonNull FrameLayout t3WebContainer) {
    this.rootView = rootView;
    this.btnOpenBrowser = btnOpenBrowser;
    this.btnPasteLink = btnPasteLink;
    this.btnReload = btnReload;
    this.btnT3Home = btnT3Home;
    this.t3Progress = t3Progress;
    this.t3Title = t3Title;
    this.t3WebContainer = t3WebContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentT3Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the XML root's layout attributes are dropped until the caller adds the view
    // to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentT3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params for the root. Attachment is always left to the
    // addView call below, so the root is added at most once.
    View root = inflater.inflate(R.layout.fragment_t3, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentT3Binding bind(@NonNull View rootView) {
    // Each lookup records its id; the first missing view breaks out to the error below.
    int id;
    // Example: if t3_progress is absent, the four button ids pass and id is R.id.t3_progress at
    // the break. t3_title and t3_web_container are then never looked up.
    missingId: {
      id = R.id.btn_open_browser;
      MaterialButton btnOpenBrowser = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenBrowser == null) {
        break missingId;
      }

      id = R.id.btn_paste_link;
      MaterialButton btnPasteLink = ViewBindings.findChildViewById(rootView, id);
      if (btnPasteLink == null) {
        break missingId;
      }

      id = R.id.btn_reload;
      MaterialButton btnReload = ViewBindings.findChildViewById(rootView, id);
      if (btnReload == null) {
        break missingId;
      }

      id = R.id.btn_t3_home;
      MaterialButton btnT3Home = ViewBindings.findChildViewById(rootView, id);
      if (btnT3Home == null) {
        break missingId;
      }

      id = R.id.t3_progress;
      ProgressBar t3Progress = ViewBindings.findChildViewById(rootView, id);
      if (t3Progress == null) {
        break missingId;
      }

      id = R.id.t3_title;
      TextView t3Title = ViewBindings.findChildViewById(rootView, id);
      if (t3Title == null) {
        break missingId;
      }

      id = R.id.t3_web_container;
      FrameLayout t3WebContainer = ViewBindings.findChildViewById(rootView, id);
      if (t3WebContainer == null) {
        break missingId;
      }

      // The root is cast only after all seven children are found, so a root that is not a
      // LinearLayout throws ClassCastException only once no id is missing.
      return new FragmentT3Binding((LinearLayout) rootView, btnOpenBrowser, btnPasteLink, btnReload,
          btnT3Home, t3Progress, t3Title, t3WebContainer);
    }
    // getResourceName gives the package:type/entry name of the id that failed, so the message
    // names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
