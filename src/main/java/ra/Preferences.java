/*
 * Reads and writes SharedPreferences, one private file per PrefGroup named after the enum
 * constant, so renaming a constant leaves its stored values behind.
 */
package ra;

import android.content.Context;
import android.content.SharedPreferences;

import na.PrefGroup;

/**
 * The app's preferences by group.
 */
public class Preferences {
    private final Context context;

    private Preferences(Context context) {
        this.context = context;
    }

    public static Preferences getInstance(Context context) {
        // Each call makes a new wrapper over the application context, so no activity is held.
        return new Preferences(context.getApplicationContext());
    }

    private SharedPreferences get(PrefGroup group) {
        return context.getSharedPreferences(group.name(), Context.MODE_PRIVATE);
    }

    public boolean getBoolean(PrefGroup group, String key, boolean defaultValue) {
        return get(group).getBoolean(key, defaultValue);
    }

    public String getString(PrefGroup group, String key, String defaultValue) {
        return get(group).getString(key, defaultValue);
    }

    /**
     * apply writes to disk in the background, while the new value can be read back at once.
     */
    public void putBoolean(PrefGroup group, String key, boolean value) {
        get(group).edit().putBoolean(key, value).apply();
    }

    public void putString(PrefGroup group, String key, String value) {
        get(group).edit().putString(key, value).apply();
    }
}
