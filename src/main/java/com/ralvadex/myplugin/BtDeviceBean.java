/*
 * Holds a scanned device's name and address, serialized to JSON for the script callback.
 */
package com.ralvadex.myplugin;

public class BtDeviceBean {


    public BtDeviceBean(String btName, String btAddress) {
        BtName = btName;
        BtAddress = btAddress;
    }

    public String BtName;
    public String BtAddress;
}
