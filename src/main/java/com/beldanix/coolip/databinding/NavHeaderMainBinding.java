/*
 * Binds the nav_header_main layout, a LinearLayout holding two Buttons and an ImageView. inflate
 * creates the layout and passes its root to bind. bind resolves the three children by ID and
 * throws if any is absent, so every field of a returned binding is non-null.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldanix.coolip.R;

public final class NavHeaderMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button freeTestBtn;

  @NonNull
  public final Button headerChatBtn;

  @NonNull
  public final ImageView imageView;

  private NavHeaderMainBinding(@NonNull LinearLayout rootView, @NonNull Button freeTestBtn,
      @NonNull Button headerChatBtn, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.freeTestBtn = freeTestBtn;
    this.headerChatBtn = headerChatBtn;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params but attachment waits for addView. That call needs a non-null
    // parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.nav_header_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderMainBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order free_test_btn, header_chat_btn, imageView. id is set before each
    // one, so a break leaves it on the first ID that was not found.
    missingId: {
      id = R.id.free_test_btn;
      Button freeTestBtn = ViewBindings.findChildViewById(rootView, id);
      if (freeTestBtn == null) {
        break missingId;
      }

      id = R.id.header_chat_btn;
      Button headerChatBtn = ViewBindings.findChildViewById(rootView, id);
      if (headerChatBtn == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      return new NavHeaderMainBinding((LinearLayout) rootView, freeTestBtn, headerChatBtn,
          imageView);
    }
    // Converts that ID to its resource name for the exception message. Views found earlier are
    // discarded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
