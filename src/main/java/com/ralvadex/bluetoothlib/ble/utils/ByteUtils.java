/*
 * Static byte helpers for reading big-endian shorts and decoding hex text.
 */
package com.ralvadex.bluetoothlib.ble.utils;

/**
 * 字节工具
 */
public class ByteUtils {

    /**
     * offset 处两个字节，高字节在前
     */
    public static short toShort(byte[] bytes, int offset) {
        // Bytes 0x01 0x2C give 300; bytes 0xFF 0xFF give -1, so callers mask the result with
        // 0xFFFF to read 65535.
        return (short) (((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
    }

    /**
     * 十六进制字符串（大小写均可）转字节，两个字符一个字节
     */
    public static byte[] hexStr2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A trailing odd character is ignored, so "1A2" gives the single byte 0x1A; a non-hex
            // pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
