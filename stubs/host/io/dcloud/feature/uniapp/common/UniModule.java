// Stand-in for the uni-app host's module base class (not served by any registry): the host sets
// mUniSDKInstance (the same page instance as mWXSDKInstance) and forwards the Activity's hooks.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

public class UniModule extends WXModule {
    public WXSDKInstance mUniSDKInstance;
}
