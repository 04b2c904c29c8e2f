/*
 * Gives the platform's default and default bold typefaces through one shared instance created when
 * the class loads. applyFont hands the regular typeface to ViewUtils.applyFont for a whole view
 * group.
 */
package utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;

/**
 * The app's typefaces: bold for titles, regular for text.
 */
public class FontUtils {
    private static final FontUtils instance = new FontUtils();

    public static FontUtils getInstance(Context context) {
        return instance;
    }

    public Typeface getBoldTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    public Typeface getRegularTypeface() {
        return Typeface.DEFAULT;
    }

    public static void applyFont(Context context, ViewGroup group) {
        ViewUtils.applyFont(group, getInstance(context).getRegularTypeface());
    }
}
