/*
 * Runs the first-start path under Robolectric. start() builds AppStart, clicks Agree if the
 * privacy dialog is showing, prints each screen and returns the intent of the next started
 * activity. The first start must open GuideActivity and send the install-shortcut broadcast. After
 * GuideActivity moves on, consent is stored and a second start must go to WorkActivity.
 */
package com.dratara.app.xgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dratara.app.xgapp.ui.GuideActivity;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The start: AppStart from the manifest, the privacy dialog, Agree, and the next screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public FreshStores stores = new FreshStores();

    private Intent start() {
        AppStart activity = Robolectric.buildActivity(AppStart.class).setup().get();
        System.out.println("screen: AppStart (application " + activity.getApplication().getClass().getSimpleName() + ")");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Agree is clicked only when a dialog is showing. Once consent is stored, start() goes
        // straight to reading the next activity.
        if (dialog != null && dialog.isShowing()) {
            TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
            System.out.println("dialog: " + tips.getText());
            dialog.findViewById(R.id.btn_enter).performClick();
            System.out.println("agreed");
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Fails the test if AppStart started no activity.
        assertNotNull(next);
        System.out.println("screen: " + next.getComponent().getShortClassName());
        return next;
    }

    @Test
    public void firstStartAgreesAndOpensTheGuideThenWork() {
        assertEquals(GuideActivity.class.getName(), start().getComponent().getClassName());
        // get(0): the shortcut broadcast must be the first broadcast sent in this test.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.openWorkActivity();
        System.out.println("screen: " + shadowOf(guide).getNextStartedActivity().getComponent().getShortClassName());
        // Consent is stored only after Agree, and the second start() relies on it to open
        // WorkActivity.
        assertTrue(AppContext.getInstance().getStoredValue("is_agree_privacy_v10113").length() > 0);
        assertEquals(WorkActivity.class.getName(), start().getComponent().getClassName());
    }
}
