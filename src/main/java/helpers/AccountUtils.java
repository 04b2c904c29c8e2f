package helpers;

import android.app.Activity;
import android.content.Context;

import account.SettingsManager;

public class AccountUtils {
    public static boolean isLoggedIn(Context context) {
        return SettingsManager.getInstance(context).getUserId() > 0;
    }

    public static void openProfile(Activity activity, int userId) {
        ConnectionHelper.open(activity, "profile", "user_id", userId);
    }
}
