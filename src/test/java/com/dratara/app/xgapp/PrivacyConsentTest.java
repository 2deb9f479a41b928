/*
 * Drives AppStart under Robolectric with the stores from the FreshStores rule and checks the
 * consent dialog shown on a fresh start. The first test follows each of the dialog's two clickable
 * phrases to PrivacyPolicyActivity with agreeType terms or privacy, then presses Exit. The second
 * presses Agree, checks that both stores hold yes, and checks that a second AppStart shows no
 * dialog of its own.
 */
package com.dratara.app.xgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dratara.app.xgapp.agree.PrivacyPolicyActivity;
import com.dratara.app.xgapp.storage.CacheDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The privacy dialog on a fresh start, its two links, Exit and Agree. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {

    /**
     * Both tests expect the dialog on the first AppStart, so they rely on this rule leaving no
     * consent stored before each test.
     */
    @Rule
    public final FreshStores stores = new FreshStores();

    @Test
    public void freshStartShowsDialogWhoseLinksOpenTheTermsAndPrivacyPagesAndExitFinishes() {
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
        Spanned text = (Spanned) tips.getText();
        String[][] links = {{start.getString(R.string.privacy_tips_key1), "terms"},
                {start.getString(R.string.privacy_tips_key2), "privacy"}};
        for (String[] link : links) {
            // The span is located by the phrase's position in the plain text, so a phrase missing
            // from the tips fails here and not on the click.
            int at = text.toString().indexOf(link[0]);
            assertTrue(at >= 0);
            // Exactly one ClickableSpan must cover the phrase, so the click below has a single
            // target.
            ClickableSpan[] spans = text.getSpans(at, at + link[0].length(), ClickableSpan.class);
            assertEquals(1, spans.length);
            spans[0].onClick(tips);
            // getNextStartedActivity pops the intent, so each pass of the loop sees only the page
            // that its own click started.
            Intent page = shadowOf(start).getNextStartedActivity();
            assertEquals(PrivacyPolicyActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(link[1], page.getStringExtra("agreeType"));
        }

        dialog.findViewById(R.id.btn_exit).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(start.isFinishing());
        // Null shows that Exit started nothing, and that no intent was left over once the two link
        // pages were popped.
        assertNull(shadowOf(start).getNextStartedActivity());
        // Exit must leave the consent key unset, so the next start shows the dialog again.
        assertNull(AppContext.getInstance().getStoredValue("is_agree_privacy_v10113"));
    }

    @Test
    public void agreeStoresConsentAndGoesOnAndALaterStartShowsNoDialog() {
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_enter).performClick();
        assertFalse(dialog.isShowing());
        AppContext app = AppContext.getInstance();
        assertEquals("yes", app.getStoredValue("is_agree_privacy_v10113"));
        // Agree writes yes in two places: the app's stored value and the CacheDao item under
        // MSXF_AGREEMENT_PRIVACY.
        assertEquals("yes", CacheDao.getInstance(app).getItem("MSXF_AGREEMENT_PRIVACY"));
        assertNotNull(shadowOf(start).getNextStartedActivity());

        AppStart later = Robolectric.buildActivity(AppStart.class).setup().get();
        // getLatestDialog still returns the first dialog, so the later start showed no dialog and
        // went straight on to its next screen.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertNotNull(shadowOf(later).getNextStartedActivity());
    }
}
