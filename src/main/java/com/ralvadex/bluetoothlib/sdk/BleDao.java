package com.ralvadex.bluetoothlib.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the saved device list as one JSON array string in private SharedPreferences, one object
 * per device with keys name, address and alias.
 */
public class BleDao {



    /**
     * Preferences file name and the key holding the device JSON. Changing either makes earlier
     * saved devices unreadable.
     */
    static String COUPON_FLAG = "ble_flag";
    static String AGREE_TIME = "agree_time";


    private static final String BLE_NAME = "name";
    private static final String BLE_address = "address";
    private static final String BLE_alias = "alias";


    /**
     * Keeps at most one stored device. A known address is a no-op, and a new address replaces
     * every earlier entry.
     */
    public static void add_Ble(Context context, BleInfo item) {
        List<BleInfo> pinbiList = get_Ble_List(context);

        for (BleInfo mBook : pinbiList) {
            if (mBook.getBleAddress().equals(item.getBleAddress())) {
                return;
            }
        }

        pinbiList.clear();
        pinbiList.add(item);
        setPingBiList(context, pinbiList);
    }

    /**
     * Removes every entry whose address equals the argument. If nothing is left, the stored value
     * becomes an empty string.
     */
    public static void delete_Ble(Context context, String userid) {

        List<BleInfo> list1 = new ArrayList<>();

        List<BleInfo> bleInfos = get_Ble_List(context);

        for (BleInfo pingbis :  bleInfos) {
            if (!pingbis.getBleAddress().equals(userid)){
                list1.add(pingbis);
            }
        }

        setPingBiList(context, list1);

    }


    /**
     * Returns a fresh list each call. An empty or unparsable stored value gives an empty list.
     */
    public static List<BleInfo> get_Ble_List(Context context) {
        List<BleInfo> list = new ArrayList<>();

        String pingbi = getBleDatas(context);
        if (TextUtils.isEmpty(pingbi)) {
            return list;
        } else {
            return bean2Json(pingbi);
        }
    }

    public static void clear(Context context) {
        setBleData(context, "");
    }

    private static void setPingBiList(Context context, List<BleInfo> bookList) {
        // An empty list is saved as an empty string rather than "[]", so reads short-circuit on
        // TextUtils.isEmpty.
        if (bookList.size() == 0) {
            setBleData(context, "");
            return;
        }
        setBleData(context, bean2Json(bookList));
    }

    private static void setBleData(Context context, String pingbi) {
        // apply() writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        context.getSharedPreferences(COUPON_FLAG, Context.MODE_PRIVATE).edit().putString(AGREE_TIME, pingbi).apply();
    }

    //读取保存的设备json字符串
    private static String getBleDatas(Context context) {
        return context.getSharedPreferences(COUPON_FLAG, Context.MODE_PRIVATE).getString(AGREE_TIME, "");
    }

    //将json字符串解析为设备列表
    private static List<BleInfo> bean2Json(String value) {
        List<BleInfo> booksList = new ArrayList<>();
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONArray bookListObject = new JSONArray(value);
                if (bookListObject.length() != 0) {
                    for (int i = 0; i < bookListObject.length(); i++) {
                        // A non-object element makes optJSONObject return null, which throws here.
                        // The catch then keeps only the devices parsed before it.
                        JSONObject bookObject = bookListObject.optJSONObject(i);
                        // Missing fields become empty strings, not null.
                        String name = bookObject.optString(BLE_NAME);
                        String address = bookObject.optString(BLE_address);
                        String alias = bookObject.optString(BLE_alias);

                        booksList.add(new BleInfo(address,name,alias));
                    }
                }
            } catch (Exception e) {
            }
        }
        return booksList;
    }

    //将设备列表转换为json字符串
    private static String bean2Json(List<BleInfo> mBookList) {
        JSONArray mJsonArray = new JSONArray();
        for (BleInfo mBook : mBookList) {
            try {
                JSONObject mJsonObject = new JSONObject();
                mJsonObject.put(BLE_NAME, mBook.getBleName());
                mJsonObject.put(BLE_address, mBook.getBleAddress());
                mJsonObject.put(BLE_alias, mBook.getBleAlias());
                mJsonArray.put(mJsonObject);
            } catch (Exception e) {
            }
        }
        return mJsonArray.toString();
    }

}
