/*
 * Runs the turn-by-turn navigation screen on top of the shared map. On a fresh start, initContent
 * starts a navigation service with the route and destination. The service then sends
 * "navigatorBroadcast" intents, and the receiver dispatches them by their "action" extra to the
 * update methods. Each of those methods writes its value into dataSaver and updates a view, so
 * updateAllViews can repaint everything from the store after a resume or a theme change. Worker
 * tasks parse the route into a fresh vector source and build the zone layers and their label
 * popups from a local spatial database. stopNavigation either asks for confirmation or, once
 * navigationStopped is set, deletes every layer and restores the normal map screen.
 */
package app.bottomsheet2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import b9.PopupLayer;

import ba.ZoneLayer;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapRange;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.layers.VectorLayer;
import com.carto.styles.BalloonPopupMargins;
import com.carto.styles.BalloonPopupStyle;
import com.carto.styles.BalloonPopupStyleBuilder;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.linearref.LengthIndexedLine;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.model.LineData;
import org.zenvevex.neshan.yazd.R;

import utils.BitmapUtils;
import utils.FontUtils;
import ra.IconAnimator;
import ra.MapLayerUtils;
import ra.MathUtils;
import ra.Preferences;
import utils.StringUtils;
import utils.ViewUtils;

import na.LocationProvider;
import na.PrefGroup;

import p9.SoundSettingsDialog;

import api.ApiClient;

import fa.SequenceHolder;

import ha.RouteSegment;

import ia.RoutingResult;
import ia.RoutingService;

import base.BaseFragment;

import u9.CrowdReportDialog;

import v9.CrowdReportArgs;

import helpers.AppUtils;
import components.DialogBuilder;
import y9.NavigationHelper;

public class NavigatorFragment extends BaseFragment {
    /**
     * True while the camera follows the vehicle. moveCamera animates the camera only in this mode;
     * otherwise it just moves the marker. A map touch clears it, and showOverview sets it again
     * after a delay.
     */
    private boolean overviewMode;
    /**
     * Running average of the seconds between "setMapStatus" updates. moveCamera scales it by a
     * factor and caps the result at 4 before passing it to moveTo.
     */
    private float animationSpeed = 2.0f;
    /**
     * Chooses which branch stopNavigation takes: the confirmation dialog while false, full
     * teardown once true. The layer tasks also check it so that late results add nothing after a
     * stop.
     */
    private boolean navigationStopped = false;
    boolean soundActive;
    /**
     * Holds the latest navigation values and route. Every update method writes into it so that
     * updateAllViews can rebuild the screen from it.
     */
    private NavigatorDataSaverHandler dataSaver;
    /**
     * Key of the map style in use before navigation began, read in initNavigation and applied
     * again by stopNavigation.
     */
    private String mapKey;
    /**
     * Chooses the dark or light map style, marker bitmap, route line variant and view colours. It
     * is persisted under the "nightMode" preference.
     */
    private boolean nightMode = true;
    /**
     * Camera tilt and zoom are picked by updateSpeed from the current speed band and only take
     * effect on the next moveCamera call.
     */
    private float tilt = 45f;
    private float zoom = 19f;
    /**
     * Unrotated marker image for the current theme, decoded lazily by createMarkerStyle.
     * onNightModeClick sets it to null so the other theme's image is decoded next.
     */
    private Bitmap markerBitmap;
    /**
     * Degree the current marker style was rotated to, compared by updateMarkerStyle.
     */
    private float lastMarkerDegree;
    /**
     * Vehicle marker, held in routeSource. updateRouteMarker replaces it with a new Point rather
     * than restyling it.
     */
    private Point routeMarker;
    private BroadcastReceiver navigatorReceiver;
    /**
     * Source for route lines, markers and the vehicle marker. RouteLoadTask.onPreExecute deletes
     * it and creates a new one for every route load, and routeLayer is rebuilt around the new one.
     */
    private LocalVectorDataSource routeSource;
    private VectorLayer routeLayer;
    /**
     * Sample count and timestamp behind the animationSpeed running average in the receiver.
     */
    private int updateCount;
    private long startTime;
    private ZoneLayer trafficZoneLayer;
    private ZoneLayer oddEvenLayer;
    /**
     * Balloon labels for the zone borders, split by the zoom band in which each layer is shown.
     */
    private PopupLayer lowZoomSource, highZoomSource, midZoomSource;
    /**
     * Current speed limit. A speed above it shows the limit text and turns the gauge to the
     * over-limit colour. While it is 0, any positive speed counts as over.
     */
    private int maxSpeed;
    /**
     * One LineData for each route segment whose line has at least two positions, appended on the
     * main thread in segment order. Entries are not indexed by segment number when segments are
     * skipped.
     */
    private List<LineData> lines;
    /**
     * Most recent route load. loadRouteData cancels it before starting the next one.
     */
    private RouteLoadTask routeLoadTask;
    /**
     * dataSaver time recorded when the last route load started. updateAllViews(true) reloads only
     * when the stored time differs from it.
     */
    private long lastRouteTime = 0L;
    /**
     * Current line number the upcoming-turn list was last built for. -1 means it has never been
     * built.
     */
    private int lastLineIndex = -1;
    /**
     * Makes sure the "stopNavigator" broadcast and the stop button tear the screen down only once.
     */
    private boolean stopRequested = false;
    private View listToggleView;
    private View bottomBackground;
    private ImageView turnIcon;
    private TextView distanceValue;
    private TextView distanceUnit;
    private TextView nextLocationText;
    private ImageView listButton;
    private TextView arrivalTimeText;
    private TextView remainingDistanceText;
    private TextView remainingTimeText;
    private ImageButton followButton;
    private ImageButton soundButton;
    private ImageButton settingsButton;
    private ImageButton modeButton;
    private View overviewPanel;
    private CircularProgressView speedGauge;
    private TextView speedText;
    private TextView maxSpeedText;
    private TextView floatMessageText;
    private ImageView speedCameraIcon;
    private TextView positionText;
    private TextView messageText;
    private View listView;
    private LinearLayout listContainer;
    private ImageView crowdReportButton;
    private View crowdReportMessage;
    private TextView crowdReportText;

    /**
     * Returns false for the two cases it handles itself: closing the open list, or starting a
     * stop. It returns true only once navigation has already stopped.
     */
    @Override
    public boolean onBackPressed() {
        if (listView.isShown()) {
            listView.setVisibility(View.GONE);
            listButton.setVisibility(View.VISIBLE);
            return false;
        }
        // While navigation runs, stopNavigation only shows the confirmation dialog. The actual
        // teardown happens from the dialog buttons.
        if (!navigationStopped) {
            stopNavigation();
            return false;
        }
        return true;
    }

    /**
     * Parses a stored routing response on a worker thread and fills a new route source with the
     * destination flag, segment lines and speed-camera markers. It hands each LineData to the main
     * thread for the lines list, and can move the marker and the camera once for the first usable
     * segment.
     */
    @SuppressLint("StaticFieldLeak")
    class RouteLoadTask extends AsyncTask<Void, LineData, Void> {
        private String route;
        private int routeIndex;
        private String destinationName;
        private boolean centerOnStart;
        private boolean useDarkLines;
        private boolean alignToRoute;
        private LocalVectorDataSource source;

        /**
         * The fifth argument is stored as alignToRoute and the sixth as useDarkLines. Callers
         * pass the align flag and the current night-mode flag in that order.
         */
        public RouteLoadTask(String route, int routeIndex, String destinationName, boolean centerOnStart, boolean alignToRoute, boolean nightMode) {
            this.route = route;
            this.routeIndex = routeIndex;
            this.destinationName = destinationName;
            this.centerOnStart = centerOnStart;
            this.useDarkLines = nightMode;
            this.alignToRoute = alignToRoute;
        }

