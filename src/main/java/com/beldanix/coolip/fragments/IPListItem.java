/*
 * Mutable holder for one row of the IP list, with a getter and a setter for each field. String
 * fields start empty rather than null, so getters return non-null text unless a setter is given
 * null. selected starts false and idnum starts at zero.
 */
package com.beldanix.coolip.fragments;

/**
 * One row of the IP list.
 */
public class IPListItem {
    /**
     * The row's selection state; false until setSelected is called.
     */
    private boolean selected;
    private String ip = "";
    private String status = "";
    private String use_time = "";
    private int idnum;
    private String sub_id = "";
    private String remain_day = "";
    private String computer = "";

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUse_time() {
        return use_time;
    }

    public void setUse_time(String use_time) {
        this.use_time = use_time;
    }

    public int getIdnum() {
        return idnum;
    }

    public void setIdnum(int idnum) {
        this.idnum = idnum;
    }

    public String getSub_id() {
        return sub_id;
    }

    public void setSub_id(String sub_id) {
        this.sub_id = sub_id;
    }

    public String getRemain_day() {
        return remain_day;
    }

    public void setRemain_day(String remain_day) {
        this.remain_day = remain_day;
    }

    public String getComputer() {
        return computer;
    }

    public void setComputer(String computer) {
        this.computer = computer;
    }
}
