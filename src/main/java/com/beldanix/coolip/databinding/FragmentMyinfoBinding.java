/*
 * Gives typed access to the views of the fragment_myinfo layout, whose top element is a
 * ConstraintLayout. bind walks a fixed list of thirteen ids under the root and stops at the first
 * that is not found, reporting it by resource name in a NullPointerException. The inflate
 * overloads create the tree from the layout resource, optionally attach it, and always finish
 * through bind. As a result, any binding a caller holds has every field non-null, and each field
 * points into the tree returned by getRoot.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.beldanix.coolip.R;

public final class FragmentMyinfoBinding implements ViewBinding {
  /**
   * The view returned by getRoot. bind casts the incoming view to ConstraintLayout, so a root of
   * any other type makes binding throw ClassCastException after all lookups have succeeded.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView feedSubhead;

  @NonNull
  public final TextView feedTitle;

  @NonNull
  public final FrameLayout layoutLoading;

  @NonNull
  public final FrameLayout layoutPay;

  @NonNull
  public final FrameLayout layoutRetry;

  @NonNull
  public final MaterialSwitch multiUseEnable;

  @NonNull
  public final LinearLayout myinfo;

  @NonNull
  public final Button myinfoPayBtn;

  @NonNull
  public final Button myinfoPayRefreshBtn;

  @NonNull
  public final TextView myinfoPayView;

  @NonNull
  public final Button myinfoRetryBtn;

  @NonNull
  public final RecyclerView myinfoUsedProductList;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshProductList;

  private FragmentMyinfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView feedSubhead, @NonNull TextView feedTitle,
      @NonNull FrameLayout layoutLoading, @NonNull FrameLayout layoutPay,
      @NonNull FrameLayout layoutRetry, @NonNull MaterialSwitch multiUseEnable,
      @NonNull LinearLayout myinfo, @NonNull Button myinfoPayBtn,
      @NonNull Button myinfoPayRefreshBtn, @NonNull TextView myinfoPayView,
      @NonNull Button myinfoRetryBtn, @NonNull RecyclerView myinfoUsedProductList,
      @NonNull SwipeRefreshLayout swipeRefreshProductList) {
    this.rootView = rootView;
    this.feedSubhead = feedSubhead;
    this.feedTitle = feedTitle;
    this.layoutLoading = layoutLoading;
    this.layoutPay = layoutPay;
    this.layoutRetry = layoutRetry;
    this.multiUseEnable = multiUseEnable;
    this.myinfo = myinfo;
    this.myinfoPayBtn = myinfoPayBtn;
    this.myinfoPayRefreshBtn = myinfoPayRefreshBtn;
    this.myinfoPayView = myinfoPayView;
    this.myinfoRetryBtn = myinfoRetryBtn;
    this.myinfoUsedProductList = myinfoUsedProductList;
    this.swipeRefreshProductList = swipeRefreshProductList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent there is nothing to take layout params from and nothing to attach to. The
   * caller must place getRoot() in a container itself.
   */
  @NonNull
  public static FragmentMyinfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMyinfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false even when attaching, so that the attachment is done by the
    // explicit addView below. Passing attachToParent true with a null parent reaches addView on
    // null and throws.
    View root = inflater.inflate(R.layout.fragment_myinfo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Delegating to bind means inflating and binding an existing tree enforce the same
    // required-view rules.
    return bind(root);
  }

  @NonNull
  public static FragmentMyinfoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The labelled block acts as an early exit. Every failed lookup breaks out with id still set
    // to the id just tried. Lookups run in the written order, so when several views are missing,
    // only the first in that order, such as feed_subhead before feed_title, is reported.
    missingId: {
      id = R.id.feed_subhead;
      TextView feedSubhead = ViewBindings.findChildViewById(rootView, id);
      if (feedSubhead == null) {
        break missingId;
      }

      id = R.id.feed_title;
      TextView feedTitle = ViewBindings.findChildViewById(rootView, id);
      if (feedTitle == null) {
        break missingId;
      }

      id = R.id.layout_loading;
      FrameLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      id = R.id.layout_pay;
      FrameLayout layoutPay = ViewBindings.findChildViewById(rootView, id);
      if (layoutPay == null) {
        break missingId;
      }

      id = R.id.layout_retry;
      FrameLayout layoutRetry = ViewBindings.findChildViewById(rootView, id);
      if (layoutRetry == null) {
        break missingId;
      }

      id = R.id.multi_use_enable;
      MaterialSwitch multiUseEnable = ViewBindings.findChildViewById(rootView, id);
      if (multiUseEnable == null) {
        break missingId;
      }

      id = R.id.myinfo;
      LinearLayout myinfo = ViewBindings.findChildViewById(rootView, id);
      if (myinfo == null) {
        break missingId;
      }

      id = R.id.myinfo_pay_btn;
      Button myinfoPayBtn = ViewBindings.findChildViewById(rootView, id);
      if (myinfoPayBtn == null) {
        break missingId;
      }

      id = R.id.myinfo_pay_refresh_btn;
      Button myinfoPayRefreshBtn = ViewBindings.findChildViewById(rootView, id);
      if (myinfoPayRefreshBtn == null) {
        break missingId;
      }

      id = R.id.myinfo_pay_view;
      TextView myinfoPayView = ViewBindings.findChildViewById(rootView, id);
      if (myinfoPayView == null) {
        break missingId;
      }

      id = R.id.myinfo_retry_btn;
      Button myinfoRetryBtn = ViewBindings.findChildViewById(rootView, id);
      if (myinfoRetryBtn == null) {
        break missingId;
      }

      id = R.id.myinfo_used_product_list;
      RecyclerView myinfoUsedProductList = ViewBindings.findChildViewById(rootView, id);
      if (myinfoUsedProductList == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_product_list;
      SwipeRefreshLayout swipeRefreshProductList = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshProductList == null) {
        break missingId;
      }

      // Reached only after all thirteen children were found. The cast assumes the root is a
      // ConstraintLayout.
      return new FragmentMyinfoBinding((ConstraintLayout) rootView, feedSubhead, feedTitle,
          layoutLoading, layoutPay, layoutRetry, multiUseEnable, myinfo, myinfoPayBtn,
          myinfoPayRefreshBtn, myinfoPayView, myinfoRetryBtn, myinfoUsedProductList,
          swipeRefreshProductList);
    }
    // getResourceName yields the full name of the missing id, which is appended to the message so
    // the failing view can be identified from the stack trace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
