/*
 * Shows the signed-in account's VPN products as a grid of cards and starts a connection for the
 * product the user picks. On view creation a search menu is added, then init wires the switch and
 * buttons and calls getMyInfo. Its asynchronous response is stored in the static my_info and
 * passed to setMyProductList, which builds a new ProductListAdapter and GridLayoutManager on every
 * call. The adapter turns the JSON groups static, premium, dynamic and dynamic_premium into
 * ProductItem rows, and merges each of the static and premium groups into a single row when
 * multi-use is checked. A connect tap asks the server whether the account may connect, then either
 * hands a Bundle to MainActivity.prepareVpnService or offers to end an existing session.
 */
package com.beldanix.coolip.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.math.MathUtils;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.beldanix.coolip.R;
import com.beldanix.coolip.activities.MainActivity;
import com.beldanix.coolip.api.CoolipRestClient;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.core.CoolipApplication;
import com.beldanix.coolip.databinding.FragmentMyinfoBinding;
import com.beldanix.coolip.databinding.UsableCardProductBinding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyInfoFragment extends BaseFragment<FragmentMyinfoBinding> {
    /**
     * Upper and lower bounds for calculateGridSpanCount: a narrow screen still gets one column,
     * and a wide one gets at most three.
     */
    private static final int GRID_SPAN_COUNT_MAX = 3;
    private static final int GRID_SPAN_COUNT_MIN = 1;
    /**
     * Last "info" object received from the server. Because it is static, every instance of this
     * fragment shares it and it outlives view recreation. It starts as an empty object, so a list
     * built before the first response finds no vpn_service_info. The connect handlers also read
     * sub_id_list from it.
     */
    private static JsonObject my_info = new JsonObject();
    private boolean vpn_connecting = false;
    /**
     * Null until the first list build. The search listener checks for that. Each rebuild replaces
     * it, so any active search query no longer applies to the new list.
     */
    private ProductListAdapter product_adapter = null;
    private GridLayoutManager glm = null;

    @Override
    protected FragmentMyinfoBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        // attachToParent is false because the fragment framework attaches the returned root view
        // itself.
        return FragmentMyinfoBinding.inflate(inflater, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The provider is bound to the view lifecycle at RESUMED, so the search item is present
        // only while the view is resumed and is removed when it falls below that state.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.app_search_menu, menu);

                MenuItem search_item = menu.findItem(R.id.app_search);

                SearchView search_view = (SearchView) search_item.getActionView();
                // The keyboard shows a done action. Filtering already happens on each text change,
                // so submit has nothing more to do.
                search_view.setImeOptions(EditorInfo.IME_ACTION_DONE);

                search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Returning false leaves submit handling to the SearchView itself.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Runs on every keystroke. An empty string makes ProductFilter return
                        // every row again.
                        Log.d("dbg", "search : " + s);
                        // The list may still be loading.
                        if (product_adapter != null)
                            product_adapter.getFilter().filter(s);
                        return false;
                    }
                });
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false marks every menu item as not handled here.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        ((MainActivity) getActivity()).setLogoutMenuVisibility(true);
        // In init, the saved multi-use flag is applied to the switch before its listener is
        // attached, so restoring the state does not trigger a list rebuild.
        init();
    }

    /**
     * Shared by every path that ends or starts a load. It stops the pull-to-refresh spinner if it
     * is running, then shows or hides the full-screen layoutLoading. INVISIBLE keeps the layout
     * space that the overlay occupies.
     */
    private void setGetMyinfoLoadingVisibility(boolean show) {
        // A spinner stop is posted only when the spinner is running. The post puts the call on the
        // main looper behind the current work, whatever thread this method runs on.
        if (binding.swipeRefreshProductList.isRefreshing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    binding.swipeRefreshProductList.setRefreshing(false);
                }
            });
        }
        if (show)
            binding.layoutLoading.setVisibility(View.VISIBLE);
        else
            binding.layoutLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Fetches the account info asynchronously. The retry and pay-refresh buttons show the loading
     * overlay first, while pull-to-refresh relies on its own spinner, and both the success and
     * failure callbacks clear these through setGetMyinfoLoadingVisibility. No other request state
     * is kept, so overlapping calls each rebuild the list when they return.
     */
    public void getMyInfo() {
        // my info를 가져오자
        Call<JsonObject> getMyinfo = CoolipRestClient.getApiService().apiGetMyinfo();
        getMyinfo.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // isSuccessful covers only 2xx statuses, so any other status, for example 401 or
                // 500, logs the user out through MainActivity. On success, a body without "info"
                // leaves my_info at its previous value, so the list is rebuilt from the earlier
                // data.
                if (response.isSuccessful()) {
                    // 1. api 성공
                    JsonObject obj = response.body();
                    // 2. 값 읽기
                    if (obj.has("info"))
                        my_info = obj.get("info").getAsJsonObject();

                    // 3. myinfo_loading invisible
                    setGetMyinfoLoadingVisibility(false);

                    // 4. setting product list adapter with downloaded data
                    if (my_info != null)
                        setMyProductList(my_info);
                } else {
                    ((MainActivity) getActivity()).setLogout();
                }
            }

            // Network or parse failure: the overlay and spinner are cleared, the retry panel is
            // shown, and the product grid is removed from layout until a later success makes it
            // visible again.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 1. getMyinfo_loading visibility
                setGetMyinfoLoadingVisibility(false);

                // 2. getMyinfo_retry_layout visibility
                binding.layoutRetry.setVisibility(View.VISIBLE);

                // 3. myinfo_used_product_list invisible
                binding.myinfoUsedProductList.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wires every control on the page and then starts the first fetch. No loading overlay is
     * turned on here, so the first load shows whatever the layout's initial visibility is.
     */
    @SuppressLint("SetTextI18n")
    private void init() {
        // The multi-use flag persists through ConfigManager. It is read here only to seed the
        // switch; list building later reads the switch itself.
        boolean use_multi_use = ConfigManager.getInstance(getActivity().getApplicationContext()).getMultiUse();
        binding.multiUseEnable.setChecked(use_multi_use);

        // Retry hides its own panel, shows the overlay and fetches again. The grid stays hidden
        // until setMyProductList sets it visible.
        binding.myinfoRetryBtn.setOnClickListener(view -> {
            binding.layoutRetry.setVisibility(View.INVISIBLE);
            setGetMyinfoLoadingVisibility(true);
            getMyInfo();
        });

        // Toggling multi-use saves the flag and rebuilds the list from the cached my_info with no
        // network call, because the adapter reads the switch's checked state. Both spinner posts
        // run after this method returns and in order, so the spinner is switched on and straight
        // back off.
        binding.multiUseEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean b) {
                // 1. getMyinfo_loading visibility
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        binding.swipeRefreshProductList.setRefreshing(true);
                    }
                });
                // 2. set config multi-use on/off
                ConfigManager.getInstance(getActivity().getApplicationContext()).setMultiUse(b);

                // 3. update my product list
                if (my_info != null)
                    setMyProductList(my_info);

                // 4. getMyinfo_loading invisible
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        binding.swipeRefreshProductList.setRefreshing(false);
                    }
                });
            }
        });

        // Pull-to-refresh only refetches. The spinner is stopped by setGetMyinfoLoadingVisibility
        // in the response and failure callbacks.
        binding.swipeRefreshProductList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyInfo();
            }
        });

        // Builds a GET address from the stored account id and password plus a fixed content value
        // and a return address, each value percent-encoded. It then opens the address with
        // whatever app handles ACTION_VIEW.
        binding.myinfoPayBtn.setOnClickListener(view -> {
            String pay_url = "https://www.coolip.co.kr/service/myip/myip_cs_contents.php";
            // UTF-8 is a charset every Java platform must support, so the catch is a formality. If
            // it were ever reached, the address would open with only the parameters appended so
            // far.
            try {
                String parent_id = ConfigManager.getInstance(getActivity().getApplicationContext()).getParentId();
                String password = ConfigManager.getInstance(getActivity().getApplicationContext()).getPassword();
                pay_url += "?myip_id=" + URLEncoder.encode(parent_id, "UTF-8");
                pay_url += "&myip_password=" + URLEncoder.encode(password, "UTF-8");
                pay_url += "&content=login";
                pay_url += "&url=" + URLEncoder.encode("https://www.coolip.co.kr/service/myip/pay_gate.php", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Sits outside the try, so the view intent is sent even if encoding threw.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pay_url)));
        });

        // Hides the "no products" panel and refetches. The next adapter shows the panel again if
        // the account still has no rows.
        binding.myinfoPayRefreshBtn.setOnClickListener(view -> {
            binding.layoutPay.setVisibility(View.INVISIBLE);
            setGetMyinfoLoadingVisibility(true);
            getMyInfo();
        });

        // First fetch for this view. The list appears only after the asynchronous response.
        getMyInfo();
    }

    /**
     * Rebuilds the whole grid from the given info object. It makes the grid visible, creates a new
     * adapter and a new layout manager, and recomputes the column count. Any search filtering on
     * the old adapter is discarded.
     */
    @SuppressLint("NewApi")
    private void setMyProductList(JsonObject my_info) {
        Log.d("dbg", "size : " + my_info.size() + " / value : " + my_info.toString());
        // 1. display myinfo_used_product_list
        binding.myinfoUsedProductList.setVisibility(View.VISIBLE);
        // Multi-use comes from the switch rather than ConfigManager, so the rows match what the
        // user currently sees. The parent id is used for the connect ids of merged rows and static
        // rows.
        boolean multi_use_enable = binding.multiUseEnable.isChecked();
        String parent_id = ConfigManager.getInstance(getActivity().getApplicationContext()).getParentId();
        product_adapter = new ProductListAdapter(getContext(), parent_id, multi_use_enable, my_info);
        // The span count is taken from the current display width at each rebuild. A rotation takes
        // effect only at the next rebuild.
        int span_count = calculateGridSpanCount();
        glm = new GridLayoutManager(getContext(), span_count, RecyclerView.VERTICAL, false);
        binding.myinfoUsedProductList.setLayoutManager(glm);
        binding.myinfoUsedProductList.setAdapter(product_adapter);
    }

    /**
     * Integer division of display width by card width, floored and then clamped to the range 1 to
     * 3. With a 400 px card: 1080 / 400 = 2 columns, 1440 / 400 = 3, 2560 / 400 = 6 clamped to 3,
     * and 300 / 400 = 0 clamped to 1.
     */
    private int calculateGridSpanCount() {
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int itemSize = getResources().getDimensionPixelSize(R.dimen.myinfo_product_item_size);
        Log.d("dbg---", "displayWidth : " + displayWidth + ", itemSize : " + itemSize);
        return MathUtils.clamp(displayWidth / itemSize, GRID_SPAN_COUNT_MIN, GRID_SPAN_COUNT_MAX);
    }

    /**
     * An inner, non-static class, so it reaches the fragment's binding, my_info and getContext.
     * product_list holds every row the constructor built; filtered_product_list holds the rows on
     * screen. Both start as the same list object.
     */
    private final class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.PLViewHolder> implements Filterable {
        /**
         * Written only by the constructor. ProductFilter reads it as the full source for every
         * query.
         */
        ArrayList<ProductListAdapter.ProductItem> product_list = new ArrayList<>();
        ArrayList<ProductItem> filtered_product_list = new ArrayList<>();
        /**
         * One filter instance per adapter, returned by getFilter for every search.
         */
        private ProductFilter mFilter = new ProductFilter();
        /**
         * One entry of a card's server picker. fqdn is the label the spinner shows through
         * toString, and ip is the value sent as "server". Entries built from the application lists
         * use the same string for both; the first entry carries "auto" as its ip.
         */
        public class Server {
            private String fqdn;
            private String ip;

            public Server(String fqdn, String ip) {
                this.fqdn = fqdn;
                this.ip = ip;
            }

            public String getFqdn() {
                return fqdn;
            }

            public void setFqdn(String fqdn) {
                this.fqdn = fqdn;
            }

            public String getIp() {
                return ip;
            }

            public void setIp(String ip) {
                this.ip = ip;
            }

            @NonNull
            @Override
            public String toString() {
                // ArrayAdapter renders each item with toString, so the picker shows fqdn.
                return this.fqdn;
            }
        }
        /**
         * Model for one card. The constructor fills it differently per group, and fields it does
         * not set stay null. For example, dynamic rows have no ip, and merged multi-use rows have
         * no begin_date.
         */
        public class ProductItem {
            private String service_type;
            private String product_key;
            private String connect_id;
            private String product_name;
            private String ip;
            private String begin_date;
            private String end_date;
            private ArrayList<Server> server_list;
            /**
             * Single-use rows take this from the server's "connected" field, and merged rows start
             * false. The connect handlers set it true on an already-logged-in reply and back to
             * false after a successful kill.
             */
            private boolean connected;

            public String getService_type() {
                return service_type;
            }

            public void setService_type(String service_type) {
                this.service_type = service_type;
            }

            public String getConnect_id() {
                return connect_id;
            }

            public void setConnect_id(String connect_id) {
                this.connect_id = connect_id;
            }

            public String getProduct_name() {
                return product_name;
            }

            public void setProduct_name(String product_name) {
                this.product_name = product_name;
            }

            public String getIp() {
                return ip;
            }

            public void setIp(String ip) {
                this.ip = ip;
            }

            public String getBegin_date() {
                return begin_date;
            }

            public void setBegin_date(String begin_date) {
                this.begin_date = begin_date;
            }

            public String getEnd_date() {
                return end_date;
            }

            public void setEnd_date(String end_date) {
                this.end_date = end_date;
            }

            public ArrayList<Server> getServer_list() {
                return server_list;
            }

            public void setServer_list(ArrayList<Server> server_list) {
                this.server_list = server_list;
            }

            public boolean isConnected() {
                return connected;
            }

            public void setConnected(boolean connected) {
                this.connected = connected;
            }

            public String getProduct_key() {
                return product_key;
            }

            public void setProduct_key(String product_key) {
                this.product_key = product_key;
            }
        }
        /**
         * Used as the host for the force-disconnect dialog. It is the fragment context passed in
         * at construction.
         */
        Context context;

        /**
         * Builds the rows in a fixed order: static, then premium, dynamic and dynamic_premium.
         * Product names are looked up in the application's product info. Static and premium each
         * become one merged row when multi_use is true, otherwise one row per subscription.
         * Dynamic groups are always one row per entry.
         */
        ProductListAdapter(Context context, String parent_id, boolean multi_use, JsonObject product_list) {

            this.context = context;

            // A null object leaves both lists empty and the pay panel untouched, so getItemCount
            // returns 0.
            if (product_list == null)
                return;

            ArrayList<ProductItem> product_item_list = new ArrayList<ProductItem>();
            // product server list hash
            HashMap<String, ArrayList<Server>> productServerListHash = new HashMap<>();
            // Server lists and product names come from application-level JSON, fetched through the
            // fragment's getContext rather than the context parameter.
            CoolipApplication application = (CoolipApplication) getContext().getApplicationContext();
            JsonObject productInfo = application.getProductInfo();

            // setting static product server list
            ArrayList<Server> static_server_list = new ArrayList<Server>();
            // Each picker starts with an entry whose ip is "auto", followed by one entry per
            // address in the application's static list, with the address as both label and value.
            static_server_list.add(new Server("자동", "auto"));
            JsonArray static_server_list_json = application.getStaticServerList();
            for (int i = 0; i < static_server_list_json.size(); i++) {
                String ip = static_server_list_json.get(i).getAsString();
                static_server_list.add(new Server(ip, ip));
            }
            // Only "static" and "premium" get a server list. Lookups for dynamic types return
            // null, so those rows keep a null server_list, and bindItem hides their server area.
            productServerListHash.put("static", static_server_list);

            // setting premium product server list
            ArrayList<Server> premium_server_list = new ArrayList<Server>();
            premium_server_list.add(new Server("자동", "auto"));
            JsonArray premium_server_list_json = application.getPremiumServerList();
            for (int i = 0; i < premium_server_list_json.size(); i++) {
                String fqdn = premium_server_list_json.get(i).getAsString();
                premium_server_list.add(new Server(fqdn, fqdn));
            }
            productServerListHash.put("premium", premium_server_list);

            // The "no products" panel is hidden before building and shown again at the end only if
            // no row results.
            binding.layoutPay.setVisibility(View.INVISIBLE);

            // static product list
            if (product_list.has("vpn_service_info")) {
                // Reads vpn_service_info again in each of the four group blocks. The final block
                // decides whether the built rows are installed.
                JsonObject vpn_service_info = product_list.get("vpn_service_info").getAsJsonObject();
                if (vpn_service_info.has("static")) {
                    JsonArray static_product_list = vpn_service_info.get("static").getAsJsonArray();
                    // 다중사용
                    if (multi_use) {

                        // Multi-use merges all static subscriptions into one row. Its connect id
                        // is the bare parent id, its ip field holds a fixed label, and its end
                        // date is the greatest end_date string among the subscriptions. An empty
                        // static array adds no row.
                        if (static_product_list.size() > 0) {
                            ProductItem product = new ProductItem();
                            String service_type = "static";
                            product.setService_type(service_type);
                            String product_key = "STATIC";
                            product.setProduct_key(product_key);
                            String product_name = productInfo.get(product_key).getAsJsonObject().get("name").getAsString();
                            product.setProduct_name(product_name);
                            // Starts empty, and any non-empty string compares greater than empty,
                            // so the first entry that has an end_date replaces it. Comparison is
                            // lexicographic, which matches time order only for fixed-width,
                            // year-first strings.
                            String end_date = "";
                            for (int i = 0; i < static_product_list.size(); i++) {
                                JsonObject static_product = static_product_list.get(i).getAsJsonObject();
                                if (static_product.has("end_date") &&
                                        end_date.compareTo(static_product.get("end_date").getAsString()) < 0) {
                                    end_date = static_product.get("end_date").getAsString();
                                }
                            }
                            product.setIp("전체");
                            product.setConnect_id(parent_id);
                            // Keeps the first ten characters of the chosen end date for display.
                            product.setEnd_date(end_date.substring(0, 10));
                            // A merged row starts as disconnected no matter what the individual
                            // subscriptions report.
                            product.setConnected(false);
                            if (productServerListHash.get(service_type) != null)
                                product.setServer_list(productServerListHash.get(service_type));
                            product_item_list.add(product);
                        }

                    }
                    // 단일사용
                    else {

                        // Single-use: one row per static subscription. The connect id is
                        // parent_id, "@" and id_num, so parent "abc" with id_num 3 gives "abc@3".
                        // Fields missing from an entry stay null on the row.
                        for (int i = 0; i < static_product_list.size(); i++) {
                            JsonObject static_product = static_product_list.get(i).getAsJsonObject();
                            ProductItem product = new ProductItem();
                            String service_type = "static";
                            product.setService_type(service_type);
                            String pkey = "STATIC";
                            product.setProduct_key(pkey);
                            String product_name = productInfo.get(pkey).getAsJsonObject().get("name").getAsString();
                            product.setProduct_name(product_name);
                            if (static_product.has("id_num")) {
                                product.setConnect_id(parent_id + "@" + static_product.get("id_num").getAsInt());
                            }
                            if (static_product.has("ip")) {
                                product.setIp(static_product.get("ip").getAsString());
                            }
                            if (static_product.has("begin_date")) {
                                product.setBegin_date(static_product.get("begin_date").getAsString());
                            }
                            if (static_product.has("end_date")) {
                                // Only the first ten characters of end_date are kept, matching the
                                // merged-row display.
                                product.setEnd_date(static_product.get("end_date").getAsString().substring(0, 10));
                            }
                            if (static_product.has("connected")) {
                                product.setConnected(static_product.get("connected").getAsBoolean());
                            }
                            if (productServerListHash.get(service_type) != null)
                                product.setServer_list(productServerListHash.get(service_type));
                            product_item_list.add(product);
                        }

                    }
                }
            }

            // premium product list
            if (product_list.has("vpn_service_info")) {
                JsonObject vpn_service_info = product_list.get("vpn_service_info").getAsJsonObject();
                if (vpn_service_info.has("premium")) {
                    JsonArray premium_product_list = vpn_service_info.get("premium").getAsJsonArray();
                    // 다중사용
                    if (multi_use) {
                        // Same merge as the static block: one row with the bare parent id and the
                        // greatest end_date, or no row for an empty array.
                        if (premium_product_list.size() > 0) {
                            ProductItem product = new ProductItem();
                            String service_type = "premium";
                            product.setService_type(service_type);
                            String product_key = "PREMIUM";
                            product.setProduct_key(product_key);
                            String product_name = productInfo.get(product_key).getAsJsonObject().get("name").getAsString();
                            product.setProduct_name(product_name);
                            String end_date = "";
                            for (int i = 0; i < premium_product_list.size(); i++) {
                                JsonObject premium_product = premium_product_list.get(i).getAsJsonObject();
                                if (premium_product.has("end_date") &&
                                        end_date.compareTo(premium_product.get("end_date").getAsString()) < 0) {
                                    end_date = premium_product.get("end_date").getAsString();
                                }
                            }
                            product.setIp("전체");
                            product.setConnect_id(parent_id);
                            product.setEnd_date(end_date.substring(0, 10));
                            product.setConnected(false);
                            if (productServerListHash.get(service_type) != null)
                                product.setServer_list(productServerListHash.get(service_type));
                            product_item_list.add(product);
                        }

                    }
                    // 단일사용
                    else {

                        // Single-use premium rows take their connect id straight from the entry's
                        // "userid", unlike static rows, which derive it from parent_id and id_num.
                        for (int i = 0; i < premium_product_list.size(); i++) {
                            JsonObject premium_product = premium_product_list.get(i).getAsJsonObject();
                            ProductItem product = new ProductItem();
                            String service_type = "premium";
                            product.setService_type(service_type);
                            String pkey = "PREMIUM";
                            product.setProduct_key(pkey);
                            String product_name = productInfo.get(pkey).getAsJsonObject().get("name").getAsString();
                            product.setProduct_name(product_name);
                            if (premium_product.has("userid")) {
                                product.setConnect_id(premium_product.get("userid").getAsString());
                            }
                            if (premium_product.has("ip")) {
                                product.setIp(premium_product.get("ip").getAsString());
                            }
                            if (premium_product.has("begin_date")) {
                                product.setBegin_date(premium_product.get("begin_date").getAsString());
                            }
                            if (premium_product.has("end_date")) {
                                product.setEnd_date(premium_product.get("end_date").getAsString().substring(0, 10));
                            }
                            if (premium_product.has("connected")) {
                                product.setConnected(premium_product.get("connected").getAsBoolean());
                            }
                            if (productServerListHash.get(service_type) != null)
                                product.setServer_list(productServerListHash.get(service_type));
                            product_item_list.add(product);
                        }

                    }
                }
            }

            // dynamic product list
            if (product_list.has("vpn_service_info")) {
                JsonObject vpn_service_info = product_list.get("vpn_service_info").getAsJsonObject();
                if (vpn_service_info.has("dynamic")) {
                    JsonArray dynamic_product_list = vpn_service_info.get("dynamic").getAsJsonArray();
                    // 다중사용 지원 하지 않음
                    for (int i = 0; i < dynamic_product_list.size(); i++) {
                        // Dynamic entries ignore multi-use and always give one row each. The
                        // product key varies per entry and is read from dynamic_product_key.
                        JsonObject dynamic_product = dynamic_product_list.get(i).getAsJsonObject();
                        String pkey = dynamic_product.get("dynamic_product_key").getAsString();
                        ProductItem product = new ProductItem();
                        String service_type = "dynamic";
                        product.setService_type(service_type);
                        product.setProduct_key(pkey);
                        // The name is looked up with the key exactly as received, while the
                        // dynamic_premium block upper-cases its key first.
                        String product_name = productInfo.get(pkey).getAsJsonObject().get("name").getAsString();
                        product.setProduct_name(product_name);
                        if (dynamic_product.has("userid")) {
                            product.setConnect_id(dynamic_product.get("userid").getAsString());
                        }
                        if (dynamic_product.has("begin_date")) {
                            product.setBegin_date(dynamic_product.get("begin_date").getAsString());
                        }
                        if (dynamic_product.has("end_date")) {
                            product.setEnd_date(dynamic_product.get("end_date").getAsString().substring(0, 10));
                        }
                        if (dynamic_product.has("connected")) {
                            product.setConnected(dynamic_product.get("connected").getAsBoolean());
                        }
                        // No "dynamic" entry exists in the server list map, so this leaves
                        // server_list null.
                        if (productServerListHash.get(service_type) != null)
                            product.setServer_list(productServerListHash.get(service_type));
                        product_item_list.add(product);
                    }
                }
            }

            // dynamic_premium product list
            if (product_list.has("vpn_service_info")) {
                JsonObject vpn_service_info = product_list.get("vpn_service_info").getAsJsonObject();
                if (vpn_service_info.has("dynamic_premium")) {
                    JsonArray dynamic_product_list = vpn_service_info.get("dynamic_premium").getAsJsonArray();
                    // 다중사용 지원하지 않음
                    for (int i = 0; i < dynamic_product_list.size(); i++) {
                        JsonObject dynamic_product = dynamic_product_list.get(i).getAsJsonObject();
                        // The stored product_key keeps the case it had in the JSON, and that is
                        // the key sent to the availability check and the VPN bundle.
                        String pkey = dynamic_product.get("dynamic_product_key").getAsString();
                        ProductItem product = new ProductItem();
                        String service_type = "dynamic_premium";
                        product.setService_type(service_type);
                        product.setProduct_key(pkey);
                        // Only the name lookup uses the upper-cased key.
                        String product_name = productInfo.get(pkey.toUpperCase()).getAsJsonObject().get("name").getAsString();
                        product.setProduct_name(product_name);
                        if (dynamic_product.has("userid")) {
                            product.setConnect_id(dynamic_product.get("userid").getAsString());
                        }
                        if (dynamic_product.has("begin_date")) {
                            product.setBegin_date(dynamic_product.get("begin_date").getAsString());
                        }
                        if (dynamic_product.has("end_date")) {
                            product.setEnd_date(dynamic_product.get("end_date").getAsString().substring(0, 10));
                        }
                        if (dynamic_product.has("connected")) {
                            product.setConnected(dynamic_product.get("connected").getAsBoolean());
                        }
                        // "dynamic_premium" has no server list either, so these rows also get no
                        // picker.
                        if (productServerListHash.get(service_type) != null)
                            product.setServer_list(productServerListHash.get(service_type));
                        product_item_list.add(product);
                    }
                }
            }

            // Rows are installed only when vpn_service_info exists. Otherwise both lists stay
            // empty and the pay panel stays hidden, because it was hidden above.
            if (product_list.has("vpn_service_info")) {
                this.product_list = product_item_list;
                // Both fields now point at the same list until the first filter result replaces
                // filtered_product_list.
                this.filtered_product_list = this.product_list;

                if (this.filtered_product_list.size() == 0) {
                    // 등록된 상품이 없음을 표시한다.
                    binding.layoutPay.setVisibility(View.VISIBLE);
                }
            }
        }

        @NonNull
        @Override
        public ProductListAdapter.PLViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Cards are inflated without attaching; RecyclerView adds them itself.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.usable_card_product, parent, false);
            return new PLViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ProductListAdapter.PLViewHolder holder, int position) {
            // Positions index the filtered list, so a position stored by a click handler refers to
            // the row as filtered at bind time.
            holder.bindItem(this.filtered_product_list.get(position), position);
        }

        @Override
        public int getItemCount() {
            // Counts the filtered rows, so a search that matches nothing shows an empty grid
            // without showing the pay panel.
            return this.filtered_product_list.size();
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Holds the card's view binding. Holders are recycled, so bindItem resets text,
         * visibility, picker and listeners on each bind.
         */
        class PLViewHolder extends RecyclerView.ViewHolder {
            UsableCardProductBinding productBinding;

            public PLViewHolder(@NonNull View itemView) {
                super(itemView);
                productBinding = UsableCardProductBinding.bind(itemView);
            }

            /**
             * Fills one card and wires its connect button, and on a TV also the whole card. The
             * connect flow is an availability check. An OK reply sends a bundle to MainActivity.
             * An already-logged-in reply marks the row connected and may offer to end the old
             * session.
             */
            @SuppressLint({"SetTextI18n", "NewApi", "RestrictedApi"})
            public void bindItem(@NonNull ProductListAdapter.ProductItem item, int position) {
                // 1. product_name & ip & endate & server_list & connected
                // 4. product_connect_btn click listener

                if (((CoolipApplication) getContext().getApplicationContext()).runningOnAndroidTV()) {
                    // On a TV the card itself must take focus and clicks so a remote can select
                    // it. Its click listener is attached at the end of this method.
                    productBinding.mainCardView.setFocusable(true);
                    productBinding.mainCardView.setClickable(true);
                }

                CoolipApplication application = (CoolipApplication) getContext().getApplicationContext();
                JsonObject productInfo = application.getProductInfo();
                // Compared by reference, which matches because the constructor assigns these same
                // string literals and Java interns identical literals. A service_type built from
                // parsed text would fall through every branch here.
                if (item.getService_type() == "static") {
                    String pkey = item.getProduct_key();
                    String product_name = productInfo.get(pkey).getAsJsonObject().get("name").getAsString();
                    productBinding.productName.setText(product_name);
                    productBinding.ip.setText(item.getIp());
                    productBinding.ip.setVisibility(View.VISIBLE);
                    productBinding.serverArea.setVisibility(View.VISIBLE);
                } else if (item.getService_type() == "premium") {
                    String pkey = item.getProduct_key();
                    String product_name = productInfo.get(pkey).getAsJsonObject().get("name").getAsString();
                    productBinding.productName.setText(product_name);
                    productBinding.ip.setText(item.getIp());
                    productBinding.ip.setVisibility(View.VISIBLE);
                    productBinding.serverArea.setVisibility(View.VISIBLE);
                } else if (item.getService_type() == "dynamic" || item.getService_type() == "dynamic_premium") {
                    String pkey = item.getProduct_key();
                    // Product info is keyed in upper case, as the list looks dynamic_premium keys up.
                    String product_name = productInfo.get(pkey.toUpperCase()).getAsJsonObject().get("name").getAsString();
                    productBinding.productName.setText(product_name);
                    productBinding.ip.setVisibility(View.GONE);
                    productBinding.serverArea.setVisibility(View.GONE);
                }

                // Connect id and end date can be null for entries that lacked those fields, which
                // leaves the text empty.
                productBinding.connectId.setText(item.getConnect_id());
                productBinding.endDate.setText(item.getEnd_date());

                // A new ArrayAdapter is set each bind, so the selection goes back to the first
                // entry, the "auto" one.
                if (item.getServer_list() != null) {
                    final ArrayAdapter<Server> server_list_adapter = new ArrayAdapter(itemView.getContext(), R.layout.support_simple_spinner_dropdown_item, item.getServer_list());
                    productBinding.server.setAdapter(server_list_adapter);
                }

                // Keeps only the night-mode bits of uiMode, so the comparisons below test dark
                // theme alone.
                int uiMode = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

                // Connected rows get a stop icon with the error tint, and others get a play icon
                // with the primary tint. Tints are applied only from API 23, where
                // Context.getColorStateList(int) exists; older devices keep the layout's tint.
                if (item.isConnected()) {
                    productBinding.connectBtn.setIconResource(R.drawable.ic_baseline_stop_24);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
                            productBinding.connectBtn.setBackgroundTintList(itemView.getContext().getColorStateList(R.color.md_theme_dark_error));
                        } else {
                            productBinding.connectBtn.setBackgroundTintList(itemView.getContext().getColorStateList(R.color.md_theme_light_error));
                        }
                    }
                } else {
                    productBinding.connectBtn.setIconResource(R.drawable.ic_baseline_play_arrow_24);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
                            productBinding.connectBtn.setBackgroundTintList(itemView.getContext().getColorStateList(R.color.md_theme_dark_primary));
                        } else {
                            productBinding.connectBtn.setBackgroundTintList(itemView.getContext().getColorStateList(R.color.md_theme_light_primary));
                        }
                    }
                }
                // connect button click
                productBinding.connectBtn.setOnClickListener(view -> {
                    // 0. become unable connect button
                    productBinding.connectBtn.setEnabled(false);
                    // 1. get requesting myip id
                    Server selectedItem = (Server) productBinding.server.getSelectedItem();
                    // The button is disabled until a reply path re-enables it. The server sent is
                    // the picked entry's ip, or "auto" when nothing is selected.
                    String requestingServer = "auto";
                    if (selectedItem != null && selectedItem.getIp() != null)
                        requestingServer = selectedItem.getIp();
                    // Multi-use is read at click time, so a toggle since the last rebuild is
                    // already reflected in the request.
                    boolean multi_use = binding.multiUseEnable.isChecked();
                    String finalRequestingServer = requestingServer;
                    // The availability check sends connect id, service type, product key and the
                    // multi-use flag. The reply's "result" picks the path below.
                    Call<JsonObject> availableChkCall = CoolipRestClient.getApiService().apiAvailableChk(item.getConnect_id(), item.getService_type(), item.getProduct_key(), multi_use);
                    availableChkCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Handles a 2xx reply by its "result" value: "OK" prepares the VPN,
                            // and "ALEADY_LOGGED_IN" marks the row connected and may offer a kill.
                            // Any other HTTP status logs the user out.
                            if (response.isSuccessful()) {
                                JsonObject obj = response.body();
                                Log.d("dbg", obj.toString());
                                if (obj.has("result") && obj.get("result").getAsString().equalsIgnoreCase("OK")) {
                                    // 3. request connect to VPN_Service
                                    String requestingServer = finalRequestingServer;
                                    // The server's suggested "goodserver" replaces only an "auto"
                                    // choice. Both the default and the first picker entry hold the
                                    // same interned literal, so the reference comparison matches
                                    // in either case.
                                    if (requestingServer == "auto" && obj.has("goodserver"))
                                        requestingServer = obj.get("goodserver").getAsString();
                                    Bundle SERVICE_BUNDLE = new Bundle();
                                    ConfigManager configManager = ConfigManager.getInstance(getActivity().getApplicationContext());
                                    // In this path any non-empty product suffix is appended to the
                                    // connect id only in single-use mode, whatever the service
                                    // type.
                                    String myip_id_suffix = CoolipApplication.getProductSuffix(item.getProduct_key());
                                    String connect_id = item.getConnect_id();
                                    // Differs from the TV card path, which skips the suffix only
                                    // for premium rows under multi-use and appends it to merged
                                    // static rows.
                                    if (!multi_use && myip_id_suffix != null && !myip_id_suffix.isEmpty())
                                        connect_id += myip_id_suffix;
                                    // Parent id and password come from ConfigManager at click
                                    // time, not from the row.
                                    SERVICE_BUNDLE.putString("parent_id", configManager.getParentId());
                                    SERVICE_BUNDLE.putString("myip_id", connect_id);
                                    SERVICE_BUNDLE.putString("password", configManager.getPassword());
                                    SERVICE_BUNDLE.putString("server", requestingServer);
                                    SERVICE_BUNDLE.putString("service_type", item.getService_type());
                                    SERVICE_BUNDLE.putString("product_key", item.getProduct_key());
                                    SERVICE_BUNDLE.putString("product_name", item.getProduct_name());
                                    // The sub id list is read from the cached my_info and each
                                    // element is converted to a string for the bundle.
                                    JsonArray sub_id_list_array = my_info.get("sub_id_list").getAsJsonArray();
                                    ArrayList<String> sub_id_array = new ArrayList<String>();
                                    for (int i = 0; i < sub_id_list_array.size(); i++)
                                        sub_id_array.add(sub_id_list_array.get(i).getAsString());
                                    SERVICE_BUNDLE.putStringArrayList("sub_id_list", sub_id_array);
                                    Log.d("dbg", SERVICE_BUNDLE.keySet().toString());
                                    ((MainActivity) getActivity()).prepareVpnService(SERVICE_BUNDLE);
                                } else if (obj.has("result") && obj.get("result").getAsString().equalsIgnoreCase("ALEADY_LOGGED_IN")) {
                                    // The row is marked connected and rebound at once, which shows
                                    // the stop icon. The dialog follows only when the reply
                                    // carries a positive radacctid.
                                    item.setConnected(true);
                                    // refresh view
                                    binding.myinfoUsedProductList.getAdapter().notifyItemChanged(position);
                                    Log.d("dbg", "not available : " + obj.toString());
                                    // Missing fields fall back to 0 or an empty string. A zero
                                    // radacctid skips the kill dialog.
                                    long radacctId = (obj.has("radacctid") ? obj.get("radacctid").getAsLong() : 0);
                                    String serverIp = (obj.has("server_ip") ? obj.get("server_ip").getAsString() : "");
                                    String tunnelIp = (obj.has("tunnel_ip") ? obj.get("tunnel_ip").getAsString() : "");
                                    String username = (obj.has("username") ? obj.get("username").getAsString() : "");
                                    // kill
                                    if (radacctId > 0) {
                                        // kill alert dialog
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The dialog cannot be dismissed by tapping outside,
                                                // so the user must pick a button. "No" re-enables
                                                // the connect button, and "Yes" sends the kill
                                                // request.
                                                MaterialAlertDialogBuilder alert_builder = new MaterialAlertDialogBuilder(context)
                                                        .setCancelable(false)
                                                        .setTitle("강제종료")
                                                        .setMessage("이미 연결되어 있거나 기존 연결이 종료되지 않았습니다. 강제 종료하시겠습니까?")
                                                        .setNegativeButton("아니오", (dialogInterface, i) -> {
                                                            dialogInterface.cancel();
                                                            productBinding.connectBtn.setEnabled(true);
                                                        });
                                                alert_builder.setPositiveButton("네", (dialogInterface, i) -> {
                                                    CoolipRestClient.getApiService().apiKillLoggedIn(radacctId, serverIp, username, tunnelIp).enqueue(new Callback<JsonObject>() {
                                                        @Override
                                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                            if (response.isSuccessful()) {
                                                                JsonObject kill_obj = response.body();
                                                                // Only a "SUCCESS" result schedules the row to flip
                                                                // back to disconnected. The button is re-enabled
                                                                // after any reply.
                                                                if (kill_obj.has("result") && kill_obj.get("result").getAsString().equals("SUCCESS")) {
                                                                    // Waits 2000 ms before marking the row disconnected
                                                                    // and rebinding that position.
                                                                    new Handler().postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            item.setConnected(false);
                                                                            binding.myinfoUsedProductList.getAdapter().notifyItemChanged(position);
                                                                        }
                                                                    }, 2000);
                                                                }
                                                            }
                                                            // Re-enabled here for every 2xx or non-2xx kill
                                                            // reply, whatever the result value.
                                                            productBinding.connectBtn.setEnabled(true);
                                                        }

                                                        @Override
                                                        public void onFailure(Call<JsonObject> call, Throwable t) {
                                                            productBinding.connectBtn.setEnabled(true);
                                                        }
                                                    });
                                                    // The dialog closes right after the request is
                                                    // queued; the reply arrives later.
                                                    dialogInterface.dismiss();
                                                }).show();
                                            }
                                        });
                                    }
                                }
                            } else {
                                ((MainActivity) getActivity()).setLogout();
                            }
                        }

                        // Network failure of the availability check shows an error message through
                        // MainActivity and re-enables the button.
                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            ((MainActivity) getActivity()).alert_msg(getContext(), "네트워크 에러입니다. 잠시후에 다시 시도해주세요.");
                            productBinding.connectBtn.setEnabled(true);

                        }
                    });
                });


                // android tv only
                if (((CoolipApplication) getContext().getApplicationContext()).runningOnAndroidTV()) {
                    // TV card click repeats the button's connect flow. The only difference is the
                    // suffix rule when building the connect id.
                    productBinding.mainCardView.setOnClickListener(view -> {
                        // 0. become unable connect button
                        productBinding.connectBtn.setEnabled(false);
                        // 1. get requesting myip id
                        Server selectedItem = (Server) productBinding.server.getSelectedItem();
                        String requestingServer = "auto";
                        if (selectedItem != null && selectedItem.getIp() != null)
                            requestingServer = selectedItem.getIp();
                        boolean multi_use = binding.multiUseEnable.isChecked();
                        String finalRequestingServer = requestingServer;
                        Call<JsonObject> availableChkCall = CoolipRestClient.getApiService().apiAvailableChk(item.getConnect_id(), item.getService_type(), item.getProduct_key(), multi_use);
                        availableChkCall.enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.isSuccessful()) {
                                    JsonObject obj = response.body();
                                    Log.d("dbg", obj.toString());
                                    if (obj.has("result") && obj.get("result").getAsString().equalsIgnoreCase("OK")) {
                                        // 3. request connect to VPN_Service
                                        String requestingServer = finalRequestingServer;
                                        if (requestingServer == "auto" && obj.has("goodserver"))
                                            requestingServer = obj.get("goodserver").getAsString();
                                        Bundle SERVICE_BUNDLE = new Bundle();
                                        ConfigManager configManager = ConfigManager.getInstance(getActivity().getApplicationContext());
                                        String myip_id_suffix = CoolipApplication.getProductSuffix(item.getProduct_key());
                                        String connect_id = item.getConnect_id();
                                        // Premium under multi-use keeps the bare id. Every other
                                        // case, including a merged static row, gets the suffix
                                        // appended when getProductSuffix returns a non-empty
                                        // value.
                                        if (item.getService_type().equalsIgnoreCase("premium") && multi_use) {
                                            // no add suffix
                                        } else if (myip_id_suffix != null && !myip_id_suffix.isEmpty())
                                            connect_id += myip_id_suffix;
                                        SERVICE_BUNDLE.putString("parent_id", configManager.getParentId());
                                        SERVICE_BUNDLE.putString("myip_id", connect_id);
                                        SERVICE_BUNDLE.putString("password", configManager.getPassword());
                                        SERVICE_BUNDLE.putString("server", requestingServer);
                                        SERVICE_BUNDLE.putString("service_type", item.getService_type());
                                        SERVICE_BUNDLE.putString("product_key", item.getProduct_key());
                                        SERVICE_BUNDLE.putString("product_name", item.getProduct_name());
                                        // Same sub id conversion as the button path, read from the
                                        // shared my_info.
                                        JsonArray sub_id_list_array = my_info.get("sub_id_list").getAsJsonArray();
                                        ArrayList<String> sub_id_array = new ArrayList<String>();
                                        for (int i = 0; i < sub_id_list_array.size(); i++)
                                            sub_id_array.add(sub_id_list_array.get(i).getAsString());
                                        SERVICE_BUNDLE.putStringArrayList("sub_id_list", sub_id_array);
                                        ((MainActivity) getActivity()).prepareVpnService(SERVICE_BUNDLE);
                                    } else if (obj.has("result") && obj.get("result").getAsString().equalsIgnoreCase("ALEADY_LOGGED_IN")) {
                                        item.setConnected(true);
                                        // refresh view
                                        binding.myinfoUsedProductList.getAdapter().notifyItemChanged(position);
                                        Log.d("dbg", "not available : " + obj.toString());
                                        // Missing reply fields default to 0 or empty here too, and
                                        // a zero radacctid shows no dialog.
                                        long radacctId = (obj.has("radacctid") ? obj.get("radacctid").getAsLong() : 0);
                                        String serverIp = (obj.has("server_ip") ? obj.get("server_ip").getAsString() : "");
                                        String tunnelIp = (obj.has("tunnel_ip") ? obj.get("tunnel_ip").getAsString() : "");
                                        String username = (obj.has("username") ? obj.get("username").getAsString() : "");
                                        // kill
                                        if (radacctId > 0) {
                                            // kill alert dialog
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Same forced-disconnect dialog as the button path,
                                                    // with identical button handling.
                                                    MaterialAlertDialogBuilder alert_builder = new MaterialAlertDialogBuilder(context)
                                                            .setCancelable(false)
                                                            .setTitle("강제종료 ")
                                                            .setMessage("이미 연결되어 있거나 기존 연결이 종료되지 않았습니다. 강제 종료하시겠습니까?")
                                                            .setNegativeButton("아니오", (dialogInterface, i) -> {
                                                                dialogInterface.cancel();
                                                                productBinding.connectBtn.setEnabled(true);
                                                            });
                                                    alert_builder.setPositiveButton("네", (dialogInterface, i) -> {
                                                        CoolipRestClient.getApiService().apiKillLoggedIn(radacctId, serverIp, username, tunnelIp).enqueue(new Callback<JsonObject>() {
                                                            @Override
                                                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                                if (response.isSuccessful()) {
                                                                    JsonObject kill_obj = response.body();
                                                                    if (kill_obj.has("result") && kill_obj.get("result").getAsString().equals("SUCCESS")) {
                                                                        // Same 2000 ms delay before the row is shown as
                                                                        // disconnected again.
                                                                        new Handler().postDelayed(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                item.setConnected(false);
                                                                                binding.myinfoUsedProductList.getAdapter().notifyItemChanged(position);
                                                                            }
                                                                        }, 2000);
                                                                    }
                                                                }
                                                                productBinding.connectBtn.setEnabled(true);
                                                            }

                                                            @Override
                                                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                                                productBinding.connectBtn.setEnabled(true);
                                                            }
                                                        });
                                                        dialogInterface.dismiss();
                                                    }).show();
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    ((MainActivity) getActivity()).setLogout();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                ((MainActivity) getActivity()).alert_msg(getContext(), "네트워크 에러입니다. 잠시후에 다시 시도해주세요.");
                                productBinding.connectBtn.setEnabled(true);

                            }
                        });
                    });
                }
            }
        }

        /**
         * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
         * thread. The worker side only reads product_list and builds a new list.
         */
        private class ProductFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String search_query = constraint.toString();

                FilterResults filterResults = new FilterResults();
                // Each query starts from the full product_list, so typing fewer characters widens
                // the result again.
                final int count = product_list.size();

                final ArrayList<ProductItem> nlist = new ArrayList<>(count);
                ProductItem product_item;

                for (int i = 0; i < count; i++) {
                    product_item = product_list.get(i);
                    if (!search_query.isEmpty()) {
                        // add sesarch ip filter
                        // add search connect_id filter
                        // add search product name filter
                        if (product_item.getIp() != null && product_item.getIp().contains(search_query)) {
                            nlist.add(product_item);
                        } else if (product_item.getConnect_id() != null && product_item.getConnect_id().contains(search_query)) {
                            nlist.add(product_item);
                        } else if (product_item.getProduct_name() != null && product_item.getProduct_name().contains(search_query)) {
                            nlist.add(product_item);
                        }
                    } else {
                        nlist.add(product_item);
                    }
                }
                // The result is a new list, so product_list itself is never reordered or trimmed.
                filterResults.values = nlist;
                filterResults.count = nlist.size();
                return filterResults;
            }

            @SuppressLint("NotifyDataSetChanged")
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the displayed list with the filter's result, and notifyDataSetChanged
                // rebinds every card.
                filtered_product_list = (ArrayList<ProductItem>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
