/*
 * Shows another user's last stored location in a bottom sheet with their avatar and title, and
 * offers routing to it. onLoadArguments reads the location from LocationStore by playerId,
 * converts it to map coordinates, and one second later zooms to it, pins it and draws an accuracy
 * circle. A missing location or a bad JSON record closes the sheet.
 */
package app.bottomsheet;

import android.os.Handler;

import com.carto.core.MapPos;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.yazd.R;

import sheetbase.BaseBottomSheet;
import utils.ImageLoader;
import components.LocationStore;

public class PlayerLocationFragment extends BaseBottomSheet {

    /**
     * Projected map position shared by showPlayerAccuracy and openDirections. It stays null when
     * the sheet closes early.
     */
    public MapPos playerPos;

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();

        hideLoading();

        String title = getArguments().getString("title");
        int playerId = getArguments().getInt("playerId");

        setSheetTitle(title, R.color.theme_color, R.color.white);

        ImageLoader.loadAvatar(getActivity(), getIconView(), playerId, R.drawable.ic_avatar);

        try {
            JSONObject jsonObject = LocationStore.getInstance(getActivity()).getLocation(playerId);
            if (jsonObject != null) {

                // The stored record keeps longitude under "lng" and latitude under "lat", and
                // fromWgs84 converts them into the map's projection.
                double x = jsonObject.getDouble("lng");
                double y = jsonObject.getDouble("lat");
                playerPos = MapView.projection.fromWgs84(new MapPos(x, y));

                int acc = jsonObject.getInt("accuracy");

                // Drawn one second later on the current thread's looper. If the map is not ready
                // then, nothing is drawn and nothing retries.
                new Handler().postDelayed(() -> showPlayerAccuracy(acc), 1000);

                setActionButton("مسیریابی", R.drawable.ic_directions_white_24dp, this::openDirections);

            } else {
                closeSheet();
            }

        } catch (JSONException e) {
            // A missing key or wrong type in the stored record closes the sheet the same way as a
            // missing record.
            e.printStackTrace();
            closeSheet();
        }
    }

    private void showPlayerAccuracy(int accuracy) {
        if (isMapReady()) {
            // Zooms to level 17.5 and expands the sheet after the marker and circle are added.
            zoomToPosition(playerPos, 56, 17.5F, true);
            getMapFragment().addPinMarker(playerPos);
            getMapFragment().showAccuracyCircle(playerPos, accuracy);
            expandSheet();
        }
    }

    private void openDirections() {
        ((MainActivity2) getActivity()).startRouting(null, null, playerPos, getHeaderTitle(), false, true, true);
    }
}
