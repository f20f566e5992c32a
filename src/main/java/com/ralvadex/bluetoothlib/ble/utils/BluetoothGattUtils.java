package com.ralvadex.bluetoothlib.ble.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.ralvadex.bluetoothlib.ble.Ble;
import com.ralvadex.bluetoothlib.ble.callback.BleNotifyCallback;
import com.ralvadex.bluetoothlib.ble.callback.BleWriteCallback;
import com.ralvadex.bluetoothlib.ble.model.BleDevice;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Holds one shared GATT connection, write characteristic and notify UUIDs in static fields, so
 * every instance and every BlueModeUtil reads and writes the same state.
 */
public class BluetoothGattUtils {
    public static int endMode;
    private static BluetoothGatt blueGatt;
    private static BluetoothGattUtils bluetoothGattUtils;
    private static BluetoothGattCharacteristic writeCharacteristic;
    private static UUID mServiceUuid;
    private final BlueModeUtil modeUtil = new BlueModeUtil();
    private static UUID mCharacteristicUuid;
    /** 授权校验通过的标记 */
    private static boolean enable;

    public static BluetoothGattUtils getInstance() {
        // Lazy creation under the class lock, so concurrent first calls still end up with a single
        // instance.
        synchronized (BluetoothGattUtils.class) {
            if (bluetoothGattUtils == null)
                bluetoothGattUtils = new BluetoothGattUtils();
        }
        return bluetoothGattUtils;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        BluetoothGattUtils.enable = enable;
    }

    public BlueModeUtil getMode() {
        // Always returns the singleton's helper, whatever instance this is called on.
        return getInstance().modeUtil;
    }

    public class BlueModeUtil {

        /**
         * @param status 是否设置脱扣模式
         */
        public void setMode(String status, int mode) {
            // mode must lie in 0..65535 to stay two bytes, e.g. 300 gives "012c"; larger or
            // negative values give more digits and shift the CRC.
            String modeHex = String.format("%04x", mode);
            StringBuffer sb = new StringBuffer();
            // status is placed raw between the header and the mode, so it must already be hex
            // digits.
            sb.append("0203").append(status).append(modeHex);
            String crc = getCRC(ByteUtils.hexStr2Bytes(sb.toString()));
            sb.append(crc);
            write(writeCharacteristic, ByteUtils.hexStr2Bytes(sb.toString()));
        }


        /**
         * @param bites 需要计算CRC16的数组
         * @return CRC16的计算结果十六进制字符串
         */
        public String getCRC(byte[] bites) {
            // CRC-16/MODBUS parameters: start 0xFFFF, reflected polynomial 0xA001, low bit
            // processed first.
            int crc = 0xFFFF;
            int polynomial = 0xA001;
            for (int i = 0; i < bites.length; i++) {
                // Masking stops a negative byte from sign-extending into the upper bits of crc.
                crc ^= (bites[i] & 0xFF);
                for (int j = 0; j < 8; j++) {
                    if ((crc & 0x01) != 0) {
                        crc = (crc >> 1) ^ polynomial;
                    } else {
                        crc = crc >> 1;
                    }
                }
            }

            // The value is printed high byte first as four lowercase digits, e.g. ASCII
            // "123456789" gives "4b37".
            return String.format("%04x", crc);
        }


        /**
         * 设置脱扣模式1
         */
        public void setMode1() {
            // Fixed frame without a CRC; same bytes as setNewMode1, which only differs in how the
            // log decodes them.
            write(writeCharacteristic, ByteUtils.hexStr2Bytes("5505041d010000"));
        }

        /**
         * 设置脱扣关闭
         */
        public void setModeEnd(String status) {
            StringBuffer sb = new StringBuffer();
            // Same frame as setMode with mode 0.
            sb.append("0203").append(status).append("0000");
            String crc = getCRC(ByteUtils.hexStr2Bytes(sb.toString()));
            sb.append(crc);
            write(writeCharacteristic, ByteUtils.hexStr2Bytes(sb.toString()));
        }

        /**
         * 设置校准时间
         */
        public void setTime() {
            Calendar c = Calendar.getInstance();
            String year = c.get(Calendar.YEAR) + "";
            // Keeps the digits after the first two, so a four-digit year ending in 30 is sent as
            // 1e.
            int Years = Integer.parseInt(year.substring(2, year.length()));
            // Calendar counts months from 0; the rope takes January as 1.
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DATE); //获日期
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);
            // Each time field becomes one byte as two hex digits, giving six bytes after the
            // "0106" header.
            String yearstr = String.format("%02x", Years);
            String monthstr = String.format("%02x", month);
            String daystr = String.format("%02x", day);
            String hourstr = String.format("%02x", hour);
            String minutestr = String.format("%02x", minute);
            String secondstr = String.format("%02x", second);

