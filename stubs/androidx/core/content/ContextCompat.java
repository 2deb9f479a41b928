// Stand-in for androidx.core's ContextCompat (Google's repository is not reachable here): the
// platform calls it wraps.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

public class ContextCompat {

    public static void startActivity(Context context, Intent intent, Bundle options) {
        context.startActivity(intent, options);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
