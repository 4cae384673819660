/*
 * Backs a RecyclerView list of installed apps that hold the INTERNET permission. Each row shows a
 * label, an icon and a checkbox that is ticked when the package is in the ConfigManager allow
 * list. populateList loads and sorts the packages, then replaces both the full vector and the
 * displayed vector on the UI thread. The nested filter narrows the displayed vector by a
 * case-insensitive label match against the full one. Checkbox toggles are forwarded to the
 * listener given at construction, and each checkbox is tagged with its package name for that
 * listener to read.
 */
package com.beldanix.coolip.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.coolip.R;
import com.beldanix.coolip.core.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.AppViewHolder>
        implements CompoundButton.OnCheckedChangeListener, Filterable {

    /**
     * Caches a row's views and the ApplicationInfo bound to it. mInfo is only assigned in
     * onBindViewHolder, so getPkgName is valid only after the row has been bound.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView appIcon;
        public TextView appName;
        public CheckBox chkBox;
        public ApplicationInfo mInfo;
        public View rootView;


        public AppViewHolder(View itemView) {
            super(itemView);

            appName = itemView.findViewById(R.id.app_name);
            appIcon = itemView.findViewById(R.id.app_icon);
            chkBox = itemView.findViewById(R.id.app_selected);
        }
        public TextView getAppName() {
            return appName;
        }
        public ImageView getAppIcon() {
            return appIcon;
        }
        public CheckBox getChkBox() {
            return chkBox;
        }
        public String getPkgName() { return mInfo.packageName; }
    }

    /**
     * mFilteredData is what the list shows and mPackages is the full set. Both start as the same
     * empty vector and are later replaced by reference rather than changed in place.
     */
    private Vector<ApplicationInfo> mFilteredData;
    private Vector<ApplicationInfo> mPackages;
    private ItemFilter mFilter = new ItemFilter();
    private ArrayList<String> config_app_allow_list = new ArrayList<>();
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    private PackageManager mPm;
    private LayoutInflater mInflater;
    private Context mContext;

    @Override
    public Filter getFilter() { return mFilter; }

    PackageAdapter(Context c, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        mPm = c.getPackageManager();
        mInflater = LayoutInflater.from(c);

        mContext = c;
        this.checkedChangeListener = checkedChangeListener;
        mPackages = new Vector<>();
        mFilteredData = mPackages;

    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Relays every checkbox change, from any row, to the caller's listener.
        this.checkedChangeListener.onCheckedChanged(compoundButton, b);
    }

    /**
     * Builds the list on the calling thread, then swaps it in and notifies on the UI thread, so it
     * can run off the main thread.
     */
    public void populateList(Activity activity) {

        List<ApplicationInfo> packages = mPm.getInstalledApplications(PackageManager.GET_META_DATA);
        final Vector<ApplicationInfo> tmp = new Vector<>();
        // Holds the uid of the "android" system package so that apps running under that uid are
        // left out below; it stays 0 if the lookup fails.
        int system = 0;
        try {
            ApplicationInfo ai=mPm.getApplicationInfo("android", PackageManager.GET_META_DATA);
            system=ai.uid;
            // The system package is added without the INTERNET check. The loop below then skips
            // it, along with every other app that shares its uid.
            tmp.add(ai);
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        for (ApplicationInfo app : packages){
            // Keeps only apps that are granted INTERNET and whose uid differs from the system one.
            // For example, with a system uid of 1000, an app running under uid 1000 is dropped
            // even if it holds the permission.
            if ((mPm.checkPermission(Manifest.permission.INTERNET, app.packageName)
                    == PackageManager.PERMISSION_GRANTED) && app.uid != system) {
                tmp.add(app);
            }
        }
        Collections.sort(tmp, new ApplicationInfo.DisplayNameComparator(mPm));

        // The new vector is swapped in on the UI thread, where notifyDataSetChanged runs. The swap
        // also discards any filter that is currently active.
        Runnable updateList = new Runnable() {
            public void run() {
                mPackages = tmp;
                mFilteredData = tmp;
                notifyDataSetChanged();
            }
        };

        activity.runOnUiThread(updateList);

    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.allowed_application_layout, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {

        holder.mInfo = mFilteredData.get(position);
        ApplicationInfo app = mFilteredData.get(position);

        String label = app.loadLabel(mPm) != null ? app.loadLabel(mPm).toString() : "";
        if (label.isEmpty()) label = app.packageName;

        holder.appName.setText(label);
        holder.appIcon.setImageDrawable(app.loadIcon(mPm));


        // The listener is detached before the checked state is set, because RecyclerView reuses
        // holders and setChecked would otherwise fire the forwarded listener for a change the user
        // never made.
        holder.chkBox.setOnCheckedChangeListener(null);
        holder.chkBox.setTag(app.packageName);

        if (ConfigManager.getInstance(mContext.getApplicationContext()).getAppAllowList().contains(app.packageName) ){
            holder.chkBox.setChecked(true);
        } else {
            holder.chkBox.setChecked(false);
        }
        holder.chkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public int getItemCount() {
        return mFilteredData.size();
    }

    @Override
    public long getItemId(int i) {
        // Uses the hash of the package name as the item id; this id only takes effect if stable
        // ids are enabled on the adapter.
        return mFilteredData.get(i).packageName.hashCode();
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The constraint is lower-cased with the default locale, just as the labels are below,
            // so "MAP" matches a label "Maps".
            String filterString = constraint.toString().toLowerCase(Locale.getDefault());

            FilterResults results = new FilterResults();

            final int count = mPackages.size();
            final Vector<ApplicationInfo> nlist = new Vector<>(count);

            for (int i = 0; i < count; i++) {
                ApplicationInfo app = mPackages.get(i);
                CharSequence cs_label = app.loadLabel(mPm);
                // Apps with an empty label are matched on their package name instead, mirroring
                // what onBindViewHolder displays.
                if (TextUtils.isEmpty(cs_label))
                    cs_label = app.packageName;
                if (cs_label instanceof String) {
                    if (((String) cs_label).toLowerCase(Locale.getDefault()).contains(filterString)) {
                        nlist.add(app);
                    }
                } else {
                    if (cs_label.toString().toLowerCase(Locale.getDefault()).contains(filterString)) {
                        nlist.add(app);
                    }
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence filterString, FilterResults results) {
            // publishResults runs on the UI thread while performFiltering runs on a worker thread,
            // so the displayed vector is swapped here.
            mFilteredData = (Vector<ApplicationInfo>) results.values;
            notifyDataSetChanged();
        }
    }

}
