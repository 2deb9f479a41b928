// Stand-in for androidx.core's ActivityCompat (Google's repository is not reachable here): the
// platform calls it wraps.
package androidx.core.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Needs API 23, unlike ActivityCompat, which also answers older systems.
        activity.requestPermissions(permissions, requestCode);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        activity.startActivityForResult(intent, requestCode, options);
    }
}
