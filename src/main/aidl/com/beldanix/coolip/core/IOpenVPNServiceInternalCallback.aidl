package com.beldanix.coolip.core;

interface IOpenVPNServiceInternalCallback {
    void setIPList(in List ip_list);
    void manageClosed();
    void view_message(String message);
    void another_use(String ip, String computer);
    void ip_disable(String ip, String computer);
    void ip_enable(String ip);
    void use_ip_success(String ip, long time);
}
