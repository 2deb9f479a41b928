/*
 * Checks the first-run guide. swipe dispatches a leftward drag to the pager and returns the page
 * then shown, and assertOpensWork checks that the guide started WorkActivity and is finishing. One
 * test walks the three pages and checks that a swipe on the last page stays put. It also checks
 * that start on the last page stores the first-open key and that skip opens home from every page.
 * The other test shows the guide asking PermissionActivity for all three phone permissions when
 * the phone-state one is missing.
 */
package com.dratara.app.xgapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.FreshStores;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.permission.PermissionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The guide's three pages, its buttons to the home screen, and its permission request. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    /**
     * Order matters: the permission screen's extra is compared with this array element by element.
     */
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};

    /**
     * JUnit applies a rule only through a public field.
     */
    @Rule
    public final FreshStores stores = new FreshStores();

    /** The page on show after a left swipe on the pager. */
    private static View swipe(GuideActivity guide) {
        ViewGroup pager = guide.findViewById(R.id.view_pager);
        // All three events share one down time, so the pager sees a single gesture: down at x 400,
        // a move to 200 and up at 50 within 100 ms, a drag of 350 pixels to the left.
        long downTime = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 400, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_MOVE, 200, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_UP, 50, 300, 0));
        return pager.getChildAt(0);
    }

    private static void assertOpensWork(GuideActivity guide) {
        assertEquals(WorkActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void threePagesWhoseSkipAndStartButtonsOpenWorkAndStoreTheFirstOpen() {
        shadowOf(AppContext.getInstance()).grantPermissions(PHONE);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The first page is read before any swipe, straight from the pager.
        View first = ((ViewGroup) guide.findViewById(R.id.view_pager)).getChildAt(0);
        View second = swipe(guide);
        View third = swipe(guide);
        assertNotSame(first, second);
        assertNotSame(second, third);
        // A swipe on the third page leaves it showing, so there are exactly three pages.
        assertSame(third, swipe(guide));
        // Only the last page has a start button.
        assertNull(first.findViewById(R.id.start_btn));
        // The first-open key is absent until start is tapped; afterwards any non-empty value
        // passes.
        assertNull(AppContext.getInstance().getStoredValue("first_open_v10113"));
        third.findViewById(R.id.start_btn).performClick();
        assertOpensWork(guide);
        assertTrue(AppContext.getInstance().getStoredValue("first_open_v10113").length() > 0);

        // Each round builds a fresh guide and swipes to page 0, 1 or 2 before tapping skip, so
        // every page's skip button is covered.
        for (int page = 0; page < 3; page++) {
            guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
            View shown = ((ViewGroup) guide.findViewById(R.id.view_pager)).getChildAt(0);
            for (int i = 0; i < page; i++) {
                shown = swipe(guide);
            }
            shown.findViewById(R.id.skip_btn).performClick();
            assertOpensWork(guide);
        }
    }

    @Test
    public void aDeniedPhonePermissionStartsThePermissionScreen() {
        // Network and Wi-Fi state are granted but phone state is not.
        shadowOf(AppContext.getInstance()).grantPermissions(PHONE[1], PHONE[2]);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request code is 6000, and the extra lists all three permissions, the granted ones
        // included.
        assertEquals(6000, request.requestCode);
        assertArrayEquals(PHONE, request.intent.getStringArrayExtra("maco.permission"));

        shadowOf(AppContext.getInstance()).grantPermissions(PHONE[0]);
        guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // With all three granted, no permission screen is started.
        assertNull(shadowOf(guide).getNextStartedActivityForResult());
    }
}
