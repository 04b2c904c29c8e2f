package format;

import android.text.format.DateUtils;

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
}
