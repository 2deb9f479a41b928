/*
 * Runs a runtime permission request for a calling activity and reports the outcome through
 * setResult. Callers start it with startPermissionRequest, which stores the permission names under
 * "maco.permission"; onCreate refuses any launch without that extra. Each onResume checks the list
 * with PermissionChecker and either finishes at once or asks the system.
 * onRequestPermissionsResult then finishes on a full grant or shows a dialog that offers app
 * settings or giving up. shouldCheckPermission links the result callback to the onResume that
 * follows it.
 */
package com.dratara.app.xgapp.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.dratara.app.xgapp.R;

public class PermissionActivity extends Activity {

    // 权限检查器
    private PermissionChecker checker;

    // 是否需要在onResume中检查权限，权限被拒绝弹出对话框后置为false
    private boolean shouldCheckPermission;

    /**
     * 不存在未授予的权限，结束页面
     */
    private void finishAllGranted() {
        // A full grant is reported as RESULT_CANCELED, and giving up in the denial dialog reports
        // RESULT_FIRST_USER, so the caller tells the two outcomes apart by these codes.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }


    private String[] getPermissionsFromIntent() {
        // Returns null if the extra holds something other than a string array, because onCreate
        // checks only that the key is present.
        return getIntent().getStringArrayExtra("maco.permission");
    }


    //回调结果是否全部允许
    private boolean allGranted(int[] grantResults) {
        // An empty array passes the loop and counts as all granted, so an empty result array
        // finishes the page as a success.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void requestPermissions(String... permissions) {
        // The fixed code 6000 is the one onRequestPermissionsResult matches; a result with any
        // other code takes the denial branch.
        ActivityCompat.requestPermissions(this, permissions, 6000);
    }

    private void showPermissionDeniedDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.notifyTitle);
        builder.setMessage(R.string.notifyMsg);
        builder.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Giving up closes the page without checking the permissions again.
                setResult(Activity.RESULT_FIRST_USER);
                dialog.dismiss();
                finish();
            }
        });
        builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity stays open while settings is shown, and on return onResume checks
                // the list again, finishing or asking once more.
                openAppSettings();
            }
        });
        // Back presses and outside taps cannot close the dialog, so one of the two buttons has to
        // be chosen.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 由调用者启动此Activity
     */
    public static void startPermissionRequest(
            Activity activity,
            int requestCode,
            String... permission
    ) {
        Intent i = new Intent(activity, PermissionActivity.class);
        i.putExtra("maco.permission", permission);
        // requestCode is the caller's own code for this activity, separate from the fixed 6000
        // used for the system request.
        ActivityCompat.startActivityForResult(activity, i, requestCode, null);
    }


    private void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The "package:" URI opens the details page of this app itself.
        intent.setData(Uri.parse("package:" + getPackageName()));
        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_layout);
        if (getIntent() == null || !getIntent().hasExtra("maco.permission")) {
            throw new RuntimeException("当前Activity需要使用静态的StartActivityForResult方法启动");
        }
        this.checker = new PermissionChecker(PermissionActivity.this);
        this.shouldCheckPermission = true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Success needs both the matching code and no denied entry; anything else shows the denial
        // dialog.
        if (6000== requestCode && allGranted(grantResults)) {
            shouldCheckPermission = true;
            finishAllGranted();
        } else {
            // Set to false so the onResume that follows the system prompt skips one check instead
            // of prompting again under the dialog.
            shouldCheckPermission = false;
            showPermissionDeniedDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldCheckPermission) {
            String[] permissions = getPermissionsFromIntent();
            // For example, with two permissions where one is granted and one is not, the check
            // returns true and both names are requested again.
            if (this.checker.hasDeniedPermission(permissions)) {
                requestPermissions(permissions);
            } else {
                finishAllGranted();
            }
        } else {
            // 本次跳过检查，下次恢复时重新检查
            shouldCheckPermission = true;
        }
    }


}
