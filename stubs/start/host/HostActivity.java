// Stand-in for the uni-app host's page Activity (stubs/start, used by the example and the tests): it holds
// one module and forwards its results, permission answers and destroy to it, as the host does.
package host;

import android.app.Activity;
import android.content.Intent;

import com.taobao.weex.common.WXModule;

public class HostActivity extends Activity {
    public WXModule module;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        module.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        module.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        module.onActivityDestroy();
        super.onDestroy();
    }
}
