// Stand-in for the weex host's page instance (not served by any registry): the page's context and its
// global events. With no JS engine here, a host (the example in stubs/start, or a test) overrides
// fireGlobalEventCallback to receive the events.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    }
}
