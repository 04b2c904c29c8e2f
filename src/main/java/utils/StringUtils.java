package utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

public class StringUtils {
    public static boolean isNotEmpty(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * The whole raw resource as UTF-8 text.
     */
    public static String readRawResource(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
