/*
 * Binds the views of the iplist_static_item layout: a LinearLayout root with six TextViews
 * (including idnum), a Button and a CheckBox. inflate creates the view tree, and bind resolves
 * every child by ID. A binding exists only if all seven children were found, so each public field
 * refers to a view inside the root it was built from.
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

public final class IplistStaticItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView computer;

  @NonNull
  public final TextView idnum;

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

  private IplistStaticItemBinding(@NonNull LinearLayout rootView, @NonNull TextView computer,
      @NonNull TextView idnum, @NonNull TextView ip, @NonNull Button ipChangeBtn,
      @NonNull CheckBox ipChk, @NonNull TextView remainDay, @NonNull TextView status) {
    this.rootView = rootView;
    this.computer = computer;
    this.idnum = idnum;
    this.ip = ip;
    this.ipChangeBtn = ipChangeBtn;
    this.ipChk = ipChk;
    this.remainDay = remainDay;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IplistStaticItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so no parent layout params apply and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IplistStaticItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView call below. A true attachToParent with a null parent fails
    // there with NullPointerException.
    View root = inflater.inflate(R.layout.iplist_static_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IplistStaticItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup jumps past the constructor call. Since id is updated just before every
    // lookup, it then holds the ID of the first view that could not be found.
    missingId: {
      id = R.id.computer;
      TextView computer = ViewBindings.findChildViewById(rootView, id);
      if (computer == null) {
        break missingId;
      }

      id = R.id.idnum;
      TextView idnum = ViewBindings.findChildViewById(rootView, id);
      if (idnum == null) {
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

      // The root is cast to LinearLayout; a layout whose root is another type throws
      // ClassCastException here.
      return new IplistStaticItemBinding((LinearLayout) rootView, computer, idnum, ip, ipChangeBtn,
          ipChk, remainDay, status);
    }
    // The resource name of the failed ID is put into the exception, so the error shows which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
