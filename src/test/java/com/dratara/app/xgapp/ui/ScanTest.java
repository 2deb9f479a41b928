/*
 * Follows a scan request from the home page. scanFromHome has the page call scanQRCode and returns
 * what the home screen started for a result. scan runs ScanActivity on that request, answers its
 * CaptureActivity launch with the given result and passes the scan screen's result back to the
 * home screen. A granted scan puts a reply with code 200 and the scanned text in the page's
 * scanQRCode event, a cancelled one sends nothing, and without the three permissions the home
 * screen starts PermissionActivity instead.
 */
package com.dratara.app.xgapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.permission.PermissionActivity;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.msxf.macoscan.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

/** The page's scanQRCode opens the scan screen and the scanner; the code comes back to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ScanTest {
    /**
     * Order matters: the permission screen's extra is compared with this array element by element.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Set by scanFromHome and read by scan, which hands the scanner's result back to it.
     */
    private WorkActivity work;
    private Page page;

    /** The home page asks for a scan; returns what the home screen started for a result. */
    private IntentForResult scanFromHome() {
        work = Robolectric.buildActivity(WorkActivity.class).setup().get();
        page = new Page(work.findViewById(R.id.webview));
        // Drains anything the home screen started for a result while it was set up, so the next
        // one read is the scan request.
        while (shadowOf(work).getNextStartedActivityForResult() != null) { }
        page.send("scanQRCode", null);
        return shadowOf(work).getNextStartedActivityForResult();
    }

    /** Runs the scan screen on the home screen's request; the scanner answers with this result. */
    private ScanActivity scan(IntentForResult request, int resultCode, Intent result) {
        assertEquals(ScanActivity.class.getName(), request.intent.getComponent().getClassName());
        // The scan screen is started for a result with request code 10001.
        assertEquals(10001, request.requestCode);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, request.intent).setup().get();
        IntentForResult scanner = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The scanner is launched with a zxingConfig extra.
        assertTrue(scanner.intent.hasExtra("zxingConfig"));
        // The scanner's answer is delivered to the scan screen, which must finish on it.
        shadowOf(scan).receiveResult(scanner.intent, resultCode, result);
        assertTrue(scan.isFinishing());
        // The scan screen's result code and intent are passed on to the home screen under the
        // request intent it was started with.
        shadowOf(work).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return scan;
    }

    @Test
    public void aScannedCodeReachesThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The scanned text is returned in the codedContent extra.
        scan(scanFromHome(), Activity.RESULT_OK, new Intent().putExtra("codedContent", "https://127.0.0.1/b/12"));
        List<Object> events = page.events("scanQRCode");
        assertEquals(1, events.size());
        JSONObject reply = JSON.parseObject(String.valueOf(events.get(0)));
        // The page's reply is JSON with code 200 and the text under data.
        assertEquals(200, reply.getIntValue("code"));
        assertEquals("https://127.0.0.1/b/12", reply.getString("data"));
    }

    @Test
    public void aCancelledScanSendsThePageNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ScanActivity scan = scan(scanFromHome(), Activity.RESULT_CANCELED, null);
        // A cancel is passed through unchanged.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertTrue(page.events("scanQRCode").isEmpty());
    }

    @Test
    public void withoutCameraAndStorageItAsksForThem() {
        // No permission is granted in this test.
        IntentForResult request = scanFromHome();
        assertEquals(PermissionActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request code is 6000, and the extra lists the three permissions in order.
        assertEquals(6000, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.intent.getStringArrayExtra("maco.permission"));
    }
}
