// Stand-in for Google Sign-In's GoogleSignIn (Play services are not reachable here): signs nobody
// in, so the result of a sign-in intent is a failed task (ApiException).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    /** The status code of a sign-in that did not happen (cancelled). */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Ignores the intent and always fails with 12501; the real method reads the signed-in
        // account from the intent.
        return new Task<>(null, new ApiException(SIGN_IN_CANCELLED, "No Google sign-in service here"));
    }
}
