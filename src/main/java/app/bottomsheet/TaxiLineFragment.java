/*
 * Shows one taxi line in a bottom sheet: its line number, start and end, the course text, and a
 * button for a return route when one exists. loadTaxi or onLoadArguments creates a placeholder
 * taxiItem and runs TaxiLoadTask, which reads the TAXI row in the background and then calls
 * renderLine on the UI thread. renderLine closes the sheet unless the row has start and end, and
 * otherwise starts TaxiSimilarTask. That task looks for another row with the same line number,
 * adds the action button only when it finds a geometry, and always expands the sheet.
 */
package app.bottomsheet;

import android.os.AsyncTask;

import org.locationtech.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutTaxiItem;
import org.zenvevex.neshan.yazd.R;

import aa.RouteMapItem;
import api.ApiClient;
import sheetbase.BaseBottomSheet;
import utils.StringUtils;

public class TaxiLineFragment extends BaseBottomSheet {

    /**
     * Starts as a placeholder with only the id. TaxiLoadTask replaces it when the row exists.
     */
    public BottomSheetLayoutTaxiItem taxiItem = null;

    /**
     * Reuses an open sheet: resetSheet clears the previous content before the new load starts.
     */
    public void loadTaxi(int taxiId) {
        resetSheet();
        taxiItem = new BottomSheetLayoutTaxiItem();
        taxiItem.id = taxiId;
        new TaxiLoadTask(taxiItem.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onViewDestroyed() {
        // Unlike the bus sheet, the parent teardown runs before the POI layer is cleared.
        super.onViewDestroyed();
        if (isMapReady()) {
            getMapFragment().clearPoiLayer();
        }
    }

    /**
     * Throws NullPointerException if called before loadTaxi or onLoadArguments has set taxiItem.
     */
    public int getTaxiId() {
        return taxiItem.id;
    }

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();

        taxiItem = new BottomSheetLayoutTaxiItem();
        // A missing "tid" argument gives id 0.
        taxiItem.id = getArguments().getInt("tid");

        new TaxiLoadTask(taxiItem.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class TaxiLoadTask extends AsyncTask<Void, Void, Void> {

        public int taxiId;

        public TaxiLoadTask(int taxiId) {
            this.taxiId = taxiId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        public Void doInBackground(Void... voids) {

            try {

                // Application is connected to the database
                Connection connection = SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity()));
                PreparedStatement taxiStatement = connection.prepareStatement("SELECT * FROM TAXI WHERE id = ?");
                taxiStatement.setInt(1, taxiId);
                ResultSet taxiResult = taxiStatement.executeQuery();
                SpatialResultSet taxiSpatial = taxiResult.unwrap(SpatialResultSet.class);

                // Without a matching row the placeholder stays, and renderLine closes the sheet
                // because start and end are empty.
                if (taxiSpatial.next()) {
                    taxiItem = new BottomSheetLayoutTaxiItem(taxiSpatial);
                }

                taxiSpatial.close();
                taxiStatement.close();
                connection.close();

            } catch (SQLException e) {
                // A database error leaves taxiItem as it was, and renderLine still runs.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideLoading();
            renderLine();
        }
    }

    /**
     * Finds another row whose tid equals lineNumber. renderLine passes taxiItem.lineNumber, so the
     * match is another route with the same line number. Only the first match is used.
     */
    public class TaxiSimilarTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Excluded from the results so the current route does not match itself.
         */
        public int taxiId;
        public Geometry resultGeometry;
        public int resultId;
        public float lineNumber;

        public TaxiSimilarTask(int taxiId, float lineNumber) {
            this.taxiId = taxiId;
            this.lineNumber = lineNumber;
        }

        @Override
        public Boolean doInBackground(Void... voids) {

            boolean hasResult = false;

            try {

                // Application is connected to the database
                Connection connection = SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity()));
                String similarQuery = "SELECT * FROM TAXI " +
                        "WHERE tid = ? and id != ?";
                PreparedStatement similarStatement = connection.prepareStatement(similarQuery);
                similarStatement.setFloat(1, lineNumber);
                similarStatement.setInt(2, taxiId);
                ResultSet similarResult = similarStatement.executeQuery();
                SpatialResultSet similarSpatial = similarResult.unwrap(SpatialResultSet.class);

                if (similarSpatial.next()) {
                    resultId = similarSpatial.getInt("id");
                    resultGeometry = similarSpatial.getGeometry("geometry");
                    hasResult = true;
                }

                similarSpatial.close();
                similarStatement.close();
                connection.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }

            return hasResult;
        }

        private void showTaxiResult(RouteMapItem item) {
            if (isMapReady()) {
                getMapFragment().showItemOnMap(item);
            }
        }

        @Override
        public void onPostExecute(Boolean hasResult) {
            super.onPostExecute(hasResult);

            // Without a result the button is not added, but the sheet still expands below.
            if (isMapReady() && hasResult && resultGeometry != null) {
                RouteMapItem item = new RouteMapItem(resultId, resultGeometry, "", "", "taxi", "TAXI");
                setActionButton("مسیر برگشت", R.drawable.ic_supplement_line_white_24dp, () -> showTaxiResult(item));
                // Attached after the button is set, before any tap can show the item.
                item.setLayer(getMapFragment().getPoiLayer());
            }

            // Runs for every outcome, including a database error, so the sheet always expands once
            // the search ends.
            expandSheet();
        }
    }

    public final void renderLine() {

        if (isSheetClosing()) {
            closeSheet();
            return;
        }

        // Both start and end must be non-empty. A placeholder that was never loaded fails this
        // check and closes the sheet.
        if (taxiItem != null && StringUtils.isNotEmpty(taxiItem.start) && StringUtils.isNotEmpty(taxiItem.end)) {

            // Removes the ".0" that String.valueOf adds to a whole float. Example: 12.0 becomes
            // "12", while 12.5 stays "12.5".
            setSheetTitle("خط " + String.valueOf(taxiItem.lineNumber).replace(".0", ""), R.color.theme_color, R.color.white);
            setSheetSubtitle(taxiItem.start + " - " + taxiItem.end, R.color.text, R.color.white);
            // Puts spaces around each hyphen in the course. Example: "A-B-C" becomes "A - B - C".
            setSheetDescription(taxiItem.course.replace("-", " - "), R.color.deep_gray, R.color.white);
            setSheetIcon(getResources().getDrawable(R.drawable.ic_taxi), null, 1);

            // Started only after a successful render, with the loaded row's id and line number.
            new TaxiSimilarTask(taxiItem.id, taxiItem.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            closeSheet();
        }
    }
}
