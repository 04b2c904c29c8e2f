/*
 * Wraps the "account" preferences file: getters read single keys with fixed defaults, signIn
 * writes the whole server answer in one edit and signOut wipes it. getInstance builds a fresh
 * wrapper over the application context on each call, so all instances read and write the same file
 * and keep no state of their own.
 */
package account;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

/**
 * The signed-in user's account, kept in the preferences "account": user_id (-1 when no one is
 * signed in), user_level, name, level_title, token and key for the server, needs_password and
 * whereis (the where-is access), as the server's sign-in answer gives them.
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
        return preferences.getInt("user_id", -1);
    }

    public int getUserLevel() {
        return preferences.getInt("user_level", 0);
    }

    public String getName() {
        return preferences.getString("name", "");
    }

    public String getLevelTitle() {
        return preferences.getString("level_title", "");
    }

    public String getKey() {
        return preferences.getString("key", "");
    }

    public boolean canLogout() {
        // Only a positive id counts, so the default -1 and an id of 0 both mean signed out.
        return getUserId() > 0;
    }

    public boolean needsPassword() {
        return preferences.getBoolean("needs_password", false);
    }

    public boolean hasWhereIs() {
        return preferences.getBoolean("whereis", false);
    }

    /**
     * Keeps the account the server answered with.
     */
    public void signIn(JsonObject account) {
        // Every key must be present: JsonObject.get returns null for a missing one, and the
        // resulting NullPointerException comes before commit, so nothing is written. commit writes
        // synchronously.
        preferences.edit().putInt("user_id", account.get("id").getAsInt()).putInt("user_level", account.get("level").getAsInt())
                .putString("name", account.get("name").getAsString()).putString("level_title", account.get("level_title").getAsString())
                .putString("token", account.get("token").getAsString()).putString("key", account.get("key").getAsString())
                .putBoolean("needs_password", account.get("needs_password").getAsBoolean()).putBoolean("whereis", account.get("whereis").getAsBoolean()).commit();
    }

    public void signOut() {
        // clear removes every key, so getUserId falls back to -1.
        preferences.edit().clear().commit();
    }
}
