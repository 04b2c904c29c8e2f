/*
 * Fills a two-tab list of players through two chained server calls. loadTab fetches the follow
 * status with the id, token and key read in onCreate and keeps it in status. It then fetches the
 * players' locations and saves each one into LocationStore before it shows the requested tab.
 * Switching tabs later only rebuilds a WhereIsFragment from the cached status, without a new
 * request. The progress bar stays up for the whole chain and is hidden when it ends or when either
 * call fails, and a failure also shows an error toast.
 */
package org.zenvevex.neshan.activities.drawers;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.zenvevex.neshan.yazd.R;

import java.util.Map;

import account.SettingsManager;
import api.ApiClient;
import app.lanverel.FollowStatus;
import app.whereis.WhereIsFragment;
import components.LocationStore;
import helpers.AppUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Where-is: the players who follow the user (tab 0) and those the user follows (tab 1), with their
 * last locations. Picking a player returns its name ("title") and id ("playerId").
 */
public class WhereIsActivity extends AppCompatActivity {
    /**
     * The credentials sent with both requests, set once in onCreate.
     */
    public String authUser;
    public String authToken;
    public String authKey;
    private TabLayout tabs;
    private ProgressBar loading;
    private FollowStatus status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_where_is);
        authUser = String.valueOf(SettingsManager.getInstance(this).getUserId());
        authToken = AppUtils.getToken(this);
        authKey = SettingsManager.getInstance(this).getKey();
        tabs = findViewById(R.id.tlMain);
        loading = findViewById(R.id.pbLoading);
        tabs.addTab(tabs.newTab().setText(R.string.followers));
        tabs.addTab(tabs.newTab().setText(R.string.followings));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The first tab added is already selected and the listener was attached afterwards, so no
        // list shows until this load ends and selects tab 1.
        loadTab(1);
    }

    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    /**
     * Reads the lists, then the players' locations, from the server again and shows the tab.
     */
    public void loadTab(int tab) {
        showLoading();
        ApiClient.getService().getFollowStatus(authUser, authToken, authKey).enqueue(new Callback<FollowStatus>() {
            @Override
            public void onResponse(Call<FollowStatus> call, Response<FollowStatus> response) {
                if (ApiClient.isSuccessful(response)) {
                    // This is kept for later tab switches, which reuse it without asking the
                    // server again.
                    status = response.body();
                    loadLocations(tab);
                } else {
                    // A reply that is not successful goes through onFailure, so both paths hide
                    // the bar and toast in the same way; the exception only carries the status
                    // code and is never read.
                    onFailure(call, new IllegalStateException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<FollowStatus> call, Throwable t) {
                hideLoading();
                Toast.makeText(WhereIsActivity.this, R.string.server_access_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadLocations(int tab) {
        ApiClient.getService().getPlayerLocations(authUser, authToken, authKey).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (ApiClient.isSuccessful(response)) {
                    // Each key is parsed as an integer player id, and its value is stored as raw
                    // JSON text; when the reply is not successful, the tab is still shown with the
                    // follow status already loaded.
                    for (Map.Entry<String, JsonElement> location : response.body().entrySet())
                        LocationStore.getInstance(WhereIsActivity.this).setLocation(Integer.parseInt(location.getKey()), location.getValue().toString());
                }
                hideLoading();
                // Selecting a tab that is already selected does not fire onTabSelected, so showTab
                // is called directly; otherwise select() fires the listener, which shows the tab.
                if (tabs.getSelectedTabPosition() == tab)
                    showTab(tab);
                else
                    tabs.getTabAt(tab).select();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideLoading();
                Toast.makeText(WhereIsActivity.this, R.string.server_access_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showTab(int tab) {
        // A tab switch before the first follow status arrives shows nothing.
        if (status == null)
            return;
        Bundle arguments = new Bundle();
        // Position 1 maps to followings and any other position to followers, and the flag tells
        // the fragment which of the two lists it got.
        arguments.putParcelableArrayList("list", tab == 1 ? status.followings : status.followers);
        arguments.putBoolean("followings", tab == 1);
        WhereIsFragment fragment = new WhereIsFragment();
        fragment.setArguments(arguments);
        // replace removes any earlier list fragment from flList.
        getSupportFragmentManager().beginTransaction().replace(R.id.flList, fragment).commit();
    }
}
