/*
 * Converts a time chosen in a picker dialog into an "HH:mm" string and hands it to a
 * single-argument callback.
 */
package com.velnonex.smartdict.profile;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public final class ReminderTimeListener implements TimePickerDialog.OnTimeSetListener {

    public final kotlin.jvm.functions.Function1 callback;

    public ReminderTimeListener(kotlin.jvm.functions.Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // The time is zero-padded to two digits each, in 24-hour form. For example, hour 7 and
        // minute 5 give "07:05", and hour 21 and minute 30 give "21:30".
        this.callback.invoke(String.format("%02d:%02d", hour, minute));
    }
}
