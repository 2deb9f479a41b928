/*
 * Tests PermissionActivity with the very intent GuideActivity starts it with, read from the
 * guide's shadow instead of being built by hand. The screen requests the permissions listed in the
 * "maco.permission" extra under request code 6000. When all come back granted, or were granted
 * already, it finishes with RESULT_CANCELED. A refusal shows a dialog whose negative button
 * finishes with RESULT_FIRST_USER and whose positive button opens this app's details settings; the
 * next resume then rechecks and finishes once everything is granted.
 */
package com.dratara.app.xgapp.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.ui.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The permission screen as the guide starts it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /** The request the guide sends while its permissions are denied. */
    private static Intent requestFromGuide() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        return shadowOf(guide).getNextStartedActivityForResult().intent;
    }

    @Test
    public void asksForTheGivenPermissionsAndEndsCanceledWhenAllAreGranted() {
        Intent request = requestFromGuide();
        String[] asked = request.getStringArrayExtra("maco.permission");
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest prompt = shadowOf(screen).getLastRequestedPermission();
        // 6000 is the request code the test later passes back into onRequestPermissionsResult.
        assertEquals(6000, prompt.requestCode);
        assertArrayEquals(asked, prompt.requestedPermissions);
        // One grant result per asked permission; the guide's request is taken to hold three.
        screen.onRequestPermissionsResult(6000, asked, new int[] {GRANTED, GRANTED, GRANTED});
        assertTrue(screen.isFinishing());
        // Full success ends with RESULT_CANCELED, the same code as the already-granted path below.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // Already granted: it ends at once without asking.
        shadowOf(AppContext.getInstance()).grantPermissions(asked);
        screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void aRefusalShowsTheDialogWhoseRefuseEndsWithFirstUserAndWhoseSettingsLeadBackToACheck() {
        Intent request = requestFromGuide();
        String[] asked = request.getStringArrayExtra("maco.permission");
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        // A single denial among the three is enough to raise the dialog.
        screen.onRequestPermissionsResult(6000, asked, new int[] {DENIED, GRANTED, GRANTED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The screen stays open until one of the dialog's buttons is pressed.
        assertFalse(screen.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted, so finishing and the result code are already set.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());

        // The controller is kept so the same screen can be paused and resumed, as returning from
        // the prompt or from settings would do.
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, request).setup();
        screen = controller.get();
        // Remembered so the test can show below that the resume makes no new request.
        ShadowActivity.PermissionsRequest prompt = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(6000, asked, new int[] {DENIED, GRANTED, GRANTED});
        // The resume as the system prompt closes does not ask again.
        controller.pause().resume();
        // The same request object means no second permission request was made.
        assertSame(prompt, shadowOf(screen).getLastRequestedPermission());
        // Clears earlier starts, so the next started activity is the settings intent.
        shadowOf(screen).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings intent targets this app's own package URI.
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        // Back from the settings with the permissions granted: the page ends as granted.
        shadowOf(AppContext.getInstance()).grantPermissions(asked);
        // This resume after settings rechecks the permissions; now granted, it ends with
        // RESULT_CANCELED like the direct grant.
        controller.pause().resume();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
