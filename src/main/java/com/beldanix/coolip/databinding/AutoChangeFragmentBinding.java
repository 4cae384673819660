/*
 * Wraps the auto_change_fragment layout, whose root is a LinearLayout, and exposes its
 * NumberPicker and MaterialSwitch as typed fields. inflate turns the layout resource into a view
 * tree and passes the root to bind. bind finds both children in that order and only then calls the
 * private constructor, so every instance holds two non-null views.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.beldanix.coolip.R;

public final class AutoChangeFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NumberPicker autoChangeMin;

  @NonNull
  public final MaterialSwitch autoChangeOnoff;

  private AutoChangeFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull NumberPicker autoChangeMin, @NonNull MaterialSwitch autoChangeOnoff) {
    this.rootView = rootView;
    this.autoChangeMin = autoChangeMin;
    this.autoChangeOnoff = autoChangeOnoff;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoChangeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AutoChangeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.auto_change_fragment, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; with parent null this throws
      // NullPointerException, while inflate(inflater) always passes null together with false.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutoChangeFragmentBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.auto_change_min;
      // The assignment casts the found view, so a view with this id that is not a NumberPicker
      // throws ClassCastException instead of breaking out to the missing-view report.
      NumberPicker autoChangeMin = ViewBindings.findChildViewById(rootView, id);
      if (autoChangeMin == null) {
        break missingId;
      }

      id = R.id.auto_change_onoff;
      MaterialSwitch autoChangeOnoff = ViewBindings.findChildViewById(rootView, id);
      if (autoChangeOnoff == null) {
        break missingId;
      }

      return new AutoChangeFragmentBinding((LinearLayout) rootView, autoChangeMin, autoChangeOnoff);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
