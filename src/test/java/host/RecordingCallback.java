package host;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a JS callback that keeps what it gets; like the host, it is dropped after an invoke. */
public class RecordingCallback implements UniJSCallback {
    public final List<Object> got = new ArrayList<>();
    private boolean dropped;

    @Override
    public void invoke(Object data) {
        invokeAndKeepAlive(data);
        dropped = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        if (!dropped) {
            got.add(data);
        }
    }
}
