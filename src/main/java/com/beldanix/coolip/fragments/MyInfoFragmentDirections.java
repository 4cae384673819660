/*
 * Provides the navigation actions reachable from the my-info screen. Global routes are forwarded
 * to NavGraphDirections. The route to the connecting screen uses a nested NavDirections class that
 * carries two optional string arguments. A caller gets it from the factory, may chain setParam1
 * and setParam2, and hands it to the navigation controller, which reads getActionId and
 * getArguments. Any argument left unset is filled with a fixed default when the bundle is built.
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

public class MyInfoFragmentDirections {
  private MyInfoFragmentDirections() {
  }

  @NonNull
  public static ActionMyInfoFragmentToConnectingFragment actionMyInfoFragmentToConnectingFragment()
      {
    // Returns a fresh builder with no arguments set, so getArguments supplies both defaults until
    // the setters are called.
    return new ActionMyInfoFragmentToConnectingFragment();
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

  public static class ActionMyInfoFragmentToConnectingFragment implements NavDirections {
    /**
     * Holds only the arguments explicitly set. The absence of a key, not a null value, marks a
     * parameter as unset, and both getArguments and equals rely on that.
     */
    private final HashMap arguments = new HashMap();

    private ActionMyInfoFragmentToConnectingFragment() {
    }

    @NonNull
    public ActionMyInfoFragmentToConnectingFragment setParam1(@NonNull String param1) {
      // Null is rejected at runtime as well as by annotation, because getArguments treats any
      // stored key as set and would put a null string into the bundle instead of the default.
      if (param1 == null) {
        throw new IllegalArgumentException("Argument \"param1\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("param1", param1);
      return this;
    }

    @NonNull
    public ActionMyInfoFragmentToConnectingFragment setParam2(@NonNull String param2) {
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
      // Each parameter falls back to a fixed default when it was never set. For example, a builder
      // with only setParam2("X") yields param1 as the Korean connecting label and param2 as "X".
      // With no setters called, param2 becomes "CONNECTING".
      if (arguments.containsKey("param1")) {
        String param1 = (String) arguments.get("param1");
        __outBundle.putString("param1", param1);
      } else {
        __outBundle.putString("param1", "연결중");
      }
      if (arguments.containsKey("param2")) {
        String param2 = (String) arguments.get("param2");
        __outBundle.putString("param2", param2);
      } else {
        __outBundle.putString("param2", "CONNECTING");
      }
      return __outBundle;
    }

    @Override
    public int getActionId() {
      return R.id.action_myInfoFragment_to_connectingFragment;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getParam1() {
      // Returns null when the parameter was never set; unlike getArguments, it does not substitute
      // the default.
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
      ActionMyInfoFragmentToConnectingFragment that = (ActionMyInfoFragmentToConnectingFragment) object;
      // Which keys were set is compared before the values, so an unset parameter and one
      // explicitly set to its default value are not equal.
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
      // Combines both parameter values and the action id with the usual 31-multiplier scheme.
      // Unset parameters hash as 0, which keeps equal objects with equal hash codes.
      result = 31 * result + (getParam1() != null ? getParam1().hashCode() : 0);
      result = 31 * result + (getParam2() != null ? getParam2().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionMyInfoFragmentToConnectingFragment(actionId=" + getActionId() + "){"
          + "param1=" + getParam1()
          + ", param2=" + getParam2()
          + "}";
    }
  }
}
