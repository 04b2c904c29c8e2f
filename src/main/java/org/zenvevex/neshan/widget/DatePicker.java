/*
 * Shows three NumberPicker wheels side by side for a Solar Hijri year, month and day, starting at
 * RelativeTimeFormatter's current date, and reads them back as a formatted string. One change
 * listener on the year and month wheels recomputes the day wheel's maximum through getDaysInMonth,
 * so the day range follows the chosen month.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

import format.RelativeTimeFormatter;

/**
 * A Solar Hijri date picker: year, month and day wheels, from 1300/01/01 to today, set to today.
 */
public class DatePicker extends LinearLayout {
    private final NumberPicker yearPicker, monthPicker, dayPicker;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Expects the current date as year, month and day separated by slashes; the parts give
        // each wheel's start value, and the year also caps the year wheel.
        String[] today = RelativeTimeFormatter.getCurrentDate().split("/");
        yearPicker = addPicker(1300, Integer.parseInt(today[0]), Integer.parseInt(today[0]));
        monthPicker = addPicker(1, 12, Integer.parseInt(today[1]));
        dayPicker = addPicker(1, 31, Integer.parseInt(today[2]));
        // The day wheel gets no listener, as the day never changes the month's length;
        // NumberPicker keeps its value inside the lowered maximum.
        NumberPicker.OnValueChangeListener listener = (picker, oldValue, newValue) -> dayPicker.setMaxValue(getDaysInMonth());
        yearPicker.setOnValueChangedListener(listener);
        monthPicker.setOnValueChangedListener(listener);
        // Runs only after all three wheels exist, because getDaysInMonth reads the month and year
        // wheels; until then the day wheel allows 31.
        dayPicker.setMaxValue(getDaysInMonth());
    }

    private NumberPicker addPicker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /**
     * The first six months have 31 days, the next five 30, the last 29, or 30 in a leap year.
     */
    private int getDaysInMonth() {
        int month = monthPicker.getValue();
        // Example for month 12: in 1403, 25 × 1403 + 11 = 35086, which leaves 7 by 33, below 8, so
        // 30 days; in 1402 it leaves 15, so 29.
        return month <= 6 ? 31 : month <= 11 || (25 * yearPicker.getValue() + 11) % 33 < 8 ? 30 : 29;
    }

    /**
     * The picked date in the pattern, where yyyy is the year, mm the month and dd the day.
     */
    public String getFormattedDate(String pattern) {
        // Locale.US keeps the digits ASCII whatever the device locale; 1402/7/5 with the pattern
        // yyyy/mm/dd gives 1402/07/05.
        return pattern.replace("yyyy", String.format(Locale.US, "%04d", yearPicker.getValue()))
                .replace("mm", String.format(Locale.US, "%02d", monthPicker.getValue()))
                .replace("dd", String.format(Locale.US, "%02d", dayPicker.getValue()));
    }
}
