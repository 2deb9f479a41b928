// Stand-in for the com.msxf.macohud progress HUD (not served by any reachable registry): a small
// dialog with a spinner and a status text (w), or a success / failure / plain / info message
// (u / s / v / t) that dismisses itself after the delay set by p. d and c dismiss it; the
// listener set by r runs whenever it goes away.
package com.msxf.macohud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD {

    /** Clear: touches behind the HUD are blocked and the background is not dimmed. */
    public enum SVProgressHUDMaskType {
        Clear
    }

    public interface OnDismissListener {
        void onDismiss(SVProgressHUD hud);
    }

    private static final long DEFAULT_DELAY_MS = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoDismiss = this::d;
    private final Dialog dialog;
    private final ProgressBar spinner;
    private final TextView statusView;
    private OnDismissListener dismissListener;
    private long delayMs;

    public SVProgressHUD(Context context) {
        spinner = new ProgressBar(context);
        statusView = new TextView(context);
        statusView.setTextColor(Color.WHITE);
        statusView.setGravity(Gravity.CENTER);
        statusView.setCompoundDrawablePadding(16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);
        layout.setBackgroundColor(0xCC000000);
        layout.addView(spinner);
        layout.addView(statusView);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(d -> {
            handler.removeCallbacks(autoDismiss);
            if (dismissListener != null) {
                dismissListener.onDismiss(this);
            }
        });
    }

    /** Sets the listener that runs whenever the HUD goes away. */
    public void r(OnDismissListener listener) {
        dismissListener = listener;
    }

    /** Sets how long a message stays up, in ms; 0 means the default. */
    public void p(long ms) {
        delayMs = ms;
    }

    /** Shows a spinner with a status text until dismissed. */
    public void w(String status, SVProgressHUDMaskType maskType) {
        handler.removeCallbacks(autoDismiss);
        show(status, true, 0, maskType);
    }

    /** Shows a success message. */
    public void u(String message, SVProgressHUDMaskType maskType) {
        showMessage(message, android.R.drawable.checkbox_on_background, maskType);
    }

    /** Shows a failure message. */
    public void s(String message, SVProgressHUDMaskType maskType) {
        showMessage(message, android.R.drawable.ic_delete, maskType);
    }

    /** Shows a plain message. */
    public void v(String message, SVProgressHUDMaskType maskType) {
        showMessage(message, 0, maskType);
    }

    /** Shows an info message. */
    public void t(String message, SVProgressHUDMaskType maskType) {
        showMessage(message, android.R.drawable.ic_dialog_info, maskType);
    }

    public void d() {
        handler.removeCallbacks(autoDismiss);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void c() {
        d();
    }

    private void showMessage(String message, int iconRes, SVProgressHUDMaskType maskType) {
        handler.removeCallbacks(autoDismiss);
        show(message, false, iconRes, maskType);
        handler.postDelayed(autoDismiss, delayMs > 0 ? delayMs : DEFAULT_DELAY_MS);
    }

    private void show(String text, boolean withSpinner, int iconRes, SVProgressHUDMaskType maskType) {
        spinner.setVisibility(withSpinner ? View.VISIBLE : View.GONE);
        statusView.setText(text);
        statusView.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (maskType == SVProgressHUDMaskType.Clear) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
    }
}
