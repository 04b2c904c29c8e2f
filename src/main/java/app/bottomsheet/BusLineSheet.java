/*
 * Shows a bottom sheet for one live bus. setBusLine or onLoadArguments first store the bus id,
 * line id, accessibility flag and map position. loadBusLine then reads the matching BUS_LINES row
 * through an H2GIS spatial connection and hands it to showBusLine. showBusLine fills the header
 * and adds an action button that draws the line geometry through the map fragment. The stored
 * position is reused when the sheet changes state, and the POI layer is cleared on pause.
 */
package app.bottomsheet;

import com.carto.core.MapPos;

import api.ApiClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.yazd.R;

import aa.BusLineItem;
import sheetbase.BaseBottomSheet;
import utils.StringUtils;

public class BusLineSheet extends BaseBottomSheet {

    /**
     * Bus location, set by setBusLine or built from the "x" and "y" arguments; state 0 recenters
     * the map on it.
     */
    public MapPos position;
    /**
     * Chooses between the regular and the accessible live-bus icon in showBusLine.
     */
    public boolean accessible;
    public int busId;
    public long lineId;

    private void showLineDetail(BusLineItem line) {
        getMapFragment().showItemOnMap(line);
    }

    @Override
    public void onPause() {
        // Skipped while the map isn't ready, because clearing goes through the map fragment.
        if (isMapReady())
            getMapFragment().clearPoiLayer();
        super.onPause();
    }

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);

        // Only the center moves; the current zoom is read back and kept.
        if (newState == 0)
            ((MainActivity2) getActivity()).getMapView().moveTo(position, ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
    }

    public void setBusLine(int busId, long busLineId, boolean accessible, MapPos busPos) {
        // The fields are stored before loading because showBusLine reads busId and accessible when
        // it builds the header.
        this.busId = busId;
        this.lineId = busLineId;
        this.accessible = accessible;
        this.position = busPos;

        resetSheet();
        loadBusLine(busLineId);
    }

    public final void loadBusLine(long busLineId) {
        try {
            Connection connection =
                    SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity()));

            PreparedStatement statement = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
            statement.setLong(1, busLineId);

            ResultSet rs = statement.executeQuery();

            // unwrap gives access to getGeometry, so the GEOMETRY column reaches BusLineItem as a
            // geometry object.
            SpatialResultSet sr = rs.unwrap(SpatialResultSet.class);
            while (sr.next()) {
                int itemId = StringUtils.toIntId(String.valueOf(sr.getInt("id")));
                String lineCode = StringUtils.toStringId(String.valueOf(sr.getInt("id")));
                // LINE_NUMBER is read as a float, so a stored 12 becomes the text "12.0".
                String lineNumber = String.valueOf(sr.getFloat("LINE_NUMBER"));

                BusLineItem busLineItem = new BusLineItem(itemId, null, sr.getGeometry("GEOMETRY"), "", "", "bus", "BUS", lineNumber, lineCode);

                // Called once per returned row, and each call rebuilds the header and the action
                // button.
                showBusLine(lineNumber, sr.getString("TITLE"), busLineItem);
            }

            sr.close();
            statement.close();
            connection.close();
        } catch (SQLException se) {
            //Handle errors for JDBC
            se.printStackTrace();
        }
    }

    public int getBusId() {
        return busId;
    }

    public final void showBusLine(String lineNumber, String busLineTitle, BusLineItem busLineItem) {
        if (isSheetClosing()) {
            closeSheet();
            return;
        }

        // Closes when the title is null. loadBusLine never passes a null line number, because it
        // comes from String.valueOf.
        if (lineNumber == null || busLineTitle == null) {
            closeSheet();
            return;
        }

        // The title shows the bus id, not the line number; the line's own TITLE goes into the
        // subtitle.
        setSheetTitle("کد اتوبوس: " + busId, R.color.text, R.color.white);
        setSheetSubtitle(busLineTitle, R.color.theme_color, R.color.white);
        if (!accessible) {
            setSheetIcon(getResources().getDrawable(R.drawable.ic_bus_live), null, 1.f);
        } else {
            setSheetIcon(getResources().getDrawable(R.drawable.ic_bus_live_for_disabled), null, 1.f);
        }

        applyContent();
        // The lambda captures this row's item, so the button shows the line that was loaded with
        // it.
        setActionButton("نمایش خط", R.drawable.ic_bus_line_32dp, () -> showLineDetail(busLineItem));
    }

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();

        this.busId = getArguments().getInt("busId");
        this.lineId = getArguments().getLong("lineId");
        this.accessible = getArguments().getBoolean("is_accessibility");

        // Built before the load so that later state changes have a position to recenter on.
        this.position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));

        loadBusLine(lineId);
    }
}
