/*
 * Adapts a list of IP records into rows for a RecyclerView, with one of three row layouts chosen
 * by a service type string fixed at construction. populateList turns raw HashMap records into
 * IPListItem objects in ip_list_arr, and onBindViewHolder fills each row with status colours,
 * change-button visibility and click callbacks. Rows are read from filtered_ip_list_arr, which
 * points at the same list as ip_list_arr until IpFilter publishes a separate, narrowed list.
 * Clicks are passed on to an OnItemInteractionListener as row positions.
 */
package com.beldanix.coolip.fragments;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.coolip.R;
import com.beldanix.coolip.core.CoolipApplication;
import com.beldanix.coolip.core.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class IpListRecycleAdapter extends RecyclerView.Adapter<IpListRecycleAdapter.IpListViewHolder> implements Filterable {
    /**
     * Used to inflate layouts and to reach CoolipApplication for the Android TV check.
     */
    private Context mContext = null;
    /**
     * Matched case-insensitively: "dynamic" and "dynamic_premium" share one layout and parsing
     * path, "premium" has its own, and any other value, including empty, is treated as static.
     */
    private String service_type = "";
    /**
     * Master list that populateList and the add methods append to, and the only source IpFilter
     * reads from.
     */
    private ArrayList<IPListItem> ip_list_arr = new ArrayList<>();

    /**
     * The list the adapter shows and indexes by position; it is either the same object as
     * ip_list_arr or the last list published by the filter.
     */
    private ArrayList<IPListItem> filtered_ip_list_arr = new ArrayList<>();
    private IpFilter mFilter = new IpFilter();

    /**
     * Callbacks receive the position captured when the row was bound, counted in the currently
     * shown list.
     */
    public interface OnItemInteractionListener {
        void onItemClick(int position);

        void onItemLongClick(int position);

        void onListBtnClick(int position);
    }

    private OnItemInteractionListener listener;

    public IpListRecycleAdapter(Context c, String service_type, OnItemInteractionListener listener) {
        this.mContext = c;
        this.service_type = service_type;
        this.listener = listener;
    }

    @Override
    public IpListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.mContext);
        View cardView_vg = null;

        if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
            cardView_vg = inflater.inflate(R.layout.iplist_dynamic_item, parent, false);
        } else if(service_type.equalsIgnoreCase("premium")) {
            cardView_vg = inflater.inflate(R.layout.iplist_premium_item, parent, false);
        } else {
            cardView_vg = inflater.inflate(R.layout.iplist_static_item, parent, false);
        }

        return new IpListViewHolder(cardView_vg);
    }

    @Override
    public void onBindViewHolder(IpListViewHolder holder, int position) {
        // Position counts into the shown list, so after filtering it may differ from the item's
        // index in ip_list_arr.
        IPListItem item = filtered_ip_list_arr.get(position);

        holder.chkbox.setChecked(item.isSelected());
        holder.ip.setText(item.getIp());
        holder.status.setText(item.getStatus());
        holder.ip_change_btn.setTag(position);
        holder.ip_change_btn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onListBtnClick(position);
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onItemLongClick(position);
            }
            return true;
        });

        // Toggles selection on the item and the checkbox, then reports the click, but only when a
        // listener is set; without one a click changes nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                boolean is_selected = !item.isSelected();
                item.setSelected(is_selected);
                holder.chkbox.setChecked(is_selected);

                listener.onItemClick(position);
            }
        });

        // Routes checkbox taps through the row click so both toggle selection the same way and
        // trigger the same callback.
        holder.chkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.itemView.performClick();
            }
        });


        // Unhighlight all rows
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);

        if (this.service_type.equalsIgnoreCase("dynamic") || this.service_type.equalsIgnoreCase("dynamic_premium")) {
            // Views not present in the chosen layout come back null from findViewById, hence the
            // null checks on layout-specific fields.
            if(holder.use_time != null) {
                holder.use_time.setText(item.getUse_time());
                // A non-empty use time means populateList found a positive use_time timestamp for
                // this record.
                if(!item.getUse_time().isEmpty()) {
                    // previously used
                    holder.itemView.setBackgroundResource(R.color.old_used);
                }
            }

            // Visibility is set explicitly on every bind because recycled holders may have been
            // hidden by an earlier item.
            holder.ip_change_btn.setVisibility(View.VISIBLE);
            if("사용중".equalsIgnoreCase(item.getStatus())) {
                // Hide change button for the IP in use
                holder.ip_change_btn.setVisibility(View.INVISIBLE);
            }
        } else if(this.service_type.equalsIgnoreCase("premium")) {
            if(holder.sub_id != null) {
                holder.sub_id.setText(item.getSub_id());
            }

            if(holder.remain_day != null) {
                holder.remain_day.setText(item.getRemain_day());
           }

            if(holder.computer != null) {
                holder.computer.setText(item.getComputer());
            }

            holder.ip_change_btn.setVisibility(View.VISIBLE);
            // Status 0 from the server (see populateList) greys the row and hides the change
            // button.
            if("불가".equalsIgnoreCase(item.getStatus())) {
                holder.itemView.setBackgroundResource(R.color.old_used);
                holder.ip_change_btn.setVisibility(View.INVISIBLE);
            } else if("사용중".equalsIgnoreCase(item.getStatus())) {
                // Hide change button for the IP in use
                holder.ip_change_btn.setVisibility(View.INVISIBLE);
            }
        } else {

            if(holder.idnum != null) {
                // The static layout shows the id number with an "@" prefix.
                holder.idnum.setText("@" + item.getIdnum());
            }

            if(holder.remain_day != null) {
                holder.remain_day.setText(item.getRemain_day());
           }

            if(holder.computer != null) {
                holder.computer.setText(item.getComputer());
            }

            holder.ip_change_btn.setVisibility(View.VISIBLE);
            if("불가".equalsIgnoreCase(item.getStatus())) {
                holder.itemView.setBackgroundResource(R.color.old_used);
                holder.ip_change_btn.setVisibility(View.INVISIBLE);
            } else if("사용중".equalsIgnoreCase(item.getStatus())) {
                // Hide change button for the IP in use
                holder.ip_change_btn.setVisibility(View.INVISIBLE);
            }
        }

        // Applied after the per-type branches so the current-use colour overrides the previously
        // used colour set above.
        if("사용중".equalsIgnoreCase(item.getStatus())) {
            // current used IP
            // Highlight row
            holder.itemView.setBackgroundResource(R.color.current_used);
        }

        // Assumes the application context is a CoolipApplication; any other type throws
        // ClassCastException here.
        CoolipApplication app = (CoolipApplication)(this.mContext.getApplicationContext());

        // Checked last so it overrides every earlier visibility decision for the change button.
        if(app.runningOnAndroidTV()) {
            // Hide change button on TV
            holder.ip_change_btn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Appends one item per record to ip_list_arr without clearing it first and without notifying
     * the RecyclerView. cur_ip marks the in-use row for dynamic types; a missing or non-numeric
     * required key throws and stops the loop with earlier records already added.
     */
    public void populateList(ArrayList<HashMap> list, String cur_ip) {
        int idnum;
        String ip;
        String use_time;
        int status;
        String remain_time;
        long remain_day;
        long check = 0;

        for (Iterator it = list.iterator(); it.hasNext(); ) {
            HashMap rec = (HashMap) it.next();
            // The "ip" value is parsed as a long and converted with Util.long2ip, so later
            // comparisons against cur_ip use the converted string.
            ip = Util.long2ip(Long.parseLong(rec.get("ip").toString()));
            if (rec.get("checked") != null) {
                // A missing "checked" key leaves the row unselected; any value above zero selects
                // it.
                check = Integer.parseInt(rec.get("checked").toString());
            } else {
                check = 0;
            }

            boolean is_checked = check > 0;

            String status_str = "사용중";
            if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
                long use_time_num = 0;
                if (rec.get("use_time") != null) {
                    use_time_num = Long.parseLong(rec.get("use_time").toString());
                }

                if (use_time_num > 0) {
                    // The number is taken as epoch milliseconds and formatted in the device's
                    // default time zone; zero or a missing key gives an empty use time, which
                    // onBindViewHolder treats as never used.
                    use_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(use_time_num);

                } else {
                    use_time = "";
                }

                // Dynamic records have no status field; status comes only from whether the IP
                // matches cur_ip, case-insensitively.
                if (cur_ip.equalsIgnoreCase(ip)) {
                    status_str = "사용중";
                    addDynamicItem(is_checked, ip, status_str, use_time);
                } else {
                    status_str = "대기";
                    addDynamicItem(is_checked, ip, status_str, use_time);
                }

            } else {
                if(service_type.equalsIgnoreCase("premium")) {
                    // Logs each raw premium record under the tag "ipdebug".
                    Log.d("ipdebug", rec.toString());
                    String comp_info = "";
                    // Premium records must contain "sub_id", "status" and "remain_day"; "computer"
                    // is optional and defaults to empty.
                    String sub_id = rec.get("sub_id").toString();
                    status = Integer.parseInt(rec.get("status").toString());
                    // Status codes map to the three labels that onBindViewHolder compares against;
                    // an unknown code gives an empty label, which gets no special colour and keeps
                    // the change button visible.
                    switch (status) {
                        case 0: // used, not same with using now
                            status_str = "불가";
                            break;
                        case 1: // ready
                            status_str = "대기";
                            break;
                        case 2: // using
                            status_str = "사용중";
                            break;
                        default:
                            status_str = "";
                            break;
                    }

                    remain_day = Long.parseLong(rec.get("remain_day").toString());
                    // Zero remaining days is shown as whole hours until the next local midnight
                    // instead of a day count.
                    if(remain_day == 0) {
                        // hours left until midnight
                        Calendar futureDate = Calendar.getInstance();
                        long currentTime = futureDate.getTimeInMillis();
                        // Calendar is lenient by default, so day + 1 past month end rolls over;
                        // for example, December 31 becomes January 1 of the next year.
                        futureDate.set(futureDate.get(Calendar.YEAR), futureDate.get(Calendar.MONTH), futureDate.get(Calendar.DAY_OF_MONTH) + 1, 00, 00, 00);
                        long timeDiff = futureDate.getTime().getTime() - currentTime;
                        // Integer division already truncates; at 21:30 the gap is 2.5 hours,
                        // giving 9000 seconds, and 9000/60/60 = 2 hours.
                        int  remain_hours = (int)Math.floor((timeDiff/1000)/60/60);

                        comp_info = "" + remain_hours + " 시간";
                    } else {
                        comp_info = "" + remain_day + " 일";
                    }

                    addPremiumItem(is_checked, ip, sub_id, status_str, comp_info, rec.get("computer") != null ? rec.get("computer").toString() : "");
                } else {
                    // Static records must contain "idnum", "status" and "remain_day"; "computer"
                    // is optional.
                    idnum =  Integer.parseInt(rec.get("idnum").toString());

                    status = Integer.parseInt(rec.get("status").toString());
                    switch (status) {
                        case 0: // used, not same with using now
                            status_str = "불가";
                            break;
                        case 1: // ready
                            status_str = "대기";
                            break;
                        case 2: // using
                            status_str = "사용중";
                            break;
                        default:
                            status_str = "";
                            break;
                    }

                    remain_day = Long.parseLong(rec.get("remain_day").toString());
                    if(remain_day == 0) {
                        // hours left until midnight
                        Calendar futureDate = Calendar.getInstance();
                        long currentTime = futureDate.getTimeInMillis();
                        futureDate.set(futureDate.get(Calendar.YEAR), futureDate.get(Calendar.MONTH), futureDate.get(Calendar.DAY_OF_MONTH) + 1, 00, 00, 00);
                        long timeDiff = futureDate.getTime().getTime() - currentTime;
                        int  remain_hours = (int)Math.floor((timeDiff/1000)/60/60);

                        remain_time = "" + remain_hours + " 시간";
                    } else {
                        remain_time = "" + remain_day + " 일";
                    }


                    addStaticItem(is_checked, ip, idnum, status_str, remain_time, rec.get("computer") != null ? rec.get("computer").toString() : "");
                }


            }
        }

        // Resets the shown list to the master list object, dropping any earlier filter result.
        filtered_ip_list_arr = ip_list_arr;
    }

    @Override
    public int getItemCount() {
        return filtered_ip_list_arr.size();
    }

    /**
     * Indexes the shown list, not ip_list_arr.
     */
    public Object getItem(int pos) {
        return filtered_ip_list_arr.get(pos);
    }

    /**
     * Returns null when no shown row has this IP.
     */
    public Object getItem(String ip) {
        int index = searchPosition(ip);

        if (index >= 0) {
            return filtered_ip_list_arr.get(index);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is whatever IPListItem.hashCode returns for the shown item at this position.
        return filtered_ip_list_arr.get(position).hashCode();
    }

    /**
     * Linear scan of the shown list for the first case-insensitive IP match; returns -1 when none
     * matches, or when the list is empty.
     */
    public int searchPosition(String ip) {
        int pos = -1;

        for (int i = 0; i < filtered_ip_list_arr.size(); i++) {
            if (filtered_ip_list_arr.get(i).getIp().equalsIgnoreCase(ip)) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    public void setCheckItem(int pos, boolean is_check) {
        // Indexes ip_list_arr, unlike getItem and searchPosition, which index the shown list; the
        // two positions agree only while no filter result is shown.
        IPListItem item = ip_list_arr.get(pos);

        if (item != null) {
            item.setSelected(is_check);
        }

        // Also points the shown list back at the master list, ending any active filter view.
        filtered_ip_list_arr = ip_list_arr;
    }


    /**
     * Appends without notifying the RecyclerView; the caller must refresh the view.
     */
    public void addDynamicItem(boolean is_checked, String ip, String status, String use_time) {
        IPListItem record = new IPListItem();
        record.setSelected(is_checked);
        record.setIp(ip);
        record.setStatus(status);
        record.setUse_time(use_time);

        ip_list_arr.add(record);
    }

    public void addStaticItem(boolean is_checked, String ip, int idnum, String status, String remain_day, String computer) {
        IPListItem record = new IPListItem();
        record.setSelected(is_checked);
        record.setIp(ip);
        record.setIdnum(idnum);
        record.setStatus(status);
        record.setRemain_day(remain_day);
        record.setComputer(computer);

        ip_list_arr.add(record);
    }

    public void addPremiumItem(boolean is_checked, String ip, String sub_id, String status, String remain_day, String computer) {
        IPListItem record = new IPListItem();
        record.setSelected(is_checked);
        record.setIp(ip);
        record.setSub_id(sub_id);
        record.setStatus(status);
        record.setRemain_day(remain_day);
        record.setComputer(computer);

        ip_list_arr.add(record);
    }

    /**
     * Looks up every possible field, so the same holder serves all three layouts, with absent
     * views left null.
     */
    static class IpListViewHolder extends RecyclerView.ViewHolder {
        CheckBox chkbox;
        TextView ip;
        TextView status;
        TextView idnum;
        TextView sub_id;
        TextView use_time;
        TextView remain_day;
        TextView computer;
        Button ip_change_btn;

        public IpListViewHolder(View itemView) {
            super(itemView);
            // chkbox, ip, status and ip_change_btn are used without null checks in
            // onBindViewHolder, so each layout must contain them.
            this.chkbox = itemView.findViewById(R.id.ip_chk);
            this.ip = itemView.findViewById(R.id.ip);
            this.status = itemView.findViewById(R.id.status);
            this.idnum = itemView.findViewById(R.id.idnum);
            this.sub_id = itemView.findViewById(R.id.sub_id);
            this.use_time = itemView.findViewById(R.id.use_time);
            this.remain_day = itemView.findViewById(R.id.remain_day);
            this.computer = itemView.findViewById(R.id.computer);

            this.ip_change_btn = itemView.findViewById(R.id.ip_change_btn);
        }
    }

    /**
     * When the shown list is the master list, both calls clear the same object; after filtering
     * they clear two separate lists. No notification is sent.
     */
    public void clearItem() {
        ip_list_arr.clear();
        filtered_ip_list_arr.clear();
    }

    // filter
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the main
     * thread, so the new list is only assigned and shown on the main thread.
     */
    private class IpFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String search_text = constraint.toString();
            FilterResults fr = new FilterResults();

            // Always filters the full master list, not the current filtered result, so each new
            // constraint starts from all items.
            int count = IpListRecycleAdapter.this.ip_list_arr.size();
            ArrayList<IPListItem> temp_array = new ArrayList(count);

            for (int i = 0; i < count; i++) {
                IPListItem item = IpListRecycleAdapter.this.ip_list_arr.get(i);

                if (!search_text.isEmpty()) {
                    if (item.getIp() != null && item.getIp().contains(search_text)) {
                        temp_array.add(item);
                    }
                } else {
                    // An empty constraint keeps every item, in the new list.
                    temp_array.add(item);
                }
            }

            fr.values = temp_array;
            fr.count = temp_array.size();

            return fr;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replaces the shown list with the new one, which is separate from ip_list_arr, until
            // populateList or setCheckItem reset it.
            IpListRecycleAdapter.this.filtered_ip_list_arr = (ArrayList<IPListItem>) filterResults.values;
            notifyDataSetChanged();
        }
    }

}
