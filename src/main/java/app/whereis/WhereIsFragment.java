/*
 * Shows one tab of players, either those the user follows or those following the user, chosen by
 * the "followings" argument. onCreate reads the player list and that flag from the arguments,
 * createView finds the list and add button, and initContent attaches a PlayerAdapter. The add
 * button opens a dialog that sends a follow request by numeric id. The adapter fills each row from
 * LocationStore, sends location requests, returns a chosen player to the activity and hands
 * deletion to DeleteClickListener. Every network result goes back through the hosting
 * WhereIsActivity, which shows and hides loading and reloads tabs by index.
 */
package app.whereis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import app.lanverel.FollowPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.yazd.R;

import utils.StringUtils;
import utils.ImageLoader;
import utils.FontUtils;
import format.RelativeTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import components.LocationStore;
import components.DialogBuilder;

import api.ApiClient;

import base.BaseFragment;

public class WhereIsFragment extends BaseFragment {
    public ImageButton addButton;
    /**
     * Selects the followings tab; set in onCreate and passed to the adapter, where it is fixed.
     */
    public boolean followings;
    /**
     * Same list object the adapter holds, so a change through either reference is seen by both.
     */
    public ArrayList<FollowPlayer> players;
    public ListView listView;

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.where_is_fragment, null);
        listView = view.findViewById(R.id.lvMain);
        addButton = view.findViewById(R.id.ibAdd);
        return view;
    }

    @Override
    public void bindListeners() {
        listView.setOnItemClickListener(WhereIsFragment::onItemClick);
        addButton.setOnClickListener(this::showAddPlayerDialog);
    }

    @Override
    public void initContent() {
        // Relies on onCreate having already set players and followings from the arguments.
        listView.setAdapter(new PlayerAdapter((WhereIsActivity) getActivity(), players, followings));
        // The add button shows only on the followings tab while fewer than three players are
        // listed: with 2 it is visible, with 3 it is hidden.
        if (followings && players.size() < 3)
            addButton.setVisibility(View.VISIBLE);
        else
            addButton.setVisibility(View.GONE);
    }

    @Override
    public void applyIconTints() {
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views sharing the same background drawable.
        addButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        players = getArguments().getParcelableArrayList("list");
        followings = getArguments().getBoolean("followings");
    }

    public static void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Asks for a player id and sends a follow request for it; both outcomes reload tab 1 so the
     * list reflects the server.
     */
    private void showAddPlayerDialog(View v) {
        new DialogBuilder(getActivity(),
                "دنبال\u200cشونده جدید", "شناسه موقت کاربر مورد نظر را وارد کنید.", "شناسه موقت",
                null,
                new DialogBuilder.DialogButton("بیخیال", new DialogBuilder.DialogAction() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                    }
                }),
                new DialogBuilder.DialogButton("تایید", new DialogBuilder.DialogAction() {
                    @Override
                    public void run() {
                        // Empty input does nothing and leaves the dialog open.
                        if (StringUtils.isNotEmpty(getInput())) {
                            WhereIsActivity activity = (WhereIsActivity) getActivity();
                            // id stays 0 when parsing throws, so text such as "abc" reaches the
                            // error toast; "-5" parses but also fails the id > 0 check.
                            int id = 0;
                            try {
                                id = Integer.parseInt(getInput());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (id > 0) {
                                activity.showLoading();
                                // Dismissed only once a positive id is found; invalid input keeps
                                // the dialog open for another try.
                                getDialog().dismiss();
                                ApiClient.getService().sendFollowRequest(activity.authUser, activity.authToken, activity.authKey, id).enqueue(new Callback<Void>() {
                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        activity.hideLoading();
                                        // Tab 1 is the followings tab, the same index
                                        // refreshAfterDelete uses when showsFollowings is set.
                                        activity.loadTab(1);
                                        Toast.makeText(activity, "خطا در ارسال درخواست", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        activity.hideLoading();
                                        activity.loadTab(1);
                                        // Three outcomes each get their own toast: success, HTTP
                                        // 404, and any other status or a null response.
                                        if (ApiClient.isSuccessful(response)) {
                                            Toast.makeText(activity, "بعد از تایید کاربر، نتیجه به شما اطلاع داده می\u200cشود", Toast.LENGTH_SHORT).show();
                                        } else if (response != null && response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                                            Toast.makeText(activity, "کاربر مورد نظر پیدا نشد", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(activity, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(activity, "شناشه وارد شده صحیح نیست، شناسه عددی شش رقمی است.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }), null);
    }

    /**
     * Lists one tab's players. `showsFollowings` is fixed per adapter and selects the followings
     * behaviour: find button, stored coordinates, and removeFollowing on delete.
     */
    public class PlayerAdapter extends BaseAdapter {

        public ArrayList<FollowPlayer> players;
        public WhereIsActivity activity;
        public boolean showsFollowings;
        /**
         * Read once when the adapter is built; followers with the always flag show this time as
         * their last location.
         */
        public long sessionStart;

        public PlayerAdapter(WhereIsActivity activity, ArrayList<FollowPlayer> players, boolean showsFollowings) {
            this.activity = activity;
            this.players = players;
            this.showsFollowings = showsFollowings;
            sessionStart = LocationStore.getInstance(activity).getSessionStart();
        }

        public WhereIsFragment getFragment() {
            return WhereIsFragment.this;
        }

        @Override
        public int getCount() {
            return players.size();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are player ids, so an id stays tied to the player rather than to the row
            // position.
            return players.get(position).player_id;
        }

        @Override
        public Object getItem(int position) {
            return players.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Fonts, tints and hiding the find button happen only on inflation; recycled rows
                // keep them. That holds because `showsFollowings` never changes for this adapter.
                view = LayoutInflater.from(activity).inflate(R.layout.where_is_fragment_row, null);
                ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(FontUtils.getInstance(getContext()).getBoldTypeface());
                ((TextView) view.findViewById(R.id.tvDetail)).setTypeface(FontUtils.getInstance(getContext()).getBoldTypeface());
                ((ImageButton) view.findViewById(R.id.ibDelete)).setColorFilter(getResources().getColor(R.color.deny_button), PorterDuff.Mode.SRC_ATOP);
                ImageButton imageButton = view.findViewById(R.id.ibFind);
                imageButton.setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
                if (!showsFollowings)
                    imageButton.setVisibility(View.GONE);
                ((ImageButton) view.findViewById(R.id.ibLocation)).setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }
            TextView tvTitle = view.findViewById(R.id.tvTitle);
            TextView tvDetail = view.findViewById(R.id.tvDetail);
            ImageView ivAvatar = view.findViewById(R.id.ivAvatar);
            ImageButton ibDelete = view.findViewById(R.id.ibDelete);
            ImageButton ibFind = view.findViewById(R.id.ibFind);
            ImageButton ibLocation = view.findViewById(R.id.ibLocation);
            // The tag tells whether this button may still send a location request.
            ibFind.setTag(true);
            ibFind.setImageResource(R.drawable.ic_person_pin_white_24dp);
            ibFind.setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);

            tvTitle.setText(players.get(position).name);

            // Followings read a full stored location; followers use the session start if always is
            // set, otherwise only a stored time.
            if (showsFollowings) {
                try {
                    JSONObject loc = LocationStore.getInstance(activity).getLocation(players.get(position).player_id);
                    if (loc != null) {
                        // getLong and getDouble throw JSONException when a key is missing; the
                        // catch below then hides both the detail line and the location button.
                        long time = loc.getLong("time");
                        if (time > 0) {
                            tvDetail.setVisibility(View.VISIBLE);
                            tvDetail.setText(getString(R.string.last_location) + " " + new RelativeTimeFormatter(time).format());
                        } else {
                            tvDetail.setVisibility(View.GONE);
                        }

                        double lng = loc.getDouble("lng");
                        double lat = loc.getDouble("lat");
                        // Both coordinates must be positive to show the location button: lat 31.9
                        // and lng 54.3 show it, while a stored 0 for either hides it.
                        if (lng > 0 && lat > 0) {
                            ibLocation.setVisibility(View.VISIBLE);
                        } else {
                            ibLocation.setVisibility(View.GONE);
                        }
                    } else {
                        tvDetail.setVisibility(View.GONE);
                        ibLocation.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    tvDetail.setVisibility(View.GONE);
                    ibLocation.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            } else if (players.get(position).always) {
                tvDetail.setVisibility(View.VISIBLE);
                tvDetail.setText(getString(R.string.last_location) + " " + new RelativeTimeFormatter(sessionStart).format());
            } else {
                // A time of 0 or less counts as no known location and hides the detail line.
                long locationTime = LocationStore.getInstance(activity).getLocationTime(players.get(position).player_id);
                if (locationTime > 0) {
                    tvDetail.setVisibility(View.VISIBLE);
                    tvDetail.setText(getString(R.string.last_location) + " " + new RelativeTimeFormatter(locationTime).format());
                } else {
                    tvDetail.setVisibility(View.GONE);
                }
            }
            ImageLoader.loadAvatar(getActivity(), ivAvatar, players.get(position).player_id, R.drawable.ic_avatar);
            // Players with always get a tinted icon at the end of the title (index 2 is the
            // right-hand drawable); others clear it so a recycled row does not keep it.
            if (players.get(position).always) {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_done_white_24dp), null);
                tvTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.info), PorterDuff.Mode.SRC_ATOP);
            } else {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            // Listeners are set on every bind so a recycled row acts on its current position, not
            // the one it was inflated for.
            ibFind.setOnClickListener(v -> {
                requestLocation(position, v);
            });
            ibLocation.setOnClickListener(v -> {
                returnSelectedPlayer(position, v);
            });
            ibDelete.setOnClickListener(new DeleteClickListener(this, position));
            // The row's own tag holds the player shown in it.
            view.setTag(players.get(position));
            return view;
        }

        /**
         * Sends at most one request per bind: the tag is set to false here and is reset to true
         * only when getView binds the row again.
         */
        private void requestLocation(int position, View findButton) {
            if ((boolean) findButton.getTag()) {
                findButton.setTag(false);
                Toast.makeText(getActivity(), "درخواست مشاهده موقعیت ارسال شد", Toast.LENGTH_SHORT).show();
                ImageButton imageButton = (ImageButton) findButton;
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_timelapse_white_24dp));
                // The icon and tint stay until the row is bound again, which restores them; the
                // response does not change them.
                imageButton.setColorFilter(getResources().getColor(R.color.gray));
                // The result is not used; a failure only prints its stack trace.
                ApiClient.getService().sendLocationRequest(activity.authUser, activity.authToken, activity.authKey, players.get(position).player_id).enqueue(new Callback<Void>() {
                    @Override
                    public void onFailure(Call<Void> call, Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }
                });
            }
        }

        /**
         * Finishes the activity with RESULT_OK and the player's name and id in the extras "title"
         * and "playerId".
         */
        private void returnSelectedPlayer(int position, View v) {
            Intent data = new Intent();
            data.putExtra("title", players.get(position).name);
            data.putExtra("playerId", players.get(position).player_id);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }
}
