/*
 * Serves a web page's file inputs and JavaScript dialogs. onShowFileChooser stores the page's
 * callback in FileChooserState and shows a popup. The camera and album choices launch activities
 * with codes 5173 and 5175, or first ask for permissions under code 6000. The hosting activity is
 * expected to forward results to onActivityResult, which fills FileChooserState.fileUris and
 * answers the page through deliverFileChooserResult; that method clears the callback after one
 * answer, so later calls in the same flow do nothing. Alerts become toasts, confirms become
 * dialogs and console messages go to the app log.
 */
package com.dratara.app.xgapp.ui.web;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.common.BitmapUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.PopupWindowHelper;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.permission.PermissionActivity;
import com.dratara.app.xgapp.permission.PermissionChecker;

import java.io.File;

public class ChromeWebClient extends WebChromeClient {
    private String tag = "MyChromeWebClient";
    private Context context;
    private Activity activity;
    /**
     * Application context used to show alert toasts.
     */
    private AppContext appContext = AppContext.getInstance();

    public ChromeWebClient(Context context, Activity activity) {
        super();
        this.context = context;
        this.activity = activity;
    }

    /**
     *  拍照、相册及文件选择回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results that arrive with no chooser pending are ignored; each path below sets fileUris
        // and then calls deliverFileChooserResult.
        if (FileChooserState.filePathCallback != null) {
            switch (requestCode) {
                // The photo is read back from cameraUri, which openCamera set before launching the
                // capture; the result intent is not used here.
                case 5173:      // 拍照
                    try {
                        Bitmap bitmap = BitmapUtils.decodeBitmapSafely(FileChooserState.cameraUri, context);
                        if(bitmap != null){
                            // Images wider than 50 pixels are saved again through
                            // BitmapUtils.saveBitmapToUri and that new URI is sent; a
                            // 40-pixel-wide image is sent as the original camera URI.
                            if (bitmap.getWidth() > 50) {
                                FileChooserState.fileUris = new Uri[]{BitmapUtils.saveBitmapToUri(context, bitmap)};
                            } else {
                                FileChooserState.fileUris = new Uri[]{FileChooserState.cameraUri};
                            }
                            deliverFileChooserResult();
                        } else {        // 图片无法解码，按取消回答
                            FileChooserState.fileUris = null;
                            deliverFileChooserResult();
                        }
                    } catch (Exception e) {
                        FileChooserState.fileUris = null;
                        deliverFileChooserResult();
                        LogUtils.logWithTag(tag, "相机拍照 回调 Exception");
                        e.printStackTrace();
                    }
                    break;

                // Code 5174 always answers with no files.
                case 5174:
                    FileChooserState.fileUris = null;
                    deliverFileChooserResult();
                    break;

                case 5175:      // 相册
                    // A null intent skips this case; the cancel check below still answers a
                    // cancelled pick.
                    if (data != null){
                        try {
                            Uri pickUri = data.getData();
                            Bitmap bitmapAlbum = BitmapUtils.decodeBitmapSafely(pickUri, context);
                            if(bitmapAlbum != null){
                                if (bitmapAlbum.getWidth() > 50) {
                                    FileChooserState.fileUris = new Uri[]{BitmapUtils.saveBitmapToUri(context, bitmapAlbum)};
                                } else {
                                    FileChooserState.fileUris = new Uri[]{pickUri};
                                }
                                deliverFileChooserResult();
                            } else {        // 图片无法解码，按取消回答
                                FileChooserState.fileUris = null;
                                deliverFileChooserResult();
                            }
                        } catch (Exception e) {
                            FileChooserState.fileUris = null;
                            deliverFileChooserResult();
                            LogUtils.logWithTag(tag, "打开相册 回调 Exception");
                            e.printStackTrace();
                        }
                    }
                    break;

                case 5176:      // 文件选择
                    handleFileResult(requestCode, resultCode, data);
                    break;
            }

            // Covers cancellation for every code; if a case above already answered, the callback
            // is null and this call returns at once.
            if(resultCode == Activity.RESULT_CANCELED){
                FileChooserState.fileUris = null;
                deliverFileChooserResult();
            }
        }
    }

    private void handleFileResult(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;
        // Any other request code or result code leaves results null, which tells the page nothing
        // was chosen.
        if ((requestCode == 5176) && (resultCode == Activity.RESULT_OK)) {
            // No intent at all is treated as a camera capture into cameraUri.
            if (data == null) {
                results = new Uri[]{FileChooserState.cameraUri};
            } else {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Multiple selections arrive as ClipData, and each item's URI fills one slot in
                // order.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                // A data string, when present, replaces the clip list with its single URI.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }

                // If neither source gave a URI, the camera target is used.
                if (results == null){
                    results = new Uri[]{FileChooserState.cameraUri};
                }
            }
        }
        FileChooserState.fileUris = results;
        deliverFileChooserResult();
    }

    /**
     * Every permission request uses code 6000; the capture or pick itself is not started in this
     * call.
     */
    public void requestPermissions(String[] permissions) {
        PermissionActivity.startPermissionRequest(activity, 6000, permissions);
    }

