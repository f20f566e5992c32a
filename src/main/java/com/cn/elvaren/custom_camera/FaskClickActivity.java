/*
 * Acts as a base activity that rate-limits clicks: onClick forwards to onSingleClick only when
 * more than timeInterval milliseconds have passed since the last accepted click, otherwise to
 * onFastClick. Only accepted clicks update mLastClickTime, so rejected clicks do not extend the
 * window. Example: accepted at 0, click at 600 rejected, click at 1000 rejected (not strictly
 * greater), click at 1001 accepted.
 */
package com.cn.elvaren.custom_camera;

import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity的快速点击事件示例
 * 继承本类，重写onSingleClick()
 */
abstract class FaskClickActivity extends AppCompatActivity implements View.OnClickListener {


    //在这里设置多久时间外点击才算一次有效点击，单位：毫秒
    private long timeInterval = 1000;  //1秒

    private long mLastClickTime;


    @Override
    public void onClick(View v) {
        //防止多次快速点击
        long currentTime = System.currentTimeMillis();
        //currentTime是新的系统时间，mLastClickTime是旧点击的时间,timeInterval是间隔时长
        if (currentTime - mLastClickTime > timeInterval) {
            //CurrentTime-mLastClickTime > timeInterval 就代表着两次的间隔大于我们设置的间隔时长
            onSingleClick(v);//相当于执行子类的onClick(V)
            Log.d("kai", "点击一次有效");
            mLastClickTime = currentTime;//记录本次有效点击的时间，下次点击时，用最新时间减去旧时间再与间隔时长比较
        } else {
            Log.d("kai", "点击多次无效");
            onFastClick(v);
        }
    }

    protected abstract void onSingleClick(View v);

    protected abstract void onFastClick(View v);

}
