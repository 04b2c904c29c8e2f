/*
 * Bottom sheet for one bus station: loadStation clears the previous state and starts a background
 * task that reads the station row, and the lines joined through STATION_LINE, from the local H2
 * database. The task fills the fragment's station and lines fields on a pool thread. onPostExecute
 * then renders them on the main thread, adding a button per line that opens that line through
 * MainActivity2.showBusLine. A missing station or a closing sheet closes the sheet instead.
 */
package app.bottomsheet;

import android.os.AsyncTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusStationItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.yazd.R;

import api.ApiClient;
import sheetbase.BaseBottomSheet;

/**
 * Bottom sheet for one row of BUS_STATIONS: its title and a row for each line that stops there,
 * which opens that line's sheet.
 */
public class BusStationFragment extends BaseBottomSheet {

    public int stationId = 0;
    public BottomSheetLayoutBusStationItem station = null;
    public List<BottomSheetLayoutBusItem> lines = new ArrayList<>();

    public int getStationId() {
        return stationId;
    }

    public void loadStation(int id) {
        resetSheet();
        stationId = id;
        station = null;
        // A fresh list is assigned before the task starts, so rows of the previous station are not
        // rendered.
        lines = new ArrayList<>();
        // THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks instead of waiting on
        // the serial executor.
        new StationLoadTask(id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();
        // The id comes from the "sid" argument; Bundle.getInt gives 0 when it is absent.
        loadStation(getArguments().getInt("sid"));
    }

    /**
     * Loads the station and the lines that stop there, and renders on the main thread once done.
     */
    public class StationLoadTask extends AsyncTask<Void, Void, Void> {

        public int id;

        public StationLoadTask(int id) {
            this.id = id;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // wrapConnection makes result sets unwrappable to SpatialResultSet, so the item
                // constructors can read geometries.
                Connection connection = SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity()));
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM BUS_STATIONS WHERE ID = ?")) {
                    statement.setInt(1, id);
                    SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class);
                    if (rs.next())
                        station = new BottomSheetLayoutBusStationItem(rs);
                }
                // Lines are sorted by number, then by id for equal numbers, which fixes the button
                // order.
                try (PreparedStatement statement = connection.prepareStatement("SELECT BUS_LINES.* FROM BUS_LINES JOIN STATION_LINE ON BUS_LINES.ID = STATION_LINE.LINE_ID WHERE STATION_LINE.STATION_ID = ? ORDER BY BUS_LINES.LINE_NUMBER, BUS_LINES.ID")) {
                    statement.setInt(1, id);
                    SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class);
                    while (rs.next())
                        lines.add(new BottomSheetLayoutBusItem(rs));
                }
            } catch (SQLException e) {
                // On error station may stay null, and renderStation then closes the sheet.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideLoading();
            renderStation();
        }
    }

    public final void renderStation() {
        // Checked first, so a sheet that began closing during the load is closed rather than
        // filled.
        if (isSheetClosing()) {
            closeSheet();
            return;
        }

        if (station == null || station.title == null) {
            closeSheet();
            return;
        }

        setSheetTitle(station.title, R.color.theme_color, R.color.white);
        setSheetSubtitle("خطوط: " + station.lines, R.color.text, R.color.white);
        setSheetIcon(getResources().getDrawable(R.drawable.ic_busstations), null, 1f);
        sheetData.put("pos", station.pos);
        sheetData.put("title", station.title);

        for (BottomSheetLayoutBusItem line : lines) {
            // For example, line number 5 with a null detail gives "خط 5"; a detail is appended
            // after " - ".
            String title = "خط " + line.lineNumber + (line.detail != null ? " - " + line.detail : "");
            // The station's position is passed along with the line id and number.
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem(title, R.drawable.ic_bus_line, () -> ((MainActivity2) getActivity()).showBusLine((int) line.id, line.lineNumber, station.pos)), true);
        }

        applyContent();
        refreshLayout();
    }
}
