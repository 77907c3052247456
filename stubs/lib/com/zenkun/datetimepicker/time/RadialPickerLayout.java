package com.zenkun.datetimepicker.time;

import android.content.Context;
import android.widget.TimePicker;

/*
 * Stand-in for the zenkun datetimepicker's RadialPickerLayout (no registry serves that library): the
 * clock face of TimePickerDialog, here Android's own TimePicker, which TimePickerDialog hands to its
 * listener with the time picked.
 */
public class RadialPickerLayout extends TimePicker {

    public RadialPickerLayout(Context context) {
        super(context);
    }
}
