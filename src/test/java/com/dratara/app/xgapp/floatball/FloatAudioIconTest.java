/*
 * Drives the floating audio icon end to end. WorkActivity's page asks to push the audio window,
 * AudioWindowActivity starts FloatMonkService, and page calls on the audio window then hide, show
 * or exit it. Icons are counted as the FloatLayout views in the shadowed WindowManager. setUp
 * resets FloatWindowManager's static fields, and the helpers skip unrelated intents in the start
 * queues. The tests cover the cover image from a MockWebServer, tap and drag, the home-key
 * broadcasts, a service restart, and the overlay-permission dialog.
 */
package com.dratara.app.xgapp.floatball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.floatball.control.FloatActionController;
import com.dratara.app.xgapp.floatball.control.FloatWindowManager;
import com.dratara.app.xgapp.floatball.service.FloatMonkService;
import com.dratara.app.xgapp.floatball.view.FloatLayout;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.dratara.app.xgapp.ui.AudioReusmeActivity;
import com.dratara.app.xgapp.ui.AudioWindowActivity;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The floating audio icon, from the audio window a page opens through its own page calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class FloatAudioIconTest {
    /**
     * Base64 image bytes served as the cover; the test later expects the loaded bitmap to be 1
     * wide.
     */
    private static final String PNG_1PX = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    private AudioWindowActivity audio;
    private Page page;
    /**
     * Kept so that a test can destroy the service it built.
     */
    private ServiceController<FloatMonkService> service;

    @Before
    public void setUp() throws Exception {
        // The overlay permission is on by default; the last test turns it off before opening the
        // window.
        ShadowSettings.setCanDrawOverlays(true);
        // FloatWindowManager's state is static and keeps the first WindowManager it gets; Robolectric
        // keeps the class across tests but not the window manager behind it, so each test starts
        // as a fresh process would.
        for (String name : new String[] {"windowManager", "shown"}) {
            Field field = FloatWindowManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // Both fields are static, so set(null, ...) writes the class value: shown becomes
            // false and windowManager null. A renamed field fails here with NoSuchFieldException.
            field.set(null, name.equals("shown") ? false : null);
        }
    }

    /** The page on the home screen opens the audio window, as the app does; returns it. */
    private AudioWindowActivity openAudioWindow() {
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class).setup().get();
        JSONObject data = new JSONObject();
        data.put("url", "/audio/7");
        // The page's pushAudioWindow call makes WorkActivity start AudioWindowActivity; that
        // intent, found by started, builds the window, so its extras are the ones the app
        // produces.
        new Page(work.findViewById(R.id.webview)).send("customWindow.pushAudioWindow", data);
        return Robolectric.buildActivity(AudioWindowActivity.class, started(work, AudioWindowActivity.class.getName())).setup().get();
    }

    /** Opens the audio window, runs the float service it starts and puts a page on its WebView. */
    private void openWithService() {
        audio = openAudioWindow();
        Intent serviceIntent;
        // Other services may start first, so the loop takes the first FloatMonkService intent; if
        // none is queued, getNextStartedService gives null and the loop throws.
        do {
            serviceIntent = shadowOf(audio).getNextStartedService();
        } while (!FloatMonkService.class.getName().equals(serviceIntent.getComponent().getClassName()));
        // Only create runs; no start command is delivered to the service.
        service = Robolectric.buildService(FloatMonkService.class, serviceIntent).create();
        page = new Page(audio.findViewById(R.id.webview));
    }

    /** The next intent the screen started for this class or action, skipping others. */
    private static Intent started(Activity from, String target) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (!target.equals(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName()));
        return intent;
    }

    /** The floating icons now added to the window manager. */
    private static List<View> icons() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Idles first, so pending adds and removals reach the window manager before the views are
        // counted.
        Page.idle();
        List<View> icons = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only FloatLayout views count, so other windows in the manager are left out.
            if (view instanceof FloatLayout) icons.add(view);
        }
        return icons;
    }

    private void sendHomeWatcher(String reason) {
        // ACTION_CLOSE_SYSTEM_DIALOGS carries its reason as an extra; the idle lets the receiver
        // handle it before the test checks the icons.
        audio.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        Page.idle();
    }

    @Test
    public void hideAudioWindowShowsTheIconWithItsCoverAndATapBringsTheWindowBack() throws Exception {
        openWithService();
        // hideAudioWindow with no data puts exactly one icon on screen.
        page.send("customWindow.hideAudioWindow", null);
        assertEquals(1, icons().size());
        View icon = icons().get(0);

        ImageView cover = icon.findViewById(R.id.floatball_id);
        // Captured before the cover arrives, so the loop can wait for the background to change.
        Drawable before = cover.getBackground();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(Base64.decode(PNG_1PX, Base64.DEFAULT))));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            JSONObject data = new JSONObject();
            data.put("cover", server.url("/cover.png").toString());
            // The cover URL points at the local server, and the request must arrive within five
            // seconds.
            page.send("customWindow.setAudioWindowFloatData", data);
            assertEquals("/cover.png", server.takeRequest(5, TimeUnit.SECONDS).getPath());
            // The image arrives asynchronously, so this polls up to 100 times at 50 ms each,
            // idling so the loaded image can be applied.
            for (int i = 0; i < 100 && cover.getBackground() == before; i++) {
                Thread.sleep(50);
                Page.idle();
            }
        }
        // Width 1 shows that the background is the served image and not the earlier drawable.
        assertEquals(1, ((BitmapDrawable) cover.getBackground()).getBitmap().getWidth());

        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make a tap: the icon is removed and
        // AudioReusmeActivity is started.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(0, icons().size());
        Intent resume = started(audio, AudioReusmeActivity.class.getName());
        AudioReusmeActivity resumer = Robolectric.buildActivity(AudioReusmeActivity.class, resume).setup().get();
        // AudioReusmeActivity finishes at once, after starting AudioWindowActivity with action
        // show.
        assertTrue(resumer.isFinishing());
        Intent back = shadowOf(resumer).getNextStartedActivity();
        assertEquals(AudioWindowActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("show", back.getStringExtra("action"));
    }

    @Test
    public void aStraightDragMovesTheIcon() {
        openWithService();
        page.send("customWindow.hideAudioWindow", null);
        View icon = icons().get(0);
        long now = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The move is 100 px along x with y unchanged, and the icon's window x is expected to be
        // 100 afterwards.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 110, 10, 0));
        assertEquals(100, ((WindowManager.LayoutParams) icon.getLayoutParams()).x);
    }

    @Test
    public void hideFloatWindowTheHomeKeyAndExitRemoveTheIcon() {
        openWithService();
        page.send("customWindow.hideAudioWindow", null);
        // hideFloatWindow removes the icon; the controller's show and hide then add and remove it
        // directly.
        page.send("customWindow.hideFloatWindow", null);
        assertEquals(0, icons().size());
        FloatActionController.getInstance().show();
        assertEquals(1, icons().size());
        FloatActionController.getInstance().hide();
        assertEquals(0, icons().size());

        page.send("customWindow.hideAudioWindow", null);
        // The homekey reason on its own removes the icon.
        sendHomeWatcher("homekey");
        assertEquals(0, icons().size());
        // After the recent-apps key the Home key brings the icon back.
        sendHomeWatcher("recentapps");
        sendHomeWatcher("homekey");
        assertEquals(1, icons().size());

        // exitAudioWindow removes the icon, finishes the window and stops FloatMonkService.
        page.send("customWindow.exitAudioWindow", null);
        assertEquals(0, icons().size());
        assertTrue(audio.isFinishing());
        assertEquals(FloatMonkService.class.getName(), shadowOf(audio).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void showAudioWindowBeforeAnyAudioWindowOpensNothing() {
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class).setup().get();
        new Page(work.findViewById(R.id.webview)).send("customWindow.showAudioWindow", null);
        // Drains every started activity; none may be AudioWindowActivity, because no audio window
        // was ever opened that could be shown.
        for (Intent intent; (intent = shadowOf(work).getNextStartedActivity()) != null; ) {
            assertFalse(AudioWindowActivity.class.getName().equals(intent.getComponent().getClassName()));
        }
    }

    @Test
    public void theIconShowsAgainAfterTheFloatServiceRestarts() {
        openWithService();
        page.send("customWindow.hideAudioWindow", null);
        // Destroying the service removes the icon; a new service, built without the old intent,
        // lets the next hideAudioWindow show it again.
        service.destroy();
        assertEquals(0, icons().size());
        Robolectric.buildService(FloatMonkService.class).create();
        page.send("customWindow.hideAudioWindow", null);
        assertEquals(1, icons().size());
    }

    @Test
    public void withoutTheOverlayPermissionTheRequestDialogShows() {
        // The permission is turned off before the window opens, so the window asks through an
        // AlertDialog and starts no FloatMonkService.
        ShadowSettings.setCanDrawOverlays(false);
        AudioWindowActivity audio = openAudioWindow();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        for (Intent intent; (intent = shadowOf(audio).getNextStartedService()) != null; ) {
            assertFalse(FloatMonkService.class.getName().equals(intent.getComponent().getClassName()));
        }
        // The positive button leads to the overlay settings screen for this package, which started
        // matches by its action.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        Intent settings = started(audio, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertEquals("package:com.dratara.app.xgapp", settings.getDataString());
    }
}
