/*
 * Drives the audio window end to end. openAudioWindow has the home page call
 * customWindow.pushAudioWindow, builds AudioWindowActivity from the intent the home screen
 * started, and creates MACOMusicService from the intent that window started. Each test then sends
 * audioPlayer calls through a Page over the window's WebView. It checks the page events, the state
 * the page reads back, the shadow MediaPlayer and the Wi-Fi lock count. Tracks are registered with
 * ShadowMediaPlayer before they play: a preparation delay of 0 prepares at once, while -1 leaves
 * the player preparing.
 */
package com.dratara.app.xgapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.player.AudioPlayerController;
import com.dratara.app.xgapp.player.MACOMusicService;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.dratara.app.xgapp.update.AppCoreManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

/** customWindow.pushAudioWindow opens the audio window, whose page drives MACOMusicService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AudioWindowTest {
    /**
     * Used both as the data source registered with ShadowMediaPlayer and as the url sent to
     * playBackgroundAudio, so the two must match.
     */
    private static final String SONG = "http://127.0.0.1/song.mp3";
    private WorkActivity home;
    /**
     * Set by openAudioWindow so a test can read the URL the window loaded.
     */
    private WebView audioWebView;
    /**
     * Kept by openAudioWindow so a test can destroy the service and check that the player is
     * released.
     */
    private ServiceController<MACOMusicService> service;

    @Before
    public void openHome() {
        // READ_PHONE_STATE is granted before the home screen is built, so that screen starts with
        // the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        home = Robolectric.buildActivity(WorkActivity.class).setup().get();
    }

    @Test
    public void audioWindowPlaysThroughMusicService() {
        Page page = openAudioWindow();
        // 120000 ms of media with no preparation delay; the state read back reports a duration of
        // 120, so it is given in seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(120000, 0));
        page.send("audioPlayer.playBackgroundAudio", JSON.parseObject("{\"url\":\"" + SONG + "\"}"));
        assertEquals(1, page.events("customAudioEvent.onBackgroundAudioPlay").size());
        // While playing from the start, the state is status 1 at position 0.
        assertState(page, 1, 120, 0);

        page.send("audioPlayer.seekBackgroundAudio", JSON.parseObject("{\"position\":30}"));
        // Seeking to 30 keeps status 1 and moves the position to 30 seconds.
        assertState(page, 1, 120, 30);

        page.send("audioPlayer.pauseBackgroundAudio", null);
        assertEquals(1, page.events("customAudioEvent.onBackgroundAudioPause").size());
        // Paused, the state reads status 2 with duration and position both 0, yet the resume below
        // restores position 30, so pausing keeps the track's place.
        assertState(page, 2, 0, 0);

        page.send("audioPlayer.resumeBackgroundAudio", null);
        assertEquals(1, page.events("customAudioEvent.onBackgroundAudioResume").size());
        assertState(page, 1, 120, 30);

        page.send("audioPlayer.stopBackgroundAudio", null);
        assertEquals(1, page.events("customAudioEvent.onBackgroundAudioStop").size());
    }

    @Test
    public void playingHoldsOneWifiLockAndAStoppedOrEndedTrackLeavesThePlayerUsableAndDestroyReleasesIt() throws Exception {
        Page page = openAudioWindow();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(120000, 0));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        page.send("audioPlayer.playBackgroundAudio", JSON.parseObject("{\"url\":\"" + SONG + "\"}"));
        page.send("audioPlayer.playBackgroundAudio", JSON.parseObject("{\"url\":\"" + SONG + "\"}"));
        // The second play of the same url takes no second lock.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        MediaPlayer player = AudioPlayerController.getInstance().getMediaPlayer();
        ShadowMediaPlayer shadow = shadowOf(player);
        // EMULATE makes a call in an invalid state move the player to ERROR instead of throwing,
        // so the state checks below also show that no such call was made.
        shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        page.send("audioPlayer.stopBackgroundAudio", null);
        // Stop drops the lock count to zero.
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        page.send("audioPlayer.resumeBackgroundAudio", null);
        // Resume after stop starts the same MediaPlayer instance again, which ends up STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());

        // the track ends, the next one is still preparing when the progress timer would fire
        shadow.invokeCompletionListener();
        String next = "http://127.0.0.1/next.mp3";
        // A -1 preparation delay keeps the next track PREPARING for the rest of the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(next), new ShadowMediaPlayer.MediaInfo(120000, -1));
        page.send("audioPlayer.playBackgroundAudio", JSON.parseObject("{\"url\":\"" + next + "\"}"));
        // The sleep is real time, so a timer on another thread gets its chance to run; the check
        // after it shows that nothing it did moved the player out of PREPARING.
        Thread.sleep(1200);
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadow.getState());

        // Destroying the service moves the player to END and clears the controller's reference, so
        // getMediaPlayer then returns null.
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        assertNull(AudioPlayerController.getInstance().getMediaPlayer());
    }

    @Test
    public void playbackErrorSendsOnErrorThenOnEnded() {
        Page page = openAudioWindow();
        // never prepares, so the error comes first
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(120000, -1));
        page.send("audioPlayer.playBackgroundAudio", JSON.parseObject("{\"url\":\"" + SONG + "\"}"));
        MediaPlayer player = AudioPlayerController.getInstance().getMediaPlayer();
        // MEDIA_ERROR_UNKNOWN with the extra MEDIA_ERROR_IO must reach the page as errCode 2.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        // The onError event's payload is a JSON string, parsed here.
        JSONObject error = JSON.parseObject((String) page.events("customAudioEvent.onError").get(0));
        assertEquals(2, error.getIntValue("errCode"));
        // All scripts sent to the page are joined in order; indexOf finds each event's first call,
        // and a missing onEnded gives -1, which fails the check.
        String sent = String.join("\n", page.scripts());
        assertTrue(sent.indexOf("customAudioEvent.onEnded") > sent.indexOf("customAudioEvent.onError"));
    }

    @Test
    public void audioWindowLoadsFromWebRootWhenThereIsOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The AppCoreManager singleton is cleared by reflection so it is created again and reads
        // the version stored below, not one already set up.
        Field instance = AppCoreManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppContext.getInstance().saveValue("appCoreHTMLVersion", "10114");
        // The web root is appHTML/webroot/<stored version>; mkdirs returning true also proves the
        // directory did not exist before.
        File root = new File(app.getDir("appHTML", Context.MODE_PRIVATE), "webroot/10114");
        assertTrue(root.mkdirs());

        openAudioWindow();
        // With that directory present, the window loads its index.html as a file URL with the
        // route after '#'.
        assertEquals("file://" + root.getPath() + "/index.html#/audio/1", shadowOf(audioWebView).getLastLoadedUrl());
    }

    @Test
    public void shortRouteLoadsAndNoUrlClosesWithToast() {
        // A route given with the action push loads from the bundled asset index with the route
        // after '#'.
        Intent shortRoute = new Intent(home, AudioWindowActivity.class).putExtra("url", "/a").putExtra("action", "push");
        AudioWindowActivity window = Robolectric.buildActivity(AudioWindowActivity.class, shortRoute).setup().get();
        assertEquals("file:///android_asset/apphtml/index.html#/a",
                shadowOf((WebView) window.findViewById(R.id.webview)).getLastLoadedUrl());

        // no url: without an action, or "show" when no audio window is left to bring back
        for (String action : new String[]{null, "show"}) {
            Intent noUrl = new Intent(home, AudioWindowActivity.class).putExtra("action", action);
            // Only create is run before Page.idle, so the finish and the toast are checked without
            // start or resume.
            AudioWindowActivity empty = Robolectric.buildActivity(AudioWindowActivity.class, noUrl).create().get();
            Page.idle();
            assertTrue(empty.isFinishing());
            // The expected toast is the window's load-failure message.
            assertEquals("界面加载失败，请重试", ShadowToast.getTextOfLatestToast());
        }
    }

    private Page openAudioWindow() {
        // Sent from the home screen's WebView, so the window's intent is the home screen's next
        // started activity.
        new Page(home.findViewById(R.id.webview))
                .send("customWindow.pushAudioWindow", JSON.parseObject("{\"url\":\"/audio/1\"}"));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AudioWindowActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume on the window, and the window starts the music
        // service during them.
        AudioWindowActivity window = Robolectric.buildActivity(AudioWindowActivity.class, intent).setup().get();

        Intent serviceIntent = shadowOf(window).getNextStartedService();
        assertEquals(MACOMusicService.class.getName(), serviceIntent.getComponent().getClassName());
        // Only onCreate is run on the service; the controller is kept in the field so a test can
        // destroy it later.
        service = Robolectric.buildService(MACOMusicService.class, serviceIntent).create();
        audioWebView = window.findViewById(R.id.webview);
        return new Page(audioWebView);
    }

    private static void assertState(Page page, int status, int duration, int position) {
        // The reply wraps the state in a data object; getIntValue reads a missing key as 0.
        JSONObject state = page.callForObject("audioPlayer.getBackgroundAudioPlayerState", null).getJSONObject("data");
        assertEquals(status, state.getIntValue("status"));
        assertEquals(duration, state.getIntValue("duration"));
        assertEquals(position, state.getIntValue("currentPosition"));
    }
}
