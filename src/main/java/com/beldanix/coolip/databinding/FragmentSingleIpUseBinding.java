/*
 * Binds the fragment_single_ip_use layout, rooted at a FrameLayout, to typed fields such as a
 * Chronometer, text views and a logout button. bind looks up nine child ids in order and throws a
 * NullPointerException naming the first missing one. The inflate overloads build the tree from the
 * layout resource and always finish through bind. Fields are final and filled only by the private
 * constructor.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.beldanix.coolip.R;

public final class FragmentSingleIpUseBinding implements ViewBinding {
  /**
   * Returned by getRoot. The root must be a FrameLayout because bind casts the view it receives to
   * that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Chronometer connectedTimeView;

  @NonNull
  public final TextView currentIpView;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LinearLayout linearLayout3;

  @NonNull
  public final LinearLayout linearLayout4;

  @NonNull
  public final LinearLayout linearLayout6;

  @NonNull
  public final MaterialButton logoutBtn;

  @NonNull
  public final TextView remainDay;

  @NonNull
  public final TextView serviceType;

  /**
   * Kept private so that instances exist only after bind has found all nine children.
   */
  private FragmentSingleIpUseBinding(@NonNull FrameLayout rootView,
      @NonNull Chronometer connectedTimeView, @NonNull TextView currentIpView,
      @NonNull LinearLayout linearLayout, @NonNull LinearLayout linearLayout3,
      @NonNull LinearLayout linearLayout4, @NonNull LinearLayout linearLayout6,
      @NonNull MaterialButton logoutBtn, @NonNull TextView remainDay,
      @NonNull TextView serviceType) {
    this.rootView = rootView;
    this.connectedTimeView = connectedTimeView;
    this.currentIpView = currentIpView;
    this.linearLayout = linearLayout;
    this.linearLayout3 = linearLayout3;
    this.linearLayout4 = linearLayout4;
    this.linearLayout6 = linearLayout6;
    this.logoutBtn = logoutBtn;
    this.remainDay = remainDay;
    this.serviceType = serviceType;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSingleIpUseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent supplies layout params during inflation, but the root is attached only through the
   * explicit addView, and only when attachToParent is true. A true flag with a null parent throws
   * NullPointerException at addView.
   */
  @NonNull
  public static FragmentSingleIpUseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_single_ip_use, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSingleIpUseBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is updated before each lookup so that a break leaves it pointing at the failed one. For
    // example, if logout_btn is absent, the four linear layouts were already found, and the
    // exception names logout_btn.
    missingId: {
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

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.linearLayout3;
      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout3 == null) {
        break missingId;
      }

      id = R.id.linearLayout4;
      LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = R.id.linearLayout6;
      LinearLayout linearLayout6 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout6 == null) {
        break missingId;
      }

      id = R.id.logout_btn;
      MaterialButton logoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (logoutBtn == null) {
        break missingId;
      }

      id = R.id.remain_day;
      TextView remainDay = ViewBindings.findChildViewById(rootView, id);
      if (remainDay == null) {
        break missingId;
      }

      id = R.id.service_type;
      TextView serviceType = ViewBindings.findChildViewById(rootView, id);
      if (serviceType == null) {
        break missingId;
      }

      // Every lookup succeeded to get here. The root cast to FrameLayout throws ClassCastException
      // if the layout's top element is another type.
      return new FragmentSingleIpUseBinding((FrameLayout) rootView, connectedTimeView,
          currentIpView, linearLayout, linearLayout3, linearLayout4, linearLayout6, logoutBtn,
          remainDay, serviceType);
    }
    // Resolves the numeric id to its resource name for a readable exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
