/*
 * Wraps the info_view_fragment layout, whose root is a TableLayout, in typed fields for six child
 * views, including a TableRow and a Chronometer. bind finds each child by id in a fixed order and
 * throws a NullPointerException naming the first one it cannot find. The inflate methods create
 * the tree from the layout resource and pass it to bind, so both entry points enforce the same
 * rules.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldanix.coolip.R;

public final class InfoViewFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the incoming view to TableLayout, so a different top element
   * type fails with ClassCastException.
   */
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView viewCurrentIp;

  @NonNull
  public final TextView viewProduct;

  @NonNull
  public final TextView viewProductEnd;

  @NonNull
  public final TableRow viewProductEndRow;

  @NonNull
  public final Chronometer viewVpnElapse;

  @NonNull
  public final TextView viewVpnStart;

  /**
   * The constructor is reached only from bind, after all six children were found.
   */
  private InfoViewFragmentBinding(@NonNull TableLayout rootView,
      @NonNull TextView viewCurrentIp, @NonNull TextView viewProduct,
      @NonNull TextView viewProductEnd, @NonNull TableRow viewProductEndRow,
      @NonNull Chronometer viewVpnElapse, @NonNull TextView viewVpnStart) {
    this.rootView = rootView;
    this.viewCurrentIp = viewCurrentIp;
    this.viewProduct = viewProduct;
    this.viewProductEnd = viewProductEnd;
    this.viewProductEndRow = viewProductEndRow;
    this.viewVpnElapse = viewVpnElapse;
    this.viewVpnStart = viewVpnStart;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoViewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoViewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the parent only supplies layout params. Attaching happens through addView
    // when requested, which throws on a null parent.
    View root = inflater.inflate(R.layout.info_view_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoViewFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup records its id first, so the block exits with the id of the first missing view.
    // For example, a missing view_product_end_row is reported even if view_vpn_start is also
    // absent.
    missingId: {
      id = R.id.view_current_ip;
      TextView viewCurrentIp = ViewBindings.findChildViewById(rootView, id);
      if (viewCurrentIp == null) {
        break missingId;
      }

      id = R.id.view_product;
      TextView viewProduct = ViewBindings.findChildViewById(rootView, id);
      if (viewProduct == null) {
        break missingId;
      }

      id = R.id.view_product_end;
      TextView viewProductEnd = ViewBindings.findChildViewById(rootView, id);
      if (viewProductEnd == null) {
        break missingId;
      }

      id = R.id.view_product_end_row;
      TableRow viewProductEndRow = ViewBindings.findChildViewById(rootView, id);
      if (viewProductEndRow == null) {
        break missingId;
      }

      id = R.id.view_vpn_elapse;
      Chronometer viewVpnElapse = ViewBindings.findChildViewById(rootView, id);
      if (viewVpnElapse == null) {
        break missingId;
      }

      id = R.id.view_vpn_start;
      TextView viewVpnStart = ViewBindings.findChildViewById(rootView, id);
      if (viewVpnStart == null) {
        break missingId;
      }

      return new InfoViewFragmentBinding((TableLayout) rootView, viewCurrentIp, viewProduct,
          viewProductEnd, viewProductEndRow, viewVpnElapse, viewVpnStart);
    }
    // Turns the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
