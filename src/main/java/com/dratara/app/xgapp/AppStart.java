/*
 * Splash screen that gates app entry on a stored privacy-consent flag. On first run it shows a
 * privacy dialog whose agree button stores the flag and continues, while exit just finishes.
 * startAppFlow may create a launcher shortcut, records app info, and loads a cached welcome ad. It
 * then routes to GuideActivity on first open, or to WorkActivity either at once or after the ad
 * delay. The resumed flag is shared by onPause, onResume and the delayed tryEnterWork, so the
 * timed jump to WorkActivity happens only while the screen is in the foreground.
 */
package com.dratara.app.xgapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.agree.PrivacyDialog;
import com.dratara.app.xgapp.agree.PrivacyPolicyActivity;
import com.dratara.app.xgapp.api.CacheStorage;
import com.dratara.app.xgapp.api.ImageCacheApi;
import com.dratara.app.xgapp.common.FileUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.storage.WellComDao;
import com.dratara.app.xgapp.update.AppCacheManager;
import com.dratara.app.xgapp.update.AppCoreManager;
import com.dratara.app.xgapp.ui.AloneWindowActivity;
import com.dratara.app.xgapp.ui.GuideActivity;
import com.dratara.app.xgapp.ui.WorkActivity;

/**
 * @menu 应用启动页面
 */
public class AppStart extends Activity {

    /**
     * Set true by onResume, or by tryEnterWork when the ad delay ends while the screen is paused;
     * cleared by onPause. When the delay ends during a pause, the next onResume sees true and
     * enters WorkActivity.
     */
    public boolean resumed = false;
    /**
     * Set by showWelcomeBack once ad data parses. startAppFlow uses it to pick the skip-button and
     * timed path over entering WorkActivity at once.
     */
    private boolean hasWelcomeAd = false;
    /**
     * Milliseconds the welcome ad stays up before tryEnterWork runs; the ad's showTime can replace
     * it.
     */
    private int adDelay = 5000;

    AppContext appContext = AppContext.getInstance();

    /**
     * Any non-empty stored value counts as consent. The key is only written by onAgreeClicked.
     */
    private void checkPrivacyAgreement() {
        String privacyAgreed = appContext.getStoredValue("is_agree_privacy_v10113");
        if (TextUtils.isEmpty(privacyAgreed)) {
            showPrivacyDialog();
        } else {
            startAppFlow();
        }
    }

    /**
     * Applies the current welcome-back item from WellComDao to adsRl: display time, full-screen
     * layout, background image and click link. Any exception is printed and swallowed, so a bad
     * item never stops startAppFlow.
     */
    private void showWelcomeBack(RelativeLayout adsRl) {
        try {
            String dirName = "wellcomeback";
            String AD_DIR = FileUtils.getCacheSubDir(this, dirName);
            String wellComData = WellComDao.getInstance(this).getCurrentItem();
            // Returning here leaves hasWelcomeAd false, so startAppFlow skips the ad and opens
            // WorkActivity directly.
            if (wellComData == null || StringUtils.isEmpty(wellComData)) {
                return;
            }

            JSONObject wellcomeData = JSON.parseObject(wellComData);
            if (wellcomeData == null || wellcomeData.isEmpty()) {
                return;
            }

            String showTime = wellcomeData.getString("showTime");
            if (StringUtils.isNotEmpty(showTime)) {
                // For example, showTime "3000" makes the later postDelayed wait 3000 ms instead of
                // 5000.
                adDelay = StringUtils.parseInt(showTime);
            }
            LogUtils.logWithTag("AppStart", "wellcomeData: " + wellComData);
            // Set before the layout steps below. If one of them throws, the ad path with skip
            // button and timer is still taken.
            hasWelcomeAd = true;

            String isFullScreen = wellcomeData.getString("isFull");
            // "1" hides the bottom bar and clears adsRl's margins so the image fills the screen.
            if (isFullScreen.equals("1")) {
                RelativeLayout bottomRl = findViewById(R.id.bottomRl);
                bottomRl.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adsRl.getLayoutParams());
                layoutParams.setMargins(0, 0, 0, 0);
                adsRl.setLayoutParams(layoutParams);
            }

            String fileName = wellcomeData.getString("fileName");
            String filePath = AD_DIR + fileName;
            // createFromPath gives null when the file is missing or can't be decoded, which leaves
            // adsRl with no background.
            Drawable bgDrawable = Drawable.createFromPath(filePath);
            adsRl.setBackground(bgDrawable);

            String linkUrl = wellcomeData.getString("linkUrl");
            String linkOpenType = wellcomeData.getString("linkOpenType");
            LogUtils.logWithTag("AppStart", "filePath: " + filePath);
            // The ad is clickable only when it carries a link; openLink picks browser or in-app
            // window from linkOpenType.
            if (StringUtils.isNotEmpty(linkUrl)) {
                adsRl.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LogUtils.logWithTag("AppStart", "openWellComBackUrlLink");
                        openLink(linkUrl, linkOpenType);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs two independent worker threads; nothing waits for them, so navigation goes on while
     * they run.
     */
    private void startBackgroundTasks() {
        if (!appContext.isNetworkConnected()) {
            return;
        }
        new Thread(() -> reportAppStart()).start();
        new Thread(() -> preloadCache()).start();
    }

    /**
     * Asks the launcher through the legacy install-shortcut broadcast to add an icon whose intent
     * relaunches this activity with ACTION_MAIN.
     */
    private void createShortcut() {
        Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        shortcutintent.putExtra("duplicate", false);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        Intent launchIntent = new Intent(this, getClass());
        launchIntent.setAction(Intent.ACTION_MAIN);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);

        sendBroadcast(shortcutintent);

        // Recorded right after sending, whatever the launcher does. startAppFlow checks this key
        // first, so later launches skip both the provider query and the broadcast.
        appContext.saveValue("shortcut_created", "yes");
    }

    /**
     * Looks for a row titled with the app name in the launcher2 favorites provider. A null cursor
     * or no row gives false.
     */
    private boolean hasShortcut() {
        boolean isInstallShortcut = false;
        final ContentResolver cr = getContentResolver();
        final String AUTHORITY = "com.android.launcher2.settings";
        final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
        Cursor cursor = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?",
                new String[]{getString(R.string.app_name)}, null);
        if (cursor != null && cursor.moveToFirst()) {
            isInstallShortcut = true;
            cursor.close();
        }
        return isInstallShortcut;
    }

