/*
 * Binds the usable_card_product layout, whose root is a MaterialCardView containing a
 * MaterialButton, four TextViews, a Spinner and a LinearLayout. inflate builds the layout and
 * hands its root to bind. bind resolves the seven children by ID and builds the binding only when
 * all are present. The card itself is exposed twice: as the root returned by getRoot and as the
 * mainCardView field.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.beldanix.coolip.R;

public final class UsableCardProductBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton connectBtn;

  @NonNull
  public final TextView connectId;

  @NonNull
  public final TextView endDate;

  @NonNull
  public final TextView ip;

  @NonNull
  public final MaterialCardView mainCardView;

  @NonNull
  public final TextView productName;

  @NonNull
  public final Spinner server;

  @NonNull
  public final LinearLayout serverArea;

  private UsableCardProductBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton connectBtn, @NonNull TextView connectId,
      @NonNull TextView endDate, @NonNull TextView ip, @NonNull MaterialCardView mainCardView,
      @NonNull TextView productName, @NonNull Spinner server, @NonNull LinearLayout serverArea) {
    this.rootView = rootView;
    this.connectBtn = connectBtn;
    this.connectId = connectId;
    this.endDate = endDate;
    this.ip = ip;
    this.mainCardView = mainCardView;
    this.productName = productName;
    this.server = server;
    this.serverArea = serverArea;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static UsableCardProductBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the layout with no parent, so it is neither attached nor given container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UsableCardProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done separately by addView below. A true attachToParent needs a non-null
    // parent, or that call throws NullPointerException.
    View root = inflater.inflate(R.layout.usable_card_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UsableCardProductBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so breaking out of this block leaves it holding the first
    // ID whose view was not found.
    missingId: {
      id = R.id.connect_btn;
      MaterialButton connectBtn = ViewBindings.findChildViewById(rootView, id);
      if (connectBtn == null) {
        break missingId;
      }

      id = R.id.connect_id;
      TextView connectId = ViewBindings.findChildViewById(rootView, id);
      if (connectId == null) {
        break missingId;
      }

      id = R.id.end_date;
      TextView endDate = ViewBindings.findChildViewById(rootView, id);
      if (endDate == null) {
        break missingId;
      }

      id = R.id.ip;
      TextView ip = ViewBindings.findChildViewById(rootView, id);
      if (ip == null) {
        break missingId;
      }

      // mainCardView is the root itself rather than a looked-up child. No id is assigned and no
      // null check runs, so it can never be the reported missing view. A root that is not a
      // MaterialCardView throws ClassCastException here.
      MaterialCardView mainCardView = (MaterialCardView) rootView;

      id = R.id.product_name;
      TextView productName = ViewBindings.findChildViewById(rootView, id);
      if (productName == null) {
        break missingId;
      }

      id = R.id.server;
      Spinner server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.server_area;
      LinearLayout serverArea = ViewBindings.findChildViewById(rootView, id);
      if (serverArea == null) {
        break missingId;
      }

      // rootView and mainCardView are passed as the same object, so getRoot() and mainCardView
      // refer to one card.
      return new UsableCardProductBinding((MaterialCardView) rootView, connectBtn, connectId,
          endDate, ip, mainCardView, productName, server, serverArea);
    }
    // The failed ID is turned into its resource name so the exception states which child view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
