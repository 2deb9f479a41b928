/*
 * Opens AloneWindowActivity the way the home page does: push sends customWindow.pushWindow from
 * the home Page, takes the intent WorkActivity starts, and builds the window from it. Each window
 * then gets its own Page on its own WebView, which drives the navigation-bar, menu and push-data
 * handlers and reads the events they send back. The tests check the loaded URL, the toolbar's
 * visibility and content, menu and popup clicks reported as index events, the back icon closing
 * the window, and the refusal of an empty url both at the home page and in the window.
 */
package com.dratara.app.xgapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** A page's customWindow.pushWindow opens a window of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AloneWindowActivityTest {
    private WorkActivity home;
    private Page homePage;

    @Before
    public void openHome() {
        // READ_PHONE_STATE is granted before the home screen is built, so its setup runs with that
        // permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        home = Robolectric.buildActivity(WorkActivity.class).setup().get();
        homePage = new Page(home.findViewById(R.id.webview));
    }

    @Test
    public void pushWindowOpensWindowWithBarTitleAndDataOnce() {
        AloneWindowActivity window = push("{\"url\":\"/detail\",\"data\":{\"id\":7},"
                + "\"config\":{\"isCreateNavigationBar\":\"yes\"}}");
        assertEquals(1, homePage.events("customEvent.onPagePause").size());
        assertEquals(1, homePage.events("customEvent.onPause").size());
        WebView webView = window.findViewById(R.id.webview);
        // A relative url is put after "#" on the bundled index.html: "/detail" loads
        // ".../apphtml/index.html#/detail".
        assertEquals("file:///android_asset/apphtml/index.html#/detail", shadowOf(webView).getLastLoadedUrl());
        // isCreateNavigationBar "yes" shows the toolbar frame.
        assertEquals(View.VISIBLE, window.findViewById(R.id.toolbarFrame).getVisibility());

        Page page = new Page(webView);
        page.send("customNavigation.setNavigationBar", JSON.parseObject("{\"title\":\"Chapters\"}"));
        assertEquals("Chapters", ((TextView) window.findViewById(R.id.toolbar_title)).getText().toString());

        // The push data comes back as a JSON string, which is why it is parsed again to read id 7.
        JSONObject data = page.callForObject("customWindow.getPushWindowData", null);
        assertEquals(7, JSON.parseObject(data.getString("data")).getIntValue("id"));
        // The push data is handed out only once, so a second request returns null.
        assertNull(page.call("customWindow.getPushWindowData", null));
    }

    @Test
    public void barHiddenUnlessAskedAndEmptyUrlRefused() {
        AloneWindowActivity window = push("{\"url\":\"/list\",\"config\":{\"isCreateNavigationBar\":\"no\"}}");
        // isCreateNavigationBar "no" removes the bar with GONE rather than INVISIBLE.
        assertEquals(View.GONE, window.findViewById(R.id.toolbarFrame).getVisibility());

        homePage.send("customWindow.pushWindow", JSON.parseObject("{\"url\":\"\"}"));
        // An empty-string url is refused like a missing one, and no window starts.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("页面URL不能为空，请重试", ShadowToast.getTextOfLatestToast());

        // the window itself closes when it is started without a url
        Intent noUrl = new Intent(home, AloneWindowActivity.class);
        // Built straight from an intent with no extras, bypassing the home page's check.
        AloneWindowActivity empty = Robolectric.buildActivity(AloneWindowActivity.class, noUrl).setup().get();
        Page.idle();
        assertTrue(empty.isFinishing());
        // The window finishes itself with its own toast, different from the home page's refusal.
        assertEquals("界面加载失败，请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barBackClosesMenusReachPageContentBelowBar() {
        AloneWindowActivity window = push("{\"url\":\"/detail\",\"config\":{\"isCreateNavigationBar\":\"yes\"}}");
        Page page = new Page(window.findViewById(R.id.webview));
        Toolbar toolbar = window.findViewById(R.id.toolbar);
        // The page content starts at or below the toolbar's bottom edge, so the bar never covers
        // it.
        assertTrue(window.findViewById(R.id.webviewFrame).getTop() >= toolbar.getBottom());

        page.send("customNavigation.setOptionButton", JSON.parseObject("{\"items\":[{\"title\":\"Share\"},{\"title\":\"Fav\"}]}"));
        Menu menu = toolbar.getMenu();
        assertEquals("Fav", menu.getItem(1).getTitle().toString());
        assertEquals(2, menu.size());
        // Menu item ids follow the item indices, so id 1 is "Fav", and its click sends
        // {"index":1}.
        menu.performIdentifierAction(1, 0);
        String event = "customNavigation.showPopMenuOnClickLinstener";
        assertEquals("{\"index\":1}", page.events(event).get(0));

        page.send("customNavigation.setOptionButton", JSON.parseObject("{\"reset\":\"1\"}"));
        // A reset leaves a single item, with id 999.
        assertEquals(999, menu.getItem(0).getItemId());
        assertEquals(1, menu.size());
        // setMenuHidden takes a plain string as data: "hide" empties the menu and "show" brings
        // the one item back.
        page.send("customNavigation.setMenuHidden", "hide");
        assertEquals(0, menu.size());
        page.send("customNavigation.setMenuHidden", "show");
        assertEquals(1, menu.size());

        // Popup clicks report through the same event as toolbar menu clicks, so this one is that
        // event's second entry.
        page.send("customNavigation.showPopMenu", JSON.parseObject("{\"items\":[{\"title\":\"Copy\"},{\"title\":\"Open\"}]}"));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Open", popup.getMenu().getItem(1).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals("{\"index\":1}", page.events(event).get(1));

        for (int i = 0; i < toolbar.getChildCount(); i++) { // the back icon is the bar's one ImageButton
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // The back icon finishes the window.
        assertTrue(window.isFinishing());
    }

    @Test
    public void iconTypesWithoutADrawableSetNoIcon() {
        AloneWindowActivity window = push("{\"url\":\"/detail\",\"config\":{\"isCreateNavigationBar\":\"yes\"}}");
        Page page = new Page(window.findViewById(R.id.webview));
        Toolbar toolbar = window.findViewById(R.id.toolbar);
        // backButtonConfig is itself a JSON string; an unknown type still leaves a navigation icon
        // in place.
        page.send("customNavigation.setNavigationBar", new JSONObject().fluentPut("backButtonConfig", "{\"type\":\"nope\"}"));
        Page.idle();
        assertNotNull(toolbar.getNavigationIcon());

        page.send("customNavigation.setOptionButton", JSON.parseObject("{\"items\":[{\"type\":\"nope\"}]}"));
        Page.idle();
        // An option item with an unknown type gets no icon at all.
        assertNull(toolbar.getMenu().getItem(0).getIcon());
    }

    /**
     * Fails if the home screen starts nothing or starts another screen; otherwise builds and sets
     * up the window from that very intent.
     */
    private AloneWindowActivity push(String json) {
        homePage.send("customWindow.pushWindow", JSON.parseObject(json));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AloneWindowActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AloneWindowActivity.class, intent).setup().get();
    }
}
