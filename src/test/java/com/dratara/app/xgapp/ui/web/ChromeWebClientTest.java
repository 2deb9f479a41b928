/*
 * Robolectric tests take the WebChromeClient that the home screen installed on its WebView and
 * play the page's side of three things: the file chooser popup, the JavaScript alert and the
 * JavaScript confirm dialog. showChooser resets the fields chosen and answered, then opens the
 * chooser with a callback that fills them, so each check reads the answer of the latest chooser
 * only. pickFromAlbum runs the whole album path: popup, album button, the ACTION_PICK started for
 * a result, and the result fed back. Pictures are PNGs made with ImageIO and served as content
 * Uris by the shadow ContentResolver.
 */
package com.dratara.app.xgapp.ui.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The page's file chooser, alert and confirm, through the home screen's ChromeWebClient. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ChromeWebClientTest {
    private Application app;
    private WorkActivity home;
    private WebView webView;
    private WebChromeClient chrome;
    /**
     * Last Uris given to the chooser callback; it is null both for a null answer and before any
     * answer, which is why answered exists.
     */
    private Uri[] chosen;
    /**
     * Tells a null answer apart from no answer at all.
     */
    private boolean answered;

    @Before
    public void openHome() {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted with phone state, so the album path runs with storage
        // already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(WorkActivity.class).setup().get();
        webView = home.findViewById(R.id.webview);
        // The client the activity itself installed, so the calls below reach the code under test.
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void albumPickReachesFileCallback() throws IOException {
        // A 40 px square passes through unchanged: the callback must get the very Uri that was
        // picked.
        Uri small = image("small.png", 40);
        pickFromAlbum(Activity.RESULT_OK, new Intent().setData(small));
        assertArrayEquals(new Uri[]{small}, chosen);

        // a picture wider than 50 px is saved again as JPEG and handed over through the FileProvider
        pickFromAlbum(Activity.RESULT_OK, new Intent().setData(image("wide.png", 300)));
        // Still exactly one Uri, now under the app's FileProvider authority rather than the picked
        // content Uri.
        assertEquals(1, chosen.length);
        assertEquals("com.dratara.app.xgapp.fileprovider", chosen[0].getAuthority());
    }

    @Test
    public void cancelOrTouchOutsideGivesNull() {
        PopupWindow popup = showChooser();
        // Cancel must close the popup and still answer the callback, with null.
        popup.getContentView().findViewById(R.id.pop_cancel).performClick();
        assertFalse(popup.isShowing());
        assertTrue(answered);
        assertNull(chosen);

        popup = showChooser();
        // ACTION_OUTSIDE on the popup's root view stands for a tap beside the popup; it too must
        // close it and answer null.
        popup.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(popup.isShowing());
        assertTrue(answered);
        assertNull(chosen);

        // A cancelled pick carries no data and must answer null.
        pickFromAlbum(Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(chosen);

        // a picked file that is no picture
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri text = Uri.parse("content://test.images/notes.txt");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(text,
                () -> new ByteArrayInputStream("not a picture".getBytes()));
        pickFromAlbum(Activity.RESULT_OK, new Intent().setData(text));
        assertTrue(answered);
        assertNull(chosen);
    }

    @Test
    public void alertToastsAndConfirmShowsDialogWithBothAnswers() {
        // The listener does nothing; the shadow JsResult records whether confirm or cancel was
        // called.
        JsResult alert = new JsResult(r -> { });
        assertTrue(chrome.onJsAlert(webView, "file:///x", "Saved", alert));
        // Runs posted work, here the toast, before it is checked.
        Page.idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // An alert is shown as a toast and the result is cancelled at once, so the page's script
        // never waits for a button.
        assertTrue(shadowOf(alert).wasCancelled());

        // The positive button confirms the result and the negative one cancels it.
        assertTrue(confirm(DialogInterface.BUTTON_POSITIVE).getResult());
        assertTrue(shadowOf(confirm(DialogInterface.BUTTON_NEGATIVE)).wasCancelled());

        // closed with the back key
        JsResult back = new JsResult(r -> { });
        // Back must cancel the result as well, or the page's confirm would get no answer.
        chrome.onJsConfirm(webView, "file:///x", "Delete the note?", back);
        ShadowAlertDialog.getLatestDialog().onBackPressed();
        Page.idle();
        assertTrue(shadowOf(back).wasCancelled());
    }

    /**
     * Shows a confirm and checks that its dialog is showing, is built on the activity and carries
     * the message. It then presses the given button, runs posted work and returns the result for
     * the caller to check.
     */
    private JsResult confirm(int button) {
        JsResult result = new JsResult(r -> { });
        assertTrue(chrome.onJsConfirm(webView, "file:///x", "Delete the note?", result));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // built on the screen: the Application has no window to show it in
        assertSame(home, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("Delete the note?", shadowOf(dialog).getMessage().toString());
        // getButton works here because the dialog is already shown, as asserted above.
        dialog.getButton(button).performClick();
        Page.idle();
        return result;
    }

    private PopupWindow showChooser() {
        // Resets both fields so an earlier chooser's answer cannot pass this one's checks.
        answered = false;
        chosen = null;
        // The chooser params are passed as null, so the client must open without accept types or
        // capture mode.
        chrome.onShowFileChooser(webView, uris -> { answered = true; chosen = uris; }, null);
        // The Application shadow records the latest PopupWindow shown, so the popup is read from
        // there rather than from the activity.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private void pickFromAlbum(int resultCode, Intent data) {
        PopupWindow popup = showChooser();
        popup.getContentView().findViewById(R.id.pop_album).performClick();
        // The album button must start an ACTION_PICK for a result; that Intent is then answered
        // with the given code and data, as the picker would.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(home).receiveResult(pick.intent, resultCode, data);
    }

    /** A content Uri the resolver answers with a square PNG of the given side. */
    private Uri image(String name, int side) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all black; ImageIO writes it as real PNG bytes of the given
        // side.
        ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://test.images/" + name);
        // The supplier opens a new stream each time, so the picture can be read more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }
}
