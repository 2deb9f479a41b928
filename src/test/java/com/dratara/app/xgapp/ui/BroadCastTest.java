/*
 * Sends the app's own broadcasts, through UiUtils or straight to BroadCast, and checks what the
 * receiver does. It posts or skips notifications in the NotificationManager shadow, starts the
 * install intent when the APK notification is tapped, and starts the audio window on a resume
 * action. Page.idle is called after each send because a broadcast reaches its receiver later, not
 * within the send call.
 */
package com.dratara.app.xgapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.testing.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The broadcasts the app sends to its BroadCast receiver post notifications and resume the audio window. */
@RunWith(RobolectricTestRunner.class)
public class BroadCastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system notification manager, read by id to find what the receiver posted.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void aMessageIsPostedAndCancelledWhenAutoCancelIsSet() {
        // With 0 as the last argument, the message stays posted under id 7.
        UiUtils.sendAutoCancelBroadcast(app, "Chapter 3", "is out", 7, 0);
        Page.idle();
        Notification posted = notifications.getNotification(7);
        assertEquals("Chapter 3", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("is out", posted.extras.getString(Notification.EXTRA_TEXT));

        // With 1, no notification is left under id 8, and the count of one shows that id 7 is
        // still the only one.
        UiUtils.sendAutoCancelBroadcast(app, "Download", "done", 8, 1);
        Page.idle();
        assertNull(notifications.getNotification(8));
        assertEquals(1, notifications.size());
    }

    @Test
    public void theApkNotificationsTapInstallsTheFileThroughTheFileProvider() throws Exception {
        File apk = new File(app.getFilesDir(), "app_update_newversion_1.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Four known bytes, read back through the content URI below to prove that the URI
            // points at this file.
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        UiUtils.sendNotificationBroadcast(app, "Reader downloaded", "tap to install", apk.getAbsolutePath(), 2);
        Page.idle();
        Notification posted = notifications.getNotification(2);
        assertEquals("Reader downloaded", posted.extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent stands for the user's tap, and it starts the install activity
        // on the application.
        posted.contentIntent.send();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("com.dratara.app.xgapp.fileprovider", uri.getAuthority());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Reading through the content resolver goes through the FileProvider and must return the
        // bytes written above.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            in.transferTo(read);
        }
        assertArrayEquals(new byte[] {'P', 'K', 3, 4}, read.toByteArray());
    }

    @Test
    public void playerResumeBringsTheAudioWindowBack() {
        // The action is sent with an explicit class, so only the BroadCast receiver gets it.
        app.sendBroadcast(new Intent(BroadCast.actionPlayerResume).setClass(app, BroadCast.class));
        Page.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioWindowActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("show", started.getStringExtra("action"));
        // NEW_TASK is needed because the activity is started from the receiver's context, not from
        // an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
