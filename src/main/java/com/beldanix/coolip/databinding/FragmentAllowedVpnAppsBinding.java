/*
 * Gives typed access to the fragment_allowed_vpn_apps layout: a LinearLayout root holding two
 * RadioButtons, a RadioGroup, a RecyclerView and a nested LinearLayout. inflate builds the tree
 * from the layout resource and delegates to bind, which resolves the five children one at a time
 * and constructs the holder only once all are found. A caller that already has an inflated tree
 * can call bind directly.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldanix.coolip.R;

public final class FragmentAllowedVpnAppsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton allowExclude;

  @NonNull
  public final RadioButton allowInclude;

  @NonNull
  public final RadioGroup allowRadioGroup;

  @NonNull
  public final RecyclerView appRecyclerView;

  /**
   * Looked up by id beneath the root, so it is a separate LinearLayout from the one getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout loadingContainer;

  private FragmentAllowedVpnAppsBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton allowExclude, @NonNull RadioButton allowInclude,
      @NonNull RadioGroup allowRadioGroup, @NonNull RecyclerView appRecyclerView,
      @NonNull LinearLayout loadingContainer) {
    this.rootView = rootView;
    this.allowExclude = allowExclude;
    this.allowInclude = allowInclude;
    this.allowRadioGroup = allowRadioGroup;
    this.appRecyclerView = appRecyclerView;
    this.loadingContainer = loadingContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAllowedVpnAppsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAllowedVpnAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the call returns the layout's own root; parent only supplies
    // layout params, and attaching is done by hand in the next step.
    View root = inflater.inflate(R.layout.fragment_allowed_vpn_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAllowedVpnAppsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.allow_exclude;
      RadioButton allowExclude = ViewBindings.findChildViewById(rootView, id);
      if (allowExclude == null) {
        break missingId;
      }

      id = R.id.allow_include;
      RadioButton allowInclude = ViewBindings.findChildViewById(rootView, id);
      if (allowInclude == null) {
        break missingId;
      }

      id = R.id.allow_radio_group;
      RadioGroup allowRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (allowRadioGroup == null) {
        break missingId;
      }

      id = R.id.app_recycler_view;
      RecyclerView appRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (appRecyclerView == null) {
        break missingId;
      }

      id = R.id.loading_container;
      LinearLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      // Only reached when all five lookups succeeded; the root cast additionally requires a
      // LinearLayout, else ClassCastException.
      return new FragmentAllowedVpnAppsBinding((LinearLayout) rootView, allowExclude, allowInclude,
          allowRadioGroup, appRecyclerView, loadingContainer);
    }
    // id still holds the lookup that failed, so the message names that child; with allow_include
    // absent, the lookups stop right after allow_exclude and the message ends in id/allow_include.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
