/*
 * Persists saved Bluetooth devices as one JSON array string in private shared preferences. Every
 * change reads the whole list through get_Ble_List, edits it in memory and writes the full string
 * back through setBleList. An empty list is stored as an empty string rather than "[]". Each
 * device becomes an object with name, address and alias keys, and entries are matched only by
 * address.
 */
package com.ralvadex.bluetoothlib.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BleDao {



    static String BLE_PREFS_NAME = "ble_flag";
    static String BLE_LIST_KEY = "agree_time";


    private static final String BLE_NAME = "name";
    private static final String BLE_address = "address";
    private static final String BLE_alias = "alias";


    /**
     * Returns without writing if the address is already stored. Otherwise the existing entries are
     * dropped and only the new item is saved, so after an add the list holds exactly one device.
     */
    public static void add_Ble(Context context, BleInfo item) {
        List<BleInfo> bleList = get_Ble_List(context);

        for (BleInfo bleInfo : bleList) {
            if (bleInfo.getBleAddress().equals(item.getBleAddress())) {
                return;
            }
        }

        bleList.clear();
        bleList.add(item);
        setBleList(context, bleList);
    }

    /**
     * Keeps every entry whose address differs. An unknown address writes back the same list, and
     * removing the last entry stores an empty string.
     */
    public static void delete_Ble(Context context, String address) {

        List<BleInfo> remainingList = new ArrayList<>();

        List<BleInfo> bleInfos = get_Ble_List(context);

        for (BleInfo bleInfo :  bleInfos) {
            if (!bleInfo.getBleAddress().equals(address)){
                remainingList.add(bleInfo);
            }
        }

        setBleList(context, remainingList);

    }


    public static List<BleInfo> get_Ble_List(Context context) {
        List<BleInfo> list = new ArrayList<>();

        String bleJson = getBleDatas(context);
        // An empty string here means either nothing was ever saved or the store was cleared. Both
        // cases yield a new empty list.
        if (TextUtils.isEmpty(bleJson)) {
            return list;
        } else {
            return json2Bean(bleJson);
        }
    }

    public static void clear(Context context) {
        setBleData(context, "");
    }

    private static void setBleList(Context context, List<BleInfo> bleList) {
        if (bleList.size() == 0) {
            setBleData(context, "");
            return;
        }
        setBleData(context, bean2Json(bleList));
    }

    private static void setBleData(Context context, String bleJson) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after already sees the new string.
        context.getSharedPreferences(BLE_PREFS_NAME, Context.MODE_PRIVATE).edit().putString(BLE_LIST_KEY, bleJson).apply();
    }

    //读取保存的设备json字符串
    private static String getBleDatas(Context context) {
        return context.getSharedPreferences(BLE_PREFS_NAME, Context.MODE_PRIVATE).getString(BLE_LIST_KEY, "");
    }

    //将json字符串解析为设备列表
    private static List<BleInfo> json2Bean(String value) {
        List<BleInfo> bleList = new ArrayList<>();
        if (!TextUtils.isEmpty(value)) {
            // Any parse failure is swallowed, and the devices read before it are returned, so
            // malformed data gives a partial or empty list.
            try {
                JSONArray bleArray = new JSONArray(value);
                if (bleArray.length() != 0) {
                    for (int i = 0; i < bleArray.length(); i++) {
                        JSONObject bleObject = bleArray.optJSONObject(i);
                        // optString gives an empty string for a missing key, so incomplete objects
                        // still become a BleInfo.
                        String name = bleObject.optString(BLE_NAME);
                        String address = bleObject.optString(BLE_address);
                        String alias = bleObject.optString(BLE_alias);

                        bleList.add(new BleInfo(address,name,alias));
                    }
                }
            } catch (Exception e) {
            }
        }
        return bleList;
    }

    //将设备列表转换为json字符串
    private static String bean2Json(List<BleInfo> bleList) {
        JSONArray mJsonArray = new JSONArray();
        for (BleInfo bleInfo : bleList) {
            try {
                JSONObject mJsonObject = new JSONObject();
                mJsonObject.put(BLE_NAME, bleInfo.getBleName());
                mJsonObject.put(BLE_address, bleInfo.getBleAddress());
                mJsonObject.put(BLE_alias, bleInfo.getBleAlias());
                mJsonArray.put(mJsonObject);
            } catch (Exception e) {
            }
        }
        return mJsonArray.toString();
    }

}
