/*
 * Opens LayerActivity the way pages do: open has the home page call customLayerWindow.createLayer
 * with the LAYER config and builds the activity from the intent the home screen started. The tests
 * then check the window height, title, close label and loaded URL taken from that config. They
 * also check that the close button or a closeLayerWindow call finishes the layer, and that data
 * passed on close reaches the home page once, in its next onResume event.
 */
package com.dratara.app.xgapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** customLayerWindow.createLayer opens the bottom-sheet window; it closes by button or page call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LayerActivityTest {
    /**
     * Every value is a string: the height is in dp, hideTitle and scrollEnabled take NO, and the
     * font sizes are strings too.
     */
    private static final String LAYER = "{\"url\":\"/comments\",\"hideTitle\":\"NO\","
            + "\"windowConfig\":{\"height\":\"300\",\"scrollEnabled\":\"NO\"},"
            + "\"titleConfig\":{\"title\":\"Comments\",\"titleFontSize\":\"16\",\"titleAlign\":\"left\","
            + "\"closeTitleFontSize\":\"14\"}}";
    /**
     * The controller is kept, not just the activity, so the tests can pause and resume the home
     * screen.
     */
    private ActivityController<WorkActivity> home;
    private Page homePage;

    @Before
    public void openHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        home = Robolectric.buildActivity(WorkActivity.class).setup();
        homePage = new Page(home.get().findViewById(R.id.webview));
    }

    @Test
    public void createLayerSizedAndTitledFromConfigClosesOnButton() {
        LayerActivity layer = open();
        float density = layer.getResources().getDisplayMetrics().density;
        // The height of 300 is scaled by the screen density and truncated, so at density 1.5 the
        // window would be 450 pixels tall.
        assertEquals((int) (300 * density), layer.getWindow().getAttributes().height);
        assertEquals("Comments", ((TextView) layer.findViewById(R.id.layer_TitleBox_Title)).getText().toString());
        // The route from url is loaded after '#' on the bundled asset index.
        assertEquals("file:///android_asset/apphtml/index.html#/comments",
                shadowOf((WebView) layer.findViewById(R.id.layer_webview)).getLastLoadedUrl());

        TextView close = layer.findViewById(R.id.layer_TitleBox_Close);
        // Under this config the close button shows this text label.
        assertEquals("关闭", close.getText().toString());
        close.performClick();
        assertTrue(layer.isFinishing());
    }

    @Test
    public void closeLayerWindowHandsItsDataToTheWindowBelow() {
        LayerActivity layer = open();
        // The home screen is paused first, as it would be behind the layer, so the resume below
        // delivers the data.
        home.pause();
        new Page(layer.findViewById(R.id.layer_webview))
                .send("customLayerWindow.closeLayerWindow", JSON.parseObject("{\"data\":\"refresh\"}"));
        assertTrue(layer.isFinishing());

        home.resume();
        List<Object> resumed = homePage.events("customEvent.onResume");
        // The last onResume event carries the data string passed on close.
        assertEquals("refresh", resumed.get(resumed.size() - 1));
        // the data is handed over once
        home.pause().resume();
        resumed = homePage.events("customEvent.onResume");
        // A second resume sends onResume with no data, so the value is not kept once it has been
        // handed over.
        assertNull(resumed.get(resumed.size() - 1));
    }

    @Test
    public void configsWithoutOptionalKeysOpenAndCloseWithoutPayload() {
        // no hideTitle, no scrollEnabled, no font sizes, no titleAlign, no close icon
        Intent intent = new Intent(home.get(), LayerActivity.class).putExtra("url", "/comments")
                .putExtra("windowConfig", "{\"height\":\"300\"}").putExtra("titleConfig", "{\"title\":\"Comments\"}");
        // windowConfig and titleConfig go in as JSON strings, with only the height and the title
        // set.
        LayerActivity layer = Robolectric.buildActivity(LayerActivity.class, intent).setup().get();
        assertEquals("Comments", ((TextView) layer.findViewById(R.id.layer_TitleBox_Title)).getText().toString());
        // The close label stays the same with no close font size or icon.
        assertEquals("关闭", ((TextView) layer.findViewById(R.id.layer_TitleBox_Close)).getText().toString());

        // A null payload still closes the layer.
        new Page(layer.findViewById(R.id.layer_webview)).send("customLayerWindow.closeLayerWindow", null);
        assertTrue(layer.isFinishing());
    }

    private LayerActivity open() {
        homePage.send("customLayerWindow.createLayer", JSON.parseObject(LAYER));
        // The layer's intent is the next activity the home screen started.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LayerActivity.class, intent).setup().get();
    }
}
