/*
 * Gives typed access to the views of the iplist_premium_item layout, whose LinearLayout root holds
 * five TextViews, a Button and a CheckBox. Both inflate overloads inflate that layout and pass the
 * root to bind. bind looks up each child by ID and builds the binding only when all seven are
 * found; otherwise it throws.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldanix.coolip.R;

public final class IplistPremiumItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView computer;

  @NonNull
  public final TextView ip;

  @NonNull
  public final Button ipChangeBtn;

  @NonNull
  public final CheckBox ipChk;

  @NonNull
  public final TextView remainDay;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView subId;

  private IplistPremiumItemBinding(@NonNull LinearLayout rootView, @NonNull TextView computer,
      @NonNull TextView ip, @NonNull Button ipChangeBtn, @NonNull CheckBox ipChk,
      @NonNull TextView remainDay, @NonNull TextView status, @NonNull TextView subId) {
    this.rootView = rootView;
    this.computer = computer;
    this.ip = ip;
    this.ipChangeBtn = ipChangeBtn;
    this.ipChk = ipChk;
    this.remainDay = remainDay;
    this.status = status;
    this.subId = subId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IplistPremiumItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root gets no layout params from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IplistPremiumItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, and addView below does it instead when requested. If
    // attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.iplist_premium_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IplistPremiumItemBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so a null result that breaks out of this block leaves id
    // naming the failed view. Lookups run in a fixed order, so only the first absent view is
    // reported.
    missingId: {
      id = R.id.computer;
      TextView computer = ViewBindings.findChildViewById(rootView, id);
      if (computer == null) {
        break missingId;
      }

      id = R.id.ip;
      TextView ip = ViewBindings.findChildViewById(rootView, id);
      if (ip == null) {
        break missingId;
      }

      id = R.id.ip_change_btn;
      Button ipChangeBtn = ViewBindings.findChildViewById(rootView, id);
      if (ipChangeBtn == null) {
        break missingId;
      }

      id = R.id.ip_chk;
      CheckBox ipChk = ViewBindings.findChildViewById(rootView, id);
      if (ipChk == null) {
        break missingId;
      }

      id = R.id.remain_day;
      TextView remainDay = ViewBindings.findChildViewById(rootView, id);
      if (remainDay == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.sub_id;
      TextView subId = ViewBindings.findChildViewById(rootView, id);
      if (subId == null) {
        break missingId;
      }

      return new IplistPremiumItemBinding((LinearLayout) rootView, computer, ip, ipChangeBtn, ipChk,
          remainDay, status, subId);
    }
    // Reached only through a break. The numeric ID becomes its resource name (for example one
    // ending in remain_day), so the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
