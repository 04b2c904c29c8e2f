/*
 * Shows a user name and password dialog and sends the pair to the server's sign-in call. When
 * ApiClient.isSuccessful accepts the answer, SettingsManager stores the account from its body and
 * the caller's runnable runs; otherwise a short toast tells whether the sign-in was refused or the
 * server could not be reached.
 */
package services;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;

import org.zenvevex.neshan.yazd.R;

import account.SettingsManager;
import api.ApiClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs the user in, then runs the action. A stand-in sign-in: a user name and password that the
 * server's sign-in call checks; SettingsManager keeps the account it answers with.
 */
public class LoginFlow {
    private final Activity activity;
    private final Runnable onSignedIn;

    public LoginFlow(Activity activity, Runnable onSignedIn) {
        this.activity = activity;
        this.onSignedIn = onSignedIn;
    }

    public void show() {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText userName = new EditText(activity);
        userName.setHint(R.string.user_name);
        EditText password = new EditText(activity);
        password.setHint(R.string.password);
        // Masks the typed password.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(userName);
        form.addView(password);
        // Both buttons close the dialog; cancel does nothing else, and the fields are read only
        // when sign-in is pressed.
        new AlertDialog.Builder(activity).setTitle(R.string.sign_in).setView(form)
                .setPositiveButton(R.string.sign_in, (dialog, which) -> signIn(userName.getText().toString(), password.getText().toString()))
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void signIn(String userName, String password) {
        // The call runs in the background; Retrofit on Android delivers these callbacks on the
        // main thread, so the toasts and onSignedIn may touch views.
        ApiClient.getService().signIn(userName, password).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A refused sign-in arrives here, not in onFailure, and shows the sign-in failed
                // message.
                if (ApiClient.isSuccessful(response)) {
                    // The account is stored before onSignedIn runs, so the action sees the
                    // signed-in user.
                    SettingsManager.getInstance(activity).signIn(response.body());
                    onSignedIn.run();
                } else {
                    Toast.makeText(activity, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Reached when no response came back, such as on a network error.
                Toast.makeText(activity, R.string.server_access_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
