/*
 * Gives typed access to the fragment_ip_use layout: a FrameLayout root with ten views, among them
 * a CheckBox, four Buttons, a Chronometer, a TextView, a RecyclerView and two Material Chips.
 * inflate creates the tree from the layout resource and passes its root to bind. bind resolves the
 * ten children in the order of the fields, stopping at the first one missing, and only then calls
 * the private constructor, so every field is non-null. Callers that already hold an inflated tree
 * can use bind directly.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.beldanix.coolip.R;

public final class FragmentIpUseBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CheckBox allSelectBtn;

  @NonNull
  public final Button autoChangeSetBtn;

  /**
   * Declared as a Chronometer, so the view with id connected_time_view must be a Chronometer or a
   * subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final Chronometer connectedTimeView;

  @NonNull
  public final TextView currentIpView;

  @NonNull
  public final Button infoViewBtn;

  @NonNull
  public final Button ipChangeBtn;

  @NonNull
  public final RecyclerView ipList;

  @NonNull
  public final Button logoutBtn;

  /**
   * Typed as a Material Chip, not a Button, like useTimeInitBtn; the layout must declare a Chip
   * there for the cast in bind to succeed.
   */
  @NonNull
  public final Chip sortMenuBtn;

  @NonNull
  public final Chip useTimeInitBtn;

  private FragmentIpUseBinding(@NonNull FrameLayout rootView, @NonNull CheckBox allSelectBtn,
      @NonNull Button autoChangeSetBtn, @NonNull Chronometer connectedTimeView,
      @NonNull TextView currentIpView, @NonNull Button infoViewBtn, @NonNull Button ipChangeBtn,
      @NonNull RecyclerView ipList, @NonNull Button logoutBtn, @NonNull Chip sortMenuBtn,
      @NonNull Chip useTimeInitBtn) {
    this.rootView = rootView;
    this.allSelectBtn = allSelectBtn;
    this.autoChangeSetBtn = autoChangeSetBtn;
    this.connectedTimeView = connectedTimeView;
    this.currentIpView = currentIpView;
    this.infoViewBtn = infoViewBtn;
    this.ipChangeBtn = ipChangeBtn;
    this.ipList = ipList;
    this.logoutBtn = logoutBtn;
    this.sortMenuBtn = sortMenuBtn;
    this.useTimeInitBtn = useTimeInitBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIpUseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIpUseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so inflate returns the layout root rather than parent; parent, if given,
    // only supplies layout params before the explicit addView.
    View root = inflater.inflate(R.layout.fragment_ip_use, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIpUseBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.all_select_btn;
      CheckBox allSelectBtn = ViewBindings.findChildViewById(rootView, id);
      if (allSelectBtn == null) {
        break missingId;
      }

      id = R.id.auto_change_set_btn;
      Button autoChangeSetBtn = ViewBindings.findChildViewById(rootView, id);
      if (autoChangeSetBtn == null) {
        break missingId;
      }

      id = R.id.connected_time_view;
      Chronometer connectedTimeView = ViewBindings.findChildViewById(rootView, id);
      if (connectedTimeView == null) {
        break missingId;
      }

      id = R.id.current_ip_view;
      TextView currentIpView = ViewBindings.findChildViewById(rootView, id);
      if (currentIpView == null) {
        break missingId;
      }

      id = R.id.info_view_btn;
      Button infoViewBtn = ViewBindings.findChildViewById(rootView, id);
      if (infoViewBtn == null) {
        break missingId;
      }

      id = R.id.ip_change_btn;
      Button ipChangeBtn = ViewBindings.findChildViewById(rootView, id);
      if (ipChangeBtn == null) {
        break missingId;
      }

      id = R.id.ip_list;
      RecyclerView ipList = ViewBindings.findChildViewById(rootView, id);
      if (ipList == null) {
        break missingId;
      }

      id = R.id.logout_btn;
      Button logoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (logoutBtn == null) {
        break missingId;
      }

      id = R.id.sort_menu_btn;
      Chip sortMenuBtn = ViewBindings.findChildViewById(rootView, id);
      if (sortMenuBtn == null) {
        break missingId;
      }

      // Last of ten lookups; reaching the constructor below needs all ten to succeed, so when
      // several views are absent only the earliest in this order is reported.
      id = R.id.use_time_init_btn;
      Chip useTimeInitBtn = ViewBindings.findChildViewById(rootView, id);
      if (useTimeInitBtn == null) {
        break missingId;
      }

      return new FragmentIpUseBinding((FrameLayout) rootView, allSelectBtn, autoChangeSetBtn,
          connectedTimeView, currentIpView, infoViewBtn, ipChangeBtn, ipList, logoutBtn,
          sortMenuBtn, useTimeInitBtn);
    }
    // id holds the failed lookup, turned into a package:type/entry resource name; when the first
    // six lookups succeed and ip_list is absent, the message ends in id/ip_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
