/*
 * Splits a raw advertisement into byte arrays keyed by type; parseFromBytes is the only way to
 * build one.
 */
package com.ralvadex.bluetoothlib.ble.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 广播数据：一串 长度-类型-数据 字段，长度字节计入类型字节不计入自身
 */
public class ScanRecord {
    /**
     * Keyed by the unsigned type byte, so a repeated type keeps the data from the later field.
     */
    private final Map<Integer, byte[]> fields = new LinkedHashMap<>();

    private ScanRecord() {
    }

    /**
     * 解析到长度为 0 的字段或数据结尾为止；超出数据的字段丢弃。null 得到 null。
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ScanRecord record = new ScanRecord();
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            // The field's last byte sits at i + length, so it must lie inside the array.
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            // For bytes 02 01 06: length 2, type 0x01, one data byte at index 2, and the next
            // field starts at index 3; a length of 1 gives an empty array.
            record.fields.put(scanRecord[i + 1] & 0xFF, Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length));
            i += length + 1;
        }
        return record;
    }

    /**
     * @param type 字段类型，如 0x09 完整名称、0xFF 厂商数据
     * @return 该类型的数据，没有时为 null
     */
    public byte[] getField(int type) {
        return fields.get(type);
    }
}
