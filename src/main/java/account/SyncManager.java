/*
 * Fetches the account with the stored token and, on a successful answer, rewrites it through
 * SettingsManager.signIn; the call is asynchronous and its callback runs on the main thread
 * through ApiClient's callback executor.
 */
package account;

import android.content.Context;

import com.google.gson.JsonObject;

import api.ApiClient;
import helpers.AppUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads the signed-in account from the server again, for the access it has been given since.
 */
public class SyncManager {
    private final Context context;

    private SyncManager(Context context) {
        this.context = context;
    }

    public static SyncManager getInstance(Context context) {
        // The application context is kept so the pending callback holds no activity.
        return new SyncManager(context.getApplicationContext());
    }

    public void sync() {
        ApiClient.getService().getAccount(AppUtils.getToken(context)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (ApiClient.isSuccessful(response))
                    SettingsManager.getInstance(context).signIn(response.body());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure only logs; the stored account stays as it was.
                t.printStackTrace();
            }
        });
    }
}
