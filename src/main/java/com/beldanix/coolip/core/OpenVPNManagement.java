package com.beldanix.coolip.core;

/**
 * Commands to a running OpenVPN process.
 */
public interface OpenVPNManagement {
    /**
     * Why the connection is paused; noNetwork is reported with its own level.
     */
    enum pauseReason {
        noNetwork,
        userPause,
        screenOff
    }

    void pause(pauseReason reason);

    void resume();

    void networkChange();

    /**
     * @return true when the stop was sent to a running process
     */
    boolean stopVPN(boolean replaceConnection);
}
