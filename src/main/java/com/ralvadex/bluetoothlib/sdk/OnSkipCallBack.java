/*
 * Receives each decoded progress frame; both values are unsigned 16-bit.
 */
package com.ralvadex.bluetoothlib.sdk;

/**
 * 跳绳进度：个数和秒数
 */
public interface OnSkipCallBack {
    void onSkiing(int count, int time);
}
