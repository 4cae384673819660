package com.beldanix.coolip.core;

import com.beldanix.coolip.core.IOpenVPNServiceInternalCallback;

interface IOpenVPNServiceInternal {
    boolean protect(int fd);
    void userPause(boolean b);
    boolean stopVPN(boolean replaceConnection);
    void registerCallback(IOpenVPNServiceInternalCallback cb);
    void unregisterCallback(IOpenVPNServiceInternalCallback cb);
    void manage_requestUseIP(long ip);
    boolean isVPNConnected();
    int getCurrentRemainDay();
    Map getCurrentIpInfo();
    void setCheckedIPList(in List check_list);
    List getCheckedIPList();
    void setClearUseHistory();
    void requestSetIPList();
    String getParent_id();
    String getMyipid();
    String getPassword();
    String getServiceType();
    String getProductKey();
    String getProductName();
    String getServer();
    String getTunnelIP();
    String getCurrentUseIP();
    void request_random_SetIPList();
    void request_asc_SetIPList();
    void request_desc_SetIPList();
    void checked_ip_change_request();
    long getVpnStartTime();
    long getVpnElapseTime();
    long getVpnDynamicExpireTime();
}
