/*
 * Shows one stored place in a bottom sheet. loadPoint reads the place and its item from the local
 * database on a background thread and asks the server for the place's live details. Back on the UI
 * thread, it stores the results and calls buildBottomSheet, which relies on capacityItem having
 * been set by that load. The loaded place is also put in the static AppState.poi, which every
 * sheet shares.
 */
package sheetbase;

import android.view.View;

import com.carto.core.MapPos;

import java.util.HashMap;
import java.util.Map;

import aa.BusStationRequest;
import api.ApiClient;
import db.LocalDataCleaner;
import helpers.SheetStateHelper;
import icons.IconUtil;
import places.Place;

/**
 * A sheet of a stored place (argument point_id). The place comes from the local database and its
 * live details (capacity and status) from the server; then buildBottomSheet draws the sheet.
 */
public class BaseCapacitySheet extends BaseBottomSheet {
    public CapacityItem capacityItem;
    /**
     * With it, the place is read again from the database before the sheet is built.
     */
    public boolean updatePoiOnBuild;
    public Map<String, View> namedViews = new HashMap<>();
    private BusStationRequest point;

    /**
     * The place the point sheet shows, and the icon of a personal place.
     */
    public static class AppState {
        public static Place poi;
        public static String icon = "personal";
        public static Integer iconColor;
    }

    /**
     * A place with the details the server gives for it.
     */
    public static class CapacityItem {
        public Place poi;
        public Map<String, String> detailMap = new HashMap<>();
        public String iconColor;
    }

    @Override
    public void onLoadArguments() {
        loadPoint(getArguments().getInt("point_id"));
    }

    public BusStationRequest getPoint() {
        return point;
    }

    public void loadPoint(int id) {
        showLoading();
        new Thread(() -> {
            BusStationRequest item = IconUtil.getItem(getActivity(), id);
            Place place = Place.load(getActivity(), id);
            CapacityItem capacity = new CapacityItem();
            capacity.poi = place;
            try {
                // The call is synchronous because this is already a background thread. A null body
                // or any exception leaves detailMap empty and iconColor null, and the sheet is
                // still built with the place alone.
                Map<String, String> details = ApiClient.getService().getCapacity(id).execute().body();
                if (details != null) {
                    capacity.detailMap.putAll(details);
                    capacity.iconColor = details.get("iconColor");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Attachment is checked again inside the posted task, because the sheet may be
            // detached between posting and running.
            if (isAttached())
                getActivity().runOnUiThread(() -> {
                    // The fields are assigned on the UI thread, where buildBottomSheet reads them,
                    // so the two never race.
                    point = item;
                    capacityItem = capacity;
                    AppState.poi = place;
                    if (isAttached())
                        buildBottomSheet();
                });
        }).start();
    }

    /**
     * Starts the sheet over: its header and the place's position; false (and the sheet closes)
     * when there is no place to show.
     */
    public boolean buildBottomSheet() {
        // A sheet that is closing, or a load that found no place, ends here and nothing is drawn.
        if (isSheetClosing() || capacityItem == null || capacityItem.poi == null) {
            closeSheet();
            return false;
        }
        resetSheet();
        MapPos pos = capacityItem.poi.getLocation();
        sheetData.put("pos", pos);
        sheetData.put("title", capacityItem.poi.getTitle());
        sheetData.put("poi", capacityItem.poi);
        SheetStateHelper.setPointDetailShown(true);
        // Old pins are cleared first, so only this place's pin stays on the map. When the map is
        // not ready, no pin is drawn at all.
        if (isMapReady()) {
            getMapFragment().clearPinLayers();
            getMapFragment().addPinMarker(pos);
        }
        return true;
    }

    public void refreshPoi(int id) {
        // A refresh is a full reload: the loading state is shown again and the sheet is rebuilt.
        loadPoint(id);
    }

    public void deletePersonalPlace() {
        // This needs a finished load, since capacityItem stays null until loadPoint posts its
        // result.
        new LocalDataCleaner(getContext()).validate(capacityItem.poi.getId(), false);
        closeSheet();
    }
}
