/*
 * Runs a one-shot Google sign-in that shows no UI of its own. onCreate builds sign-in options that
 * ask for an ID token, email and profile, then launches the sign-in intent at once under request
 * code 10011. The result comes back through onActivityResult, which turns the intent into a task
 * and hands it to handleSignInResult. On success the account fields are packed into an ordered
 * JSON object and cached under thirdLoginInfo for other code to read; on failure the error is
 * logged and a toast is shown.
 */
package com.dratara.app.xgapp.api.third;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.dratara.app.xgapp.common.DateUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.storage.CacheDao;

import java.util.Date;

public class ThirdGoogleActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the code used in onCreate are handled; any other request code leaves
        // the activity open.
        if (requestCode == 10011) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // This request code must match the check in onActivityResult.
        startActivityForResult(signInIntent, 10011);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the sign-in task failed, so only a completed
            // account reaches the lines below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String id = account.getId();
            String token = account.getIdToken();
            String name = account.getDisplayName();
            // No separate union ID exists here, so the account ID fills uid, openid and unionId,
            // and the ID token goes into the accessToken field.
            String unionId = id;
            String accessToken = token;
            // The expiration field records the current time in yyyy-MM-dd HH:mm:ss form, not a
            // time read from the token.
            String expiration = DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            String uid = id;
            String openid = id;
            String iconurl = "";
            String gender = "";
            String originalResponse = "";

            // The true argument makes fastjson keep insertion order, so the serialized keys follow
            // the order in which they are put.
            com.alibaba.fastjson.JSONObject loginInfo = new com.alibaba.fastjson.JSONObject(true);
            loginInfo.put("uid", uid);
            loginInfo.put("openid", openid);
            loginInfo.put("unionId", unionId);
            loginInfo.put("accessToken", accessToken);
            loginInfo.put("expiration", expiration);

            loginInfo.put("name", name);
            loginInfo.put("iconurl", iconurl);
            loginInfo.put("gender", gender);
            loginInfo.put("originalResponse", originalResponse);

            CacheDao cacheDao = CacheDao.getInstance(this);
            // Stored under the same key and with the same 5 * 60 = 300 third argument as the QQ
            // flow, so a reader can handle both results alike.
            cacheDao.setItem("thirdLoginInfo", loginInfo.toJSONString(), 5 * 60);
        } catch (ApiException e) {
            LogUtils.logWithTag("ThirdGoogleActivity", "signInResult:failed code=" + e.getStatusCode() + " Message: " + e.getMessage());

            UiUtils.showToast(this, "登陆失败，请重试");
        }

        // Reached after success and after ApiException alike, so the activity closes once a result
        // is processed.
        finish();
    }

}
