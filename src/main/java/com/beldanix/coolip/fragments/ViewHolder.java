/*
 * Plain holder of the row widgets for an IP list entry; whichever adapter fills it assigns and
 * reads the fields directly.
 */
package com.beldanix.coolip.fragments;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

class ViewHolder {
    public TextView sub_id;
    public TextView ip;
    public TextView use_time;
    public TextView remain_day;
    public TextView computer;
    public TextView status;
    public TextView idnum;
    public CheckBox chkbox;
    public Button ip_change_btn;
}
