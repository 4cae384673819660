/*
 * Holds typed references to the views of the fragment_login layout so callers reach them without
 * repeated lookups. Every instance comes from bind, which looks up each required child id under a
 * FrameLayout root and throws as soon as one is absent. The two inflate methods build the view
 * tree from the layout resource and then hand it to bind. The root itself doubles as loginForm, so
 * those two references point to the same view. All fields are final and set once in the private
 * constructor, so a binding always reflects the tree it was built from.
 */
package com.beldanix.coolip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.beldanix.coolip.R;

public final class FragmentLoginBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the passed view to FrameLayout, so the layout's top element
   * must be one or binding fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout containerLogin;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final LinearLayout idPassForgetForm;

  @NonNull
  public final MaterialCheckBox idPassSave;

  @NonNull
  public final Button joinBtn;

  @NonNull
  public final FrameLayout layoutLoading;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final Button loginBtn;

  /**
   * This is the same object as rootView. bind assigns the root here instead of looking up a child
   * id, so no missing-view check ever covers it.
   */
  @NonNull
  public final FrameLayout loginForm;

  @NonNull
  public final Button lostPassword;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final NestedScrollView scrollContainer;

  @NonNull
  public final TextInputEditText userid;

  @NonNull
  public final TextInputLayout useridLayout;

  /**
   * The constructor is private so that construction goes through bind, which has already
   * null-checked every argument except the root before calling it.
   */
  private FragmentLoginBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout containerLogin, @NonNull Guideline guideline,
      @NonNull LinearLayout idPassForgetForm, @NonNull MaterialCheckBox idPassSave,
      @NonNull Button joinBtn, @NonNull FrameLayout layoutLoading,
      @NonNull LinearLayout linearLayout2, @NonNull Button loginBtn,
      @NonNull FrameLayout loginForm, @NonNull Button lostPassword,
      @NonNull TextInputEditText password, @NonNull TextInputLayout passwordLayout,
      @NonNull NestedScrollView scrollContainer, @NonNull TextInputEditText userid,
      @NonNull TextInputLayout useridLayout) {
    this.rootView = rootView;
    this.containerLogin = containerLogin;
    this.guideline = guideline;
    this.idPassForgetForm = idPassForgetForm;
    this.idPassSave = idPassSave;
    this.joinBtn = joinBtn;
    this.layoutLoading = layoutLoading;
    this.linearLayout2 = linearLayout2;
    this.loginBtn = loginBtn;
    this.loginForm = loginForm;
    this.lostPassword = lostPassword;
    this.password = password;
    this.passwordLayout = passwordLayout;
    this.scrollContainer = scrollContainer;
    this.userid = userid;
    this.useridLayout = useridLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere until the caller adds it.
   */
  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so the inflater uses parent only to build the root's layout params, and
    // attaching happens explicitly below. If attachToParent is true and parent is null, addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs the same checks as a direct bind call, so a layout missing any required id fails here
    // rather than later at first use.
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each step stores the id before its lookup, so after a break, id names exactly the view that
    // failed. For example, if guideline is absent, containerLogin was found, and id equals
    // R.id.guideline when control reaches the throw.
    missingId: {
      id = R.id.container_login;
      ConstraintLayout containerLogin = ViewBindings.findChildViewById(rootView, id);
      if (containerLogin == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.id_pass_forget_form;
      LinearLayout idPassForgetForm = ViewBindings.findChildViewById(rootView, id);
      if (idPassForgetForm == null) {
        break missingId;
      }

      id = R.id.idPassSave;
      MaterialCheckBox idPassSave = ViewBindings.findChildViewById(rootView, id);
      if (idPassSave == null) {
        break missingId;
      }

      id = R.id.join_btn;
      Button joinBtn = ViewBindings.findChildViewById(rootView, id);
      if (joinBtn == null) {
        break missingId;
      }

      id = R.id.layout_loading;
      FrameLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.login_btn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      // No lookup happens here. The root is taken as loginForm, which is why the constructor
      // receives the same view twice.
      FrameLayout loginForm = (FrameLayout) rootView;

      id = R.id.lost_password;
      Button lostPassword = ViewBindings.findChildViewById(rootView, id);
      if (lostPassword == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.password_layout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.scroll_container;
      NestedScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      id = R.id.userid;
      TextInputEditText userid = ViewBindings.findChildViewById(rootView, id);
      if (userid == null) {
        break missingId;
      }

      id = R.id.userid_layout;
      TextInputLayout useridLayout = ViewBindings.findChildViewById(rootView, id);
      if (useridLayout == null) {
        break missingId;
      }

      // This line is reached only when all fourteen lookups returned non-null views. Falling out
      // of the block any other way leads to the throw.
      return new FragmentLoginBinding((FrameLayout) rootView, containerLogin, guideline,
          idPassForgetForm, idPassSave, joinBtn, layoutLoading, linearLayout2, loginBtn, loginForm,
          lostPassword, password, passwordLayout, scrollContainer, userid, useridLayout);
    }
    // Converts the numeric id into its full resource name so the exception message says which view
    // is missing rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