        /**
         * routeIndex must name an existing route. An out-of-range index throws, the outer catch
         * logs it, and the load ends with whatever was already added.
         */
        protected Void doInBackground(Void... nothing) {
            try {
                if (StringUtils.isNotEmpty(route)) {
                    RoutingResult routingResult = RoutingService.parse(getActivity(), new JSONObject(route), RoutingService.RoutingType.ROUTING_TYPE_CAR);
                    // A null result, null route list or empty route list adds nothing, and
                    // onPostExecute still repaints.
                    if (routingResult != null && routingResult.getRoutes() != null && routingResult.getRoutes().size() > 0) {
                        List<List<RouteSegment>> routes = routingResult.getRoutes();

                        // The flag is placed only when the route has at least two segments and its
                        // last segment carries markers. The first marker of that segment is
                        // restyled with the 16-size flag bitmap.
                        if (routes.get(routeIndex).size() > 1 && routes.get(routeIndex).get(routes.get(routeIndex).size() - 1).getMarkers() != null) {
                            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();

                            markerStyleBuilder.setSize(16f);
                            markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.navigator_destination_flag)));
                            Marker marker = routes.get(routeIndex).get(routes.get(routeIndex).size() - 1).getMarkers().get(0);
                            marker.setStyle(markerStyleBuilder.buildStyle());
                            source.add(marker);
                        }
                        // Base lines of all segments are added in a separate pass, so every base
                        // line precedes every top line in the source.
                        for (int i = 0; i < routes.get(routeIndex).size(); i++) {
                            // The dark line's presence decides whether the segment has lines at
                            // all. The light variant is used when useDarkLines is false.
                            if (routes.get(routeIndex).get(i).getDarkBaseLine() != null) {
                                Line line;

                                if (useDarkLines) {
                                    line = routes.get(routeIndex).get(i).getDarkBaseLine();
                                } else {
                                    line = routes.get(routeIndex).get(i).getLightBaseLine();
                                }
                                source.add(line);
                            }
                        }
                        // Second pass: the top line of each segment, using the same dark-presence
                        // test and dark/light choice as the base lines.
                        for (int i = 0; i < routes.get(routeIndex).size(); i++) {
                            if (routes.get(routeIndex).get(i).getDarkLine() != null) {
                                Line line;

                                if (useDarkLines) {
                                    line = routes.get(routeIndex).get(i).getDarkLine();
                                } else {
                                    line = routes.get(routeIndex).get(i).getLightLine();
                                }
                                source.add(line);
                                // Only lines with at least two positions get a LineData. The loop
                                // index i is passed as the segment number.
                                if (line.getPoses().size() > 1) {
                                    LineData lineData = new LineData(i, line, routingResult.getRoutes().get(routeIndex), destinationName);

                                    // Published before the cameras are sorted, so onProgressUpdate
                                    // appends entries to lines on the main thread in segment
                                    // order.
                                    publishProgress(lineData);
                                    try {
                                        // A sorting failure is only logged, and the cameras are
                                        // still added in their current order.
                                        lineData.sortSpeedCameraByDistance();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Each speed camera gets its own marker at size 18 in the same
                                    // source as the route.
                                    for (MapPos speedCamera : lineData.getSpeedCamera()) {
                                        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();

                                        markerStyleBuilder.setSize(18);
                                        markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_speed_camera)));
                                        Marker marker = new Marker(speedCamera, markerStyleBuilder.buildStyle());
                                        source.add(marker);
                                    }
                                    // Consumed by the first qualifying line, so only that line
                                    // places the vehicle marker, at its first point and initial
                                    // degree.
                                    if (centerOnStart) {
                                        centerOnStart = false;
                                        updateRouteMarker(lineData.getFirstPoint(), lineData.getLineFirstDegree());
                                    }
                                    // The camera is turned once to face along the first line. For
                                    // a tangent of 30, the negated value -30 wraps to 330 and back
                                    // to -30, and the rotation passed is 180 + (-30) = 150.
                                    if (alignToRoute) {
                                        alignToRoute = false;
                                        float degree = lineData.getTangentDegree(lineData.getFirstPoint());

                                        degree = wrapDegrees(-degree);
                                        moveCamera(lineData.getFirstPoint(), 180 + degree, lineData.getLineFirstDegree(), 0.2f, false);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse or lookup failure ends the load without undoing the elements already
                // added to source.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * When the task is cancelled, AsyncTask calls onCancelled instead of this method, so only
         * the newest load repaints.
         */
        protected void onPostExecute(Void results) {

            if (isAttached()) {
                // false keeps updateAllViews from starting yet another route load.
                updateAllViews(false);
                // The list background continues the alternating row colours past the last row.
                // With 3 rows (a, b, a) the count is odd, so the background takes colour b.
                listView.setBackgroundColor((listContainer.getChildCount() % 2) == 0 ? getResources().getColor(R.color.navigator_list_row_a) : getResources().getColor(R.color.navigator_list_row_b));
            }
        }

        protected void onProgressUpdate(LineData... progress) {

            // A load replaced by a newer one adds nothing to the newer one's list.
            if (!isCancelled())
                lines.add(progress[0]);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Each load starts from a fresh line list and a new data source and layer. The old
            // source is emptied and deleted and its layer taken off the map first, so no lines or
            // layers from a previous route remain.
            if (lines != null) {
                lines.clear();
            }
            lines = new ArrayList<>();

            // routeSource must already exist here. createView creates the first one.
            routeSource.removeAll(routeSource.getAll());
            routeSource.delete();
            routeSource = new LocalVectorDataSource(MapView.projection);
            // source keeps the instance created here, so doInBackground adds to this load's source
            // even after a later load replaces routeSource.
            source = routeSource;
            try {
                if (getMapView() != null && getMapView().getLayers() != null) {
                    if (routeLayer != null)
                        getMapView().getLayers().remove(routeLayer);
                    routeLayer = new VectorLayer(routeSource);
                    getMapView().getHelper().addLayer(routeLayer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Emptying the rows lets updateLineList rebuild them, because its condition accepts an
            // empty container.
            listContainer.removeAllViews();
        }
    }

    /**
     * Builds the two zone layers off the main thread and passes each one, with its table name, to
     * the main thread. A failure building one is logged and does not stop the other.
     */
    @SuppressLint("StaticFieldLeak")
    private class LayerLoadTask extends AsyncTask<Void, Object, Void> {
        protected Void doInBackground(Void... nothing) {

            try {
                // Anonymous ZoneLayer subclasses differ only in the colour returned by
                // getZoneColor. The string argument is the table name also used as the progress
                // tag.
                publishProgress(new ZoneLayer(getActivity(), "traffic_zone") {
                    @Override
                    public int getZoneColor() {
                        return -36864;
                    }
                }, "traffic_zone");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                publishProgress(new ZoneLayer(getActivity(), "odd_even") {
                    @Override
                    public int getZoneColor() {
                        return android.graphics.Color.BLUE;
                    }
                }, "odd_even");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(Object... progress) {

            // A layer is dropped when the screen is detached or navigation has stopped. Otherwise
            // it is added to the map and kept in a field so stopNavigation can empty and delete
            // it.
            if (progress[0] != null && progress[1] != null && isAttached() && !navigationStopped) {
                getMapView().getHelper().addLayer(new VectorLayer((ZoneLayer) progress[0]));
                switch ((String) progress[1]) {
                    case "traffic_zone":
                        trafficZoneLayer = (ZoneLayer) progress[0];
                        break;
                    case "odd_even":
                        oddEvenLayer = (ZoneLayer) progress[0];
                        break;
                }
            }
        }
    }

    /**
     * Reads zone polygons for each table name from the local spatial database and places balloon
     * labels: one near each polygon's corner for low zoom and a series along its border for higher
     * zooms. onPostExecute turns each non-empty source into a zoom-limited layer.
     */
    @SuppressLint("StaticFieldLeak")
    private class ZoneLayerTask extends AsyncTask<String, Object, Void> {
        /**
         * Built lazily and scoped to one task run, so each text/colour combination renders its
         * text bitmaps only once per run.
         */
        private Map<String, BalloonPopupStyle> styleCache;
        private int trafficColor = -4032964;
        private int oddEvenColor = -12233240;

        /**
         * Sources are created here on the main thread and stored in fragment fields, so
         * stopNavigation can delete them even when the task has not finished.
         */
        protected void onPreExecute() {
            lowZoomSource = new PopupLayer(MapView.projection);
            midZoomSource = new PopupLayer(MapView.projection);
            highZoomSource = new PopupLayer(MapView.projection);
        }

        protected Void doInBackground(String... tables) {
            // One prepared statement is reused for every table name; only the bound parameter
            // changes. Closing it closes its result sets.
            try (PreparedStatement prep = SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity())).prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?")) {
                for (String table : tables) {
                    prep.setString(1, table);
                    SpatialResultSet zones = prep.executeQuery().unwrap(SpatialResultSet.class);
                    while (zones.next()) {
                        Geometry geom = zones.getGeometry("GEOMETRY");
                        // Geometries that are not a single Polygon, such as multipolygons, get no
                        // labels.
                        if (geom instanceof Polygon) {
                            Polygon poly = (Polygon) geom;
                            PolygonGeometry polygonGeometry = toPolygonGeometry(poly);
                            LineString border = toLineString(poly);
                            switch (table) {
                                case "traffic_zone":
                                    // The zone name becomes leftText and the R.string.tarh text
                                    // becomes rightText. Through addPopup they end up on the
                                    // balloon's left and right images.
                                    addPopupAtCorner(polygonGeometry, trafficColor, getString(R.string.traffic), getString(R.string.tarh));
                                    addPopupsAlong(border, trafficColor, getString(R.string.traffic), getString(R.string.tarh));
                                    break;
                                case "odd_even":
                                    addPopupAtCorner(polygonGeometry, oddEvenColor, getString(R.string.odd_even), getString(R.string.tarh));
                                    addPopupsAlong(border, oddEvenColor, getString(R.string.odd_even), getString(R.string.tarh));
                                    break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The balloon's title and description are empty. All visible text comes from the side
         * images of the cached style.
         */
        private void addPopup(MapPos center, PopupLayer popupSource, int color, String leftText, String rightText) {
            BalloonPopupStyle style = getBalloonStyle(rightText, leftText, color);
            BalloonPopup popup = new BalloonPopup(center, style, "", "");

            popupSource.add(popup);
        }

        protected void onPostExecute(Void result) {
            // Navigation stopped or the screen closed meanwhile: its sources are already deleted.
            if (!isAttached() || navigationStopped)
                return;
            // Each source gets a layer only when it holds at least one popup. The bands are 0–14,
            // 14–17 and 17–22.
            if (lowZoomSource.getAll().size() > 0) {
                VectorLayer topLayer = new VectorLayer(lowZoomSource);

                topLayer.setVisibleZoomRange(new MapRange(0, 14));
                getMapView().getHelper().addLayer(topLayer);
            }
            if (midZoomSource.getAll().size() > 0) {
                VectorLayer topLayer = new VectorLayer(midZoomSource);

                topLayer.setVisibleZoomRange(new MapRange(14, 17));
                getMapView().getHelper().addLayer(topLayer);
            }
            if (highZoomSource.getAll().size() > 0) {
                VectorLayer topLayer = new VectorLayer(highZoomSource);

                topLayer.setVisibleZoomRange(new MapRange(17, 22));
                getMapView().getHelper().addLayer(topLayer);
            }
        }

        /**
         * Looks up or builds the balloon style for a text pair and colour. Each table here always
         * uses one fixed pair and colour, so the two tables from loadLocalLayers build two styles
         * per run.
         */
        private BalloonPopupStyle getBalloonStyle(String rightText, String leftText, final int color) {
            BalloonPopupStyle style;
            String cacheKey;

            if (styleCache == null) {
                styleCache = new HashMap<>();
            }
            // The key hashes the concatenation of right text, left text and colour.
            cacheKey = StringUtils.hash(rightText + leftText + color);
            if (styleCache.get(cacheKey) != null) {
                style = styleCache.get(cacheKey);
            } else {
                BalloonPopupStyleBuilder balloonPopupStyleBuilder = new BalloonPopupStyleBuilder();
                Color fillColor = new Color(color);
                Color whiteColor = new Color(android.graphics.Color.WHITE);

                balloonPopupStyleBuilder.setColor(fillColor);
                balloonPopupStyleBuilder.setStrokeColor(whiteColor);
                balloonPopupStyleBuilder.setStrokeWidth(1);
                balloonPopupStyleBuilder.setCornerRadius(10);
                balloonPopupStyleBuilder.setLeftColor(fillColor);
                balloonPopupStyleBuilder.setRightColor(fillColor);
                balloonPopupStyleBuilder.setCausesOverlap(true);
                balloonPopupStyleBuilder.setTriangleHeight(3);
                balloonPopupStyleBuilder.setTriangleWidth(4);
                balloonPopupStyleBuilder.setLeftMargins(new BalloonPopupMargins(4, 1, 1, 1));
                balloonPopupStyleBuilder.setRightMargins(new BalloonPopupMargins(1, 1, 4, 1));
                // Each side text is drawn into its own bitmap, white, bold, at 8dp, and padded by
                // the left or right margins set above.
                balloonPopupStyleBuilder.setRightImage(BitmapUtils.toCartoBitmap(BitmapUtils.textToBitmap(rightText, ViewUtils.dpToPx(getActivity(), 8f), getResources().getColor(R.color.white), FontUtils.getInstance(getActivity()).getBoldTypeface())));
                balloonPopupStyleBuilder.setLeftImage(BitmapUtils.toCartoBitmap(BitmapUtils.textToBitmap(leftText, ViewUtils.dpToPx(getActivity(), 8f), getResources().getColor(R.color.white), FontUtils.getInstance(getActivity()).getBoldTypeface())));
                style = balloonPopupStyleBuilder.buildStyle();

                styleCache.put(cacheKey, style);
            }
            return style;
        }

        /**
         * Built from every coordinate the polygon returns, in order. For a polygon without holes
         * that is its closed outer ring.
         */
        private LineString toLineString(Polygon poly) {
            return new GeometryFactory().createLineString(poly.getCoordinates());
        }

        /**
         * Coordinates are copied as given, x to x and y to y, with no projection change.
         */
        private PolygonGeometry toPolygonGeometry(Polygon polygon) {
            Coordinate[] coordinates = polygon.getCoordinates();
            MapPosVector vector = new MapPosVector();

            for (Coordinate coordinate : coordinates) {
                vector.add(new MapPos(coordinate.x, coordinate.y));
            }
            return new PolygonGeometry(vector);
        }

        /**
         * Places a high-zoom popup every 1000 length units along the border, and also a mid-zoom
         * popup where the offset is a multiple of 5000. A 12,300-long border gives 13 high popups
         * (0 to 12,000) and 3 mid popups (0, 5,000, 10,000). A zero-length border gives none.
         */
        private void addPopupsAlong(LineString border, final int color, String leftText, String rightText) {
            LengthIndexedLine lengthIndexedLine = new LengthIndexedLine(border);

            for (int i = 0; i < lengthIndexedLine.getEndIndex(); i += 1000) {
                Coordinate coordinate = lengthIndexedLine.extractPoint(i);
                MapPos mapPos = new MapPos(coordinate.x, coordinate.y);

                addPopup(mapPos, highZoomSource, color, leftText, rightText);
                if (i % 5000 == 0) {
                    addPopup(mapPos, midZoomSource, color, leftText, rightText);
                }
            }
        }

        /**
         * One low-zoom label per polygon, 800 units left of and below the top-right corner of its
         * bounding box.
         */
        private void addPopupAtCorner(PolygonGeometry polygonGeometry, final int color, String leftText, String rightText) {
            MapPos topRight = polygonGeometry.getBounds().getMax();
            MapPos mapPos = new MapPos(topRight.getX() - 800, topRight.getY() - 800);

            addPopup(mapPos, lowZoomSource, color, leftText, rightText);
        }
    }

    /**
     * Creates the route source and the data store, reads the sound flag and the night-mode
     * preference, and starts the clock used to average update intervals.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflateLayout(inflater, null, false);

        routeSource = new LocalVectorDataSource(MapView.projection);
        dataSaver = new NavigatorDataSaverHandler(getContext());
        soundActive = dataSaver.isActiveSound();
        nightMode = Preferences.getInstance(getContext()).getBoolean(PrefGroup.Navigator, "nightMode", true);
        startTime = System.currentTimeMillis();
        // Starting at 1 makes the initial animationSpeed of 2.0 count as one sample in the first
        // average.
        updateCount = 1;
        return view;
    }

    /**
     * Looks up every view of the navigator layout. The container is null on creation and the
     * fragment's root on a configuration change. Only in the latter case are fonts, tints, values
     * and listeners applied again, because the new views replace the old ones.
     */
    private View inflateLayout(LayoutInflater inflater, ViewGroup container, boolean onConfigurationChange) {
        View view;

        view = inflater.inflate(R.layout.float_navigator_frament_2, container);
        listToggleView = view.findViewById(R.id.vTop);
        bottomBackground = view.findViewById(R.id.vBottom);
        turnIcon = view.findViewById(R.id.ivIcon);
        distanceValue = view.findViewById(R.id.tvDistance);
        distanceUnit = view.findViewById(R.id.tvDistanceUnit);
        nextLocationText = view.findViewById(R.id.tvNextPosition);
        listButton = view.findViewById(R.id.ivList);
        arrivalTimeText = view.findViewById(R.id.tvTime);
        remainingDistanceText = view.findViewById(R.id.tvRemainingDistance);
        remainingTimeText = view.findViewById(R.id.tvRemainingTime);
        followButton = view.findViewById(R.id.ibFallow);
        soundButton = view.findViewById(R.id.ibSound);
        settingsButton = view.findViewById(R.id.ibSetting);
        modeButton = view.findViewById(R.id.ibMode);
        overviewPanel = view.findViewById(R.id.vSpeed);
        speedGauge = view.findViewById(R.id.cpvSpeed);
        speedText = view.findViewById(R.id.tvSpeed);
        maxSpeedText = view.findViewById(R.id.tvMaxSpeed);
        floatMessageText = view.findViewById(R.id.tvFloatMessage);
        speedCameraIcon = view.findViewById(R.id.ivSpeedCamera);
        positionText = view.findViewById(R.id.tvPosition);
        messageText = view.findViewById(R.id.tvMessage);
        listView = view.findViewById(R.id.vList);
        listContainer = view.findViewById(R.id.llMain);

        crowdReportButton = view.findViewById(R.id.crowdReportButton);
        crowdReportMessage = view.findViewById(R.id.vCrowdReportMessage);
        crowdReportText = view.findViewById(R.id.tvCrowdReportMessage);

        // Every inflation returns the screen to overview mode, including after rotation.
        overviewMode = true;
        if (!onConfigurationChange) {
            return view;
        }

        FontUtils.applyFont(getContext(), (ViewGroup) view);
        applyIconTints();
        updateAllViews(true);
        bindListeners();
        return view;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void bindListeners() {
        // Wires the buttons, the map gestures and the list toggle to their handlers.
        modeButton.setOnClickListener(v -> onNightModeClick(v));
        followButton.setOnClickListener(v -> onFollowClick(v));
        soundButton.setOnClickListener(v -> onVoiceClick(v));
        settingsButton.setOnClickListener(v -> onSettingsClick(v));
        if (getMapView() != null) {
            // The touch handler returns false, so the map still receives the gesture.
            getMapView().setOnTouchListener((view, t) -> onMapTouch(view, t));
            getMapView().setOnMapMovedListener(view -> onMapMoved(view));
        }
        listToggleView.setOnClickListener(v -> onListToggleClick(v));
        crowdReportButton.setOnClickListener(v -> onCrowdReportClick(v));
    }

    /**
     * Opens the crowd report sheet with the stored navigation position, the provider's last fix,
     * speed and degree in a nested bundle. A toast is shown instead when either position is
     * missing.
     */
    private void onCrowdReportClick(View v) {
        CrowdReportDialog crowdReportDialog = new CrowdReportDialog();
        LocationProvider locationProvider = LocationProvider.getInstance(getContext(), MapView.projection);
        Bundle args = new Bundle();
        if (dataSaver.getPos() != null && locationProvider.getLastPosition() != null) {
            args.putBundle("SEND_DATA_BUNDLE_TAG", CrowdReportArgs.create(dataSaver.getPos().getX(), dataSaver.getPos().getY(),
                    locationProvider.getLastPosition().getX(), locationProvider.getLastPosition().getY(),
                    dataSaver.getSpeed(), dataSaver.getDegree()));
            crowdReportDialog.setArguments(args);
            crowdReportDialog.show(getChildFragmentManager(), "bottom_sheet_dialog_fragment_crowd_report");
        } else {
            Toast.makeText(getContext(), "موقعیت یافت نشد.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opening the list first rebuilds its rows. When no rows result, the list stays hidden and the
     * list button stays visible.
     */
    private void onListToggleClick(View v) {
        if (listView.isShown()) {
            listView.setVisibility(View.GONE);
            listButton.setVisibility(View.VISIBLE);
        } else {
            updateLineList();
            listView.setVisibility((listContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE));
            listButton.setVisibility((listContainer.getChildCount() > 0 ? View.GONE : View.VISIBLE));
        }
    }

    /**
     * Any touch stops user following on the map fragment. Only ACTION_DOWN also leaves overview
     * mode.
     */
    private boolean onMapTouch(View v, MotionEvent event) {
        if (isAttached()) {
            ((MainActivity2) getActivity()).getFloatMapFragment().stopFollowingUser();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                disableOverview();
            }
        }
        return false;
    }

    /**
     * In overview mode the vehicle marker is kept on the map's focus point as the map moves.
     */
    private void onMapMoved(MapView mapView) {
        if (overviewMode) {
            if (routeMarker != null) {
                routeMarker.setPos(mapView.getFocusPos());
            }
        }
    }

    /**
     * Rebuilds the layout inside the existing root and recomputes the focus offset for the new
     * screen height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getView() != null) {
            ((ViewGroup) getView()).removeAllViewsInLayout();
            inflateLayout(LayoutInflater.from(getActivity()), (ViewGroup) getView(), true);
        }
        updateFocusOffset();
    }

    /**
     * Applies the day or night colour set and then the colours shared by both themes.
     * crowdReportText must have a right compound drawable, because index 2 is dereferenced.
     */
    @Override
    public void applyIconTints() {
        if (nightMode) {
            modeButton.setImageDrawable(getResources().getDrawable(R.drawable.navigator_night));
            bottomBackground.setBackgroundColor(getResources().getColor(R.color.navigator_dark_bg));
            arrivalTimeText.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            remainingTimeText.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            remainingDistanceText.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            soundButton.setColorFilter(getResources().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            settingsButton.setColorFilter(getResources().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            positionText.getBackground().setColorFilter(getResources().getColor(R.color.navigator_position_dark), PorterDuff.Mode.SRC_ATOP);
            crowdReportMessage.setBackgroundColor(getResources().getColor(R.color.navigator_header_bg));
            crowdReportText.setTextColor(getResources().getColor(R.color.white));
        } else {
            modeButton.setImageDrawable(getResources().getDrawable(R.drawable.navigator_day));
            bottomBackground.setBackgroundColor(getResources().getColor(R.color.white));
            arrivalTimeText.setTextColor(getResources().getColor(R.color.navigator_time));
            remainingTimeText.setTextColor(getResources().getColor(R.color.navigator_detail));
            remainingDistanceText.setTextColor(getResources().getColor(R.color.navigator_detail));
            soundButton.setColorFilter(getResources().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            settingsButton.setColorFilter(getResources().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            positionText.getBackground().setColorFilter(getResources().getColor(R.color.navigator_position), PorterDuff.Mode.SRC_ATOP);
            crowdReportMessage.setBackgroundColor(getResources().getColor(R.color.white));
            crowdReportText.setTextColor(getResources().getColor(R.color.navigator_header_bg));
        }
        floatMessageText.getBackground().setColorFilter(getResources().getColor(R.color.navigator_header_bg), PorterDuff.Mode.SRC_ATOP);
        turnIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        listButton.getBackground().setColorFilter(getResources().getColor(R.color.navigator_header_bg), PorterDuff.Mode.SRC_ATOP);
        distanceValue.setTextColor(getResources().getColor(R.color.white));
        distanceUnit.setTextColor(getResources().getColor(R.color.white));
        speedCameraIcon.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        crowdReportText.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
        // INVISIBLE rather than GONE keeps the place of an empty position label in the layout.
        if (!StringUtils.isNotEmpty(positionText.getText().toString())) {
            positionText.setVisibility(View.INVISIBLE);
        }
        if (soundActive) {
            soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        } else {
            soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
        }
        ((MainActivity2) getActivity()).getFloatMapFragment().setMapActionBottomMargin(96);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivity2) getActivity()).getFloatMapFragment().setMapActionBottomMargin(56);
        }
    }

    /**
     * Distance in metres to the next manoeuvre. From 1000 up it is shown in kilometres rounded to
     * one decimal; below that, as whole metres such as 450. Zero or less hides both texts and
     * plays the turn icon animation.
     */
    private void updateDistance(int distance) {
        dataSaver.setDistance(distance);
        if (distance > 0) {
            if (distanceValue.getVisibility() == View.GONE) {
                distanceValue.setVisibility(View.VISIBLE);
                distanceUnit.setVisibility(View.VISIBLE);
            }
            if (distance >= 1000) {
                distanceValue.setText(String.valueOf(MathUtils.round(distance / 1000d, 1)));
                distanceUnit.setText("کیلومتر");
            } else {
                distanceValue.setText(String.valueOf(distance));
                distanceUnit.setText("متر");
            }
        } else {
            animateTurnIcon();
            distanceUnit.setVisibility(View.GONE);
            distanceValue.setVisibility(View.GONE);
        }
    }

    private void animateTurnIcon() {
        new IconAnimator(getActivity(), turnIcon, R.anim.navigator_icon).start();
    }

    /**
     * -1 means no icon and leaves the current image. A failed image load is only logged.
     */
    private void updateTurnIcon(int drawableResId) {
        if (drawableResId != -1) {
            try {
                turnIcon.setImageResource(drawableResId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty value keeps the previous next-location text.
     */
    private void updateNextLocation(String nextLocation) {
        if (StringUtils.isNotEmpty(nextLocation)) {
            nextLocationText.setText(nextLocation);
        }
    }

    private void updateRemainingDistance(double remainingDistance) {
        dataSaver.setRemainingDistance(remainingDistance);
        // The value is in km. Above 1 it is rounded to one decimal; otherwise it is shown in metres, so
        // 0.45 gives 450 متر and exactly 1 gives 1000 متر.
        if (remainingDistance > 1) {
            remainingDistanceText.setText(String.format("%s کیلومتر", MathUtils.round(remainingDistance, 1)));
        } else {
            remainingDistanceText.setText(String.format("%d متر", (int) (remainingDistance * 1000)));
        }
    }

    /**
     * Shows the remaining time and the arrival clock time as now plus the seconds, in 24-hour form
     * with two-digit minutes. At 14:50, 1500 seconds gives 15:15.
     */
    private void updateRemainingTime(long remainingSeconds) {
        dataSaver.setRemainingTime(remainingSeconds);
        remainingTimeText.setText(StringUtils.formatTime(remainingSeconds));
        Calendar arrival = Calendar.getInstance();

        arrival.add(Calendar.SECOND, (int) remainingSeconds);
        arrivalTimeText.setText(String.format("%d:%02d", arrival.get(Calendar.HOUR_OF_DAY), arrival.get(Calendar.MINUTE)));
    }

    /**
     * The limit also becomes the gauge maximum, so progress is measured against it.
     */
    private void updateMaxSpeed(int maxSpeed) {
        dataSaver.setMaxSpeed(maxSpeed);
        this.maxSpeed = maxSpeed;
        speedGauge.setMaxProgress(maxSpeed);
        maxSpeedText.setText(String.valueOf(maxSpeed));
    }

    /**
     * Higher speed picks a lower zoom and a flatter tilt. For example, 55 falls in the above-50
     * band and gives tilt 37.5 and zoom 17.5. Speeds from 1 to 9 show a fixed "< 10" label, while
     * 0 shows as 0.
     */
    private void updateSpeed(int speed) {
        dataSaver.setSpeed(speed);
        if (speed > 100) {
            tilt = 35f;
            zoom = 16f;
        } else if (speed > 90) {
            tilt = 35f;
            zoom = 16.5f;
        } else if (speed > 70) {
            tilt = 35f;
            zoom = 17f;
        } else if (speed > 50) {
            tilt = 37.5f;
            zoom = 17.5f;
        } else if (speed > 30) {
            tilt = 40f;
            zoom = 18f;
        } else if (speed > 10) {
            tilt = 42.5f;
            zoom = 18.5f;
        } else {
            tilt = 45;
            zoom = 19f;
        }
        if (speed < 10 && speed != 0) {
            speedText.setText("< ۱۰");
        } else {
            speedText.setText(String.valueOf(speed));
        }
        maxSpeedText.setVisibility((speed > maxSpeed ? View.VISIBLE : View.GONE));
        speedGauge.setProgress(speed);
        if (speed > maxSpeed) {
            speedGauge.setColor(getResources().getColor(R.color.navigator_over_max_speed));
        } else {
            speedGauge.setColor(getResources().getColor(R.color.navigator_progress));
        }
    }

    /**
     * Shows the camera icon and hides it 7 seconds later through a handler on the calling thread's
     * looper.
     */
    private void displaySpeedCamera() {
        speedCameraIcon.setVisibility(View.VISIBLE);
        new Handler().postDelayed(this::hideSpeedCameraIcon, 7000);
    }

    private void hideSpeedCameraIcon() {
        speedCameraIcon.setVisibility(View.GONE);
    }

    /**
     * Stores the text and shows it, or hides the label without freeing its space when the text is
     * empty.
     */
    private void updateLocationText(String location) {
        dataSaver.setLocation(location);
        if (StringUtils.isNotEmpty(location)) {
            positionText.setVisibility(View.VISIBLE);
            positionText.setText(location);
        } else {
            positionText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A transparent message is drawn at 60% opacity. An empty message hides the label.
     */
    private void updateFloatMessage(String message, boolean transparent) {
        if (StringUtils.isNotEmpty(message)) {
            floatMessageText.setVisibility(View.VISIBLE);
            floatMessageText.setText(message);
            floatMessageText.setAlpha((transparent ? 0.6f : 1f));
        } else {
            floatMessageText.setVisibility(View.GONE);
        }
    }

    /**
     * Expands the message over duration ms to 48dp in landscape or 88dp in portrait. When the
     * expansion ends, scheduleMessageHide collapses it after delay ms, again over duration ms.
     */
    private void showMessageWithDelay(String message, int duration, int delay) {
        messageText.setText(message);
        ViewUtils.expand(messageText, duration, ViewUtils.dpToPx(getActivity(), (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 48 : 88)), () -> scheduleMessageHide(duration, delay));
    }

    /**
     * Moves the camera to the stored position right away, forcing the animated path with factor
     * 0.5. Overview mode itself is only switched on 1.5 seconds later.
     */
    private void showOverview() {
        new Handler().postDelayed(this::enableOverview, 1500);
        overviewPanel.setVisibility(View.VISIBLE);
        followButton.setVisibility(View.GONE);
        moveCamera(dataSaver.getPos(), dataSaver.degree, dataSaver.markerDegree, 0.5f, true);
    }

    private void enableOverview() {
        overviewMode = true;
    }

    /**
     * Does nothing when already out of overview, so repeated touches do not toggle the views
     * again.
     */
    private void disableOverview() {
        if (overviewMode) {
            overviewMode = false;
            overviewPanel.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings any angle into the range (-180, 180]. For example, 370 becomes 10, 200 becomes -160,
     * -30 becomes 330 and then -30, and 360 becomes 0.
     */
    private float wrapDegrees(float degrees) {
        if (degrees > 0) while (degrees > 360) degrees -= 360;
        else while (degrees < 0) degrees += 360;
        if (degrees > 180) degrees -= 360;
        return degrees;
    }

    /**
     * With a position and a map, it stores the degree and then either animates the camera or only
     * moves the marker. In both cases it refreshes the marker rotation. The animation value is
     * animationSpeed times the factor, capped at 4: 2.5 × 2 gives 4, and a factor of 0 gives 0.
     * Rotation and tilt use 1.5.
     */
    private void moveCamera(MapPos pos, float degree, float markerDegree, float animationSpeedFactor, boolean overview) {
        if (getMapView() != null && pos != null) {
            dataSaver.setDegree(degree);
            if (overviewMode || overview) {
                float speed = Math.min((animationSpeed * animationSpeedFactor), 4f);

                getMapView().moveTo(pos, zoom, speed);
                getMapView().setMapRotation(degree, 1.5f);
                getMapView().setTilt(tilt, 1.5f);
            } else {
                if (routeMarker != null) {
                    routeMarker.setPos(pos);
                }
            }
            updateMarkerStyle(markerDegree);
        }
    }

    private void updateMarkerStyle(float degree) {
        // lastMarkerDegree holds the degree the current style was built with. The bitmap is
        // rotated again only when the heading moves more than 2 degrees, so small jitter reuses the
        // existing style.
        if (routeMarker != null && Math.abs(lastMarkerDegree - degree) > 2) {
            routeMarker.setStyle(createMarkerStyle(degree));
        }
    }

    /**
     * Either restores a running session or starts a new one. A restore needs the service running
     * or a LOAD_OLD argument, and getArguments must not be null.
     */
    @Override
    public void initContent() {

        initNavigation();
        loadLocalLayers();
        AppUtils.useMediaVolumeKeys(getActivity());
        ensureReceiver();

        if (NavigationHelper.isServiceRunning(getActivity()) || getArguments().getBoolean("LOAD_OLD")) {
            String savedTo = Preferences.getInstance(getContext()).getString(PrefGroup.Navigator, "savedTo", null);
            int index = dataSaver.getIndex();
            String route = dataSaver.getRoute();

            // Without a stored route or index there is nothing to show, so navigationStopped is
            // set first and stopNavigation tears down without the dialog.
            if (StringUtils.isNotEmpty(route) && index > -1) {
                // centerOnStart is false because the saved marker position is restored just below.
                loadRouteData(route, index, savedTo, false, true);
                dataSaver.load();
                updateNextLocation(dataSaver.nextLocation);
                updateTurnIcon(dataSaver.icon);
                updateRouteMarker(dataSaver.pos, dataSaver.markerDegree);
                moveCamera(dataSaver.pos, dataSaver.degree, dataSaver.markerDegree, 0, false);
                updateAllViews(true);
            } else {
                navigationStopped = true;
                stopNavigation();
            }
        } else {
            updateLocationText("");
            updateDistance(0);
            Intent intent = new Intent(getActivity(), NavigationHelper.getServiceClass());

            intent.putExtra("toX", getArguments().getDouble("TO_X"));
            intent.putExtra("toY", getArguments().getDouble("TO_Y"));
            String loadTo = getArguments().getString("TO");
            intent.putExtra("to", loadTo);
            int index = getArguments().getInt("INDEX");
            intent.putExtra("index", index);
            String route = getArguments().getString("ROUTE");
            intent.putExtra("route", route);
            // The origin is sent to the service and stored only when FROM_X is positive.
            if (getArguments().getDouble("FROM_X") > 0) {
                intent.putExtra("fromX", getArguments().getDouble("FROM_X"));
                intent.putExtra("fromY", getArguments().getDouble("FROM_Y"));
                dataSaver.setSrc(new MapPos(getArguments().getDouble("FROM_X"), getArguments().getDouble("FROM_Y")));
            }
            // These table names match the ones loaded for the map in loadLocalLayers.
            intent.putExtra("zone", new String[]{"traffic_zone", "odd_even"});
            intent.putExtra("zoneName", new String[]{"طرح ترافیک", "طرح زوج و فرد"});
            // From Android 8 the service is started as a foreground service, which the platform
            // requires to call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(intent);
            } else {
                getActivity().startService(intent);
            }

            if (StringUtils.isNotEmpty(route)) {
                dataSaver.setRoute(route);
                dataSaver.setTime(Calendar.getInstance().getTimeInMillis());
                loadRouteData(route, index, loadTo, true, true);
            }
            // The destination and route index are persisted so a later restore or theme switch can
            // reload the same route.
            Preferences.getInstance(getContext()).putString(PrefGroup.Navigator, "savedTo", loadTo);
            dataSaver.setIndex(index);
        }
    }

    /**
     * Toggles and persists the theme, recolours the views and drops the cached marker image so the
     * other theme's image is decoded. It then reloads the map style and, when destination, route
     * and index are all stored, reloads the route in the other line colours without moving the
     * camera.
     */
    private void onNightModeClick(View v) {
        nightMode = !nightMode;
        Preferences.getInstance(getContext()).putBoolean(PrefGroup.Navigator, "nightMode", nightMode);
        applyIconTints();
        markerBitmap = null;
        dataSaver.load();
        MapLayerUtils.reloadStyle(getActivity(), ((MainActivity2) getActivity()).getMapView(), (nightMode ? "navigatorDark" : "navigatorLight"), true, false);
        String savedTo = Preferences.getInstance(getContext()).getString(PrefGroup.Navigator, "savedTo", null);
        int index = dataSaver.getIndex();
        String route = dataSaver.getRoute();

        if (StringUtils.isNotEmpty(savedTo) && StringUtils.isNotEmpty(route) && index > -1) {
            loadRouteData(route, index, savedTo, false, false);
            dataSaver.load();
            updateRouteMarker(dataSaver.pos, dataSaver.markerDegree);
        }
    }

    private void onFollowClick(View v) {
        showOverview();
    }

    /**
     * Repaints every view from the store. The store is read again after moveCamera, which writes
     * the degree. With first true and a stored route time that differs from the last load, the
     * route is reloaded.
     */
    private void updateAllViews(boolean first) {
        dataSaver.load();
        updateNextLocation(dataSaver.nextLocation);
        updateTurnIcon(dataSaver.icon);
        updateDistance(dataSaver.distance);
        updateRemainingDistance(dataSaver.remainingDistance);
        updateRemainingTime(dataSaver.remainingTime);
        updateMaxSpeed(dataSaver.maxSpeed);
        updateSpeed(dataSaver.speed);
        updateLocationText(dataSaver.location);
        moveCamera(dataSaver.pos, dataSaver.degree, dataSaver.markerDegree, 0f, false);
        dataSaver.load();
        updateLineList();
        if (first && lastRouteTime != dataSaver.time) {
            loadRouteData(dataSaver.getRoute(), dataSaver.getIndex(), Preferences.getInstance(getContext()).getString(PrefGroup.Navigator, "savedTo", null), true, true);
        }
        ((MainActivity2) getActivity()).getFloatMapFragment().setMapActionBottomMargin(96);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivity2) getActivity()).getFloatMapFragment().setMapActionBottomMargin(56);
        }
    }

    /**
     * Both tasks run on the shared thread pool, so the zone layers and their labels load in
     * parallel.
     */
    private void loadLocalLayers() {
        new LayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new ZoneLayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "traffic_zone", "odd_even");
    }

    /**
     * Prepares the screen for navigation: it resets the sequence counter, shifts the focus point,
     * hides the normal map controls, remembers the current style key and applies the navigator
     * style. A failure skips the remaining steps and is only logged.
     */
    private void initNavigation() {
        try {
            SequenceHolder.counter = new AtomicInteger(0);
            updateFocusOffset();
            ((MainActivity2) getActivity()).getFloatMapFragment().hideSearchBar();
            ((MainActivity2) getActivity()).getFloatMapFragment().lockDrawer();
            ((MainActivity2) getActivity()).getFloatMapFragment().hideMapButtons();
            ((MainActivity2) getActivity()).getFloatMapFragment().hideBottomSheet();
            ((MainActivity2) getActivity()).prepareNavigationMode();
            ViewUtils.applyNavigatorWindow(getActivity().getWindow());
            mapKey = ((MainActivity2) getActivity()).getMapStyle().key;
            MapLayerUtils.applyStyle(getActivity(), ((MainActivity2) getActivity()).getMapView(), (nightMode ? "navigatorDark" : "navigatorLight"), true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateLineList() {
        if (lines != null && lines.size() > 0 && (lastLineIndex != dataSaver.getCurrentLineNumber() || listContainer.getChildCount() == 0)) {
            lastLineIndex = dataSaver.getCurrentLineNumber();
            listContainer.removeAllViews();
            for (int i = lastLineIndex + 2; i < lines.size(); i++) {
                addLineRow(lines.get(i), (i == lines.size() - 1));
            }
        }
    }

    /**
     * Adds a row for a named line, skipping unnamed ones. Distance is rounded up to whole metres.
     * From 1000 up it shows one decimal and drops ".0" (2000 gives 2, 1500 gives 1.5). Under 100
     * it rounds to tens (47 gives 50). Between 100 and 999 it snaps to the nearest 50 (260 gives
     * 250, 340 gives 350, 380 gives 400).
     */
    private void addLineRow(LineData lineData, boolean isLast) {
        if (StringUtils.isNotEmpty(lineData.getLineName())) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View lineView = inflater.inflate(R.layout.float_navigator_frament_row, null, false);
            FontUtils.applyFont(getActivity(), ((ViewGroup) lineView));
            // Row colour alternates by the number of rows already present, matching the list
            // background set in onPostExecute.
            lineView.setBackgroundColor(listContainer.getChildCount() % 2 == 0 ? getResources().getColor(R.color.navigator_list_row_a) : getResources().getColor(R.color.navigator_list_row_b));
            ImageView lineIconView = lineView.findViewById(R.id.ivIcon);
            TextView distanceUnitView = lineView.findViewById(R.id.tvDistanceUnit);
            TextView distanceValueView = lineView.findViewById(R.id.tvDistance);
            TextView lineNameView = lineView.findViewById(R.id.tvTitle);

            if (isLast) {
                lineIconView.setImageResource(R.drawable.ic_end);
            } else {
                lineIconView.setImageResource(lineData.getIconResId());
            }
            lineNameView.setText(lineData.getLineName());

            int distance = (int) Math.ceil(lineData.getLineDistance());

            if (distance >= 1000) {
                double distanceDouble = MathUtils.round((distance / 1000d), 1);
                int roundedKMDistance = (int) distanceDouble;

                if (distanceDouble - roundedKMDistance == 0) {
                    distanceValueView.setText(String.valueOf(roundedKMDistance));
                } else {
                    distanceValueView.setText(String.valueOf(distanceDouble));
                }
                distanceUnitView.setText("کیلومتر");
            } else if (distance < 100) {
                distanceValueView.setText(String.valueOf(10 * (Math.round(distance / 10d))));

                distanceUnitView.setText("متر");
            } else {
                int remainder = distance % 100;
                int roundedDistance = (int) (100 * (Math.round(distance / 100d)));

                if (remainder >= 50 && remainder < 75) {
                    roundedDistance -= 50;
                } else if (remainder < 50 && remainder > 25) {
                    roundedDistance += 50;
                }
                distanceValueView.setText(String.valueOf(roundedDistance));
                distanceUnitView.setText("متر");
            }
            listContainer.addView(lineView);
        }
    }

    /**
     * Synchronized because RouteLoadTask calls it from its worker thread as well as from the main
     * thread. The old marker is always removed, and a new one is added only when the map and a
     * position exist.
     */
    private void updateRouteMarker(MapPos pos, float markerDegree) {
        synchronized (this) {
            if (routeMarker != null && routeSource != null) {
                routeSource.remove(routeMarker);
            }
            if (getMapView() != null && pos != null) {
                routeMarker = new Point(pos, createMarkerStyle(markerDegree));
                routeSource.add(routeMarker);
            }
        }
    }

    private PointStyle createMarkerStyle(float degree) {
        // The bitmap is decoded once per theme and rotated per call. lastMarkerDegree records the
        // degree for updateMarkerStyle.
        if (markerBitmap == null) {
            if (nightMode) {
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigator_marker_night);
            } else {
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigator_marker_day);
            }
        }
        lastMarkerDegree = degree;
        Bitmap bitmap = BitmapUtils.rotate(markerBitmap, degree);
        PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();

        pointStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(bitmap));
        // Size 55 applies to every rotation, since each style is built fresh from the cached
        // bitmap.
        pointStyleBuilder.setSize(55);
        return pointStyleBuilder.buildStyle();
    }

    /**
     * The fragment's context must be MainActivity2, because the cast happens on every call.
     */
    private MapView getMapView() {
        return ((MainActivity2) getContext()).getMapView();
    }

    /**
     * Repaints and reloads a changed route on every resume. If the service is no longer running,
     * it tears the screen down without asking.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateAllViews(true);
        if (!NavigationHelper.isServiceRunning(getActivity())) {
            navigationStopped = true;
            stopNavigation();
        }
    }

    /**
     * The receiver is registered in onStart and removed in onStop, so broadcasts update views only
     * while the screen is visible. onResume then repaints from the store.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            ensureReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(navigatorReceiver, new IntentFilter("navigatorBroadcast"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Below it, a signature permission that only this app holds does the same.
                getActivity().registerReceiver(navigatorReceiver, new IntentFilter("navigatorBroadcast"), getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregistering a receiver that was never registered throws, and the error is only
            // logged.
            getActivity().unregisterReceiver(navigatorReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the receiver once and reuses it. Both initContent and onStart call this method.
     * Broadcasts are ignored while the fragment is detached.
     */
    private void ensureReceiver() {
        if (navigatorReceiver == null) {
            navigatorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every broadcast must carry extras, and the "action" extra selects the
                    // handler.
                    String action = intent.getExtras().getString("action");

                    if (StringUtils.isNotEmpty(action) && isAttached()) {
                        switch (action) {
                            case "setMapStatus":
                                // New average = (old average × count + whole seconds since the
                                // last update) / (count + 1). With an average of 2, count 1 and 4
                                // seconds elapsed, the result is (2 + 4) / 2 = 3.
                                long spent = (System.currentTimeMillis() - startTime) / 1000;
                                float calculatedAnimationSpeed = animationSpeed * updateCount + spent;
                                updateCount++;
                                startTime = System.currentTimeMillis();
                                animationSpeed = calculatedAnimationSpeed / updateCount;
                                // The doubled factor makes normal position updates use twice the
                                // averaged interval, still capped at 4 by moveCamera.
                                moveCamera(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")), intent.getExtras().getFloat("degree"), intent.getExtras().getFloat("markerDegree"), 2, false);
                                break;
                            case "distance":
                                updateDistance(intent.getExtras().getInt("distance"));
                                break;
                            case "nextLocation":
                                updateNextLocation(intent.getExtras().getString("location"));
                                // A new next location can mean the current line changed, so the
                                // turn list is refreshed too.
                                updateLineList();
                                break;
                            case "remainingDistance":
                                updateRemainingDistance(intent.getExtras().getDouble("distance"));
                                break;
                            case "setIcon":
                                updateTurnIcon(intent.getExtras().getInt("resId"));
                                break;
                            case "setDegree":
                                updateMarkerStyle(intent.getExtras().getFloat("degree"));
                                break;
                            case "remainingTime":
                                updateRemainingTime(intent.getExtras().getLong("time"));
                                break;
                            case "setSpeed":
                                updateSpeed(intent.getExtras().getInt("speed"));
                                break;
                            case "reroute":
                                // A reroute always uses the first route, and re-centres the marker
                                // and realigns the camera.
                                loadRouteData(intent.getExtras().getString("route"), 0, Preferences.getInstance(getContext()).getString(PrefGroup.Navigator, "savedTo", null), true, true);
                                break;
                            case "maxSpeed":
                                updateMaxSpeed(intent.getExtras().getInt("speed"));
                                break;
                            case "showMessage":
                                showMessageWithDelay(intent.getExtras().getString("message"), intent.getExtras().getInt("duration"), intent.getExtras().getInt("delay"));
                                break;
                            case "message":
                                updateFloatMessage(intent.getExtras().getString("message"), intent.getExtras().getBoolean("transparent"));
                                break;
                            case "showSpeedCameraIcon":
                                displaySpeedCamera();
                                break;
                            case "location":
                                updateLocationText(intent.getExtras().getString("location"));
                                break;
                            case "stopNavigator":
                                if (!stopRequested) {
                                    stopRequested = true;
                                    navigationStopped = true;
                                    stopNavigation();
                                }
                                break;
                        }
                    }
                }
            };
        }
    }

    /**
     * Before the stop is confirmed it shows a two-button dialog. After that it empties and deletes
     * every zone and route source, removes the route layer, resets focus, tilt and rotation,
     * restores the earlier style and the map controls, and sends CLOSE_NAVIGATOR.
     */
    private void stopNavigation() {
        if (navigationStopped) {
            if (trafficZoneLayer != null) {
                trafficZoneLayer.removeAll(trafficZoneLayer.getAll());
                trafficZoneLayer.delete();
            }
            if (oddEvenLayer != null) {
                oddEvenLayer.removeAll(oddEvenLayer.getAll());
                oddEvenLayer.delete();
            }
            if (lowZoomSource != null) {
                lowZoomSource.removeAll(lowZoomSource.getAll());
                lowZoomSource.delete();
            }
            if (highZoomSource != null) {
                highZoomSource.removeAll(highZoomSource.getAll());
                highZoomSource.delete();
            }
            if (midZoomSource != null) {
                midZoomSource.removeAll(midZoomSource.getAll());
                midZoomSource.delete();
            }
            // routeSource must be non-null here. It is deleted even when the fragment is already
            // detached.
            routeSource.removeAll(routeSource.getAll());
            routeSource.delete();
            if (isAttached()) {
                try {
                    if (routeLayer != null)
                        getMapView().getLayers().remove(routeLayer);
                    getMapView().getOptions().setFocusPointOffset(new ScreenPos(0, 0));
                    ((MainActivity2) getActivity()).getFloatMapFragment().showSearchBar();
                    ((MainActivity2) getActivity()).getFloatMapFragment().unlockDrawer();
                    ((MainActivity2) getActivity()).getFloatMapFragment().showMapButtons();
                    ((MainActivity2) getActivity()).getFloatMapFragment().showBottomSheet();
                    ((MainActivity2) getActivity()).getFloatMapFragment().showGpsButton();
                    ((MainActivity2) getActivity()).getFloatMapFragment().getMapView().setTilt(90, 0);
                    ((MainActivity2) getActivity()).getFloatMapFragment().getMapView().setMapRotation(0, 0);
                    ViewUtils.restoreWindow(getActivity().getWindow());
                    MapLayerUtils.applyStyle(getActivity(), ((MainActivity2) getActivity()).getMapView(), mapKey, true, false);
                    ((MainActivity2) getActivity()).sendAction(NavigatorFragment.class.getName(), new Intent("CLOSE_NAVIGATOR"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {

            // The background button records the preference and leaves the service running. The
            // stop button records the opposite and stops the service. Both then set
            // navigationStopped and call this method again to tear down.
            new DialogBuilder(getActivity(), null, "آیا مسیریابی متوقف شود؟", null, null, new DialogBuilder.DialogButton("مسیریابی در پس\u200cزمینه", R.color.theme_color, new DialogBuilder.DialogAction() {
                @Override
                public void run() {
                    Preferences.getInstance(getContext()).putBoolean(PrefGroup.Navigator, "navigatorRunInBackground", true);
                    getDialog().dismiss();
                    navigationStopped = true;
                    stopNavigation();
                }
            }), new DialogBuilder.DialogButton("توقف", new DialogBuilder.DialogAction() {
                @Override
                public void run() {
                    Preferences.getInstance(getContext()).putBoolean(PrefGroup.Navigator, "navigatorRunInBackground", false);
                    NavigationHelper.stopService(getActivity());
                    getDialog().dismiss();
                    navigationStopped = true;
                    stopRequested = true;
                    stopNavigation();
                }
            }), null);
        }
    }

    /**
     * Shifts the map's focus point vertically by half the screen height minus 165dp (150dp in
     * landscape). For a 1920 px tall screen at density 3, 165dp is 495 px and the offset is -(960
     * - 495) = -465.
     */
    private void updateFocusOffset() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        getMapView().getOptions().setFocusPointOffset(new ScreenPos(0, -1 * (displayMetrics.heightPixels / 2f - ViewUtils.dpToPx(getActivity(), (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 150f : 165f)))));
    }

    /**
     * Records the route time, cancels the previous load and starts a new one. cancel(false) lets a
     * running doInBackground finish, but its progress is ignored and onPostExecute is not called.
     */
    private void loadRouteData(String route, int routeIndex, String destinationName, boolean centerOnStart, boolean alignToRoute) {
        lastRouteTime = dataSaver.getTime();
        if (routeLoadTask != null)
            routeLoadTask.cancel(false);
        routeLoadTask = new RouteLoadTask(route, routeIndex, destinationName, centerOnStart, alignToRoute, this.nightMode);
        routeLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Public so sound settings can refresh the icon after the stored sound flag changes.
     */
    public void updateSoundIcon() {
        soundActive = dataSaver.isActiveSound();
        if (soundActive) {
            soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        } else {
            soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
        }
    }

    private void onVoiceClick(View v) {
        SoundSettingsDialog soundSettingsDialog = new SoundSettingsDialog();

        soundSettingsDialog.show(getActivity().getSupportFragmentManager(), soundSettingsDialog.getTag());
    }

    /**
     * requestFeature must come before setContentView, or the window refuses the no-title feature.
     */
    private void onSettingsClick(View v) {
        Dialog settingsDialog = new Dialog(getActivity());
        Window window = settingsDialog.getWindow();

        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        settingsDialog.setCanceledOnTouchOutside(true);
        settingsDialog.setCancelable(true);
        settingsDialog.setContentView(R.layout.dialog_navigator_settings);
        View root = settingsDialog.findViewById(R.id.vBase);
        FontUtils.applyFont(getActivity(), ((ViewGroup) root));
        settingsDialog.show();
    }

    /**
     * MAP_MOVE leaves overview mode and returns false. Other actions go to the base class.
     */
    @Override
    public boolean handleIntent(Intent intent, Runnable callback) {
        switch (intent.getAction()) {
            case "MAP_MOVE":
                disableOverview();
                return false;
        }
        return super.handleIntent(intent, callback);
    }

    /**
     * Expands the crowd report banner to 64dp over 300 ms and collapses it again 1.5 seconds after
     * it opens.
     */
    public void showCrowdReportMessage() {
        ViewUtils.expand(crowdReportMessage, 300, ViewUtils.dpToPx(getActivity(), 64), () -> scheduleCrowdHide());
    }

    private void scheduleCrowdHide() {
        new Handler().postDelayed(this::hideCrowdReportMessage, 1500);
    }

    private void hideCrowdReportMessage() {
        ViewUtils.collapse(crowdReportMessage, 300);
    }

    /**
     * Waits delay ms after the message has expanded, then collapses it over duration ms.
     */
    private void scheduleMessageHide(int duration, int delay) {
        new Handler().postDelayed(() -> fadeMessage(duration), delay);
    }

    private void fadeMessage(int duration) {
        ViewUtils.collapse(messageText, duration);
    }
}
