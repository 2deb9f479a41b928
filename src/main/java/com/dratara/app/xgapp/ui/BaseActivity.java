/*
 * Registers every subclass instance in ActivityStack once it is created and removes it once it is
 * destroyed, so that stack follows live activities.
 */
package com.dratara.app.xgapp.ui;

import android.app.Activity;
import android.os.Bundle;

import com.dratara.app.xgapp.ActivityStack;

/**
 * 定义一个基类Activity
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }
}
