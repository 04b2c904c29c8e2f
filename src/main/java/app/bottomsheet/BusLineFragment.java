/*
 * Shows one bus line in a bottom sheet: its stations in route order, the stations nearest a source
 * position, a button for the other line with the same number, and the line's buses as live map
 * markers. Loading starts from loadLine or onLoadArguments, which both set a placeholder busItem,
 * run LineLoadTask on the thread pool and start polling with scheduleRefresh. LineLoadTask reads
 * the line and its stations from the spatial database in the background, then renderLine builds
 * the rows on the UI thread and starts SimilarLineTask. Polling redraws the markers every 20
 * seconds until onViewDestroyed disposes both subscriptions.
 */
package app.bottomsheet;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import org.locationtech.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusStationItem;
import org.zenvevex.neshan.yazd.R;

import aa.BusLineItem;
import aa.BusStationRequest;
import app.lanverel.BusLocationInfo;
import graphics.ImageUtils;
import api.ApiClient;
import sheetbase.BaseBottomSheet;
import utils.BitmapUtils;
import utils.FontUtils;
import utils.GeoUtils;
import utils.StringUtils;
import utils.ViewUtils;

public class BusLineFragment extends BaseBottomSheet {

    /**
     * Starts as a placeholder holding only id and lineNumber, and LineLoadTask replaces it with
     * the full row when the line exists. renderLine, polling and the similar-line search all read
     * it.
     */
    public BottomSheetLayoutBusItem busItem = null;
    /**
     * Null until renderLine first runs, which is why clearStationViews checks for null.
     */
    public List<View> stationViews = null;
    /**
     * Position used to find the nearest stations and their distances; null turns both features
     * off.
     */
    public MapPos sourcePos = null;
    /**
     * The in-flight bus location request. It is replaced on every polling tick, after the old one
     * is disposed.
     */
    public Disposable lineSubscription = null;
    /**
     * Marker styles for regular and accessible buses. They are built only in onLoadArguments.
     */
    public MarkerStyle busMarkerStyle = null;
    public MarkerStyle disabledMarkerStyle = null;
    /**
     * The 20-second interval that drives refreshBusLocations.
     */
    public Disposable refreshSubscription = null;

    /**
     * Reuses an open sheet for another line: resetSheet clears the previous content first, then
     * the same load-and-poll sequence as onLoadArguments runs, with the position given directly.
     */
    public void loadLine(long lineId, String lineNumber, MapPos srcPos) {
        resetSheet();
        busItem = new BottomSheetLayoutBusItem();
        busItem.id = lineId;
        busItem.lineNumber = lineNumber;
        sourcePos = srcPos;
        new LineLoadTask(busItem.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        scheduleRefresh();
    }

    @Override
    public void onViewDestroyed() {

        // Both subscriptions are disposed before the POI layer is cleared, so no later tick or
        // response can put markers back on the map after the view is gone.
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            refreshSubscription.dispose();
        }

        if (lineSubscription != null && !lineSubscription.isDisposed()) {
            lineSubscription.dispose();
        }

        if (isMapReady()) {
            getMapFragment().clearPoiLayer();
        }

        super.onViewDestroyed();
    }

    @Override
    public void clearStationViews() {
        // The parent clears its own rows first, then the local list is emptied so it holds no
        // views that have left the sheet.
        super.clearStationViews();
        if (stationViews != null) {
            stationViews.clear();
        }
    }

    /**
     * Throws NullPointerException if called before loadLine or onLoadArguments has set busItem.
     */
    public long getLineId() {
        return busItem.id;
    }

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();