    /**
     * Stores app name, version code and name, package and channel through appContext. The channel
     * comes from manifest metadata APP_POST_CHANNEL and falls back to "self" when empty.
     */
    private void saveAppInfo() {
        appContext.saveValue("appName", getString(R.string.app_name));
        PackageInfo packageInfo = appContext.getPackageInfo();
        appContext.saveValue("appVersionCode", String.valueOf(packageInfo.versionCode));
        appContext.saveValue("appVersionName", packageInfo.versionName);
        appContext.saveValue("appPackageName", packageInfo.packageName);
        String appChannelName = appContext.getApplicationInfo().metaData.getString("APP_POST_CHANNEL");
        if (TextUtils.isEmpty(appChannelName)) {
            appChannelName = "self";
        }
        appContext.saveValue("appChannelName", appChannelName);

        // Only raises AppCoreManager's current version to this value and never lowers a higher
        // stored one.
        int versionCode = 10113;
        if (versionCode > AppCoreManager.getInstance(this).getCurrentVersion()) {
            AppCoreManager.getInstance(this).setCurrentVersion(versionCode);
        }
    }

    /**
     * Runs after consent, from onCreate or from the agree button. The shortcut and app info are
     * handled before navigation so they happen on every path.
     */
    private void startAppFlow() {
        if (StringUtils.isEmpty(appContext.getStoredValue("shortcut_created"))
                && !hasShortcut()) {
            createShortcut();
        }
        saveAppInfo();
        RelativeLayout adsRl = findViewById(R.id.adsRl);
        showWelcomeBack(adsRl);

        // An empty first-open key sends the user to GuideActivity; this class never writes that
        // key itself.
        String isFirstOpen = appContext.getStoredValue("first_open_v10113");
        if (StringUtils.isEmpty(isFirstOpen)) {
            Intent intent = new Intent(AppStart.this, GuideActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            // Background downloads start only on a wifi connection.
            if (appContext.isNetworkConnected() && appContext.getNetworkType().equalsIgnoreCase("wifi")) {
                LogUtils.logWithTag("AppStart", "start createAsyncTaskBackGround");
                startBackgroundTasks();
            }

            LogUtils.logWithTag("AppStart", "start isUseWellComeBack: " + hasWelcomeAd);
            // Ad path: show the skip bar, where skipping goes straight to WorkActivity. Otherwise
            // tryEnterWork runs after adDelay.
            if (hasWelcomeAd) {
                LinearLayout adsSkipLayout = findViewById(R.id.adsSkip);
                adsSkipLayout.setVisibility(View.VISIBLE);

                Button skipBtn = findViewById(R.id.skip_btn);
                skipBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        goToWork();
                    }
                });

                // The Handler is made on the main thread, so tryEnterWork runs there after adDelay
                // ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryEnterWork();
                    }
                }, adDelay);
            }
            else {
                // No ad: hide the skip bar and leave at once.
                LinearLayout adsSkipLayout = findViewById(R.id.adsSkip);
                adsSkipLayout.setVisibility(View.GONE);
                goToWork();
            }
        }
    }

    private void goToWork() {
        Intent intent = new Intent(AppStart.this, WorkActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Enters WorkActivity only when resumed is true, i.e. the screen is in the foreground.
     * Otherwise it sets resumed so that onResume finishes the jump on return, e.g. after an ad
     * link opened a browser.
     */
    private void tryEnterWork() {
        if (resumed) {
            final Intent intent = new Intent(AppStart.this, WorkActivity.class);
            startActivity(intent);

            finish();
        } else {
            resumed = true;
        }
    }

    /**
     * Runs on a worker thread from startBackgroundTasks; an AppException from either download is
     * printed and the thread ends.
     */
    private void reportAppStart() {
        try {
            ImageCacheApi.cacheAppImages(appContext);
            ImageCacheApi.downloadWelcomeBackImages(appContext);
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on its own worker thread; any exception is printed so the thread ends quietly.
     */
    private void preloadCache() {
        try {
            AppCacheManager cacheManager = AppCacheManager.getInstance(appContext);
            cacheManager.cacheImages(30);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finishes without storing consent, so the dialog appears again on the next launch.
     */
    private void onExitClicked(PrivacyDialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * Stores consent in appContext, which checkPrivacyAgreement reads, and in CacheStorage with
     * the given third argument, then continues into the normal flow.
     */
    private void onAgreeClicked(PrivacyDialog dialog, View v) {
        dialog.dismiss();
        appContext.saveValue("is_agree_privacy_v10113", "yes");

        CacheStorage cacheStore = new CacheStorage(appContext);
        cacheStore.setItem("MSXF_AGREEMENT_PRIVACY", "yes", "31536000");
        startAppFlow();
    }

    /**
     * "browser" opens linkUrl with ACTION_VIEW. Any other type opens AloneWindowActivity with a
     * navigation-bar config and passes the type on as urlLoadType.
     */
    private void openLink(String linkUrl, String openType) {
        if (openType.equals("browser")) {
            Uri uri = Uri.parse(linkUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ContextCompat.startActivity(this, intent, null);
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isCreateNavigationBar", "yes");
            String config = JSON.toJSONString(jsonObject);

            Intent intent = new Intent(this, AloneWindowActivity.class);
            intent.putExtra("url", linkUrl);
            intent.putExtra("data", "");
            intent.putExtra("config", config);
            intent.putExtra("urlLoadType", openType);
            ContextCompat.startActivity(this, intent, null);
        }
    }

    /**
     * Builds the consent dialog. Two key phrases in the tips text are coloured, enlarged and made
     * tappable to open the terms and privacy pages, and the buttons are wired to exit or agree.
     */
    private void showPrivacyDialog() {
        PrivacyDialog privacyDialog = new PrivacyDialog(this);
        TextView tvPrivacyTips = privacyDialog.findViewById(R.id.tv_privacy_tips);
        TextView btnExit = privacyDialog.findViewById(R.id.btn_exit);
        TextView btnEnter = privacyDialog.findViewById(R.id.btn_enter);

        privacyDialog.show();

        String tips = getResources().getString(R.string.privacy_tips);
        String key1 = getResources().getString(R.string.privacy_tips_key1);
        String key2 = getResources().getString(R.string.privacy_tips_key2);

        int start1 = tips.indexOf(key1);
        int start2 = tips.indexOf(key2);

        // A phrase missing from the text gives -1; clamping to 0 keeps setSpan from failing and
        // puts that span at the start of the text instead.
        start1 = start1 >= 0 ? start1 : 0;
        start2 = start2 >= 0 ? start2 : 0;

        SpannableString spannedString = new SpannableString(tips);
        ForegroundColorSpan blueSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.colorBlue));
        ForegroundColorSpan blueSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.colorBlue));
        // setSpan end is exclusive: for a key found at 10 with length 4, the span covers
        // characters 10 to 13.
        spannedString.setSpan(blueSpan1, start1, start1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannedString.setSpan(blueSpan2, start2, start2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        AbsoluteSizeSpan sizeSpan1 = new AbsoluteSizeSpan(18,true);
        AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan(18,true);
        spannedString.setSpan(sizeSpan1, start1, start1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannedString.setSpan(sizeSpan2, start2, start2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Taps on the first phrase open PrivacyPolicyActivity with agreeType "terms";
        // updateDrawState removes the link underline.
        spannedString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AppStart.this, PrivacyPolicyActivity.class);
                intent.putExtra("agreeType", "terms");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, start1, start1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Same as above for the second phrase, with agreeType "privacy".
        spannedString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AppStart.this, PrivacyPolicyActivity.class);
                intent.putExtra("agreeType", "privacy");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, start2, start2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // LinkMovementMethod is what routes taps to the ClickableSpans. The transparent highlight
        // hides the tap highlight.
        tvPrivacyTips.setHighlightColor(Color.TRANSPARENT);
        tvPrivacyTips.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacyTips.setText(spannedString);

        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = privacyDialog.getWindow().getAttributes();
        // Dialog width is 80% of the display width, e.g. 1080 px gives 864.
        params.width = (int) (display.getWidth() * 0.8);
        privacyDialog.getWindow().setAttributes(params);

        btnExit.setOnClickListener(v -> onExitClicked(privacyDialog, v));

        btnEnter.setOnClickListener(v -> onAgreeClicked(privacyDialog, v));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_splash);

        checkPrivacyAgreement();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks the screen as hidden so a pending ad timer defers entry to onResume.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // True here only if the ad delay ended while paused, so entry happens now that the screen
        // is visible again.
        if (resumed) {
            tryEnterWork();
        }

        resumed = true;
    }
}
