/*
 * Builds the navigation actions that any screen can fire through the nav graph. Four factories
 * return argument-free ActionOnlyNavDirections, and two return builder objects that hold optional
 * param1 and param2 strings and turn them into a Bundle on request. In those builders an unset
 * parameter is absent from the backing map, getArguments fills a fixed default for it, and the
 * getters return null for it. equals, hashCode and toString are built on the same map and action
 * id.
 */
package com.beldanix.coolip;

import android.os.Bundle;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import java.util.HashMap;

/**
 * The private constructor means only the static factories are used.
 */
public class NavGraphDirections {
    private NavGraphDirections() {
    }

    public static NavDirections actionGlobalLoginFragment() {
        return new ActionOnlyNavDirections(R.id.action_global_loginFragment);
    }

    public static NavDirections actionGlobalMyInfoFragment() {
        return new ActionOnlyNavDirections(R.id.action_global_myInfoFragment);
    }

    public static NavDirections actionGlobalIpUseFragment() {
        return new ActionOnlyNavDirections(R.id.action_global_ipUseFragment);
    }

    public static NavDirections actionGlobalSingleIpUseFragment() {
        return new ActionOnlyNavDirections(R.id.action_global_singleIpUseFragment);
    }

    /**
     * A new builder is returned on every call, so parameters set on one instance never leak into
     * another.
     */
    public static ActionGlobalConnectingConnectingFragment actionGlobalConnectingConnectingFragment() {
        return new ActionGlobalConnectingConnectingFragment();
    }

    public static ActionGlobalDisconnectingConnectingFragment actionGlobalDisconnectingConnectingFragment() {
        return new ActionGlobalDisconnectingConnectingFragment();
    }

    /**
     * Directions for the connecting screen whose two string arguments fall back to fixed defaults
     * when they are not set.
     */
    public static class ActionGlobalConnectingConnectingFragment implements NavDirections {
        /**
         * Holds only the keys a setter stored, so a missing key marks a parameter as unset.
         */
        private final HashMap arguments = new HashMap();

        private ActionGlobalConnectingConnectingFragment() {
        }

        /**
         * Null is rejected with IllegalArgumentException, so any stored value is non-null;
         * returning this allows chaining such as setParam1("x").setParam2("y").
         */
        public ActionGlobalConnectingConnectingFragment setParam1(String param1) {
            if (param1 != null) {
                this.arguments.put("param1", param1);
                return this;
            } else {
                throw new IllegalArgumentException("Argument \"param1\" is marked as non-null but was passed a null value.");
            }
        }

        public ActionGlobalConnectingConnectingFragment setParam2(String param2) {
            if (param2 != null) {
                this.arguments.put("param2", param2);
                return this;
            } else {
                throw new IllegalArgumentException("Argument \"param2\" is marked as non-null but was passed a null value.");
            }
        }

        public int getActionId() {
            return R.id.action_global_connecting_connectingFragment;
        }

        /**
         * Builds a fresh Bundle on each call. For example, with only setParam2("Z") called, the
         * bundle holds the default for param1 and "Z" for param2.
         */
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("param1")) {
                String param1 = (String) this.arguments.get("param1");
                __result.putString("param1", param1);
            } else {
                __result.putString("param1", "\uc5f0\uacb0\uc911");
            }

            if (this.arguments.containsKey("param2")) {
                String param2 = (String) this.arguments.get("param2");
                __result.putString("param2", param2);
            } else {
                // The second parameter defaults to the upper-case state name of this action.
                __result.putString("param2", "CONNECTING");
            }

