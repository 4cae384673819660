/*
 * Supplies the navigation actions that can be taken from the login screen. The two local routes
 * are built directly from their action ids, and the remaining accessors return the graph-wide
 * actions from NavGraphDirections, so every route out of this screen is reachable through this one
 * class.
 */
package com.beldanix.coolip.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.beldanix.coolip.NavGraphDirections;
import com.beldanix.coolip.NavGraphDirections.ActionGlobalConnectingConnectingFragment;
import com.beldanix.coolip.NavGraphDirections.ActionGlobalDisconnectingConnectingFragment;
import com.beldanix.coolip.R;

public class LoginFragmentDirections {
  /**
   * Private constructor, because the class only exposes static factories.
   */
  private LoginFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionLoginFragmentToMyInfoFragment() {
    // ActionOnlyNavDirections carries just the action id and an empty argument bundle, since this
    // route takes no arguments.
    return new ActionOnlyNavDirections(R.id.action_loginFragment_to_myInfoFragment);
  }

  @NonNull
  public static NavDirections actionLoginFragmentToConnectingFragment() {
    return new ActionOnlyNavDirections(R.id.action_loginFragment_to_connectingFragment);
  }

  @NonNull
  public static NavDirections actionGlobalLoginFragment() {
    // Delegates to the shared global action rather than building its own.
    return NavGraphDirections.actionGlobalLoginFragment();
  }

  @NonNull
  public static NavDirections actionGlobalMyInfoFragment() {
    return NavGraphDirections.actionGlobalMyInfoFragment();
  }

  @NonNull
  public static NavDirections actionGlobalIpUseFragment() {
    return NavGraphDirections.actionGlobalIpUseFragment();
  }

  @NonNull
  public static NavDirections actionGlobalSingleIpUseFragment() {
    return NavGraphDirections.actionGlobalSingleIpUseFragment();
  }

  @NonNull
  public static ActionGlobalConnectingConnectingFragment actionGlobalConnectingConnectingFragment(
      ) {
    return NavGraphDirections.actionGlobalConnectingConnectingFragment();
  }

  @NonNull
  public static ActionGlobalDisconnectingConnectingFragment actionGlobalDisconnectingConnectingFragment(
      ) {
    return NavGraphDirections.actionGlobalDisconnectingConnectingFragment();
  }
}
