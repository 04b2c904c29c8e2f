/*
 * Turns a time in milliseconds into text relative to now through DateUtils. It also computes
 * today's Solar Hijri date from the device calendar using integer arithmetic only.
 */
package format;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * A time as how long ago it was, such as "5 minutes ago".
 */
public class RelativeTimeFormatter {
    private final long time;

    public RelativeTimeFormatter(long time) {
        this.time = time;
    }

    public String format() {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Today's Solar Hijri date, yyyy/mm/dd.
     */
    public static String getCurrentDate() {
        Calendar today = Calendar.getInstance();
        int gregorianYear = today.get(Calendar.YEAR), gregorianMonth = today.get(Calendar.MONTH);
        // Calendar.MONTH counts from 0, so a month past 1 is after February, and the current
        // year's possible leap day is already behind.
        int leapDayYear = gregorianMonth > 1 ? gregorianYear + 1 : gregorianYear;
        int days = 355666 + 365 * gregorianYear + (leapDayYear + 3) / 4 - (leapDayYear + 99) / 100 + (leapDayYear + 399) / 400 + today.get(Calendar.DAY_OF_MONTH)
                + new int[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334}[gregorianMonth];
        int year = -1595 + 33 * (days / 12053);
        days %= 12053;
        year += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            year += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first 186 days of the year fall in 31-day months and the rest in 30-day months; for
        // example, days 200 gives month 7 + 14 / 30 = 7 and day 1 + 14 % 30 = 15.
        int month = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int day = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }
}
