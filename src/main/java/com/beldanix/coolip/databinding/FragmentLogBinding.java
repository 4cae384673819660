/*
 * Gives typed access to the fragment_log layout: a LinearLayout root with a Button, a ListView and
 * a TextView. inflate builds the tree from the layout resource and hands its root to bind. bind
 * finds the three children in order and builds the holder only once all exist.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldanix.coolip.R;

public final class FragmentLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button clealogBtn;

  /**
   * Bound from the platform id android.R.id.list rather than an app id, so the layout must use
   * that framework id for this view.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final TextView speed;

  private FragmentLogBinding(@NonNull LinearLayout rootView, @NonNull Button clealogBtn,
      @NonNull ListView list, @NonNull TextView speed) {
    this.rootView = rootView;
    this.clealogBtn = clealogBtn;
    this.list = list;
    this.speed = speed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.clealog_btn;
      Button clealogBtn = ViewBindings.findChildViewById(rootView, id);
      if (clealogBtn == null) {
        break missingId;
      }

      // Because this id is the platform's, a missing ListView is reported under the android
      // package, as android:id/list.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.speed;
      TextView speed = ViewBindings.findChildViewById(rootView, id);
      if (speed == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException after all three
      // children were found.
      return new FragmentLogBinding((LinearLayout) rootView, clealogBtn, list, speed);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
