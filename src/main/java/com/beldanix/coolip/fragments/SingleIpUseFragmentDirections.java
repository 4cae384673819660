/*
 * Lists the navigation actions reachable from the single-IP screen. Shared routes come straight
 * from NavGraphDirections. The route to the connecting screen is a nested NavDirections builder
 * with two optional string arguments, which the navigation controller reads through getActionId
 * and getArguments. Unset arguments default to a Korean disconnecting label and "DISCONNECTING",
 * so navigating without calling the setters shows the disconnecting state.
 */
package com.beldanix.coolip.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.beldanix.coolip.NavGraphDirections;
import com.beldanix.coolip.NavGraphDirections.ActionGlobalConnectingConnectingFragment;
import com.beldanix.coolip.NavGraphDirections.ActionGlobalDisconnectingConnectingFragment;
import com.beldanix.coolip.R;

import java.util.HashMap;

public class SingleIpUseFragmentDirections {
  private SingleIpUseFragmentDirections() {
  }

  @NonNull
  public static ActionSingleIpUseFragmentToConnectingFragment actionSingleIpUseFragmentToConnectingFragment(
      ) {
    // Each call returns a new builder, so arguments set on one builder never carry over into
    // another navigation.
    return new ActionSingleIpUseFragmentToConnectingFragment();
  }

  @NonNull
  public static NavDirections actionGlobalLoginFragment() {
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

  public static class ActionSingleIpUseFragmentToConnectingFragment implements NavDirections {
    /**
     * Raw map of only the explicitly set arguments. Whether a key is present, not what its value
     * is, decides whether the default is used.
     */
    private final HashMap arguments = new HashMap();

    private ActionSingleIpUseFragmentToConnectingFragment() {
    }

    @NonNull
    public ActionSingleIpUseFragmentToConnectingFragment setParam1(@NonNull String param1) {
      // Null is refused because a stored null would count as set and bypass the default in
      // getArguments.
      if (param1 == null) {
        throw new IllegalArgumentException("Argument \"param1\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("param1", param1);
      return this;
    }

    @NonNull
    public ActionSingleIpUseFragmentToConnectingFragment setParam2(@NonNull String param2) {
      if (param2 == null) {
        throw new IllegalArgumentException("Argument \"param2\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("param2", param2);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      // Trace: with only setParam1("A") called, the bundle holds param1 "A" and param2
      // "DISCONNECTING". With no setters called, it holds the Korean disconnecting label and
      // "DISCONNECTING".
      if (arguments.containsKey("param1")) {
        String param1 = (String) arguments.get("param1");
        __outBundle.putString("param1", param1);
      } else {
        __outBundle.putString("param1", "연결 끊는 중");
      }
      if (arguments.containsKey("param2")) {
        String param2 = (String) arguments.get("param2");
        __outBundle.putString("param2", param2);
      } else {
        __outBundle.putString("param2", "DISCONNECTING");
      }
      return __outBundle;
    }

    @Override
    public int getActionId() {
      // The action id is fixed for this class, yet equals and hashCode still include it.
      return R.id.action_singleIpUseFragment_to_connectingFragment;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getParam1() {
      // Returns null for an unset parameter; a caller that wants the effective value has to read
      // getArguments instead.
      return (String) arguments.get("param1");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getParam2() {
      return (String) arguments.get("param2");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSingleIpUseFragmentToConnectingFragment that = (ActionSingleIpUseFragmentToConnectingFragment) object;
      // Key presence is compared first, so a builder with param1 explicitly set to the default
      // label differs from one where param1 is unset.
      if (arguments.containsKey("param1") != that.arguments.containsKey("param1")) {
        return false;
      }
      if (getParam1() != null ? !getParam1().equals(that.getParam1()) : that.getParam1() != null) {
        return false;
      }
      if (arguments.containsKey("param2") != that.arguments.containsKey("param2")) {
        return false;
      }
      if (getParam2() != null ? !getParam2().equals(that.getParam2()) : that.getParam2() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Null values contribute 0, so two builders with nothing set have the same hash, as equals
      // requires.
      result = 31 * result + (getParam1() != null ? getParam1().hashCode() : 0);
      result = 31 * result + (getParam2() != null ? getParam2().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Prints only the stored values, showing null for unset parameters rather than their
      // defaults.
      return "ActionSingleIpUseFragmentToConnectingFragment(actionId=" + getActionId() + "){"
          + "param1=" + getParam1()
          + ", param2=" + getParam2()
          + "}";
    }
  }
}
