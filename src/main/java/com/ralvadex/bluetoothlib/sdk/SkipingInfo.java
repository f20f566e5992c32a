/*
 * Immutable pair of jump count and seconds, stored as given with no checks.
 */
package com.ralvadex.bluetoothlib.sdk;

/**
 * 交给 JS 的跳绳进度
 */
public class SkipingInfo {
    private final int count;
    private final int time;

    public SkipingInfo(int count, int time) {
        this.count = count;
        this.time = time;
    }

    public int getCount() {
        return count;
    }

    public int getTime() {
        return time;
    }
}
