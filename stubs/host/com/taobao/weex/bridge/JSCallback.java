// Stand-in for the weex host's JS callback (not served by any registry): the host converts the data to JSON for JS.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Delivers data once; the host then drops the callback. */
    void invoke(Object data);

    /** Delivers data and keeps the callback for later calls. */
    void invokeAndKeepAlive(Object data);
}