            return __result;
        }

        /**
         * Returns null when the parameter was never set, not the default that getArguments would
         * supply.
         */
        public String getParam1() {
            return (String) this.arguments.get("param1");
        }

        public String getParam2() {
            return (String) this.arguments.get("param2");
        }

        /**
         * Compares whether each key is present, then its value, then the action id. Two builders
         * with nothing set are equal, but one with param1 set to the default text is not equal to
         * one with it unset, even though their bundles match.
         */
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ActionGlobalConnectingConnectingFragment that = (ActionGlobalConnectingConnectingFragment) object;
                if (this.arguments.containsKey("param1") != that.arguments.containsKey("param1")) {
                    return false;
                } else {
                    if (this.getParam1() != null) {
                        if (!this.getParam1().equals(that.getParam1())) {
                            return false;
                        }
                    } else if (that.getParam1() != null) {
                        return false;
                    }

                    if (this.arguments.containsKey("param2") != that.arguments.containsKey("param2")) {
                        return false;
                    } else {
                        if (this.getParam2() != null) {
                            if (!this.getParam2().equals(that.getParam2())) {
                                return false;
                            }
                        } else if (that.getParam2() != null) {
                            return false;
                        }

                        return this.getActionId() == that.getActionId();
                    }
                }
            } else {
                return false;
            }
        }

        /**
         * Combines the values with the usual multiplier of 31, and an unset parameter adds 0. With
         * nothing set the result is 31 * 961 + actionId, that is 29791 + actionId. Builders that
         * are equal have equal getter values, so they also get equal hashes.
         */
        public int hashCode() {
            int result = 1;
            result = 31 * result + (this.getParam1() != null ? this.getParam1().hashCode() : 0);
            result = 31 * result + (this.getParam2() != null ? this.getParam2().hashCode() : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        /**
         * Reads through the getters, so unset parameters print as "null" and not as their
         * defaults.
         */
        public String toString() {
            return "ActionGlobalConnectingConnectingFragment(actionId=" + this.getActionId() + "){param1=" + this.getParam1() + ", param2=" + this.getParam2() + "}";
        }
    }

    /**
     * Same logic as the connecting builder; only the action id and the two default strings differ.
     */
    public static class ActionGlobalDisconnectingConnectingFragment implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ActionGlobalDisconnectingConnectingFragment() {
        }

        /**
         * Like the other builder, null is refused here, so there is no way to clear a value once
         * it is set.
         */
        public ActionGlobalDisconnectingConnectingFragment setParam1(String param1) {
            if (param1 != null) {
                this.arguments.put("param1", param1);
                return this;
            } else {
                throw new IllegalArgumentException("Argument \"param1\" is marked as non-null but was passed a null value.");
            }
        }

        public ActionGlobalDisconnectingConnectingFragment setParam2(String param2) {
            if (param2 != null) {
                this.arguments.put("param2", param2);
                return this;
            } else {
                throw new IllegalArgumentException("Argument \"param2\" is marked as non-null but was passed a null value.");
            }
        }

        public int getActionId() {
            return R.id.action_global_disconnecting_connectingFragment;
        }

        /**
         * Unset parameters get the disconnecting defaults, and set ones pass through unchanged.
         */
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("param1")) {
                String param1 = (String) this.arguments.get("param1");
                __result.putString("param1", param1);
            } else {
                __result.putString("param1", "연결 끊는 중");
            }

            if (this.arguments.containsKey("param2")) {
                String param2 = (String) this.arguments.get("param2");
                __result.putString("param2", param2);
            } else {
                __result.putString("param2", "DISCONNECTING");
            }

            return __result;
        }

        public String getParam1() {
            return (String) this.arguments.get("param1");
        }

        public String getParam2() {
            return (String) this.arguments.get("param2");
        }

        /**
         * The same rules as the connecting builder apply: presence, then value, then action id.
         * Instances of the two builder classes are never equal, because the class check comes
         * first.
         */
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ActionGlobalDisconnectingConnectingFragment that = (ActionGlobalDisconnectingConnectingFragment) object;
                if (this.arguments.containsKey("param1") != that.arguments.containsKey("param1")) {
                    return false;
                } else {
                    if (this.getParam1() != null) {
                        if (!this.getParam1().equals(that.getParam1())) {
                            return false;
                        }
                    } else if (that.getParam1() != null) {
                        return false;
                    }

                    if (this.arguments.containsKey("param2") != that.arguments.containsKey("param2")) {
                        return false;
                    } else {
                        if (this.getParam2() != null) {
                            if (!this.getParam2().equals(that.getParam2())) {
                                return false;
                            }
                        } else if (that.getParam2() != null) {
                            return false;
                        }

                        return this.getActionId() == that.getActionId();
                    }
                }
            } else {
                return false;
            }
        }

        /**
         * The same formula as the connecting builder; the different action id usually separates
         * the two classes' hashes.
         */
        public int hashCode() {
            int result = 1;
            result = 31 * result + (this.getParam1() != null ? this.getParam1().hashCode() : 0);
            result = 31 * result + (this.getParam2() != null ? this.getParam2().hashCode() : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        public String toString() {
            return "ActionGlobalDisconnectingConnectingFragment(actionId=" + this.getActionId() + "){param1=" + this.getParam1() + ", param2=" + this.getParam2() + "}";
        }
    }
}
