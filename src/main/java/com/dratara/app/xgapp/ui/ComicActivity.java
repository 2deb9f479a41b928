/*
 * Marks the window secure, so its contents are blocked from screenshots, screen recording and
 * non-secure displays.
 */
package com.dratara.app.xgapp.ui;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 *  禁止截屏的漫画页面
 */
public class ComicActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,   WindowManager.LayoutParams.FLAG_SECURE);
    }
}
