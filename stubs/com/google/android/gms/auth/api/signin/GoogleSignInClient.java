// Stand-in for Google Sign-In's GoogleSignInClient (Play services are not reachable here): its
// sign-in intent names the sign-in action, which nothing here answers with an account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
