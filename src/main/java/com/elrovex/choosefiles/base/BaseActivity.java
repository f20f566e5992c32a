/*
 * Fixes the start-up order for subclasses: onCreate sets the layout returned by initView, then
 * calls initData with the same saved state, so views can be looked up there.
 */
package com.elrovex.choosefiles.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 页面基类：initView 给出布局，随后 initData
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Simple class name of the concrete subclass, for log tags.
     */
    protected final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initView(savedInstanceState));
        initData(savedInstanceState);
    }

    public abstract int initView(Bundle savedInstanceState);

    public abstract void initData(Bundle savedInstanceState);
}
