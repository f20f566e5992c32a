/*
 * Checks the rope protocol helpers and the HTTP wrapper without a device. Notification frames are
 * fed through MaLiangBleWrapperCallback, and the DataEntity it reports is compared as JSON. The
 * CRC and byte helpers and ScanRecord parsing are pinned to fixed inputs. OkHttpUtils and
 * OKHttpCallback run against a loopback HttpServer; because their answers come back
 * asynchronously, those tests poll with RopeGatt.waitFor instead of asserting at once.
 */
package com.ralvadex.bluetoothlib.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.ralvadex.bluetoothlib.ble.callback.OKHttpCallback;
import com.ralvadex.bluetoothlib.ble.callback.RawResponseHandler;
import com.ralvadex.bluetoothlib.ble.callback.wrapper.MLBleWrapperCallback;
import com.ralvadex.bluetoothlib.ble.callback.wrapper.MaLiangBleWrapperCallback;
import com.ralvadex.bluetoothlib.ble.model.BleDevice;
import com.ralvadex.bluetoothlib.ble.model.DataEntity;
import com.ralvadex.bluetoothlib.ble.model.ScanRecord;
import com.ralvadex.bluetoothlib.ble.utils.BluetoothGattUtils;
import com.ralvadex.bluetoothlib.ble.utils.ByteUtils;
import com.ralvadex.bluetoothlib.ble.utils.OkHttpUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    /**
     * Returns one JSON string per DataEntity the wrapper reports, so a frame that yields nothing
     * leaves no entry; only onChanged records, and the other callbacks do nothing.
     */
    private static List<String> parse(String... frames) {
        List<String> out = new ArrayList<>();
        MaLiangBleWrapperCallback wrapper = new MaLiangBleWrapperCallback(new MLBleWrapperCallback() {
            @Override
            public void onChanged(DataEntity dataEntity) {
                out.add(JSON.toJSONString(dataEntity));
            }

            @Override
            public void onWriteSuccess(BleDevice bleDevice, BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void onNotifySuccess(BleDevice device) {
            }

            @Override
            public void onNotifyFailed(BleDevice device, int errorCode) {
            }

            @Override
            public void onNotifyCanceled(BleDevice device) {
            }
        });
        // The characteristic needs only the notify UUID and a value here, so its properties and
        // permissions are zero.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(RopeGatt.NOTIFY, 0, 0);
        for (String frame : frames) {
            // Every frame reuses the same characteristic, replacing its value before the next
            // onChanged.
            characteristic.setValue(ByteUtils.hexStr2Bytes(frame));
            wrapper.onChanged(new BleDevice(RopeGatt.ADDRESS, "Rope"), characteristic);
        }
        return out;
    }

    @Test
    public void frameKindsAndShortFrames() {
        // Each call passes several frames yet yields exactly one entity, so the shorter frames in
        // each call are dropped rather than parsed.
        assertEquals(List.of("{\"battery\":200,\"beat\":-1,\"body\":1,\"breathe\":2}"),
                parse("8000000000000000ffff0002c80001", "8000000000000000ffff0002c800"));
        assertEquals(List.of("{\"battery\":-1,\"beat\":0,\"body\":0,\"breathe\":0}"), parse("82004f", "820050", "8200"));
        assertEquals(List.of("{\"battery\":-2,\"beat\":4,\"body\":2,\"breathe\":3}"),
                parse("55000000fe000200030004", "55000000fe0002000300", "1100"));
    }

    @Test
    public void crcAndModeFrame() {
        BluetoothGattUtils.BlueModeUtil mode = BluetoothGattUtils.getInstance().getMode();
        // Pins the checksum for the nine ASCII digits and for a sample mode frame; the helper
        // returns four lowercase hex digits.
        assertEquals("4b37", mode.getCRC("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("090c", mode.getCRC(ByteUtils.hexStr2Bytes("020301012c")));
        // toShort reads two bytes from index 3, high byte first: 0x01 and 0x2c give 0x012c, which
        // is 300.
        assertEquals(0x012c, ByteUtils.toShort(ByteUtils.hexStr2Bytes("020301012c"), 3));
    }

    @Test
    public void scanRecordFields() {
        // Advertising data is length, type, data: 02 01 06 gives type 0x01 the byte 6, and 05 09
        // with four bytes gives type 0x09 the name Rope. The last entry claims length 3 with only
        // two bytes left, so type 0xff is not found.
        ScanRecord record = ScanRecord.parseFromBytes(ByteUtils.hexStr2Bytes("0201060509526f706503ff01"));
        assertArrayEquals(new byte[]{6}, record.getField(0x01));
        assertEquals("Rope", new String(record.getField(0x09), StandardCharsets.US_ASCII));
        assertNull(record.getField(0xff));
        assertNull(ScanRecord.parseFromBytes(null));
    }

    /** A loopback server: /echo answers the raw query, /hold answers once released, /missing is a 404 with a body. */
    private static HttpServer server(CountDownLatch release) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // getRawQuery keeps the percent-encoding as sent, so the echo shows exactly how
            // parameters were encoded.
            byte[] body = (path.equals("/echo") ? exchange.getRequestURI().getRawQuery() : "nothing here").getBytes(StandardCharsets.UTF_8);
            try {
                // Every request waits up to 5 seconds for the latch, so requests stay open until
                // the test counts it down; a latch of zero answers at once.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers.
                Thread.currentThread().interrupt();
            }
            // The body length is given up front, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Puts both outcomes into one list, with a "failed " prefix on failures, so a single assertion
     * tells success from failure.
     */
    private static RawResponseHandler into(List<String> answers) {
        return new RawResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                answers.add(response);
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                answers.add("failed " + errorMsg);
            }
        };
    }

    @Test
    public void httpParametersAreEncodedAndCancelTakesOnlyTaggedCalls() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = server(release);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<String> untagged = new ArrayList<>();
        List<String> tagged = new ArrayList<>();
        // The POST has no tag and the GET is tagged with the application context; while the server
        // holds both open, cancel on that context is expected to abort only the tagged call.
        OkHttpUtils.get().post(base + "/hold", "{}", into(untagged));
        OkHttpUtils.get().get(RuntimeEnvironment.getApplication(), base + "/hold", null, into(tagged));
        OkHttpUtils.get().cancel(RuntimeEnvironment.getApplication());
        // Releasing after the cancel lets the untagged POST receive the /hold body.
        release.countDown();
        RopeGatt.waitFor(() -> !untagged.isEmpty() && !tagged.isEmpty());
        assertEquals(List.of("nothing here"), untagged);
        // The assertion message shows the actual failure text if it differs.
        assertTrue(tagged.get(0), tagged.get(0).startsWith("failed java.io.IOException: Canceled"));
        List<String> echo = new ArrayList<>();
        // The space, ampersand and equals sign in the value must be percent-encoded, with the
        // space as %20 rather than +, so the server sees one parameter named q.
        OkHttpUtils.get().get(base + "/echo", Map.of("q", "a b&c=d"), into(echo));
        RopeGatt.waitFor(() -> !echo.isEmpty());
        assertEquals(List.of("q=a%20b%26c%3Dd"), echo);
        server.stop(0);
    }

    @Test
    public void failedAnswerGivesItsConnectionBack() throws Exception {
        HttpServer server = server(new CountDownLatch(0));
        OkHttpClient client = new OkHttpClient();
        List<String> answers = new ArrayList<>();
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + "/missing").build();
        // The callback gets a main-looper Handler, and waitFor idles that looper while it polls.
        client.newCall(request).enqueue(new OKHttpCallback(new Handler(Looper.getMainLooper()), into(answers)));
        RopeGatt.waitFor(() -> !answers.isEmpty());
        // A 404 reaches onFailure with the status in the message, even though the server sent a
        // body.
        assertEquals(List.of("failed fail status=404"), answers);
        // One idle connection shows the failed response's body was closed and its connection
        // returned to OkHttp's pool; an unclosed body would keep it out.
        assertEquals(1, client.connectionPool().idleConnectionCount());
        server.stop(0);
    }
}
