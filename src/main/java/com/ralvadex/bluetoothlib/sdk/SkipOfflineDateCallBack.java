/*
 * Delivers a list of SkipOfflineData records in one call.
 */
package com.ralvadex.bluetoothlib.sdk;

import java.util.List;

public interface SkipOfflineDateCallBack {
    void call(List<SkipOfflineData> offlineList);
}
