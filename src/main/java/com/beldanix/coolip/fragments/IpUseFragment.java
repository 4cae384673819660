/*
 * Shows the VPN service's IP list and lets the user check IPs, switch to one, sort the list and
 * reset use times. The fragment binds to OpenVPNService in onStart and unbinds in onStop. When the
 * connection is made it registers mCallback, reads the current IP, the timer base and the checked
 * list, then asks the service to push the list, which comes back through mCallback.setIPList.
 * Callback methods run on binder threads, so their view work is posted with runOnUiThread. Click
 * handlers and adapter events call back into mService, which is null until binding completes and
 * after a disconnect, so each call checks it first.
 */
package com.beldanix.coolip.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.beldanix.coolip.R;
import com.beldanix.coolip.activities.MainActivity;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.core.IOpenVPNServiceInternal;
import com.beldanix.coolip.core.IOpenVPNServiceInternalCallback;
import com.beldanix.coolip.core.OpenVPNService;
import com.beldanix.coolip.core.Util;
import com.beldanix.coolip.databinding.FragmentIpUseBinding;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives row click, long-click and button events from IpListRecycleAdapter as its
 * OnItemInteractionListener and turns them into service calls.
 */
public class IpUseFragment extends BaseFragment<FragmentIpUseBinding> implements IpListRecycleAdapter.OnItemInteractionListener {


    /**
     * The user's checked IPs. onServiceConnected replaces it with the service's copy, and every
     * change sends the whole list back through setCheckedIPList. Only onItemClick guards against
     * adding an IP twice.
     */
    private ArrayList<String> checked_ip_list = new ArrayList<String>();

    /**
     * Remote proxy for the bound service. It is set in onServiceConnected and cleared in
     * onServiceDisconnected, so each use checks it for null.
     */
    private IOpenVPNServiceInternal mService;


    private IpListRecycleAdapter ip_list_adapter = null;                                //IP 표시 리스트


    private TextView current_service_type=null;
    private TextView current_vpn_start_time=null;

    /**
     * Read from ConfigManager in onViewCreated and passed to the adapter. The values "dynamic" and
     * "dynamic_premium" (case-insensitive) show the reset-use-time button and choose the dynamic
     * branch of use_ip_success.
     */
    private String service_type="";

    /**
     * The IP the service reports as in use, or empty when none is in use. Binder-thread callbacks
     * write it, and UI-thread runnables read it to mark and scroll to its row.
     */
    private String current_use_ip="";


    @Override
    protected FragmentIpUseBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        // Passing false for attachToParent leaves adding the view to the container to the fragment
        // framework.
        return FragmentIpUseBinding.inflate(inflater, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }



