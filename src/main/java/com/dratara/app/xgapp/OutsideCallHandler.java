/*
 * Turns an incoming Uri into navigation based on its query parameter "action", compared without
 * regard to case. openChapter, which needs both bookId and chapterId, opens ReadChapterActivity on
 * "/book/{bookId}/read/{chapterId}". openBook, openComic, openRadio and openShare open
 * AloneWindowActivity on "/book/", "/comic/", "/radio/" or "/share/" followed by the matching id.
 * For example, "?action=openComic&comicId=42" opens "/comic/42". An empty action, an unknown
 * action or a missing id does nothing, and any exception is printed and swallowed.
 */
package com.dratara.app.xgapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.ui.AloneWindowActivity;
import com.dratara.app.xgapp.ui.ReadChapterActivity;

public class OutsideCallHandler {

    /**
     * Must be an Activity: the start methods add no FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;
    private final String tag = "AppOutsideCall";

    public OutsideCallHandler(Context context) {
        this.context = context;
    }

    /**
     * Opens route in AloneWindowActivity with a config that turns on the navigation bar.
     */
    private void openAloneWindow(String route, String data) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isCreateNavigationBar", "yes");

        String config = JSON.toJSONString(jsonObject);
        Intent intent = new Intent(context, AloneWindowActivity.class);
        intent.putExtra("url", route);
        intent.putExtra("data", data);
        intent.putExtra("config", config);
        ContextCompat.startActivity(context, intent, null);
    }

    /**
     * Opens the chapter reader with an empty data and config.
     */
    private void openReadChapter(String bookId, String chapterId) {
        String route = "/book/" + bookId + "/read/" + chapterId;

        Intent intent = new Intent(context, ReadChapterActivity.class);
        intent.putExtra("url", route);
        intent.putExtra("data", "");
        intent.putExtra("config", "");
        ContextCompat.startActivity(context, intent, null);
    }

    public void handleUri(Uri requestUri) {
        try {
            String actionName = requestUri.getQueryParameter("action");
            if (StringUtils.isNotEmpty(actionName)) {
                String pageName;
                // openBook and openChapter share the bookId check; an empty bookId stops both.
                if (actionName.equalsIgnoreCase("openBook") ||
                        actionName.equalsIgnoreCase("openChapter")
                ) {
                    String bookId = requestUri.getQueryParameter("bookId");
                    if (StringUtils.isEmpty(bookId)) {
                        return;
                    }
                    // openChapter always returns here and opens nothing unless chapterId is
                    // present.
                    if (actionName.equalsIgnoreCase("openChapter")) {
                        String chapterId = requestUri.getQueryParameter("chapterId");
                        if (StringUtils.isNotEmpty(chapterId)) {
                            openReadChapter(bookId, chapterId);
                        }
                        return;
                    }

                    // Only openBook can reach this point, since openChapter has already returned.
                    if (actionName.equalsIgnoreCase("openBook")) {
                        pageName = "/book/" + bookId;
                    }
                    else {
                        return;
                    }
                }
                else if (actionName.equalsIgnoreCase("openComic")) {
                    String comicId = requestUri.getQueryParameter("comicId");
                    if (StringUtils.isEmpty(comicId)) {
                        return;
                    }

                    pageName = "/comic/" + comicId;
                }
                else if (actionName.equalsIgnoreCase("openRadio")) {
                    String radioId = requestUri.getQueryParameter("radioId");
                    if (StringUtils.isEmpty(radioId)) {
                        return;
                    }

                    pageName = "/radio/" + radioId;
                }
                else if (actionName.equalsIgnoreCase("openShare")) {
                    String shareId = requestUri.getQueryParameter("shareId");
                    if (StringUtils.isEmpty(shareId)) {
                        return;
                    }

                    pageName = "/share/" + shareId;
                }
                else {
                    return;
                }
                // Reached only when one of the branches above set pageName; every other path has
                // returned.
                openAloneWindow(pageName, "");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
