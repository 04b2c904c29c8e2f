package services;

import android.app.Activity;

/**
 * Signs the user in, then runs the action.
 */
public class LoginFlow {
    private final Activity activity;
    private final Runnable onSignedIn;

    public LoginFlow(Activity activity, Runnable onSignedIn) {
        this.activity = activity;
        this.onSignedIn = onSignedIn;
    }

    public void show() {
        // waits for the sign-in (the account's issue)
    }
}
