/*
 * Binds the iplist_dynamic_item layout, rooted at a LinearLayout, to typed fields for two labels,
 * a button, a checkbox and a time label. bind looks up five child ids in order and throws a
 * NullPointerException naming the first one missing. The inflate overloads create the row from the
 * layout resource and always finish through bind.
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

public final class IplistDynamicItemBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the given view to LinearLayout, so the layout's top element
   * must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ip;

  @NonNull
  public final Button ipChangeBtn;

  @NonNull
  public final CheckBox ipChk;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView useTime;

  private IplistDynamicItemBinding(@NonNull LinearLayout rootView, @NonNull TextView ip,
      @NonNull Button ipChangeBtn, @NonNull CheckBox ipChk, @NonNull TextView status,
      @NonNull TextView useTime) {
    this.rootView = rootView;
    this.ip = ip;
    this.ipChangeBtn = ipChangeBtn;
    this.ipChk = ipChk;
    this.status = status;
    this.useTime = useTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IplistDynamicItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with a parent but attachToParent false gives the root that parent's layout params
   * without adding it. The caller then owns placement. A true flag with a null parent throws at
   * addView.
   */
  @NonNull
  public static IplistDynamicItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.iplist_dynamic_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IplistDynamicItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Because id is set before each lookup, a break leaves it at the missing view. For example, if
    // ip_chk is absent, ip and ip_change_btn were found and the message names ip_chk.
    missingId: {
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

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.use_time;
      TextView useTime = ViewBindings.findChildViewById(rootView, id);
      if (useTime == null) {
        break missingId;
      }

      return new IplistDynamicItemBinding((LinearLayout) rootView, ip, ipChangeBtn, ipChk, status,
          useTime);
    }
    // Looks up the resource name of the missing id so the thrown message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