            String timeStr = yearstr + monthstr + daystr + hourstr + minutestr + secondstr;
            StringBuffer sb = new StringBuffer();
            sb.append("0106").append(timeStr);
            String crc = getCRC(ByteUtils.hexStr2Bytes(sb.toString()));
            sb.append(crc);
            write(writeCharacteristic, ByteUtils.hexStr2Bytes(sb.toString()));
        }

        /**
         * 获取电量
         */
        public void getBattery() {

        }

        /**
         * 停止脱扣
         */
        public void stopfree() {
            StringBuffer sb = new StringBuffer();
            // Same bytes as setModeEnd("00"), with the CRC over these five bytes appended.
            String str1 = "0203000000";
            sb.append(str1);

            String crc = getCRC(ByteUtils.hexStr2Bytes(str1));
            sb.append(crc);
            write(writeCharacteristic, ByteUtils.hexStr2Bytes(sb.toString()));
        }

        /**
         * 停止脱扣时间设置
         */
        public void stoptime() {
            StringBuffer sb = new StringBuffer();
            String str1 = "0203020000";
            sb.append(str1);

            String crc = getCRC(ByteUtils.hexStr2Bytes(str1));
            sb.append(crc);
            write(writeCharacteristic, ByteUtils.hexStr2Bytes(sb.toString()));
        }

        /**
         * 停止脱扣次数设置
         */
        public void stopcount() {
            StringBuffer sb = new StringBuffer();
            // Same bytes as setModeEnd("01").
            String str1 = "0203010000";
            sb.append(str1);

            String crc = getCRC(ByteUtils.hexStr2Bytes(str1));
            sb.append(crc);
            write(writeCharacteristic, ByteUtils.hexStr2Bytes(sb.toString()));
        }


        /**
         * 设置new脱扣模式1
         */
        public void setNewMode1() {
            // Goes through writeNew, so the log decodes the bytes as GBK.
            writeNew(writeCharacteristic, ByteUtils.hexStr2Bytes("5505041d010000"));
        }

        /**
         * 获取离线记录条数
         */
        public void getOffLineDatas() {
            StringBuffer sb = new StringBuffer();
            String str1 = "04020000";
            sb.append(str1);

            String crc = getCRC(ByteUtils.hexStr2Bytes(str1));
            sb.append(crc);
            write(writeCharacteristic, ByteUtils.hexStr2Bytes(sb.toString()));
        }

        /**
         * 清除所有离线记录
         */
        public void clearAllOfflineDatas() {
            StringBuffer sb = new StringBuffer();
            String str1 = "0501A5";
            sb.append(str1);

            String crc = getCRC(ByteUtils.hexStr2Bytes(str1));
            sb.append(crc);
            write(writeCharacteristic, ByteUtils.hexStr2Bytes(sb.toString()));
        }

        /**
         * 得到断开时长
         */
        public void getSkipTime() {
            StringBuffer sb = new StringBuffer();
            String str1 = "090100";
            sb.append(str1);

            String crc = getCRC(ByteUtils.hexStr2Bytes(str1));
            sb.append(crc);
            write(writeCharacteristic, ByteUtils.hexStr2Bytes(sb.toString()));
        }

        /**
         * 设置断开时长
         */
        public void setSkipTime(String time) {
            StringBuffer sb = new StringBuffer();
            // Shares the "0106" header with setTime; time is taken as raw hex and covered by the
            // CRC.
            sb.append("0106" + time);
            String crc = getCRC(ByteUtils.hexStr2Bytes(sb.toString()));
            sb.append(crc);
            write(writeCharacteristic, ByteUtils.hexStr2Bytes(sb.toString()));
        }

        /**
         * 设置new脱扣模式2
         */
        public void setNewMode2(int mode) {
            // Unlike setMode, these frames carry no CRC; the byte after "5505041d" picks mode 2 or
            // 3.
            String modeHex = String.format("%04x", mode);
            writeNew(writeCharacteristic, ByteUtils.hexStr2Bytes("5505041d02" + modeHex));
        }

        /**
         * 设置new脱扣模式3
         */
        public void setNewMode3(int mode) {
            String modeHex = String.format("%04x", mode);
            writeNew(writeCharacteristic, ByteUtils.hexStr2Bytes("5505041d03" + modeHex));
        }

        /**
         * 得到发送服务的BluetoothGattCharacteristic对象
         */
        public BluetoothGattCharacteristic getWriteCharacteristic(BluetoothGatt bluetoothGatt) {
            // Kept so disConnect can reach this connection later.
            blueGatt = bluetoothGatt;
            List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
            for (BluetoothGattService gattService : gattServices) {
                UUID value = gattService.getUuid();
                // Substring match on the UUID text, so any service whose string contains
                // "00005301-" or "fff0" qualifies.
                if (value.toString().contains("00005301-")) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                            // When several characteristics allow writing, the last one seen wins.
                            writeCharacteristic = gattCharacteristic;
                        }
                        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            // get(0) throws IndexOutOfBoundsException when the list is empty, so a
                            // device must already be connected here.
                            List<BleDevice> devices = Ble.getInstance().getConnectedDevices();
                            UUID uuid = gattCharacteristic.getUuid();
                            // Records the last notify characteristic found, which openNotification
                            // reuses.
                            mServiceUuid = value;
                            mCharacteristicUuid = uuid;
                            Ble.getInstance().enableNotifyByUuid(devices.get(0), true, value, uuid, new BleNotifyCallback<BleDevice>() {


                                @Override
                                public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {

                                }


                                @Override
                                public void onNotifySuccess(BleDevice device) {
                                    super.onNotifySuccess(device);
                                }

                                @Override
                                public void onNotifyCanceled(BleDevice device) {
                                    super.onNotifyCanceled(device);
                                }


                            });

                        }
                    }
                } else if (value.toString().contains("fff0")) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                            writeCharacteristic = gattCharacteristic;
                        }
                        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            List<BleDevice> devices = Ble.getInstance().getConnectedDevices();
                            UUID uuid = gattCharacteristic.getUuid();
                            mServiceUuid = value;
                            mCharacteristicUuid = uuid;
                            Ble.getInstance().enableNotifyByUuid(devices.get(0), true, value, uuid, new BleNotifyCallback<BleDevice>() {
                                @Override
                                public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {

                                }

                                @Override
                                public void onNotifySuccess(BleDevice device) {
                                    super.onNotifySuccess(device);
                                }

                                @Override
                                public void onNotifyCanceled(BleDevice device) {
                                    super.onNotifyCanceled(device);
                                }


                            });

                        }
                    }
                }
            }
            return writeCharacteristic;
        }

        public void disConnect() {
            // Does nothing until getWriteCharacteristic has stored a connection.
            if (blueGatt != null) {
                blueGatt.disconnect();
            }
        }

        public void openNotification() {
            if (Ble.getInstance().isBleEnable()) {
                List<BleDevice> devices = Ble.getInstance().getConnectedDevices();
                if (devices.size() >= 1) {
                    // Uses the UUIDs saved by getWriteCharacteristic; both are null if it has not
                    // yet found a notify characteristic.
                    Ble.getInstance().enableNotifyByUuid(devices.get(0), true, mServiceUuid, mCharacteristicUuid, new BleNotifyCallback<BleDevice>() {
                        @Override
                        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {

                        }

                        @Override
                        public void onNotifySuccess(BleDevice device) {
                            super.onNotifySuccess(device);
                        }

                        @Override
                        public void onNotifyCanceled(BleDevice device) {
                            super.onNotifyCanceled(device);
                        }


                    });

                }
            }
        }

        /**
         * 写入特征
         *
         * @param characteristic 需要写入的特征
         * @param bites          需要写入的内容
         */
        private void write(BluetoothGattCharacteristic characteristic, byte[] bites) {
            // Only the logging is guarded; a decoding failure there does not stop the write.
            try {
                Log.e("test", "发送指令:" + new String(bites));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Frames are dropped silently before getWriteCharacteristic has run or when no device
            // is connected; only the first connected device is written to.
            if (characteristic != null) {
                List<BleDevice> devices = Ble.getInstance().getConnectedDevices();
                UUID uuid = characteristic.getService().getUuid();
                UUID character = characteristic.getUuid();
                if (!devices.isEmpty()) {
                    writeChar(devices.get(0), bites, uuid, character);
                }
            }

        }


        private void writeNew(BluetoothGattCharacteristic characteristic, byte[] bites) {
            // The GBK decode can throw an unsupported-encoding exception, which is caught so the
            // write still goes out.
            try {
                Log.e("test", "new发送指令:" + new String(bites, "gbk"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (characteristic != null) {
                List<BleDevice> devices = Ble.getInstance().getConnectedDevices();
                UUID uuid = characteristic.getService().getUuid();
                UUID character = characteristic.getUuid();
                if (!devices.isEmpty()) {
                    writeChar(devices.get(0), bites, uuid, character);
                }
            }

        }


        private void writeChar(BleDevice devices, byte[] bites, UUID uuid, UUID character) {
            // Writes to the characteristic's own service UUID; the outcome is only logged, nothing
            // retries.
            Ble.getInstance().writeByUuid(devices, bites, uuid, character,
                    new BleWriteCallback<BleDevice>() {

                        @Override
                        public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
                            Log.e("test", "写入特征成功");
                        }

                        @Override
                        public void onWriteFailed(BleDevice device, int failType) {
                            Log.e("test", "写入特征失败:" + failType);
                            super.onWriteFailed(device, failType);
                        }
                    });
        }


    }
}
