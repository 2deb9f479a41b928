// Stand-in for the com.msxf.macopicker time picker builder (not served by any reachable registry):
// a dialog with the platform's date picker (when year, month or day is asked for) and time picker
// (when hours or minutes are), bounded by start and end; OK calls onTimeSelect with the chosen
// date, Cancel calls the listener set by a.
package com.msxf.macopicker.b;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class a_2 {

    public interface OnTimeSelect {
        void onTimeSelect(Date date, View v);
    }

    private final Context context;
    private final OnTimeSelect onTimeSelect;
    private String title;
    private boolean[] type = new boolean[] { true, true, true, false, false, false };
    private Calendar start;
    private Calendar end;
    private Calendar current = Calendar.getInstance();
    private View.OnClickListener cancelListener;
    private AlertDialog dialog;

    public a_2(Context context, OnTimeSelect onTimeSelect) {
        this.context = context;
        this.onTimeSelect = onTimeSelect;
    }

    /** Title. */
    public a_2 e(String title) {
        this.title = title;
        return this;
    }

    /** Which of year, month, day, hours, minutes, seconds are picked. */
    public a_2 f(boolean[] type) {
        this.type = type;
        return this;
    }

    /** Range. */
    public a_2 d(Calendar start, Calendar end) {
        this.start = start;
        this.end = end;
        return this;
    }

    /** Initial date. */
    public a_2 c(Calendar current) {
        this.current = current;
        return this;
    }

    /** Runs when the picker is cancelled. */
    public a_2 a(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    /** Builds the picker. */
    public a_2 b() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        DatePicker datePicker = new DatePicker(context);
        datePicker.updateDate(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
        if (start != null) {
            datePicker.setMinDate(start.getTimeInMillis());
        }
        if (end != null) {
            datePicker.setMaxDate(end.getTimeInMillis());
        }
        if (type[0] || type[1] || type[2]) {
            layout.addView(datePicker);
        }

        TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setHour(current.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(current.get(Calendar.MINUTE));
        if (type[3] || type[4]) {
            layout.addView(timePicker);
        }

        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    Calendar chosen = Calendar.getInstance();
                    chosen.clear();
                    chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            timePicker.getHour(), timePicker.getMinute());
                    if (start != null && chosen.before(start)) {
                        chosen = start;
                    } else if (end != null && chosen.after(end)) {
                        chosen = end;
                    }
                    onTimeSelect.onTimeSelect(chosen.getTime(), layout);
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    if (cancelListener != null) {
                        cancelListener.onClick(layout);
                    }
                })
                .create();
        return this;
    }

    /** Shows the picker. */
    public void t() {
        dialog.show();
    }
}
