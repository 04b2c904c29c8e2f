/*
 * Answers account questions from SettingsManager: a user id above 0 counts as signed in, and each
 * right also requires being signed in.
 */
package helpers;

import android.app.Activity;
import android.content.Context;

import account.SettingsManager;

public class AccountUtils {
    public static boolean isLoggedIn(Context context) {
        return SettingsManager.getInstance(context).getUserId() > 0;
    }

    public static void openProfile(Activity activity, int userId) {
        // The profile screen gets the id as text under "user_id".
        ConnectionHelper.open(activity, "profile", "user_id", userId);
    }

    /**
     * Checking places is open from level 1 up.
     */
    public static boolean canReviewPoints(Context context) {
        // A level 0 user is signed in but cannot check places.
        return isLoggedIn(context) && SettingsManager.getInstance(context).getUserLevel() >= 1;
    }

    public static boolean canUseWhereIs(Context context) {
        return isLoggedIn(context) && SettingsManager.getInstance(context).hasWhereIs();
    }

    public static void logout(Context context) {
        SettingsManager.getInstance(context).signOut();
    }
}
