package account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's account, kept in the preferences "account": user_id (0 when no one is
 * signed in) and user_level.
 */
public class SettingsManager {
    private final SharedPreferences preferences;

    private SettingsManager(Context context) {
        preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static SettingsManager getInstance(Context context) {
        return new SettingsManager(context.getApplicationContext());
    }

    public int getUserId() {
        return preferences.getInt("user_id", 0);
    }

    public int getUserLevel() {
        return preferences.getInt("user_level", 0);
    }
}
