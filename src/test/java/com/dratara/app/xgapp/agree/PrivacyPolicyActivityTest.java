/*
 * Starts PrivacyPolicyActivity once for each agreeType value, then checks the toolbar title and
 * the URL loaded into the WebView. The two arrays pair by index, so terms expects
 * privacy_page_terms_title and privacy expects privacy_page_priv_title, while both types load the
 * same asset page.
 */
package com.dratara.app.xgapp.agree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratara.app.xgapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The terms / privacy page takes its title from agreeType and loads the bundled page. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void titleFollowsAgreeTypeAndTheBundledPageLoads() {
        // types and titles must keep the same length and order, because the loop reads both with
        // one index.
        String[] types = {"terms", "privacy"};
        int[] titles = {R.string.privacy_page_terms_title, R.string.privacy_page_priv_title};
        for (int i = 0; i < types.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyPolicyActivity.class)
                    .putExtra("agreeType", types[i]);
            PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
            TextView title = page.findViewById(R.id.toolbar_title);
            assertEquals(page.getString(titles[i]), title.getText().toString());
            WebView web = page.findViewById(R.id.web_view_container);
            // getLastLoadedUrl reads what the shadow recorded; both types expect the same asset
            // page, so only the title tells them apart.
            assertEquals("file:///android_asset/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
        }
    }
}
