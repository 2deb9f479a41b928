// Stand-in for the com.msxf.macoscan scanner screen (not served by any reachable registry): the
// camera is a device this build has none of, so it returns no scan (RESULT_CANCELED, no
// "codedContent") and closes.
package com.msxf.macoscan.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