    /**
     * Binding in onStart pairs with the unbind in onStop, so the connection exists only while the
     * fragment is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent = new Intent(getActivity().getApplicationContext(), OpenVPNService.class);
        intent.setAction("com.beldanix.coolip.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if it is not already running, so the connection
        // callback arrives even when no VPN is active.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }


    @Override
    public void onStop() {
        super.onStop();
        // The callback is unregistered before unbinding so the service stops calling into a
        // stopped fragment. mService is still null if the connection never completed, and then
        // there is nothing to unregister.
        if(mService!=null){
            try {
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // This runs whether or not the service connected, matching the bindService call in
        // onStart.
        getActivity().unbindService(mConnection);
    }

    private ServiceConnection mConnection = new ServiceConnection() {//서비스가 접속, 접속종료, 호출이벤트 발생 처리
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // asInterface wraps the binder in a proxy. Registering mCallback right away means list
            // and status events reach this fragment from then on.
            mService = IOpenVPNServiceInternal.Stub.asInterface(iBinder);

            try {

                mService.registerCallback(mCallback);

                if(mService!=null) {
                    // The view is filled in only when the VPN is already up. Otherwise it stays
                    // empty until a callback such as use_ip_success arrives.
                    if (mService.isVPNConnected()==true) {
                        current_use_ip = mService.getCurrentUseIP();
                        if(current_use_ip!=null && current_use_ip.isEmpty()==false){
                            binding.currentIpView.setText("현재사용IP : "+current_use_ip);
                        }

                        //서비스의 경과 시간 값을 타이머 기준으로 사용
                        binding.connectedTimeView.setBase(mService.getVpnElapseTime());
                        // The chronometer counts from the base set above, so the shown duration
                        // matches the service's own elapsed time and does not restart at zero.
                        binding.connectedTimeView.start();

                        if (current_vpn_start_time != null) {
                            // The service's start time is formatted as epoch milliseconds in
                            // year-month-day hour:minute:second form.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            current_vpn_start_time.setText(simpleDateFormat.format(mService.getVpnStartTime()));
                        }


                        // This adopts the service's stored checked list, so all-select and item
                        // clicks edit what the service already holds rather than an empty list.
                        checked_ip_list = (ArrayList<String>) mService.getCheckedIPList();

                        // The list arrives asynchronously through mCallback.setIPList, not as a
                        // return value.
                        mService.requestSetIPList();

                    }
                }


            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        // Runs when the connection to the service is lost. mService is set to null so the handlers
        // skip remote calls until the next successful bind.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            try {
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            mService = null;

        }
    };


    IOpenVPNServiceInternalCallback mCallback = new IOpenVPNServiceInternalCallback.Stub() {
        // Rebuilds the adapter from the list the service pushes. populateList also gets
        // current_use_ip. After the refresh, the view scrolls to the current IP's row;
        // searchPosition gives -1 when that IP is not in the adapter, and then no scroll happens.
        @Override
        public void setIPList(List ip_list) throws RemoteException {

            if(getActivity()==null){
                return;
            }

            if(ip_list_adapter==null){
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The adapter is cleared first so each pushed list, for example after a sort
                    // request, starts from empty.
                    ip_list_adapter.clearItem();
                    ip_list_adapter.populateList((ArrayList) ip_list,current_use_ip);
                    ip_list_adapter.notifyDataSetChanged();

                    if(current_use_ip!=null && current_use_ip.isEmpty()==false){
                        int idx = ip_list_adapter.searchPosition(current_use_ip);
                        if(idx>-1){
                            binding.ipList.scrollToPosition(idx);
                        }

                    }

                }
            });

        }

        // Sent when the service stops managing IPs. current_use_ip is cleared on the binder thread
        // before the runnable empties the list, so later events find no current IP.
        @Override
        public void manageClosed() throws RemoteException {

            if(getActivity()==null){
                return;
            }

            if(ip_list_adapter==null){
                return;
            }

            current_use_ip="";

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ip_list_adapter.clearItem();
                    ip_list_adapter.notifyDataSetChanged();

                }
            });


        }

        // Shows a message from the service as a short toast. The message is captured by the
        // runnable and shown on the UI thread.
        @Override
        public void view_message(String message) throws RemoteException {

            if(getActivity()==null){
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                }
            });


        }

        // Marks str_ip as unavailable, records the other computer's name on that row, then toasts
        // that the IP is in use on another PC. The refresh and the toast still happen when the row
        // is not found.
        @Override
        public void another_use(String str_ip, String str_com) throws RemoteException {
            if(getActivity()==null){
                return;
            }

            if(ip_list_adapter==null){
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // getItem gives null when the IP is not listed, as when a search hides it.
                    IPListItem ip_item = (IPListItem) ip_list_adapter.getItem(str_ip);
                    if (ip_item != null) {
                        ip_item.setStatus("불가");
                        ip_item.setComputer(str_com);
                    }
                    ip_list_adapter.notifyDataSetChanged();


                    Toast.makeText(getActivity().getApplicationContext(), str_ip + "는 다른 PC에서 사용중입니다.", Toast.LENGTH_SHORT).show();

                }
            });
        }

        // Same row update as another_use but with no toast: the IP becomes unavailable and the
        // given computer name is shown on its row.
        @Override
        public void ip_disable(String str_ip, String com) throws RemoteException {
            if(getActivity()==null){
                return;
            }

            if(ip_list_adapter==null){
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    IPListItem ip_item = (IPListItem) ip_list_adapter.getItem(str_ip);
                    if (ip_item != null) {
                        ip_item.setStatus("불가");
                        ip_item.setComputer(com);
                    }
                    ip_list_adapter.notifyDataSetChanged();
                }
            });
        }

        // Returns the IP's row to the waiting status and clears its computer name.
        @Override
        public void ip_enable(String str_ip) throws RemoteException {
            if(getActivity()==null){
                return;
            }

            if(ip_list_adapter==null){
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IPListItem ip_item = (IPListItem) ip_list_adapter.getItem(str_ip);
                    if (ip_item != null) {
                        ip_item.setStatus("대기");
                        ip_item.setComputer("");
                    }
                    ip_list_adapter.notifyDataSetChanged();

                }
            });

        }

        // An empty str_ip changes nothing. Otherwise current_use_ip is updated at once on the
        // binder thread, and the runnables mark the new row in use, return the previous row to
        // waiting, update the header and toast the change.
        @Override
        public void use_ip_success(String str_ip,long change_time) throws RemoteException {

            if(getActivity()==null){
                return;
            }

            String notice_message = str_ip+"로 변경 하였습니다.";

            // The prior IP is saved before the overwrite below; the runnable runs later and would
            // otherwise see the new value.
            String old_current_use_ip = current_use_ip;


            if(str_ip.isEmpty()==false) {

                current_use_ip = str_ip;

                if (ip_list_adapter != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            // Dynamic services stamp the previous row with the change time. Other
                            // services instead put this device's name on the new row and clear the
                            // computer name from the previous row.
                            if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
                                IPListItem ip_item = (IPListItem) ip_list_adapter.getItem(str_ip);
                                if (ip_item != null) {
                                    ip_item.setStatus("사용중");
                                }

                                if (str_ip.equalsIgnoreCase(old_current_use_ip) == false) {
                                    ip_item = (IPListItem) ip_list_adapter.getItem(old_current_use_ip);
                                    if (ip_item != null) {
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // change_time is formatted as epoch milliseconds, the same
                                        // pattern used for the VPN start time.
                                        String formattedDate = simpleDateFormat.format(change_time);
                                        ip_item.setStatus("대기");
                                        ip_item.setUse_time(formattedDate);
                                    }
                                }

                            }else{
                                IPListItem ip_item = (IPListItem) ip_list_adapter.getItem(str_ip);

                                if (ip_item != null) {
                                    ip_item.setStatus("사용중");

                                    // Build.MODEL names this device on the row; "android" is the
                                    // label used when it is null or empty.
                                    if(Build.MODEL!=null && Build.MODEL.isEmpty()==false) {
                                        ip_item.setComputer(Build.MODEL);
                                    }else{
                                        ip_item.setComputer("android");
                                    }

                                }

                                if (str_ip.equalsIgnoreCase(old_current_use_ip) == false) {
                                    ip_item = (IPListItem) ip_list_adapter.getItem(old_current_use_ip);
                                    if (ip_item != null) {
                                        ip_item.setStatus("대기");
                                        ip_item.setComputer("");
                                    }
                                }
                            }


                            ip_list_adapter.notifyDataSetChanged();


                            // current_use_ip is read when the runnable runs, which is after the
                            // assignment above, so the scroll targets the new IP.
                            int idx = ip_list_adapter.searchPosition(current_use_ip);
                            if(idx>-1) {
                                binding.ipList.scrollToPosition(idx);
                            }
                        }
                    });
                }

                // This is posted even when the adapter is null, so the header text and toast
                // update without a list. It is posted after the list runnable and runs after it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        binding.currentIpView.setText("현재사용IP : "+current_use_ip);
                        Toast.makeText(getActivity().getApplicationContext(), notice_message, Toast.LENGTH_SHORT).show();
                    }
                });
            }


        }

    };



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // service_type must be read before the adapter is built, because the adapter and the
        // button setup below depend on it.
        service_type=ConfigManager.getInstance(getActivity().getApplicationContext()).getServiceType();

        ip_list_adapter = new IpListRecycleAdapter(getContext(), service_type,IpUseFragment.this);

        binding.ipList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.ipList.setAdapter(ip_list_adapter);


        // The provider is tied to the view lifecycle at RESUMED, so the search item is added while
        // the fragment is resumed and removed when it drops below that state.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.app_search_menu, menu);

                MenuItem searchMenuItem = menu.findItem(R.id.app_search);
                SearchView searchView = (SearchView) searchMenuItem.getActionView();
                searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);    //키보드 완료 버튼 사용

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String text) {
                        // Returning false leaves submit handling to SearchView, since filtering
                        // already happens on every text change.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Each keystroke re-filters the adapter, so getItemCount and positions
                        // used by the buttons and item events below reflect the current query.
                        ip_list_adapter.getFilter().filter(s);
                        return false;
                    }

                });


            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);


        // When checked, checked_ip_list is rebuilt from every row the adapter reports and each row
        // is checked. When unchecked, the list and all row checks are cleared. Either way the full
        // list is then sent to the service.
        binding.allSelectBtn.setOnClickListener(view1 -> {

            if(binding.allSelectBtn.isChecked()){
                checked_ip_list.clear();
                for(int i=0;i<ip_list_adapter.getItemCount();i++){
                    IPListItem item = (IPListItem) ip_list_adapter.getItem(i);
                    checked_ip_list.add(item.getIp());
                    ip_list_adapter.setCheckItem(i,true);
                }

                binding.allSelectBtn.setText("모두해제");

            }else{
                checked_ip_list.clear();

                for(int i=0;i<ip_list_adapter.getItemCount();i++){
                    ip_list_adapter.setCheckItem(i,false);
                }

                binding.allSelectBtn.setText("모두선택");
            }

            // Click listeners already run on the UI thread, so runOnUiThread runs the refresh at
            // once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ip_list_adapter.notifyDataSetChanged();
                }
            });

            if(mService!=null){
                try {
                    mService.setCheckedIPList(checked_ip_list);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        binding.ipChangeBtn.setOnClickListener(view1 -> {

            // A change is requested only when more than one row is listed; with zero or one row
            // nothing is sent.
            if(ip_list_adapter.getItemCount()>1) {
                if(mService!=null){
                    try {
                        mService.checked_ip_change_request();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        if(service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {

            binding.useTimeInitBtn.setVisibility(View.VISIBLE);

            // Clears the service's use history, then blanks each row's use time locally so the
            // list updates without waiting for a new push.
            binding.useTimeInitBtn.setOnClickListener(view1 -> {

                if(mService!=null){
                    try {
                        mService.setClearUseHistory();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                for(int i=0;i<ip_list_adapter.getItemCount();i++){
                    IPListItem item = (IPListItem) ip_list_adapter.getItem(i);
                    item.setUse_time("");
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ip_list_adapter.notifyDataSetChanged();
                    }
                });
            });

        }else{
            // INVISIBLE rather than GONE keeps the button's space in the layout for other service
            // types.
            binding.useTimeInitBtn.setVisibility(View.INVISIBLE);
        }


        // Each sort choice asks the service to re-send the list in that order. The sorted list
        // arrives through mCallback.setIPList, not here.
        binding.sortMenuBtn.setOnClickListener(view1 -> {
            PopupMenu popup = new PopupMenu(getContext(),view1);
            MenuInflater inflater = popup.getMenuInflater();

            inflater.inflate(R.menu.sort_menu,popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Returning true marks the three sort items as handled; any other item returns
                    // false.
                    if(menuItem.getItemId()==R.id.random_sort){
                        try {
                            if(mService!=null){
                                mService.request_random_SetIPList();
                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }else if(menuItem.getItemId()==R.id.asc_sort){
                        try {
                            if(mService!=null) {
                                mService.request_asc_SetIPList();
                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        return  true;
                    }else if(menuItem.getItemId()==R.id.desc_sort){

                        try {
                            if(mService!=null) {
                                mService.request_desc_SetIPList();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                    return false;
                }
            });

            popup.show();

        });

        binding.autoChangeSetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cast requires the host activity to be MainActivity.
                MainActivity activity = (MainActivity) getActivity();

                activity.view_auto_change_dialog();
            }
        });

        binding.infoViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // These defaults reach the dialog when the service is unbound or a remote call
                // fails. Values read before a failing call keep what they got.
                long start_time=0;
                long elapse_time=0;
                String current_IP="";
                String serviceType="";
                String product_key="";
                String product_name="";
                long expire_time=0;



                if(mService!=null){
                    try {
                        start_time = mService.getVpnStartTime();
                        elapse_time = mService.getVpnElapseTime();
                        current_IP = mService.getCurrentUseIP();
                        expire_time = mService.getVpnDynamicExpireTime();
                        serviceType = mService.getServiceType();
                        product_key = mService.getProductKey();
                        product_name = mService.getProductName();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                MainActivity activity = (MainActivity) getActivity();

                activity.view_info_dialog(start_time,elapse_time,current_IP,serviceType,product_key,product_name,expire_time);
            }
        });


        binding.logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout only asks the service to stop the VPN and does nothing while the service
                // is unbound.
                if(mService!=null){
                    try {
                        mService.stopVPN(false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });




    }


    /**
     * The row's isSelected value decides whether its IP is added to or removed from
     * checked_ip_list. The whole list is then sent to the service.
     */
    @Override
    public void onItemClick(int position) {

        IPListItem ipItem = (IPListItem) ip_list_adapter.getItem(position);

        if(ipItem.isSelected()){
            ipItem.setSelected(true);

            String ip = ipItem.getIp();

            // The contains check keeps an IP from being added twice, for example after all-select
            // has already added it.
            if(checked_ip_list.contains(ip)==false) {
                checked_ip_list.add(ip);
            }

        }else{

            String ip = ipItem.getIp();

            // remove(Object) drops the first matching entry; an IP not in the list leaves the list
            // unchanged.
            checked_ip_list.remove(ip);

        }

        // The full list is sent each time, so the service's copy always mirrors checked_ip_list.
        if(mService!=null){
            try {
                mService.setCheckedIPList(checked_ip_list);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    //리스트 아이템 롱클릭
    @Override
    public void onItemLongClick(int position) {

        // A long press asks the service to use the row's IP. Util.ip2long converts the address to
        // the long value that manage_requestUseIP takes.
        IPListItem ipItem = (IPListItem) ip_list_adapter.getItem(position);

        String ip = ipItem.getIp();


        // The remote call runs on a new thread, so the UI thread is not held while the binder call
        // blocks. No return value is read; the view changes only when the service calls back.
        Thread thread = new Thread(() -> {
            try {
                if(mService!=null){
                    mService.manage_requestUseIP(Util.ip2long(ip));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });

        thread.start();

    }

    /**
     * Issues the same use-IP request as a long press, from the row's button and on its own thread.
     */
    @Override
    public void onListBtnClick(int position) {

        IPListItem ipItem = (IPListItem) ip_list_adapter.getItem(position);

        String ip = ipItem.getIp();


        Thread thread = new Thread(() -> {
            try {

                if(mService!=null){
                    mService.manage_requestUseIP(Util.ip2long(ip));
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });

        thread.start();

    }
}
