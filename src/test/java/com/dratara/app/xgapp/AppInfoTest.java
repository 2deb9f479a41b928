/*
 * Checks what AppStart stores when it starts: app name, version code and name, package, the
 * channel from the APP_POST_CHANNEL meta-data, and the core HTML version. The privacy consent key
 * is set before the first start. A stored core version below the app's 10113 must be raised to it,
 * while a higher one must stay.
 */
package com.dratara.app.xgapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dratara.app.xgapp.update.AppCoreManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What AppStart stores about the app, and the core version it raises but never lowers. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Rule
    public final FreshStores stores = new FreshStores();

    @Test
    public void startStoresTheManifestValuesAndRaisesAnOlderCoreVersion() {
        AppContext app = AppContext.getInstance();
        app.saveValue("is_agree_privacy_v10113", "yes");
        app.saveValue("appCoreHTMLVersion", "10000");
        Robolectric.buildActivity(AppStart.class).setup();
        assertEquals("Dratara", app.getStoredValue("appName"));
        assertEquals("10113", app.getStoredValue("appVersionCode"));
        assertEquals("1.1.13", app.getStoredValue("appVersionName"));
        assertEquals("com.dratara.app.xgapp", app.getStoredValue("appPackageName"));
        assertEquals("self", app.getStoredValue("appChannelName"));
        // 10000 was stored before this start, so it must now read 10113, the app's version code.
        assertEquals(10113, AppCoreManager.getInstance(app).getCurrentVersion());

        // Another channel in the meta-data is stored as it is; a newer core stays.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("APP_POST_CHANNEL", "store2");
        // 10200 is above the app's version code 10113, so the second start must leave it as it is.
        app.saveValue("appCoreHTMLVersion", "10200");
        Robolectric.buildActivity(AppStart.class).setup();
        assertEquals("store2", app.getStoredValue("appChannelName"));
        assertEquals(10200, AppCoreManager.getInstance(app).getCurrentVersion());
    }
}
