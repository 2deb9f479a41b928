/*
 * Shows no screen of its own: it launches the scanner CaptureActivity as soon as it is created,
 * returns the decoded text to its caller under "codedContent", then finishes.
 */
package com.dratara.app.xgapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.msxf.macoscan.android.CaptureActivity;
import com.msxf.macoscan.bean.ZxingConfig;

public class ScanActivity extends Activity {
    private String tag = "ScanActivity";

    public void openScanner() {
        ZxingConfig config = new ZxingConfig();
        config.setPlayBeep(true);
        config.setShake(false);
        // The scan beeps, does not vibrate, skips barcode decoding and does not scan full screen.
        config.setDecodeBarCode(false);
        config.setFullScreenScan(false);

        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("zxingConfig", config);
        startActivityForResult(intent, 10001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理扫描结果，回传给调用方
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                if (null != data) {
                    String codedContent = data.getStringExtra("codedContent");
                    Intent intent = getIntent();
                    intent.putExtra("codedContent", codedContent);
                    // The launching intent is reused as result data, with "codedContent" added; on
                    // any other outcome setResult is never called, so the caller gets
                    // RESULT_CANCELED.
                    setResult(RESULT_OK, intent);
                }
            }
        }

        // Finishes on every result, so the caller always gets control back.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openScanner();
    }
}
