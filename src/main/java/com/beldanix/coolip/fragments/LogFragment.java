/*
 * Shows the VPN log as a filtered list, along with a live status line. The inner adapter copies
 * VpnStatus's log buffer and registers itself as a log listener. It routes new entries and clear,
 * level and time-format changes through a Handler, so list changes and observer callbacks run on
 * the thread that built it. Entries are filtered by a verbosity level and prefixed with a time in
 * one of three formats. Both settings are read from the activity preferences in onViewCreated and
 * written back in onStop. As a state listener, the fragment updates the speed text from
 * VpnStatus's last clean log message, and the menu and TV button clear or share the log through
 * the adapter.
 */
package com.beldanix.coolip.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.beldanix.coolip.R;
import com.beldanix.coolip.core.ConnectionStatus;
import com.beldanix.coolip.core.CoolipApplication;
import com.beldanix.coolip.core.LogItem;
import com.beldanix.coolip.core.OpenVPNService;
import com.beldanix.coolip.core.VpnStatus;
import com.beldanix.coolip.databinding.FragmentLogBinding;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class LogFragment extends BaseFragment<FragmentLogBinding> implements VpnStatus.StateListener {

    private static final int START_VPN_CONFIG = 0;
    /**
     * Preference key under which the adapter's log level is saved and restored.
     */
    private static final String VERBOSITYLEVEL = "verbositylevel";
    public LogFragment() {
        // Required empty public constructor
    }

    /**
     * Assigned in onViewCreated; onStop, the menu handlers and the TV button all use it without a
     * null check.
     */
    private LogWindowListAdapter ladapter;

    @Override
    protected FragmentLogBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentLogBinding.inflate(inflater, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clearlog) {
            ladapter.clearLog();
            return true;
        } else if (item.getItemId() == R.id.send) {
            // Sharing does not return true here, so the result comes from the superclass.
            ladapter.shareLog();
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {
        super.onResume();
        // State updates arrive only while the listener is registered, from here until onStop.
        VpnStatus.addStateListener(this);
        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction("com.beldanix.coolip.START_SERVICE");

    }

    @Override
    public void onStop() {
        super.onStop();
        VpnStatus.removeStateListener(this);


        // Saves the adapter's current time format and level, so the next onViewCreated restores
        // the same view of the log.
        getActivity().getPreferences(Context.MODE_PRIVATE).edit()
                .putInt(LOGTIMEFORMAT, ladapter.mTimeFormat)
                .putInt(VERBOSITYLEVEL, ladapter.mLogLevel).apply();

    }

    /**
     * Preference key under which the adapter's time format is saved and restored.
     */
    private static final String LOGTIMEFORMAT = "logtimeformat";

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bound to the view lifecycle and to RESUMED, so the log menu is shown only while this
        // view is resumed and is dropped with it.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.logmenu, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.clearlog) {
                    ladapter.clearLog();
                    return true;
                } else if (menuItem.getItemId() == R.id.send) {
                    ladapter.shareLog();
                } else if (menuItem.getItemId() == android.R.id.home) {
                    getActivity().finish();
                    return true;
                }
                // Returning false leaves any other item to other menu providers or to the
                // activity.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);


        // A view made again (back stack) gets a new adapter; the old one stops listening.
        if (ladapter != null)
            VpnStatus.removeLogListener(ladapter);
        ladapter = new LogWindowListAdapter();
        // Falls back to 1, which is TIME_FORMAT_SHORT, when nothing was saved yet.
        ladapter.mTimeFormat = getActivity().getPreferences(Context.MODE_PRIVATE).getInt(LOGTIMEFORMAT, 1);
        // Falls back to level 1 when nothing was saved, replacing the adapter's field default of
        // 3.
        int verbositylevel = getActivity().getPreferences(Context.MODE_PRIVATE).getInt(VERBOSITYLEVEL, 1);
        // setLogLevel only posts MESSAGE_NEWLOGLEVEL, so the filtered list is rebuilt once the
        // handler processes that message, after this method returns.
        ladapter.setLogLevel(verbositylevel);

        binding.list.setAdapter(ladapter);
        // 안드로이드 TV인 경우에만 로그 지우기 버튼 표시
        if(((CoolipApplication)getContext().getApplicationContext()).runningOnAndroidTV()){
            // The on-screen clear button is shown only on TV, where it stands in for the menu
            // item.
            binding.clealogBtn.setVisibility(View.VISIBLE);

            binding.clealogBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ladapter.clearLog();
                }
            });
        }else{
            binding.clealogBtn.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        // updateState can arrive off the UI thread; isAdded is checked before using getActivity
        // and again inside the Runnable, because the fragment may be detached by the time the
        // Runnable runs.
        if(isAdded()){
            // The message is read on the calling thread; only setText is moved to the UI thread.
            String netstat = VpnStatus.getLastCleanLogMessage(getActivity());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isAdded()){
                        binding.speed.setText(netstat);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listener that the adapter's constructor added, so log callbacks stop after
        // the fragment is destroyed.
        VpnStatus.removeLogListener(ladapter);
        super.onDestroy();
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * Keeps two lists, every known entry and the subset at the current level, and serves the
     * ListView from the subset. Each change is posted to mHandler and applied in handleMessage,
     * which then notifies the registered observers.
     */
    class LogWindowListAdapter implements ListAdapter, VpnStatus.LogListener, Handler.Callback {
        /**
         * Upper bound on allEntries; once it is passed, addLogMessage drops the oldest entries.
         */
        private static final int MAX_STORED_LOG_ENTRIES = 1000;
        /**
         * Every entry held locally; currentLevelEntries is derived from it by initCurrentMessages
         * and must be rebuilt whenever allEntries or mLogLevel changes.
         */
        private Vector<LogItem> allEntries = new Vector<LogItem>();
        private Vector<LogItem> currentLevelEntries = new Vector<LogItem>();
        /**
         * Observers registered by the ListView; handleMessage calls them after each change to the
         * data.
         */
        private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();
        private static final int MESSAGE_NEWLOG = 0;
        private static final int MESSAGE_CLEARLOG = 1;
        private static final int MESSAGE_NEWTS = 2;
        private static final int MESSAGE_NEWLOGLEVEL = 3;
        private Handler mHandler;
        private int mTimeFormat = TIME_FORMAT_NONE;
        /**
         * Level 4 shows all entries; any other value shows entries whose verbosity is at or below
         * it. onViewCreated replaces this default with the saved value.
         */
        private int mLogLevel = 3;

        public static final int TIME_FORMAT_NONE = 0;
        public static final int TIME_FORMAT_SHORT = 1;
        public static final int TIME_FORMAT_ISO = 2;

        public LogWindowListAdapter() {
            super();
            // Loads the existing buffer before registering as a listener; entries logged after
            // registration arrive through newLog.
            initLogBuffer();
            if (mHandler == null)
                mHandler = new Handler(this);

            // Registering here ties listening to the adapter's lifetime; onViewCreated and
            // onDestroy remove it again.
            VpnStatus.addLogListener(this);
        }

        private void initLogBuffer() {
            allEntries.clear();

            // Replaces the local copy with VpnStatus's current buffer; this runs at construction
            // and again after a clear.
            LogItem[] logbuf = VpnStatus.getlogbuffer();
            Collections.addAll(allEntries, logbuf);

            initCurrentMessages();
        }

        String getLogStr() {
            String stringbuf = "";
            // Uses every entry, not just the filtered ones, and always ISO timestamps, so the
            // shared text does not depend on the list settings.
            for (LogItem entry : allEntries) {
                stringbuf += getTime(entry, TIME_FORMAT_ISO) + entry.getString(getActivity()) + "\n";
            }

            return stringbuf;
        }

        private void shareLog() {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getLogStr());
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ics_openvpn_log_file));
            sendIntent.setType("text/plain");

            // The chooser lets the user pick which app receives the log text.
            startActivity(Intent.createChooser(sendIntent, "Send Logfile"));
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
        }

        @Override
        public int getCount() {
            return currentLevelEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return currentLevelEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item's hash serves as its id, which fits with hasStableIds returning true.
            return currentLevelEntries.get(position).hashCode();
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;

            // Reuses a recycled TextView when the list offers one, and creates a new one
            // otherwise.
            if (convertView == null) {
                tv = new TextView(getActivity());

            } else {
                tv = (TextView) convertView;
            }

            LogItem entry = currentLevelEntries.get(position);
            String msg = entry.getString(getActivity());

            // The prefix is empty for TIME_FORMAT_NONE, so the row then shows just the message.
            String time = getTime(entry, mTimeFormat);
            msg = time + msg;

            SpannableString mspan = new SpannableString(msg);

            tv.setText(mspan);
            return tv;

        }

        private String getTime(LogItem entry, int format) {

            // TIME_FORMAT_NONE skips formatting entirely and adds no trailing space.
            if (format == TIME_FORMAT_NONE)
                return "";

            long now = entry.getLogtime();


            Date d = new Date(now);
            java.text.DateFormat timeformat = null;
            if (format == TIME_FORMAT_ISO) {
                // ISO output uses a fixed year-month-day and 24-hour pattern in the default
                // locale.
                timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            } else {
                // TIME_FORMAT_SHORT, and any other value besides NONE and ISO, uses the device's
                // own time format.
                timeformat = DateFormat.getTimeFormat(getActivity());
            }


            // The trailing space separates the time from the message that follows.
            return timeformat.format(d) + " ";

        }

        /**
         * Maps the entry's level to a built-in icon; any level not listed gets the default icon.
         */
        private ImageSpan getSpanImage(LogItem entry, int timelen) {

            int resid = 0;
            switch (entry.getLogLevel()) {
                case INFO:
                    resid = android.R.drawable.ic_menu_compass;
                    break;
                case ERROR:
                    resid = android.R.drawable.ic_notification_clear_all;
                    break;
                case WARNING:
                    resid = android.R.drawable.ic_menu_camera;
                    break;
                case VERBOSE:
                    resid = android.R.drawable.ic_menu_info_details;
                    break;
                default:
                    resid = android.R.drawable.ic_menu_call;
                    break;
            }


            Drawable dr = getResources().getDrawable(resid);
            // Sizes the icon as a square of timelen by timelen.
            dr.setBounds(0, 0, timelen, timelen);
            return new ImageSpan(dr, 0);

        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return currentLevelEntries.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void newLog(LogItem logItem) {
            // The entry is parcelled into a Message, so that adding it and notifying observers
            // happen on mHandler's thread rather than on the thread that logged it.
            Message msg = Message.obtain();
            msg.what = MESSAGE_NEWLOG;
            Bundle b = new Bundle();
            b.putParcelable("logmessage", logItem);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MESSAGE_NEWLOG) {
                // Observers are notified only when addLogMessage reports that the shown list
                // changed.
                if (addLogMessage((LogItem) msg.getData().getParcelable("logmessage"))) {
                    for (DataSetObserver observer : observers)
                        observer.onChanged();
                }
            } else if (msg.what == MESSAGE_CLEARLOG) {
                // Observers are told the data is invalid first, then the buffer is reloaded, then
                // they are told it changed.
                for (DataSetObserver observer : observers)
                    observer.onInvalidated();
                initLogBuffer();
                for (DataSetObserver observer : observers)
                    observer.onChanged();

            } else if (msg.what == MESSAGE_NEWTS) {
                // setTimeFormat has already changed mTimeFormat, so invalidating the observers is
                // all that is needed for rows to be redrawn.
                for (DataSetObserver observer : observers)
                    observer.onInvalidated();

            } else if (msg.what == MESSAGE_NEWLOGLEVEL) {
                // Refilters allEntries with the new mLogLevel before observers are notified.
                initCurrentMessages();

                for (DataSetObserver observer : observers)
                    observer.onChanged();

            }
            // Returning true marks every message as handled by this callback.
            return true;
        }

        private void initCurrentMessages() {
            currentLevelEntries.clear();

            // 로그 레벨 4에서는 모든 항목 표시
            for (LogItem entry : allEntries) {
                // Level 4 keeps every entry; otherwise an entry is kept when its verbosity is at
                // or below the level, so level 1 keeps verbosity 1 and lower.
                if (entry.getVerbosityLevel() <= mLogLevel || mLogLevel == 4)
                    currentLevelEntries.add(entry);
            }
        }

        private boolean addLogMessage(LogItem entry) {


            allEntries.add(entry);
            // When the list grows past 1000, that is at 1001 entries, indexes 50 and up are
            // copied, which drops the oldest 50 and leaves 951. The filtered list is then rebuilt
            // and true is returned, whatever the new entry's level.
            if (allEntries.size() > MAX_STORED_LOG_ENTRIES) {

                Vector<LogItem> toRemove = allEntries;
                // The trimmed entries go into a new Vector, and allEntries is pointed at it.
                allEntries = new Vector<LogItem>(allEntries.size());
                for (int i = 50; i < toRemove.size(); i++) {
                    allEntries.add(toRemove.elementAt(i));
                }

                initCurrentMessages();
                return true;
            } else {
                // Below the cap, only an entry that passes the level filter is appended to the
                // shown list and reported as a change.
                if (entry.getVerbosityLevel() <= mLogLevel || mLogLevel == 4) {
                    currentLevelEntries.add(entry);
                    return true;
                }
            }

            return false;

        }

        void clearLog() {
            // Clears the shared buffer and logs a notice; the posted MESSAGE_CLEARLOG then makes
            // handleMessage reload the local lists from VpnStatus.
            VpnStatus.clearLog();
            VpnStatus.logInfo(R.string.logCleared);
            mHandler.sendEmptyMessage(MESSAGE_CLEARLOG);
        }

        public void setTimeFormat(int timeformat) {
            mTimeFormat = timeformat;
            // The new format is stored first, so that rows redrawn after MESSAGE_NEWTS already use
            // it.
            mHandler.sendEmptyMessage(MESSAGE_NEWTS);
        }

        public void setLogLevel(int level) {
            // The level is stored before the message is posted, so that initCurrentMessages in
            // handleMessage filters with it.
            mLogLevel = level;
            mHandler.sendEmptyMessage(MESSAGE_NEWLOGLEVEL);
        }
    }


}
