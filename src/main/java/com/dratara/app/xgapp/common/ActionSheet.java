/*
 * Collects title, message, cancel text, items and a listener through setters; showSheet then
 * builds a fresh dialog from them on every call, so setter calls made afterwards affect only the
 * next sheet. The view tree is a vertical LinearLayout of TextViews on a light-grey ground, and
 * the white rows are spaced so the ground shows between them as dividers. Item rows dismiss the
 * dialog, while the cancel row cancels it, so the single cancel listener covers the cancel row,
 * the back key and outside touches alike.
 */
package com.dratara.app.xgapp.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A bottom sheet built in code: an optional title and message, one row per item, and a cancel
 * row below them. A row click reports the item's index (from 0); the cancel row, the back key and,
 * when allowed, a touch outside report onCancel.
 */
public class ActionSheet {

    public interface ActionSheetListener {
        void onCancel();

        void onItemClick(int index);
    }

    private final Context context;
    /**
     * Read once at construction, and dp() multiplies by it, so every size in the sheet scales with
     * this value.
     */
    private final float density;
    private String titleText;
    private String messageText;
    private String cancelText = "取消";
    private JSONArray items = new JSONArray();
    private ActionSheetListener listener;
    private boolean cancelableOutside = true;

    public ActionSheet(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    /**
     * An item is a label, or an object whose "title" is the label.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }

    public void setListener(ActionSheetListener listener) {
        this.listener = listener;
    }

    public void setCancelableOutside(boolean cancelableOutside) {
        this.cancelableOutside = cancelableOutside;
    }

    public void showSheet() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#F2F2F2"));

        // StringUtils.isEmpty treats null and "" alike, so an unset title or message adds no view
        // at all.
        if (!StringUtils.isEmpty(titleText)) {
            root.addView(createText(titleText, 14, Color.parseColor("#888888")));
        }
        if (!StringUtils.isEmpty(messageText)) {
            root.addView(createText(messageText, 13, Color.parseColor("#AAAAAA")));
        }
        // Items are read at show time; an empty array yields a sheet with only the optional header
        // views and the cancel row.
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // A JSONObject without "title" gives a null label; any other element, such as a
            // number, shows as its String.valueOf text.
            String label = item instanceof JSONObject ? ((JSONObject) item).getString("title") : String.valueOf(item);
            TextView row = createRow(label);
            // Copied to a final local so each click lambda keeps its own row's index rather than
            // reading the loop variable.
            final int index = i;
            row.setOnClickListener(v -> {
                // dismiss() rather than cancel(), so an item click never also fires onCancel.
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(index);
                }
            });
            root.addView(row);
        }

        // createRow has already set LinearLayout.LayoutParams, so the cast on the next line holds;
        // the cancel row's 8dp top margin sets it apart from the 1px item gaps.
        TextView cancelRow = createRow(cancelText);
        ((LinearLayout.LayoutParams) cancelRow.getLayoutParams()).topMargin = dp(8);
        // cancel() runs the OnCancelListener set below, so the cancel row reports through onCancel
        // just like the back key.
        cancelRow.setOnClickListener(v -> dialog.cancel());
        root.addView(cancelRow);

        dialog.setOnCancelListener(d -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
        dialog.setCanceledOnTouchOutside(cancelableOutside);
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        // A transparent background replaces the default framed dialog background; with
        // MATCH_PARENT width and BOTTOM gravity, the sheet spans edge to edge at the screen
        // bottom.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private TextView createText(String text, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(dp(16), dp(10), dp(16), dp(10));
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private TextView createRow(String text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextSize(17);
        row.setTextColor(Color.parseColor("#333333"));
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        // 行与行之间留 1px 的缝，透出底色作分隔线
        lp.topMargin = 1;
        row.setLayoutParams(lp);
        row.setClickable(true);
        return row;
    }

    /**
     * Rounds to the nearest pixel. With density 2.75, dp(8) = (int)(22.0 + 0.5) = 22 and dp(50) =
     * (int)(137.5 + 0.5) = 138.
     */
    private int dp(int value) {
        return (int) (value * density + 0.5f);
    }
}
