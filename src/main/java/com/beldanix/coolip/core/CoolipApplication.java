/*
 * Sets up process-wide state when the app starts: a notification channel on Android 8.0 and later,
 * a static application context, a StatusListener, and a GUID created once and kept in
 * ConfigManager. It also holds product information and two server lists as static Gson values.
 * setInitData replaces all three together, and static getters read them.
 */
package com.beldanix.coolip.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.beldanix.coolip.R;

import java.util.HashMap;
import java.util.UUID;

public class CoolipApplication extends Application {

    private static Context mContext;
    private StatusListener mStatus;
    private static HashMap main_nav_help_comments = new HashMap();

    private static HashMap serviceMap = new HashMap();
    private static HashMap suffixMap = new HashMap();
    private static JsonObject productInfo = new JsonObject();
    /**
     * These start as empty JSON, so the getters return empty values before setInitData runs.
     */
    private static JsonArray staticServerList = new JsonArray();
    private static JsonArray premiumServerList = new JsonArray();

    private String deviceName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }

        // Must be set before the GUID lookup below, because ConfigManager.getInstance receives
        // getContext(), and its first call opens the encrypted store with that context.
        mContext = getApplicationContext();
        mStatus = new StatusListener();
        mStatus.init(getApplicationContext());

        String guid = ConfigManager.getInstance(getContext()).getGuid();
        // A random UUID is generated and saved only when none is stored, so later launches reuse
        // the same GUID.
        if(guid == null || guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            ConfigManager.getInstance(getContext()).setGuid(guid);
        }

    }

    public static Context getContext(){
        return mContext;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel background = new NotificationChannel(
                "coolipovpn_bg",
                getString(R.string.channel_name_background),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        background.setDescription(getString(R.string.channel_description_background));
        background.enableLights(false);
        background.setLightColor(Color.DKGRAY);

        mNotificationManager.createNotificationChannel(background);
    }

    public boolean runningOnAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // True only when the device reports the television UI mode type.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces all three values at once. A missing key makes get return null and the call throw,
     * and a key holding the wrong JSON type throws IllegalStateException.
     */
    public static void setInitData(JsonObject jsonObject) {
        productInfo = jsonObject.get("product_info").getAsJsonObject();
        staticServerList = jsonObject.get("static_server_list").getAsJsonArray();
        premiumServerList = jsonObject.get("premium_server_list").getAsJsonArray();
    }
    public static JsonObject getProductInfo() {
        return productInfo;
    }

    /**
     * Returns the "suffix" string from the product's entry in the loaded product information, or
     * null when there is no entry for that key.
     */
    public static String getProductSuffix(String productKey) {
        if(productInfo != null && productInfo.has(productKey)) {
            JsonObject obj = productInfo.get(productKey).getAsJsonObject();
            if(obj != null)
               return obj.get("suffix").getAsString();
        }
        return null;
    }

    public static JsonArray getStaticServerList() {
        return staticServerList;
    }

    public static JsonArray getPremiumServerList() {
        return premiumServerList;
    }
}
