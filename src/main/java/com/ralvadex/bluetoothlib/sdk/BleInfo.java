/*
 * Immutable record of one rope; the three strings are stored as given, and SkipSDKManager.scan
 * builds its results with an empty alias.
 */
package com.ralvadex.bluetoothlib.sdk;

/**
 * 一根跳绳：地址、名称、别名（BleDao 保存的内容，也是交给 JS 的内容）
 */
public class BleInfo {
    private final String bleAddress;
    private final String bleName;
    private final String bleAlias;

    public BleInfo(String bleAddress, String bleName, String bleAlias) {
        this.bleAddress = bleAddress;
        this.bleName = bleName;
        this.bleAlias = bleAlias;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public String getBleAlias() {
        return bleAlias;
    }
}
