/*
 * Tests requestContact and openUrlWithBrowser through the home screen's bridge. openHome builds a
 * fresh WorkActivity and clears the launches made during startup, so a later
 * getNextStartedActivity sees only what a handler started. Contacts is a ContentProvider,
 * registered under the ContactsContract authority, that answers every query with two fixed rows,
 * so the handler's reply can be compared exactly.
 */
package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.alibaba.fastjson.JSON;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.permission.PermissionActivity;
import com.dratara.app.xgapp.testing.*;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** requestContact reads the contacts provider (or asks for the permission); openUrlWithBrowser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class OtherHandleTest {
    /**
     * The shadow of the home activity, read for the intents that handlers start from it.
     */
    private ShadowActivity home;
    private Page page;

    /** A contacts provider holding two phone numbers. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Fails the test if the handler queries any URI other than Phone.CONTENT_URI. Columns come
         * from the handler's own projection, and RowBuilder.add by column name ignores names the
         * projection lacks, so only the requested columns are filled.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            assertEquals(Phone.CONTENT_URI, uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.newRow().add(Phone.DISPLAY_NAME, "Ann").add(Phone.NUMBER, "555-0101");
            cursor.newRow().add(Phone.DISPLAY_NAME, "Bo").add(Phone.NUMBER, "555-0102");
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void openHome() {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        home = shadowOf(activity);
        home.clearNextStartedActivities();
        page = new Page(activity.findViewById(R.id.webview));
    }

    @Test
    public void requestContactReturnsTheContactsOrAsksForThePermission() {
        // Registering the provider makes ContentResolver queries for the contacts authority reach
        // Contacts.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The reply's data is a string holding a JSON array. Its entries follow the cursor's row
        // order, with DISPLAY_NAME mapped to "name" and NUMBER to "phone".
        assertEquals(JSON.parseArray("[{\"name\":\"Ann\",\"phone\":\"555-0101\"},{\"name\":\"Bo\",\"phone\":\"555-0102\"}]"),
                JSON.parseArray(page.callForObject("requestContact", null).getString("data")));
        // With the permission already granted, no permission screen is started.
        assertNull(home.getNextStartedActivity());

        // With the permission denied, the call must start PermissionActivity for a result, asking
        // for exactly READ_CONTACTS.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        page.send("requestContact", null);
        ShadowActivity.IntentForResult ask = home.getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, ask.intent.getStringArrayExtra("maco.permission"));
    }

    @Test
    public void openUrlWithBrowserStartsViewOnlyForAUrl() {
        // The URL, query string included, must arrive unchanged as the ACTION_VIEW data.
        page.send("openUrlWithBrowser", JSON.parseObject("{\"url\":\"https://book.example/a?b=1\"}"));
        Intent view = home.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://book.example/a?b=1"), view.getData());

        // An empty url starts nothing.
        page.send("openUrlWithBrowser", JSON.parseObject("{\"url\":\"\"}"));
        assertNull(home.getNextStartedActivity());
    }
}
