// Stand-in for the uni-app host's JS callback (not served by any registry); same contract as the weex one.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
