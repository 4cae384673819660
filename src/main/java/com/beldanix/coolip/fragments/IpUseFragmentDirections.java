/*
 * Builds the navigation actions used to leave the IP-use screen. One action goes to the connecting
 * screen and carries two string arguments. The global actions are passed straight through from
 * NavGraphDirections. A caller gets an ActionIpUseFragmentToConnectingFragment, may chain
 * setParam1 and setParam2 on it, and hands it to a NavController, which reads getActionId and
 * getArguments. Arguments left unset fall back to fixed default strings only when the Bundle is
 * built, so the target screen always receives both keys.
 */
package com.beldanix.coolip.fragments;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.beldanix.coolip.NavGraphDirections;
import com.beldanix.coolip.R;

import java.util.HashMap;

public class IpUseFragmentDirections {
  /**
   * The private constructor means the class is only reached through its static factory methods.
   */
  private IpUseFragmentDirections() {
  }

  @NonNull
  public static ActionIpUseFragmentToConnectingFragment actionIpUseFragmentToConnectingFragment(
      ) {
    // Starts with an empty argument map; the defaults for param1 and param2 are applied later, in
    // getArguments.
    return new ActionIpUseFragmentToConnectingFragment();
  }

  @NonNull
  public static NavDirections actionGlobalLoginFragment() {
    // Global actions are returned as NavGraphDirections builds them, so their ids and arguments
    // are defined there, not here.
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
  public static NavGraphDirections.ActionGlobalConnectingConnectingFragment actionGlobalConnectingConnectingFragment(
      ) {
    return NavGraphDirections.actionGlobalConnectingConnectingFragment();
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalDisconnectingConnectingFragment actionGlobalDisconnectingConnectingFragment(
      ) {
    return NavGraphDirections.actionGlobalDisconnectingConnectingFragment();
  }

  public static class ActionIpUseFragmentToConnectingFragment implements NavDirections {
    /**
     * Holds only the arguments that were set explicitly, as String values keyed by argument name;
     * whether a key is present tells a set value from a default one.
     */
    private final HashMap arguments = new HashMap();

    @NonNull
    public ActionIpUseFragmentToConnectingFragment setParam1(@NonNull String param1) {
      // The null check runs even though the parameter is annotated, so the map never stores null
      // under this key.
      if (param1 == null) {
        throw new IllegalArgumentException("Argument \"param1\" is marked as non-null but was passed a null value.");
      }
      // Returns this so that calls can be chained, for example action.setParam1(a).setParam2(b).
      this.arguments.put("param1", param1);
      return this;
    }

    @NonNull
    public ActionIpUseFragmentToConnectingFragment setParam2(@NonNull String param2) {
      if (param2 == null) {
        throw new IllegalArgumentException("Argument \"param2\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("param2", param2);
      return this;
    }

    private ActionIpUseFragmentToConnectingFragment() {
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // Builds a new Bundle on each call and fills in a default for any key that was never set;
      // for example, after only setParam2("X"), the Bundle holds the default text for param1 and
      // "X" for param2.
      Bundle __result = new Bundle();
      if (arguments.containsKey("param1")) {
        String param1 = (String) arguments.get("param1");
        __result.putString("param1", param1);
      } else {
        __result.putString("param1", "연결 끊는 중");
      }
      if (arguments.containsKey("param2")) {
        String param2 = (String) arguments.get("param2");
        __result.putString("param2", param2);
      } else {
        __result.putString("param2", "DISCONNECTING");
      }
      return __result;
    }

    @Override
    @IdRes
    public int getActionId() {
      return R.id.action_ipUseFragment_to_connectingFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getParam1() {
      // Reads only the map, so before setParam1 is called this returns null rather than the
      // default that getArguments would use.
      return (String) arguments.get("param1");
    }

    @SuppressWarnings("unchecked")
    @NonNull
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
      ActionIpUseFragmentToConnectingFragment that = (ActionIpUseFragmentToConnectingFragment) object;
      // Compares whether each key was set as well as its value, so an action with param1 unset is
      // not equal to one whose param1 was set explicitly to the default text.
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
      // Folds both values and the action id together with the usual 31 multiplier; an unset
      // parameter adds 0, and equal actions hold equal values, so they hash alike.
      int result = 1;
      result = 31 * result + (getParam1() != null ? getParam1().hashCode() : 0);
      result = 31 * result + (getParam2() != null ? getParam2().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Prints the map values, so an unset parameter shows as null, not as its default.
      return "ActionIpUseFragmentToConnectingFragment(actionId=" + getActionId() + "){"
          + "param1=" + getParam1()
          + ", param2=" + getParam2()
          + "}";
    }
  }
}
