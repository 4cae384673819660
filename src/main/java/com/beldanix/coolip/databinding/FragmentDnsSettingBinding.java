/*
 * Gives typed access to the fragment_dns_setting layout: a FrameLayout root with a RadioGroup, an
 * EditText and two RadioButtons. inflate creates the tree from the layout resource and hands its
 * root to bind, which resolves the four children in field order. A missing child aborts binding
 * with a NullPointerException naming that child, and the private constructor is reached only after
 * every lookup succeeds.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldanix.coolip.R;

public final class FragmentDnsSettingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Uses the same id, R.id.allow_radio_group, as the group in FragmentAllowedVpnAppsBinding; each
   * binding searches only beneath its own root, so the two do not collide.
   */
  @NonNull
  public final RadioGroup allowRadioGroup;

  @NonNull
  public final EditText customDns;

  @NonNull
  public final RadioButton customDnsRadio;

  @NonNull
  public final RadioButton notCustomDnsRadio;

  private FragmentDnsSettingBinding(@NonNull FrameLayout rootView,
      @NonNull RadioGroup allowRadioGroup, @NonNull EditText customDns,
      @NonNull RadioButton customDnsRadio, @NonNull RadioButton notCustomDnsRadio) {
    this.rootView = rootView;
    this.allowRadioGroup = allowRadioGroup;
    this.customDns = customDns;
    this.customDnsRadio = customDnsRadio;
    this.notCustomDnsRadio = notCustomDnsRadio;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDnsSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDnsSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only provides layout params here; attach stays false so the returned view is the
    // layout root that bind expects, with any attaching done by the next step.
    View root = inflater.inflate(R.layout.fragment_dns_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDnsSettingBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.allow_radio_group;
      RadioGroup allowRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (allowRadioGroup == null) {
        break missingId;
      }

      id = R.id.custom_dns;
      EditText customDns = ViewBindings.findChildViewById(rootView, id);
      if (customDns == null) {
        break missingId;
      }

      id = R.id.custom_dns_radio;
      RadioButton customDnsRadio = ViewBindings.findChildViewById(rootView, id);
      if (customDnsRadio == null) {
        break missingId;
      }

      id = R.id.not_custom_dns_radio;
      RadioButton notCustomDnsRadio = ViewBindings.findChildViewById(rootView, id);
      if (notCustomDnsRadio == null) {
        break missingId;
      }

      // The root cast requires a FrameLayout; another root type throws ClassCastException after
      // all four children were found.
      return new FragmentDnsSettingBinding((FrameLayout) rootView, allowRadioGroup, customDns,
          customDnsRadio, notCustomDnsRadio);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
