/*
 * Drives the home screen's bridge handlers for alert, confirm, toast, loading, action sheet and
 * date picker as the page would, then presses the dialogs they show and checks what comes back.
 * Calls whose reply waits on a press go through ask, which posts the message with its own callback
 * id and returns at once, and reply, which later scans the recorded scripts for that id. Calls
 * that reply at once, or that only emit events, use Page directly. Each test starts from a freshly
 * set-up WorkActivity whose WebView is shadowed by RecordingWebView, so every script Java
 * evaluates stays readable.
 */
package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Notices, HUD, action sheet and date picker through the home screen's bridge, pressed as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UINoticeJsApiTest {
    /**
     * The home screen's WebView; ask extracts its RecordingWebView shadow to answer the
     * fetch-queue script itself.
     */
    private WebView webView;
    private Page page;
    /**
     * Counter for ask's callback ids ("later_1", "later_2", …), so several pending asks in one
     * test never share an id.
     */
    private int asked;

    @Before
    public void openHome() {
        // setup() runs create, start and resume, so the WebView and its client exist before Page
        // rings the bridge-loaded URL.
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        page = new Page(webView);
    }

    /** Posts a page call whose reply comes only after a press (Page.call would wait for it). */
    private String ask(String handler, String json) {
        // The "later_" prefix keeps these ids apart from the "cb_" ids Page.call makes on the same
        // WebView.
        String id = "later_" + (++asked);
        JSONObject message = new JSONObject();
        message.put("handlerName", handler);
        message.put("data", JSON.parseObject(json));
        message.put("callbackId", id);
        // Ringing the queue URL makes the screen's client evaluate its fetch script; that script's
        // callback is then fed the queue directly.
        page.ring("wvjbscheme://__wvjb_queue_message__");
        RecordingWebView web = Shadow.extract(webView);
        // The queue is JSON-encoded twice, because evaluateJavascript hands back a string result
        // as a quoted JSON string, the same as in Page.post.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSON.toJSONString("[" + message.toJSONString() + "]"));
        // Runs the main-looper work, so the handler has shown its dialog before the test looks for
        // it.
        Page.idle();
        return id;
    }

    /** The reply to an ask, or null while there is none. */
    private JSONObject reply(String id) {
        // Idling first lets any reply posted to the main looper reach evaluateJavascript before
        // the scan.
        Page.idle();
        for (String script : page.scripts()) {
            if (!script.startsWith("WebViewJavascriptBridge._handleMessageFromJava('")) continue;
            // Drops the three characters that close the call, as Page.messages does, then strips
            // each backslash and keeps the character after it; unlike Page.unescape, it maps no
            // \n, \r or \f.
            JSONObject message = JSON.parseObject(script.substring(script.indexOf("('") + 2, script.length() - 3).replaceAll("\\\\(.)", "$1"));
            // The first message with this responseId wins; null at the end means the handler has
            // not answered yet.
            if (id.equals(message.getString("responseId"))) return message.getJSONObject("responseData");
        }
        return null;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly;
     * contentEquals compares the CharSequence text without converting it first.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void press(int which) {
        // Clicks the given DialogInterface button on the most recently shown AlertDialog, as a
        // user's press would.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    @Test
    public void alertAndConfirmReplyWithThePressedButton() {
        String alert = ask("ui.notice.alert", "{\"title\":\"Notice\",\"content\":\"Chapter saved\",\"buttonText\":\"OK\"}");
        // While the alert is up, its content is the dialog message and no reply exists; the reply
        // is held until the button is pressed.
        assertEquals("Chapter saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(reply(alert));
        press(DialogInterface.BUTTON_POSITIVE);
        // The reply only exists after the positive press, with code 200.
        assertEquals(200, reply(alert).getIntValue("code"));

        String no = ask("ui.notice.confirm", "{\"content\":\"Delete?\"}");
        // Confirm reports its choice under data.confirm: the negative button gives 0 and the
        // positive gives 1.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, reply(no).getJSONObject("data").getIntValue("confirm"));
        String yes = ask("ui.notice.confirm", "{\"content\":\"Delete?\"}");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, reply(yes).getJSONObject("data").getIntValue("confirm"));
    }

    @Test
    public void toastRepliesWhenItGoesAwayAndLoadingShowsUntilHidden() {
        // The duration of 1500 is in milliseconds, as the idleFor below shows.
        String toast = ask("ui.notice.showToast", "{\"type\":\"success\",\"content\":\"Saved\",\"duration\":1500}");
        // The toast is shown as a Dialog HUD, not an android Toast, so it is found through
        // ShadowDialog.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        assertTrue(find(hud.getWindow().getDecorView(), "Saved") != null);
        assertNull(reply(toast));
        // Advancing the main-looper clock by the full duration dismisses the HUD, and only then is
        // the reply sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(hud.isShowing());
        assertEquals(200, reply(toast).getIntValue("code"));

        // Loading is sent without a callback; with isShowContent "yes" its content text appears in
        // the dialog.
        page.send("ui.notice.showLoading", JSON.parseObject("{\"isShowContent\":\"yes\",\"content\":\"Fetching\"}"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(find(loading.getWindow().getDecorView(), "Fetching") != null);
        // hideLoading replies at once, so Page's blocking call is enough; it dismisses this same
        // loading dialog.
        assertEquals(200, page.callForObject("ui.notice.hideLoading", null).getIntValue("code"));
        assertFalse(loading.isShowing());
    }

    @Test
    public void actionSheetSendsTheChosenIndexOrMinusOne() {
        String sheet = "{\"title\":\"Share\",\"items\":[\"Friends\",\"Copy link\"],\"cancelOnTouchMenuOutside\":\"no\"}";
        // The first sheet is answered by tapping its second item, so it reports index 1.
        page.send("ui.notice.showActionSheet", JSON.parseObject(sheet));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Copy link").performClick();
        page.send("ui.notice.showActionSheet", JSON.parseObject(sheet));
        Dialog cancelled = ShadowDialog.getLatestDialog();
        // The second sheet, with the same JSON, is closed through its cancel button, which reports
        // index -1.
        find(cancelled.getWindow().getDecorView(), "取消").performClick();
        // no items and no outside-touch flag: a sheet with only its cancel button
        page.send("ui.notice.showActionSheet", JSON.parseObject("{\"title\":\"Share\"}"));
        // A new dialog is built for each call instead of reshowing the earlier one.
        assertNotSame(cancelled, ShadowDialog.getLatestDialog());
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消").performClick();
        // Sheet choices come back as events under this handler name, spelled as the code has it,
        // not as replies, so all three are read together, oldest first.
        List<Object> events = page.events("ui.notice.showActionSheet.onClickLinstener");
        assertEquals(3, events.size());
        // An event's data may arrive as a string or as an object, so String.valueOf followed by
        // parsing covers both.
        assertEquals(1, JSON.parseObject(String.valueOf(events.get(0))).getIntValue("index"));
        assertEquals(-1, JSON.parseObject(String.valueOf(events.get(1))).getIntValue("index"));
        assertEquals(-1, JSON.parseObject(String.valueOf(events.get(2))).getIntValue("index"));
    }

    @Test
    public void datePickerRepliesTheChosenDateInThePagesFormat() {
        // All four dates use the page's "yyyy-MM" format, and currentDate lies between startDate
        // and endDate.
        String picked = ask("ui.datePicker", "{\"format\":\"yyyy-MM\",\"currentDate\":\"2024-03\",\"startDate\":\"2020-01\",\"endDate\":\"2030-12\"}");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        assertNull(reply(picked));
        // Confirming an untouched picker replies with currentDate written back in the page's
        // format: "2024-03" in, "2024-03" out.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2024-03", reply(picked).getJSONObject("data").getString("date"));
    }
}
