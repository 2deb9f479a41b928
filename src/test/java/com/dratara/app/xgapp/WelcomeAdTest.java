/*
 * Checks AppStart on a start after consent, when WellComDao holds a welcome item. The Before
 * method marks consent given and first open done. storeItem writes one item whose dates come from
 * day, and each test builds AppStart and then reads its views or the next started intent. The
 * tests cover the full-screen ad with its cached image, skip, the showTime timer including a pause
 * before it fires, the two link open types, and an item dated outside today.
 */
package com.dratara.app.xgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.common.FileUtils;
import com.dratara.app.xgapp.storage.WellComDao;
import com.dratara.app.xgapp.ui.AloneWindowActivity;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** A later start with a welcome item for today shows the ad; skip, timer and click lead on. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeAdTest {

    @Rule
    public final FreshStores stores = new FreshStores();

    private AppContext app;

    @Before
    public void laterStart() {
        app = AppContext.getInstance();
        // Both values must be saved before AppStart is built; otherwise the start takes the
        // consent or first-open path and no ad is considered.
        app.saveValue("is_agree_privacy_v10113", "yes");
        app.saveValue("first_open_v10113", "no");
    }

    /** Eight-digit day as WellComDbHelper stores it, days from today. */
    private static String day(int fromToday) {
        // Example: fromToday 1 adds one DAY_IN_MILLIS to now, so a run on the last day of a month
        // yields the first of the next month as yyyyMMdd. Locale.ENGLISH keeps the digits ASCII
        // whatever the default locale is.
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + fromToday * DateUtils.DAY_IN_MILLIS));
    }

    private void storeItem(String startDate, String endDate, String linkOpenType) {
        JSONObject item = new JSONObject();
        // Every item shares keyid w1 and fileName w1.png; only the dates and linkOpenType vary
        // between tests.
        item.put("keyid", "w1");
        item.put("name", "welcome");
        item.put("startDate", startDate);
        item.put("endDate", endDate);
        item.put("fileName", "w1.png");
        item.put("linkUrl", "https://example.com/offer");
        item.put("linkOpenType", linkOpenType);
        item.put("isFull", "1");
        // showTime is read as milliseconds: the timer test expects nothing at 2500 ms and the jump
        // to WorkActivity by 3500 ms.
        item.put("showTime", "3000");
        item.put("isForce", "1");
        WellComDao.getInstance(app).setItem(item);
    }

    private Intent next(AppStart start) {
        // Pops the next started intent; null means AppStart has started nothing since the last
        // pop.
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void adForTodayShowsFullWithItsImageAndSkipOpensWork() throws Exception {
        // The image must exist in the wellcomeback cache directory under the item's fileName
        // before AppStart is built, so that adsRl has a background to check; a 4 by 4 PNG is
        // enough.
        try (FileOutputStream out = new FileOutputStream(FileUtils.getCacheSubDir(app, "wellcomeback") + "w1.png")) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        storeItem(day(0), day(0), "browser");
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.adsSkip).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.bottomRl).getVisibility());
        assertNotNull(start.findViewById(R.id.adsRl).getBackground());
        // Nothing has started yet: the ad holds the start until skip, the timer or a click moves
        // it on.
        assertNull(next(start));

        start.findViewById(R.id.skip_btn).performClick();
        assertEquals(WorkActivity.class.getName(), next(start).getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void timerOpensWorkAfterShowTimeOrAtTheNextResume() {
        storeItem(day(0), day(0), "browser");
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        // showTime is 3000 ms (the default would be 5000).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // At 2500 ms of the 3000 ms showTime, nothing has started yet.
        assertNull(next(start));
        // Another 1000 ms takes the clock past 3000, so the timer fires and WorkActivity starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(WorkActivity.class.getName(), next(start).getComponent().getClassName());

        // In the background when the timer fires: the jump waits for onResume.
        ActivityController<AppStart> away = Robolectric.buildActivity(AppStart.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // 3500 ms is past showTime, yet nothing starts while the activity is paused.
        assertNull(next(away.get()));
        away.resume();
        assertEquals(WorkActivity.class.getName(), next(away.get()).getComponent().getClassName());
    }

    @Test
    public void clickOpensTheLinkInTheBrowserOrInAWindow() {
        storeItem(day(0), day(0), "browser");
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        start.findViewById(R.id.adsRl).performClick();
        Intent view = next(start);
        // The browser type hands the link to ACTION_VIEW, with the URL as the intent data.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/offer", view.getDataString());

        // Stored under the same keyid; the new start must use webview and not the earlier browser
        // type.
        storeItem(day(0), day(0), "webview");
        start = Robolectric.buildActivity(AppStart.class).setup().get();
        start.findViewById(R.id.adsRl).performClick();
        Intent window = next(start);
        // The webview type opens AloneWindowActivity, with the URL in the url extra and the type
        // in urlLoadType.
        assertEquals(AloneWindowActivity.class.getName(), window.getComponent().getClassName());
        assertEquals("https://example.com/offer", window.getStringExtra("url"));
        assertEquals("webview", window.getStringExtra("urlLoadType"));
    }

    @Test
    public void itemOutsideTodayShowsNoAd() {
        // Tomorrow to the day after excludes today, so adsSkip stays gone and AppStart goes
        // straight to WorkActivity without waiting for a timer.
        storeItem(day(1), day(2), "browser");
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        assertEquals(View.GONE, start.findViewById(R.id.adsSkip).getVisibility());
        assertEquals(WorkActivity.class.getName(), next(start).getComponent().getClassName());
    }
}
