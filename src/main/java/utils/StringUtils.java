/*
 * Small static text helpers: cleaning user or resource text, turning map positions, distances and
 * durations into display strings, and reading ids that may arrive as decimals. The methods share
 * no state and can be called in any order. The one exception is formatPosition, which depends on
 * the projection that MapView holds.
 */
package utils;

import com.carto.core.MapPos;

import org.zenvevex.carto.map.android.view.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

public class StringUtils {
    public static boolean isNotEmpty(String text) {
        // Null and whitespace-only text both count as empty. trim runs only after the null check,
        // so null never reaches it.
        return text != null && !text.trim().isEmpty();
    }

    /**
     * Persian and Arabic digits become ASCII digits.
     */
    public static String normalize(String text) {
        StringBuilder result = new StringBuilder(text);
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            // Each digit range is contiguous, so the offset from its zero is the digit's value:
            // U+06F5 minus U+06F0 is 5, written back as '5'. Every other char is left as it is.
            if (c >= '\u06f0' && c <= '\u06f9')
                result.setCharAt(i, (char) ('0' + c - '\u06f0'));
            else if (c >= '\u0660' && c <= '\u0669')
                result.setCharAt(i, (char) ('0' + c - '\u0660'));
        }
        return result.toString();
    }

    /**
     * A map position as "latitude, longitude" in degrees.
     */
    public static String formatPosition(MapPos pos) {
        MapPos wgs = MapView.projection.toWgs84(pos);
        // The projection's Y is latitude and X is longitude, so they are swapped to put latitude
        // first. Locale.US keeps ASCII digits and a dot as the decimal sign whatever the device
        // locale is.
        return String.format(Locale.US, "%.6f, %.6f", wgs.getY(), wgs.getX());
    }

    /**
     * The web addresses in the text.
     */
    public static List<String> extractLinks(String text) {
        List<String> links = new ArrayList<>();
        Matcher matcher = Pattern.compile("https?://[^\\s<>\"']+").matcher(text);
        while (matcher.find())
            links.add(matcher.group());
        return links;
    }

    /**
     * The whole raw resource as UTF-8 text.
     */
    public static String readRawResource(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so the single token is the
            // whole stream. A resource with no content has no token and yields the fallback
            // instead.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (java.io.IOException e) {
            // Scanner keeps its own read errors to itself, so this catch serves the IOException
            // that closing the stream can throw, rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A line's id as a number, read from its text (such as "12" or "12.0"); 0 when it is none.
     */
    public static int toIntId(String text) {
        try {
            // Parsing as a double accepts "12.0", and the cast then truncates toward zero, so
            // "12.9" gives 12. Text that is not a number, and null, give 0.
            return (int) Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * A line's id as text, without a decimal part.
     */
    public static String toStringId(String text) {
        return String.valueOf(toIntId(text));
    }

    /**
     * A distance in metres, in metres under a kilometre and in kilometres from there.
     */
    public static String formatDistance(double metres) {
        if (metres < 1000)
            return String.format(Locale.US, "%d متر", Math.round(metres));
        return String.format(Locale.US, "%.1f کیلومتر", metres / 1000);
    }

    /**
     * A short key made from the text.
     */
    public static String hash(String text) {
        // String.hashCode in hex: "a" hashes to 97 and gives "61", and a negative hash prints as
        // eight hex digits of its two's complement. Different texts can share a key.
        return Integer.toHexString(text.hashCode());
    }

    /**
     * A duration in seconds as minutes, or hours and minutes from an hour on.
     */
    public static String formatTime(long seconds) {
        // Adding 59 before dividing rounds any part of a minute up: 61 s gives 2 minutes. 3600 s
        // gives 60 minutes, which takes the hours form with 1 hour and 0 minutes.
        long minutes = (seconds + 59) / 60;
        if (minutes < 60)
            return String.format(Locale.US, "%d دقیقه", minutes);
        return String.format(Locale.US, "%d ساعت %d دقیقه", minutes / 60, minutes % 60);
    }
}
