package host;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a JS callback that keeps what it gets, kept alive or not. */
public class RecordingCallback implements UniJSCallback {
    public final List<Object> got = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        got.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        got.add(data);
    }
}
