/*
 * Gives typed access to the fragment_connecting layout: a FrameLayout root with a TextView, a
 * Button and a ProgressBar. inflate builds the view tree from the layout resource and passes its
 * root to bind. bind finds each child, stops at the first one missing, and builds the holder only
 * once all three exist, so every field is non-null.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldanix.coolip.R;

public final class FragmentConnectingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView connectingText;

  @NonNull
  public final Button disconBtn;

  @NonNull
  public final ProgressBar progressBar;

  private FragmentConnectingBinding(@NonNull FrameLayout rootView,
      @NonNull TextView connectingText, @NonNull Button disconBtn, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.connectingText = connectingText;
    this.disconBtn = disconBtn;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConnectingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConnectingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_connecting, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or this throws NullPointerException; the
      // view is added after inflation so that bind still receives the layout root.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConnectingBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.connecting_text;
      TextView connectingText = ViewBindings.findChildViewById(rootView, id);
      if (connectingText == null) {
        break missingId;
      }

      id = R.id.discon_btn;
      Button disconBtn = ViewBindings.findChildViewById(rootView, id);
      if (disconBtn == null) {
        break missingId;
      }

      // This id is spelled progressBar in camel case, unlike the other two; the layout must
      // declare exactly that id or binding fails here.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      return new FragmentConnectingBinding((FrameLayout) rootView, connectingText, disconBtn,
          progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