        busItem = new BottomSheetLayoutBusItem();
        // Missing arguments fall back to id 0 and line number "0".
        busItem.id = getArguments().getLong("bid", 0);
        busItem.lineNumber = getArguments().getString("ln", "0");
        // The two styles differ only in their icon, and showBusLocations picks one per bus by
        // is_accessibility. With setHideIfOverlapped(false), overlapping buses stay visible.
        MarkerStyleBuilder busStyleBuilder = new MarkerStyleBuilder();
        busStyleBuilder.setSize(20f);
        busStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(ImageUtils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_bus_live))));
        busStyleBuilder.setHideIfOverlapped(false);
        busMarkerStyle = busStyleBuilder.buildStyle();

        MarkerStyleBuilder disabledStyleBuilder = new MarkerStyleBuilder();
        disabledStyleBuilder.setSize(20f);
        disabledStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(ImageUtils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_bus_live_for_disabled))));
        disabledStyleBuilder.setHideIfOverlapped(false);
        disabledMarkerStyle = disabledStyleBuilder.buildStyle();

        // Both coordinates must be non-zero. Example: srx 0 with any sry gives a null sourcePos,
        // so renderLine highlights no station and shows no distances.
        if (getArguments().getDouble("srx", 0) != 0d && getArguments().getDouble("sry", 0) != 0d) {
            sourcePos = new MapPos(getArguments().getDouble("srx", 0), getArguments().getDouble("sry", 0));
        } else {
            sourcePos = null;
        }

        // Same order as loadLine: the database load and the polling start together, so the first
        // location request can arrive before the stations are drawn.
        new LineLoadTask(busItem.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        scheduleRefresh();
    }

    /**
     * Looks up the line in the opposite direction, meaning another BUS_LINES row with the same
     * LINE_NUMBER and a different ID, and offers it as an action button.
     */
    public class SimilarLineTask extends AsyncTask<Void, Void, Boolean> {

        public long lineId;
        /**
         * Set only when a matching row is found; onPostExecute requires it to be non-null.
         */
        public Geometry geometry = null;

        public SimilarLineTask(long bid) {
            this.lineId = bid;
        }

        @Override
        public Boolean doInBackground(Void... voids) {

            boolean hasResult = false;

            try {

                // Application is connected to the database
                Connection connection = SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity()));
                // The subquery reads the line number of lineId, and ?1 is bound once for both
                // uses. Only the first matching row is used, with no ordering.
                String similarQuery = "SELECT * FROM BUS_LINES WHERE LINE_NUMBER = (SELECT LINE_NUMBER FROM BUS_LINES WHERE ID = ?1) AND ID != ?1";
                PreparedStatement similarStatement = connection.prepareStatement(similarQuery);
                similarStatement.setLong(1, lineId);
                ResultSet similarResult = similarStatement.executeQuery();
                SpatialResultSet similarSpatial = similarResult.unwrap(SpatialResultSet.class);

                if (similarSpatial.next()) {
                    // Replaces the source id with the id of the row that was found, so
                    // onPostExecute builds its item from the other line.
                    lineId = similarSpatial.getLong("ID");
                    geometry = similarSpatial.getGeometry("geometry");
                    hasResult = true;
                }

                similarSpatial.close();
                similarStatement.close();
                connection.close();

            } catch (SQLException e) {
                // On a database error hasResult stays false and no button is shown.
                e.printStackTrace();
            }

            return hasResult;
        }

        /**
         * Clears the clickable bus markers before drawing the other line. The next polling tick
         * adds markers again.
         */
        private void showResultAction(BusLineItem item) {
            if (isMapReady()) {
                getMapFragment().clearClickablePins();
                getMapFragment().showItemOnMap(item);
            }
        }

        @Override
        public void onPostExecute(Boolean hasResult) {
            super.onPostExecute(hasResult);
            // All four checks must pass, so the button appears only for a found row with a
            // positive id and a geometry while the map is ready.
            if (isMapReady() && hasResult && lineId > 0 && geometry != null) {

                int resultId = StringUtils.toIntId(String.valueOf(lineId));
                String lineCode = StringUtils.toStringId(String.valueOf(lineId));

                // The other line shares busItem.lineNumber, and its id is turned into the int and
                // string ids that BusLineItem expects.
                BusLineItem item = new BusLineItem(resultId, null, geometry, "", "", "bus", "BUS", busItem.lineNumber, lineCode);
                setActionButton("مسیر برگشت", R.drawable.ic_supplement_line_white_18dp, () -> showResultAction(item));
                // The layer is attached only when the map fragment and its POI layer both exist.
                // Otherwise the item has no layer when the button is tapped.
                if (getMapFragment() != null && getMapFragment().getPoiLayer() != null) {
                    item.setLayer(getMapFragment().getPoiLayer());
                }
            }
        }
    }

    /**
     * Loads a line row and its ordered stations off the UI thread, then hands over to renderLine.
     */
    public class LineLoadTask extends AsyncTask<Void, Void, Void> {

        public long id;

        public LineLoadTask(long id) {
            this.id = id;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the loading state is visible during
            // both queries.
            showLoading();
        }

        @Override
        public Void doInBackground(Void... voids) {

            try {

                // Application is connected to the database
                Connection connection = SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity()));
                PreparedStatement lineStatement = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                lineStatement.setLong(1, id);
                ResultSet lineResult = lineStatement.executeQuery();
                SpatialResultSet lineSpatial = lineResult.unwrap(SpatialResultSet.class);

                // Without a matching row, busItem stays the placeholder from loadLine or
                // onLoadArguments, and the stations are added to that placeholder.
                if (lineSpatial.next()) {
                    busItem = new BottomSheetLayoutBusItem(lineSpatial);
                }
                lineSpatial.close();
                lineStatement.close();

                // Ascending STATION_LINE order gives stationItems in route order. renderLine
                // depends on this for the first and last rows, the terminal subtitle and the
                // previous-nearest choice.
                PreparedStatement stationsStatement = connection.prepareStatement("SELECT BUS_STATIONS.* FROM BUS_STATIONS JOIN STATION_LINE ON BUS_STATIONS.ID = STATION_LINE.STATION_ID WHERE STATION_LINE.LINE_ID = ? ORDER BY STATION_LINE.`ORDER` ASC");
                // Bound to the task's id, not busItem.id, which is the same value because both
                // come from the same caller.
                stationsStatement.setLong(1, id);
                ResultSet stationsResult = stationsStatement.executeQuery();
                SpatialResultSet stationsSpatial = stationsResult.unwrap(SpatialResultSet.class);

                while (stationsSpatial.next()) {
                    // Stations are added to whichever busItem is current: the loaded row if one
                    // was found, otherwise the placeholder.
                    busItem.stationItems.add(new BottomSheetLayoutBusStationItem(stationsSpatial));
                }

                stationsSpatial.close();
                stationsStatement.close();
                connection.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Back on the UI thread, loading is hidden before rendering, so the sheet can close
            // cleanly if renderLine rejects the item.
            hideLoading();
            renderLine();
        }
    }

    private void onStationClicked(BottomSheetLayoutBusStationItem item, View view) {
        // Opens the station on the map by its id and position. The clicked view is not used.
        getMapFragment().showItemOnMap(new BusStationRequest(item.id, item.pos, "", "", "busstations", ""));
    }

    /**
     * isFirst marks the first row and isLast the last. isNearest and isPreviousNearest mark the
     * nearest station and the one that was nearest before it.
     */
    public final View createStationView(BottomSheetLayoutBusStationItem item, boolean isFirst, boolean isLast, boolean isNearest, boolean isPreviousNearest) {

        // Each row is inflated without a parent, and addContentView in renderLine supplies the
        // layout params.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_bus_station_item, null);
        RelativeLayout rlDash = view.findViewById(R.id.rlDash);

        // The 34 dp paddings trim the dashed route line above the first stop and below the last.
        // With a single station both flags are true, and the second setPadding replaces the first,
        // leaving only bottom padding.
        if (isFirst) {
            rlDash.setPadding(0, ViewUtils.dpToPx(getContext(), 34), 0, 0);
        }

        if (isLast) {
            rlDash.setPadding(0, 0, 0, ViewUtils.dpToPx(getContext(), 34));
        }

        LinearLayout llBase = view.findViewById(R.id.llBase);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvSubTitle = view.findViewById(R.id.tvSubTitle);
        TextView tvDistance = view.findViewById(R.id.tvDistance);

        ImageButton ibLoadStations = view.findViewById(R.id.ibLoadStation);
        // The load button is stored as the row's tag so code holding only the row can reach it.
        view.setTag(ibLoadStations);

        tvTitle.setTypeface(FontUtils.getInstance(getContext()).getBoldTypeface());
        tvSubTitle.setTypeface(FontUtils.getInstance(getContext()).getBoldTypeface());
        tvDistance.setTypeface(FontUtils.getInstance(getContext()).getBoldTypeface());

        // SRC_ATOP tints the button icon cyan while keeping its shape.
        ibLoadStations.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);

        tvTitle.setText(item.title);
        tvSubTitle.setText("خطوط: " + item.lines);

        // Regular rows keep the layout's default distance visibility and background. Only the two
        // marked stations change.
        if (isNearest || isPreviousNearest) {
            tvDistance.setVisibility(View.VISIBLE);
            // Without a source position the distance view is hidden again, though the row still
            // gets its colour.
            if (sourcePos != null) {
                tvDistance.setText(StringUtils.formatDistance(GeoUtils.distance(item.pos, sourcePos)));
            } else {
                tvDistance.setVisibility(View.GONE);
            }

            // Green marks the nearest station and blue the previous nearest. A row that is both
            // gets green.
            if (isNearest) {
                llBase.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_green));
            } else {
                llBase.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_blue));
            }
        }

        view.setOnClickListener(v -> onStationClicked(item, v));

        return view;
    }

    public final void renderLine() {

        // If the sheet started closing during the load, it only finishes closing and builds
        // nothing.
        if (isSheetClosing()) {
            closeSheet();
            return;
        }

        // Missing lineNumber or detail closes the sheet. This is also what happens when the line
        // row was not found and the placeholder has no detail.
        if (busItem != null && busItem.lineNumber != null && busItem.detail != null) {

            if (StringUtils.isNotEmpty(busItem.lineNumber)) {
                setSheetTitle("خط " + busItem.lineNumber, R.color.cyan, R.color.white);
            }

            if (StringUtils.isNotEmpty(busItem.detail)) {
                setSheetSubtitle(busItem.detail, R.color.text, R.color.white);
            }

            // A line with more than one station shows its terminals instead of the detail text.
            // Example: stations A, B, C give the subtitle "A/C".
            if (busItem.stationItems.size() > 1) {
                String stationTitle = busItem.stationItems.get(0).title + "/" + busItem.stationItems.get(busItem.stationItems.size() - 1).title;
                setSheetSubtitle(stationTitle, R.color.text, R.color.white);
            }

            setSheetIcon(getResources().getDrawable(R.drawable.ic_bus_line), R.color.cyan, 1f);

            // A fresh list on each render, filled with the views returned by addContentView.
            stationViews = new ArrayList<>();

            int nearestStationId = 0;
            int previousNearestStationId = 0;

            // Nearest station to the source and the one that was nearest before it
            if (sourcePos != null) {
                // -1 marks "no minimum yet". Example: distances 300, 100, 200, 50 in route order
                // make the fourth station the nearest and the second the previous nearest. If the
                // first station is the nearest, previousNearestStationId stays 0.
                double minDistance = -1;
                for (BottomSheetLayoutBusStationItem item : busItem.stationItems) {
                    double distance = GeoUtils.distance(item.pos, sourcePos);
                    if (minDistance < 0 || distance < minDistance) {
                        minDistance = distance;
                        previousNearestStationId = nearestStationId;
                        nearestStationId = item.id;
                    }
                }
            }

            // Every station row is 80 dp high, converted to pixels once before the loop.
            int stationRowHeight = ViewUtils.dpToPx(getContext(), 80);

            for (int i = 0; i < busItem.stationItems.size(); i++) {
                BottomSheetLayoutBusStationItem item = busItem.stationItems.get(i);
                // Stations are matched to the nearest and previous-nearest choices by id, so a
                // station id that appears twice on the line would mark every row that carries it.
                stationViews.add(addContentView(createStationView(item, i == 0, i == busItem.stationItems.size() - 1, item.id == nearestStationId, item.id == previousNearestStationId), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, stationRowHeight)));
            }

            for (int i = 0; i < busItem.tagItems.size(); i++) {
                addTag(busItem.tagItems.get(i));
            }

            // Started only after a successful render, with the id of the row that was loaded.
            new SimilarLineTask(busItem.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The content height is set before applyContent shows the rows and tags.
            setContentHeight(200);

            applyContent();

        } else {
            closeSheet();
        }
    }

    /**
     * aLong is not used. The previous lineSubscription goes through the same dispose guard before
     * it is replaced.
     */
    private void refreshBusLocations(Long aLong) {
        if (lineSubscription != null && !lineSubscription.isDisposed()) {
            lineSubscription.dispose();
        }
        // The line number is parsed as a double, so it must be numeric text. An even line id sends
        // "true" and an odd one "false". The request runs on the io scheduler, results come back
        // on the main thread, and an error is only printed, so the next tick tries again.
        lineSubscription = ApiClient.getBusService().getBusLocations(Double.valueOf(busItem.lineNumber), busItem.id % 2 == 0 ? "true" : "false").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::showBusLocations, Throwable::printStackTrace);
    }

    /**
     * The interval's zero initial delay makes the first location request fire at once, then every
     * 20 seconds, on RxJava's default computation scheduler.
     */
    public final void scheduleRefresh() {
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            refreshSubscription.dispose();
        }
        if (lineSubscription != null && !lineSubscription.isDisposed()) {
            lineSubscription.dispose();
        }
        // Runs on every load. Both earlier subscriptions pass the dispose guard above before
        // refreshSubscription is replaced.
        refreshSubscription = Observable.interval(0, 20, TimeUnit.SECONDS).subscribe(this::refreshBusLocations);
    }

    private void showBusLocations(List<BusLocationInfo> infoList) {
        if (isMapReady()) {
            // Markers from the previous round are cleared first, so each response replaces the
            // buses on the map instead of adding to them.
            getMapFragment().clearClickablePins();
            for (BusLocationInfo info : infoList) {
                // Buses with is_accessibility true get the disabled style. Each marker carries the
                // vehicle's machineId and the line id as text.
                if (!info.is_accessibility) {
                    getMapFragment().addClickableMarker(new MapPos(info.x, info.y), busMarkerStyle, info.machineId, String.valueOf(busItem.id), info.is_accessibility);
                } else {
                    getMapFragment().addClickableMarker(new MapPos(info.x, info.y), disabledMarkerStyle, info.machineId, String.valueOf(busItem.id), info.is_accessibility);
                }
            }
        }
    }
}
