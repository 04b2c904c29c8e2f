/*
 * loadLine resets the sheet and starts a LineLoadTask on the thread pool. In the background the
 * task reads the line's row and its stations into title, course, lineItem and stations. Back on
 * the main thread it calls renderLine, which fills the sheet, adds one button per station and
 * draws the line. These fields are written only in doInBackground and read only in renderLine
 * afterwards, an order AsyncTask guarantees.
 */
package app.bottomsheet;

import android.graphics.Color;
import android.os.AsyncTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.yazd.R;

import aa.ExtraMapItem;
import api.ApiClient;
import sheetbase.BaseBottomSheet;

/**
 * Bottom sheet for one row of METRO_LINES: its name, its stations in order, and its line drawn on
 * the map in its colour. A station row moves the map to the station.
 */
public class MetroLineFragment extends BaseBottomSheet {

    public int lineNumber = 0;
    public String title = null;
    public String course = null;
    /**
     * The drawable form of the line: its geometry, title, course and colour. renderLine draws it
     * on the POI layer.
     */
    public ExtraMapItem lineItem = null;
    /**
     * Filled in ID order by the task and read by renderLine to make one button per station.
     */
    public List<BottomSheetLayoutMetroStationItem> stations = new ArrayList<>();

    public int getLineNumber() {
        return lineNumber;
    }

    public void loadLine(int lineNumber) {
        resetSheet();
        this.lineNumber = lineNumber;
        // Clearing title is enough for a failed load to end in renderLine's close check rather
        // than showing an older line's name.
        title = null;
        // A fresh list, so the task appends only this line's stations.
        stations = new ArrayList<>();
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting on
        // the default serial executor.
        new LineLoadTask(lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();
        loadLine(getArguments().getInt("lineNumber"));
    }

    @Override
    public void onViewDestroyed() {
        super.onViewDestroyed();
        // Removes the line that renderLine drew on the POI layer once the sheet's view is gone.
        if (isMapReady()) {
            getMapFragment().clearPoiLayer();
        }
    }

    /**
     * Loads the line and its stations, and renders on the main thread once done.
     */
    public class LineLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Captured at creation, so the queries use the requested line even if lineNumber changes
         * while the task runs.
         */
        public int number;

        public LineLoadTask(int number) {
            this.number = number;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Wrapping the connection lets result sets unwrap to SpatialResultSet, which
                // getGeometry needs.
                Connection connection = SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity()));
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM METRO_LINES WHERE LINENUMBER = ?")) {
                    statement.setInt(1, number);
                    SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class);
                    // Only the first matching row is used; with no row, title stays null and
                    // renderLine closes the sheet.
                    if (rs.next()) {
                        title = rs.getString("TITLE");
                        course = rs.getString("ORIGIN") + " - " + rs.getString("DESTINATION");
                        // COLOR is stored as a colour string and parsed with Color.parseColor into
                        // the int the map item draws with.
                        lineItem = new ExtraMapItem(number, null, rs.getGeometry("GEOMETRY"), title, course, "metro", "METRO", Color.parseColor(rs.getString("COLOR")));
                    }
                }
                // The stations in their order along the line, which their ids follow.
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM METRO_STATIONS WHERE LINENUMBER = ? ORDER BY ID")) {
                    statement.setInt(1, number);
                    SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class);
                    while (rs.next())
                        stations.add(new BottomSheetLayoutMetroStationItem(rs));
                }
            } catch (SQLException e) {
                // Whatever was read before the error stays in the fields. If the line row was not
                // read, title is null and renderLine closes the sheet.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideLoading();
            // Runs on the main thread, so renderLine may touch the views and the map.
            renderLine();
        }
    }

    public final void renderLine() {
        // If the sheet began closing during the load, the close is finished instead of rendering.
        if (isSheetClosing()) {
            closeSheet();
            return;
        }

        if (title == null || lineItem == null) {
            closeSheet();
            return;
        }

        setSheetTitle(title, R.color.theme_color, R.color.white);
        setSheetSubtitle(course, R.color.text, R.color.white);
        setSheetIcon(getResources().getDrawable(R.drawable.ic_metro), null, 1f);

        for (BottomSheetLayoutMetroStationItem station : stations) {
            // The lambda captures each station, so a tap shows that station by id. The cast
            // requires the host activity to be a MainActivity2.
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem("ایستگاه " + station.title, R.drawable.ic_metro_white_18dp, () -> ((MainActivity2) getActivity()).showMetroStation(station.id)), true);
        }

        // The line replaces what the map showed, such as the station the sheet was opened from.
        if (isMapReady()) {
            getMapFragment().clearPoiLayer();
            lineItem.drawOn(getActivity(), getMapFragment().getPoiLayer());
            getMapFragment().fitRouteBounds();
        }

        // Applied after the title, icon and buttons are all set; refreshLayout then re-measures
        // the sheet.
        applyContent();
        refreshLayout();
    }
}
