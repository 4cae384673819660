/*
 * Keeps the app's settings, login details and tokens in one encrypted SharedPreferences file,
 * reached through a single lazily created instance. Simple values map one key to one string,
 * boolean or int, with a default when absent. Lists and the IP history are stored as JSON text and
 * rebuilt on each read. Every setter writes through the one shared editor and calls apply, so
 * getters see the new value at once while the disk write happens in the background.
 */
package com.beldanix.coolip.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    /**
     * Created on the first getInstance call and reused afterwards, so later calls ignore their
     * context argument.
     */
    private static ConfigManager mInstance = null;

    /**
     * Name of the preferences file; changing it opens a different, empty store, and values saved
     * under the old name are no longer read.
     */
    public static final String SETTINGS_NAME = "coolip_settings";

    /**
     * Each getter and setter pair shares one of these keys, so renaming a key makes values saved
     * under the old name unreadable.
     */
    public static final String parentid_key = "PARENTID";
    public static final String userid_key = "USERID";
    public static final String password_key = "PASSWORD";
    public static final String product_key_key = "PRODUCTKEY";
    public static final String product_name_key = "PRODUCTNAME";
    public static final String service_type_key = "SERVICETYPE";
    public static final String server_key = "SERVER";
    public static final String idpass_save_key = "IDPASS_SAVE";
    public static final String autologin_key = "AUTOLOGIN";
    public static final String premium_multi_key = "PREMIUM_MULTI";
    public static final String last_use_ip = "LAST_USE_IP";
    public static final String multi_use_key = "MULTIUSE";

    /**
     * Keys whose values are JSON text rather than plain strings.
     */
    public static final String checked_ip_key = "CHECKED_IP";
    public static final String ip_use_history_key = "IP_USE_HISTORY";

    public static final String sub_id_list_key = "SUBID_LIST";
    public static final String last_manager_ip_port_key = "MANAGER_IPPORT";

    public static final String auto_change_key = "AUTOCHANGE";
    public static final String auto_change_min_key = "AUTOCHANGE_MIN";

    public static final String app_allow_list_key = "APP_ALLOW_LIST";
    public static final String app_allow_include_key = "APP_ALLOW_INCLUDE";

    public static final String dns_custom_key = "DNS_CUSTOM";
    public static final String dns_custom_ip_key = "DNS_CUSTOM_IP";

    /**
     * Tokens live in the same encrypted file as the credentials and are cleared by key removal.
     */
    public static final String access_token_key = "ACCESS_TOKEN";
    public static final String refresh_token_key = "REFRESH_TOKEN";

    public static final String guid_key = "GUID";

    public static final String ip_list_sort_key = "IPLIST_SORT";

    private EncryptedSharedPreferences mSharedPrefs;
    /**
     * Single editor reused by every setter; each setter stages one change and applies it
     * immediately, so no call leaves edits pending.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Only the context from the first call is used to open the encrypted file, and the instance is
     * held in a static field for the life of the process.
     */
    public static ConfigManager getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new ConfigManager(context);
        }
        return mInstance;
    }

    /**
     * Opening the store needs the Android keystore master key under the default alias. Key names
     * are encrypted with deterministic AES-SIV, so the same name always finds the same stored
     * entry; values are encrypted with AES-GCM.
     */
    private ConfigManager(Context context) {
        try {
            String mainKeyAlias = MasterKey.DEFAULT_MASTER_KEY_ALIAS; // "_androidx_security_master_key_"

            mSharedPrefs = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                SETTINGS_NAME,
                mainKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            mEditor = mSharedPrefs.edit();
        } catch (GeneralSecurityException e) {
            // Keystore or file failures are rethrown unchecked, so getInstance fails instead of
            // returning an object without storage.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Returns an empty string when no parent id has been saved or after removeParentId.
     */
    public String getParentId() {
        return mSharedPrefs.getString(parentid_key, "");
    }

    public void setParentId(String id) {
        mEditor.putString(parentid_key, id);
        mEditor.apply();
    }
    /**
     * Removing the key makes getParentId fall back to its empty default.
     */
    public void removeParentId() {
        mEditor.remove(parentid_key);
        mEditor.apply();
    }

    public String getUserid() {
        return mSharedPrefs.getString(userid_key, "");
    }

    public void setUserid(String id) {
        mEditor.putString(userid_key, id);
        mEditor.apply();
    }

    /**
     * Empty when never saved or after removePassword.
     */
    public String getPassword() {
        return mSharedPrefs.getString(password_key, "");
    }

    public void setPassword(String pass) {
        mEditor.putString(password_key, pass);
        mEditor.apply();
    }
    public void removePassword() {
        mEditor.remove(password_key);
        mEditor.apply();
    }

    public String getProductKey() {
        return mSharedPrefs.getString(product_key_key, "");
    }

    public void setProductKey(String pk) {
        mEditor.putString(product_key_key, pk);
        mEditor.apply();
    }
    public String getProductName() {
        return mSharedPrefs.getString(product_name_key, "");
    }

    public void setProductName(String pn) {
        mEditor.putString(product_name_key, pn);
        mEditor.apply();
    }
    public String getServiceType() {
        return mSharedPrefs.getString(service_type_key, "");
    }

    public void setServiceType(String st) {
        mEditor.putString(service_type_key, st);
        mEditor.apply();
    }
    public String getServer() {
        return mSharedPrefs.getString(server_key, "");
    }

    public void setServer(String server) {
        mEditor.putString(server_key, server);
        mEditor.apply();
    }
    public String getLastManagerIPPort() {
        return mSharedPrefs.getString(last_manager_ip_port_key, "");
    }

    public void setLastManagerIPPort(String info) {
        mEditor.putString(last_manager_ip_port_key, info);
        mEditor.apply();
    }
    /**
     * Like the other boolean flags here, this reads false until it is first set.
     */
    public boolean getIdpassSave() {
        return mSharedPrefs.getBoolean(idpass_save_key, false);
    }

    public void setIdpassSave(boolean value) {
        mEditor.putBoolean(idpass_save_key, value);
        mEditor.apply();
    }
    public boolean getAutoLogin() {
        return mSharedPrefs.getBoolean(autologin_key, false);
    }

    public void setAutologin(boolean value) {
        mEditor.putBoolean(autologin_key, value);
        mEditor.apply();
    }

    public boolean getPremiumMulti() {
        return mSharedPrefs.getBoolean(premium_multi_key, false);
    }

    public void setPremiumMulti(boolean value) {
        mEditor.putBoolean(premium_multi_key, value);
        mEditor.apply();
    }

    public String getLastUseIP() {
        return mSharedPrefs.getString(last_use_ip, "");
    }

    public void setLastUseIP(String info) {
        mEditor.putString(last_use_ip, info);
        mEditor.apply();
    }


    /**
     * Reads the JSON array text written by setCheckedIP; missing text gives an empty list, and
     * text that fails to parse is printed and also gives an empty list.
     */
    public ArrayList<String> getCheckedIP() {
        ArrayList<String> result = new ArrayList<>();
        String strJson = mSharedPrefs.getString(checked_ip_key, null);
        // Both null and empty text count as no saved list.
        if (strJson != null && strJson.isEmpty() == false) {
            try {
                JSONArray jsonList = new JSONArray(strJson);
                for (int i = 0; i < jsonList.length(); i++)
                    result.add(jsonList.optString(i));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * An empty list is stored as null instead of "[]", which getCheckedIP reads back as an empty
     * list.
     */
    public void setCheckedIP(ArrayList<String> list) {
        JSONArray jsonList = new JSONArray();
        for(int i=0; i<list.size(); i++)
            jsonList.put(list.get(i));
        if(jsonList.length() > 0)
            mEditor.putString(checked_ip_key, jsonList.toString());
        else
            mEditor.putString(checked_ip_key, null);

        mEditor.apply();

    }

    public HashMap<String, Long> getIPUseHistory() {
        HashMap<String, Long> result = new HashMap<String, Long>();
        String strJson = mSharedPrefs.getString(ip_use_history_key, null);
        if (strJson != null && strJson.isEmpty() == false) {
            try {
                JSONObject jsonObject= new JSONObject(strJson);
                Iterator keys = jsonObject.keys();

                while(keys.hasNext()) {
                    // loop to get the dynamic key
                    String currentKey = (String)keys.next();

                    // Small values parse back from JSON as Integer rather than Long; getLong reads
                    // either.
                    long time = jsonObject.getLong(currentKey);
                    result.put(currentKey, time);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Each value is turned to text and parsed back as a long before it is stored, so a null value
     * in the map throws NullPointerException. An empty map is stored as null, which
     * getIPUseHistory reads back as an empty map.
     */
    public void setIPUseHistory(HashMap<String, Long> map) {
        JSONObject jsonObj = new JSONObject();
        Iterator it = map.keySet().iterator();
        while(it.hasNext()) {
            String key = (String)it.next();
            Long time = Long.parseLong(map.get(key).toString());
            try {
                jsonObj.put(key, time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(jsonObj.length() > 0)
            mEditor.putString(ip_use_history_key, jsonObj.toString());
        else
            mEditor.putString(ip_use_history_key, null);

        mEditor.apply();

    }

    /**
     * Uses the same JSON array storage as the checked IP list and returns a raw list whose
     * elements are strings.
     */
    public ArrayList getSubIdList() {
        ArrayList list = new ArrayList();
        String strJson = mSharedPrefs.getString(sub_id_list_key, null);
        if (strJson != null && strJson.isEmpty() == false) {
            try {
                JSONArray jsonList = new JSONArray(strJson);
                for (int i = 0; i < jsonList.length(); i++)
                    list.add(jsonList.getString(i));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Every element must be a String, because the loop casts each one and throws
     * ClassCastException otherwise; an empty list is stored as null.
     */
    public void setSubIdList(ArrayList list) {
        JSONArray jsonList = new JSONArray();
        for(String s : (ArrayList<String>)list)
            jsonList.put(s);

        if(jsonList.length() > 0)
            mEditor.putString(sub_id_list_key, jsonList.toString());
        else
            mEditor.putString(sub_id_list_key, null);

        mEditor.apply();

    }

    public boolean getAutoChange() {
        return mSharedPrefs.getBoolean(auto_change_key, false);
    }

    public void setAutoChange(boolean value) {
        mEditor.putBoolean(auto_change_key, value);
        mEditor.apply();
    }

    /**
     * Defaults to 5 when never set.
     */
    public int getAutoChangeMin() {
        return mSharedPrefs.getInt(auto_change_min_key, 5);
    }

    public void setAutoChangeMin(int time) {
        mEditor.putInt(auto_change_min_key, time);
        mEditor.apply();
    }

    public boolean getAppAllowIsInclude() {
        return mSharedPrefs.getBoolean(app_allow_include_key, false);
    }

    public void setAppAllowIsInclude(boolean value) {
        mEditor.putBoolean(app_allow_include_key, value);
        mEditor.apply();
    }
    /**
     * A missing, empty or unparseable value gives an empty list.
     */
    public ArrayList<String> getAppAllowList() {
        ArrayList<String> list = new ArrayList<String>();
        String strJson = mSharedPrefs.getString(app_allow_list_key, null);
        if (strJson != null && strJson.isEmpty() == false) {
            try {
                JSONArray jsonList = new JSONArray(strJson);
                for (int i = 0; i < jsonList.length(); i++)
                    list.add(jsonList.getString(i));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * An empty list is stored as null, so getAppAllowList returns an empty list.
     */
    public void setAppAllowList(ArrayList<String> list) {
        JSONArray jsonList = new JSONArray();
        for(String s : list)
            jsonList.put(s);

        if(jsonList.length() > 0)
            mEditor.putString(app_allow_list_key, jsonList.toString());
        else
            mEditor.putString(app_allow_list_key, null);

        mEditor.apply();

    }

    public boolean getDnsCustom() {
        return mSharedPrefs.getBoolean(dns_custom_key, false);
    }

    public void setDnsCustom(boolean enable) {
        mEditor.putBoolean(dns_custom_key, enable);
        mEditor.apply();
    }

    /**
     * Returns the built-in address until a custom DNS IP has been saved.
     */
    public String getCustomDnsIP() {
        return mSharedPrefs.getString(dns_custom_ip_key, "168.126.63.1");
    }
    public void setCustomDnsIP(String ip) {
        mEditor.putString(dns_custom_ip_key, ip);
        mEditor.apply();
    }

    public String getAccessToken() {
        return mSharedPrefs.getString(access_token_key, "");
    }
    /**
     * After removal, getAccessToken returns an empty string again; removeRefreshToken works the
     * same way for the refresh token.
     */
    public void removeAccessToken() {
        mEditor.remove(access_token_key);
        mEditor.apply();
    }

    public void setAccessToken(String token) {
        mEditor.putString(access_token_key, token);
        mEditor.apply();
    }
    public String getRefreshToken() {
        return mSharedPrefs.getString(refresh_token_key, "");
    }
    public void removeRefreshToken() {
        mEditor.remove(refresh_token_key);
        mEditor.apply();
    }

    public void setRefreshToken(String token) {
        mEditor.putString(refresh_token_key, token);
        mEditor.apply();
    }

    /**
     * Empty until CoolipApplication generates a value and saves it at startup.
     */
    public String getGuid() {
        return mSharedPrefs.getString(guid_key, "");
    }

    public void setGuid(String guid) {
        mEditor.putString(guid_key, guid);
        mEditor.apply();
    }

    public boolean getMultiUse() {
        return mSharedPrefs.getBoolean(multi_use_key, false);
    }

    public void setMultiUse(boolean value) {
        mEditor.putBoolean(multi_use_key, value);
        mEditor.apply();
    }

    /**
     * Defaults to "random" when no sort order has been saved.
     */
    public String getIpListSort() {
        return mSharedPrefs.getString(ip_list_sort_key, "random");
    }

    public void setIpListSort(String sValue) {
        mEditor.putString(ip_list_sort_key, sValue);
        mEditor.apply();
    }
}