    /**
     * Hands fileUris, or null meaning nothing chosen, to the pending callback once, then clears
     * it; with no pending callback it does nothing.
     */
    public void deliverFileChooserResult() {
        if (FileChooserState.filePathCallback == null){
            return;
        }
        if (FileChooserState.fileUris != null) {
            FileChooserState.filePathCallback.onReceiveValue(FileChooserState.fileUris);
        } else {
            FileChooserState.filePathCallback.onReceiveValue(null);
        }
        // Clearing makes every later call a no-op until onShowFileChooser stores a new callback.
        FileChooserState.filePathCallback = null;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The message text and its source line go to the app log; returning true below tells the
        // WebView the message is handled.
        String message = consoleMessage.message() + " line:" +  consoleMessage.lineNumber();
        LogUtils.logWithTag(tag, message);
        return true;        //忽略Console 日志
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The alert is answered at once so the script continues, and the message is shown as a
        // toast through the application context instead of a dialog.
        result.cancel();
        UiUtils.showToast(appContext, message);
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // OK confirms, while Cancel and the cancel listener reject, so each way of closing the
        // dialog answers the page's confirm exactly once.
        new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle("Confirm").setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        }).setOnCancelListener(dialog -> result.cancel())      // 返回键关闭也要回答页面
                .create().show();
        // Returning true tells the WebView that this client shows the dialog and will answer
        // result itself.
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        // A callback still pending from an earlier chooser is answered with null first, so that
        // earlier request is closed before the new one replaces it.
        if (FileChooserState.filePathCallback != null) {
            FileChooserState.filePathCallback.onReceiveValue(null);
            FileChooserState.filePathCallback = null;
        }
        FileChooserState.filePathCallback = valueCallback;
        showUploadPopup();
        // Returning true tells the WebView that valueCallback will be answered later, by
        // deliverFileChooserResult.
        return true;
    }

    /**
     * Shows the picker popup at the bottom of the screen. Camera and album dismiss it and then
     * launch their flow, while cancel dismisses it and answers the page with no files.
     */
    private void showUploadPopup(){
        final PopupWindowHelper popupWindow = new PopupWindowHelper.Builder()
                .setContext(context)
                .setLayout(R.layout.popup_upload_pic)
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setFocusable(true)
                .setOutsideTouchable(true)
                .setBackgroundAlpha(activity, 0.7f)
                .build()
                .showAtLocation(R.layout.work, Gravity.BOTTOM, 0, 0);
        View cameraView = popupWindow.getView(R.id.pop_camera);
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                openCamera();
            }
        });
        View albumView = popupWindow.getView(R.id.pop_album);
        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                openAlbum();
            }
        });
        View cancelView = popupWindow.getView(R.id.pop_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                FileChooserState.fileUris = null;
                deliverFileChooserResult();
            }
        });
    }

    private void openCamera(){
        // Each capture goes to a new .jpg named by the current time in the app's external "camera"
        // folder, so earlier photos are not overwritten.
        final String photoPath = context.getExternalFilesDir("camera") + File.separator + System.currentTimeMillis() + ".jpg";
        final File photoFile = new File(photoPath);
        // Stored before the permission check so that onActivityResult and handleFileResult can
        // read it when the capture result comes back.
        FileChooserState.cameraUri = BitmapUtils.getFileUri(context, photoFile);

        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // If any of the three permissions is denied, only the permission request starts and no
        // capture is launched in this call.
        if (new PermissionChecker(context).hasDeniedPermission(permissions)) {
            requestPermissions(permissions);
        } else {
            // The photo is written to cameraUri and the result returns to onActivityResult with
            // code 5173.
            BitmapUtils.captureImage(activity, FileChooserState.cameraUri, 5173);
        }
    }

    private void openAlbum(){
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        if (new PermissionChecker(context).hasDeniedPermission(permissions)) {
            requestPermissions(permissions);
        } else {
            // The result returns to onActivityResult with code 5175, with the picked image in the
            // intent's data.
            BitmapUtils.pickImage(activity, 5175);
        }
    }
}
