/*
 * Static fields shared by the web clients: the pending chooser callback, its answer, the camera
 * target and a page-load flag.
 */
package com.dratara.app.xgapp.ui.web;

import android.net.Uri;
import android.webkit.ValueCallback;

public class FileChooserState {
    public static boolean pageFinished = false;
    public static Uri cameraUri;
    public static ValueCallback<Uri[]> filePathCallback;
    public static Uri[] fileUris;
}
