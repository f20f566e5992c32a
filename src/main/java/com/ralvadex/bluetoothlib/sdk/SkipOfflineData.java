/*
 * Immutable record built from each five-byte entry of an offline frame; count and time are
 * unsigned 16-bit, so they range from 0 to 65535.
 */
package com.ralvadex.bluetoothlib.sdk;

/**
 * 一条离线记录：模式（0 自由、1 计数、2 计时）、个数、秒数
 */
public class SkipOfflineData {
    private final int mode;
    private final int count;
    private final int time;

    public SkipOfflineData(int mode, int count, int time) {
        this.mode = mode;
        this.count = count;
        this.time = time;
    }

    public int getMode() {
        return mode;
    }

    public int getCount() {
        return count;
    }

    public int getTime() {
        return time;
    }
}
