/*
 * Forwards to AudioWindowActivity with the "action" extra set to "show" after logging the action
 * it was started with, then finishes at once.
 */
package com.dratara.app.xgapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dratara.app.xgapp.common.LogUtils;

/**
 *  点击悬浮图标后恢复播放窗口，本身不显示界面
 */
public class AudioReusmeActivity extends Activity {
    private String tag = "AudioReusmeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logWithTag(tag, "onCreate action: " + getIntent().getStringExtra("action"));
        //显示播放窗口
        Intent intent = new Intent(this, AudioWindowActivity.class);
        intent.putExtra("action", "show");
        startActivity(intent);
        // Finishing right after startActivity keeps this activity off the back stack, so Back from
        // the playback window does not land here.
        finish();
    }
}
