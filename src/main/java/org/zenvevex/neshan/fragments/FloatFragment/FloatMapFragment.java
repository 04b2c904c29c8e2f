/*
 * Runs the main map screen: it builds the map view and its controls, follows the device's compass
 * and location, and draws POIs, pins, route lines, polygons, accuracy circles and result markers
 * as named layers through a shared layer manager. createView must run before the other methods,
 * because it sets up the views, the sensor manager, the location layer and the layer manager that
 * they all use. Map gestures, sensor readings and location fixes arrive as callbacks that update
 * shared fields and then call back into the hosting MainActivity2. The follow flags, the
 * heading-mode flag with its rotation fields, and the pin layer with its route points are shared
 * across these callbacks. onResume and onPause start and stop the sensor listener, the location
 * tracker and the layer manager as a pair.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ba.MapLayerManager;
import ba.MapManager;
import ba.OverlayController;
import ba.UserLayer;
import ba.VectorElementListener;

import aa.BusLineItem;
import aa.BusStationRequest;
import aa.ExtraMapItem;
import aa.RouteMapItem;

import b9.PopupLayer;
import b9.SearchResult;

import graphics.ImageUtils;

import ca.LayerConfig;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.bottomsheet2.FloatBottomSheetFragment;

import base.BaseFragment;

import api.ApiClient;

import utils.BitmapUtils;
import ra.MapLayerUtils;
import utils.StringUtils;
import utils.ViewUtils;

import helpers.AppUtils;
import helpers.ConnectionHelper;
import y9.NavigationHelper;

import icons.IconUtil;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.core.Variant;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.layers.VectorLayer;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import na.LocationProvider;
import na.RouteRequest;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.yazd.R;

/**
 * One onClick handles every map button, choosing the action by view id. The same instance is also
 * the orientation sensor listener that is registered in onResume.
 */
public class FloatMapFragment extends BaseFragment implements View.OnClickListener, SensorEventListener {
    public MapView mapView;
    /**
     * Buffer of rounded compass readings. It never holds more than two, because onSensorChanged
     * averages and clears it as soon as the second reading arrives.
     */
    public ArrayList<Float> sensorValues;
    public SensorManager sensorManager;
    public OverlayController overlayController;
    public MapLayerManager layerManager;
    /**
     * Rotation computed for the latest averaged heading in heading mode, after the
     * display-orientation offset is applied.
     */
    public float targetRotation;
    /**
     * Guards onFirstLocation so the activity hears about the first location fix at most once for
     * this fragment instance.
     */
    public boolean firstLocationHandled;
    /**
     * Last map rotation applied or observed. setCompassRotation writes it on map moves and heading
     * mode writes it on sensor updates. Heading mode compares it with the new target to decide
     * whether the rotation is animated.
     */
    public float compassRotation;
    public VectorLayer locationLayer;
    /**
     * Set true by the constructor, so the first fix centers the camera. Each fix clears it, and so
     * does onIntentRequest, so that a route or point request is not overridden by the initial
     * centering.
     */
    public boolean followLocation;
    /**
     * When true, compass readings rotate the map. onCompassClicked turns it on after a delay and
     * turns it off on the next click.
     */
    public boolean headingMode;
    public View zoomLayout;
    public View mapActionLayout;
    /**
     * Vertices of the route line drawn on the pin layer. Points are appended one per addRoutePoint
     * call, and clearPinLayers releases the vector.
     */
    public MapPosVector routePoints;
    public MarkerStyle pinStyle;
    /**
     * Set by the GPS button so later fixes keep recentering the camera. Any map touch clears it
     * through stopFollowingUser.
     */
    public boolean followRequested;
    /**
     * Layer for search and POI results, registered with the layer manager under "__POI". It is
     * created lazily by ensurePoiLayer.
     */
    public VectorElementListener poiLayer;
    /**
     * Layer holding pin markers and the route line, registered as "__PIN". clearPinLayers deletes
     * it and sets the field back to null.
     */
    public PopupLayer pinLayer;
    public LineStyle routeLineStyle;
    public Line routeLine;
    public ImageButton compassButton;
    public SeekBar tiltBar;
    public ImageButton gpsButton;
    public TextView copyrightText;
    public ImageButton connectionButton;
    public ImageButton zoomInButton;
    public ImageButton zoomOutButton;
    /**
     * Names of user layers added through addUserLayerName, so that clearUserLayers can remove them
     * all from the layer manager.
     */
    public List<String> userLayerNames;
    /**
     * Layer of vehicle markers whose metadata opens vehicle details when tapped, registered as
     * "__PIN_CLICKABLE".
     */
    public VectorElementListener clickablePinLayer;
    /**
     * Latest location fix in map coordinates, or null before the first fix.
     */
    public MapPos lastPosition;
    public LocationProvider locationTracker;

    /**
     * Only followLocation is set here. All views and layers are created later, in createView.
     */
    public FloatMapFragment() {
        followLocation = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity2) getActivity()).onMapResumed();
        // This registration is undone in onPause. The two calls must stay paired so the listener is
        // not registered twice.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);
        // The tracker is restarted on each onResume and stopped in onPause through
        // LocationProvider.stop().
        initLocationTracker();
        // Both settings are read on every resume, so a change made in the settings screen shows up
        // when the user comes back to the map.
        if (!SettingsActivity.isZoomButtonsEnabled(getActivity()))
            zoomLayout.setVisibility(View.INVISIBLE);
        else
            zoomLayout.setVisibility(View.VISIBLE);

        if (!SettingsActivity.isTiltEnabled(getActivity()))
            ((View) tiltBar.getParent()).setVisibility(View.INVISIBLE);
        else
            ((View) tiltBar.getParent()).setVisibility(View.VISIBLE);

        // Paired with layerManager.pause in onPause.
        layerManager.resume();
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with a null parent. The root view is returned to the base class, which places
        // it.
        View v = inflater.inflate(R.layout.float_map_fragment, null);

        ((MainActivity2) getActivity()).setFloatMapFragment(this);

        mapView = v.findViewById(R.id.mvMain);
        compassButton = v.findViewById(R.id.ibCompass);
        tiltBar = v.findViewById(R.id.tiltSeekBar);
        gpsButton = v.findViewById(R.id.ibGPS);
        connectionButton = v.findViewById(R.id.ibConnectionStatus);
        zoomLayout = v.findViewById(R.id.vZoom);
        mapActionLayout = v.findViewById(R.id.vMapAction);
        zoomInButton = v.findViewById(R.id.ibZoomIn);
        zoomOutButton = v.findViewById(R.id.ibZoomOut);
        copyrightText = v.findViewById(R.id.tvCopyright);

        // The bar covers tilts from 40 to 90: progress equals tilt minus 40, clamped at 0. For
        // example, a tilt of 65 gives progress 25 and a tilt of 30 gives 0.
        tiltBar.setMax(50);
        tiltBar.setProgress((int) (mapView.getTilt() > 40 ? mapView.getTilt() - 40 : 0));

        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorValues = new ArrayList<Float>();

        // Click listener for the location layer. Only Point elements are handled. The click is
        // handed to the UI thread and reported as consumed, while other element types return
        // false.
        locationLayer = new VectorLayer(new VectorElementListener() {
            @Override
            public boolean onElementClicked(VectorElement e) {
                if (e instanceof Point) {
                    // runOnUiThread is used because the handler calls into activity UI code and
                    // the click callback is not guaranteed to arrive on the UI thread.
                    FloatMapFragment.this.getActivity().runOnUiThread(() -> onLocationClicked(e));
                    return true;
                } else
                    return false;
            }

            private void onLocationClicked(VectorElement e) {
                if (((MainActivity2) FloatMapFragment.this.getActivity()).isMapMode()) {
                    ((MainActivity2) FloatMapFragment.this.getActivity()).showPointAt(e.getGeometry().getCenterPos());
                }
            }
        });
        // The overlay controller draws the user's position, heading and accuracy into
        // locationLayer. It receives updates from onSensorChanged, refreshMapOrientation and
        // onLocationUpdate.
        overlayController = new OverlayController(getActivity(), locationLayer);
        // The layer manager comes from the MapManager singleton, so named layers such as "__POI"
        // and "__PIN" belong to that shared manager rather than to this fragment.
        layerManager = MapManager.getInstance(((MainActivity2) getActivity())).getLayerManager();
        layerManager.attach(mapView);
        userLayerNames = new ArrayList<String>();

        return v;
    }

    @Override
    public void bindListeners() {
        // A long press and a tap both go through helpers that switch to the UI thread before
        // touching the activity.
        mapView.setOnLongPressListener((pos, view) -> onMapLongPress(pos, view));
        mapView.setOnTapListener((pos, view) -> onMapTap(pos, view));

        // The last tilt synced to the bar is kept in a one-element array so the touch lambda can
        // update it. The initial value of -1 can never equal a computed tilt, which is 0 or more,
        // so the first touch always syncs the bar.
        final float[] lastTilt = {-1f};

        mapView.setOnTouchListener((v, event) -> onMapTouch(lastTilt, v, event));

        mapView.setOnMapMovedListener(view -> onMapMoved(view));

        tiltBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the map. Progress set in code by onMapTouch and onMapMoved
                // does not feed back into setTilt. For example, dragging to 10 sets the tilt to 50
                // immediately, with duration 0.
                if (fromUser)
                    mapView.setTilt(40 + progress, 0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        compassButton.setOnClickListener(this);
        gpsButton.setOnClickListener(this);
        connectionButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
    }

    @Override
    public void initContent() {
        // The first entry of the application's layer list becomes the base map.
        LayerItem baseLayer = ((NeshanApplication) getActivity().getApplication()).getLayers().get(0);
        MapLayerUtils.setBaseLayer(getActivity(), mapView, baseLayer);
        // The location layer is added after the base layer, so it is drawn above it.
        mapView.getHelper().addLayer(locationLayer);
        layerManager.attach(mapView);
        if (StringUtils.isNotEmpty("\u00a9Example Maps \u00a9OSM Contributors")) {
            copyrightText.setVisibility(View.VISIBLE);
            copyrightText.setText("\u00a9Example Maps \u00a9OSM Contributors");
        } else
            copyrightText.setVisibility(View.GONE);
        compassButton.setVisibility(View.VISIBLE);
        ((View) tiltBar.getParent()).setVisibility(View.GONE);
        // Starts the delayed one-time connection check described at scheduleConnectionCheck.
        scheduleConnectionCheck();
    }

    @Override
    public void applyIconTints() {
        // mutate gives each button its own drawable state, so the tint does not spread to other
        // views that share the same drawable resource.
        gpsButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        connectionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        zoomInButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        zoomOutButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        if (!StringUtils.isNotEmpty("http://maps.example/")) hideConnectionIcon();
    }

    /**
     * The press is handed to the UI thread. The method returns true, while onMapTap returns false.
     */
    private boolean onMapLongPress(MapPos mapPos, MapView view) {
        getActivity().runOnUiThread(() -> handleLongPress(mapPos));
        return true;
    }

    /**
     * Long presses only open a point while the activity reports map mode. In other modes they are
     * ignored.
     */
    private void handleLongPress(MapPos mapPos) {
        if (((MainActivity2) getActivity()).isMapMode())
            ((MainActivity2) getActivity()).showPointAt(mapPos);
    }

    private boolean onMapTap(MapPos mapPos, MapView view) {
        // Every tap is forwarded to the activity with its map position, without any mode check.
        getActivity().runOnUiThread(() -> ((MainActivity2) getActivity()).onMapTap(mapPos));
        return false;
    }

    private boolean onMapTouch(float[] lastTilt, View view, MotionEvent event) {
        // Converts the current tilt into bar progress with the same minus-40 mapping used in
        // createView, and writes it to the bar only when it changed since the last touch.
        float tilt = mapView.getTilt();
        float newTilt = tilt > 40 ? tilt - 40 : 0;
        if (newTilt != lastTilt[0]) {
            tiltBar.setProgress((int) newTilt);
            lastTilt[0] = newTilt;
        }
        // Any touch on the map clears followRequested. After that, location fixes stop recentering
        // the camera until the GPS button is pressed again.
        stopFollowingUser();
        return false;
    }

    private void onMapMoved(MapView view) {
        // Keeps the tilt bar in step with camera changes made by gestures or animations. The
        // compass and overlay updates are then posted to the UI thread.
        tiltBar.setProgress(view.getTilt() > 40 ? (int) (view.getTilt() - 40) : 0);
        getActivity().runOnUiThread(() -> refreshMapOrientation());
    }

    /**
     * Turns the compass button to match the map and refreshes the overlay for the current zoom. It
     * also overwrites compassRotation, which heading mode uses as its reference for the next
     * update.
     */
    private void refreshMapOrientation() {
        setCompassRotation(mapView.getMapRotation());
        if (overlayController != null) {
            overlayController.updateZoom(mapView.getZoom());
        }
    }

    public void clearPoiLayer() {
        // ensurePoiLayer guarantees poiLayer is non-null before the calls below.
        ensurePoiLayer();
        // Removes every element and then re-registers the layer under "__POI". After this call the
        // layer is empty and registered exactly once.
        poiLayer.removeAll(poiLayer.getAll());
        layerManager.removeLayer("__POI", false);
        layerManager.addLayer(poiLayer, "__POI", false);
    }

    public void showLocationLayer() {
        locationLayer.setVisible(true);
        refreshLocationLayer();
    }

    public void hideLocationLayer() {
        locationLayer.setVisible(false);
    }

    public void refreshLocationLayer() {
        // Removing before adding keeps a single copy of the location layer in the map's layer list
        // and places it wherever the helper adds layers.
        mapView.getLayers().remove(locationLayer);
        mapView.getHelper().addLayer(locationLayer);
    }

    public void clearUserLayers() {
        // The list is recreated if it is null. Layers are only removed when the map and its layer
        // list exist, but the name list is cleared in every case.
        if (userLayerNames == null) userLayerNames = new ArrayList<String>();
        if (mapView != null && mapView.getLayers() != null && userLayerNames.size() > 0) {
            for (String lName : userLayerNames) {
                // Each name is removed with the flag set to true, while the other removals in this
                // class pass false.
                MapManager.getInstance(((MainActivity2) getActivity())).getLayerManager().removeLayer(lName, true);
            }
        }
        userLayerNames.clear();
    }

    public final void scheduleConnectionCheck() {
        // This check runs once, 5000 ms after initContent. Nothing here repeats it.
        new Handler().postDelayed(() -> checkConnectionStatus(), 5000);
    }

    /**
     * Reachable server: the icon is hidden. Network without server: the icon is shown and the ping
     * service is started. No network: the icon is only shown.
     */
    private void checkConnectionStatus() {
        if (AppUtils.isServerReachable(getActivity())) {
            hideConnectionIcon();
        } else if (AppUtils.isNetworkAvailable(getActivity())) {
            showConnectionIcon();
            PingService.start(getActivity());
        } else {
            showConnectionIcon();
        }
    }

    public void showConnectionIcon() {
        if (StringUtils.isNotEmpty("http://maps.example/"))
            connectionButton.setVisibility(View.VISIBLE);
    }

    public void hideConnectionIcon() {
        // The icon is hidden only when the server check passes at the time of this call, so a call
        // made while still offline leaves it visible.
        if (AppUtils.isServerReachable(getActivity()) || !StringUtils.isNotEmpty("http://maps.example/"))
            connectionButton.setVisibility(View.GONE);
    }

    public void addUserLayer(LayerConfig config, boolean focus) {
        // The layer itself is shown by the MapManager singleton. The focus flag is passed through
        // unchanged.
        MapManager.getInstance(((MainActivity2) getActivity())).showLayer(config, focus);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibGPS:
                // Nothing happens without location permission. With permission, a disabled tracker
                // sends the user to the location settings, and an enabled one shows a searching
                // toast. In both cases followRequested is set and the location layer is re-added.
                if (AppUtils.checkLocationPermission(getActivity())) {
                    if (!locationTracker.isEnabled())
                        AppUtils.openLocationSettings(getActivity());
                    else
                        Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();

                    // Setting followRequested makes the next location fix move the camera to the
                    // user.
                    followRequested = true;
                    refreshLocationLayer();
                }
                break;
            case R.id.ibCompass:
                onCompassClicked();
                break;
            case R.id.ibConnectionStatus:
                // No network opens the network settings. Network without server runs a connection
                // check and shows a toast when a nonzero "ping_time" is stored. If the server is
                // reachable, the icon is simply hidden.
                if (!AppUtils.isNetworkAvailable(getActivity()))
                    AppUtils.openNetworkSettings(getActivity());
                else if (!AppUtils.isServerReachable(getActivity())) {
                    ConnectionHelper.checkConnection(getActivity());
                    if (getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getLong("ping_time", 0L) != 0L)
                        Toast.makeText(getActivity(), getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                } else hideConnectionIcon();
                break;
            case R.id.ibZoomIn:
                // Each button changes the zoom by 1.5 levels over 0.4, in the direction given by
                // the sign.
                mapView.zoom(1.5f, 0.4f);
                break;
            case R.id.ibZoomOut:
                mapView.zoom(-1.5f, 0.4f);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // These three calls mirror the registrations made in onResume and layerManager.resume.
        sensorManager.unregisterListener(this);
        LocationProvider.stop();
        layerManager.pause();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Each reading is rounded to whole degrees before it is buffered.
        float degree = Math.round(sensorEvent.values[0]);
        sensorValues.add(degree);

        // Average every two readings before applying them
        if (sensorValues.size() < 2)
            return;

        // The two buffered readings are summed and halved. For 350 and 10 the sum is 360 and the
        // mean is 180. Their difference of 340 is more than 180, so the value is corrected to (180
        // + 180) % 360 = 0.
        float total = 0;
        for (int i = 0; i < sensorValues.size(); i++) {
            total += sensorValues.get(i);
        }
        degree = total / 2;
        // Readings on both sides of north, such as 359 and 1, average to 0 rather than 180.
        if (Math.abs(sensorValues.get(0) - sensorValues.get(1)) > 180) degree = (degree + 180) % 360;
        sensorValues.clear();

        // The overlay heading is updated on every averaged reading, even when heading mode is off.
        overlayController.updateHeading(degree);

        if (headingMode) {
            // While the navigation state is above 0, heading updates do not rotate the map.
            if (((MainActivity2) getActivity()).getNavigationState() > 0)
                return;
            // The map is turned by the negative heading, so that the direction the device faces
            // points up.
            targetRotation = -degree;
            // Compensate for the display rotation
            switch (((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation()) {
                case Surface.ROTATION_90:
                    targetRotation -= 90;
                    break;
                case Surface.ROTATION_270:
                    targetRotation += 90;
                    break;
                case Surface.ROTATION_180:
                    targetRotation += 180;
                    break;
                default:
            }
            // Only a jump of more than 10 degrees from the last applied rotation is animated, with
            // a duration of 0.21 s. Smaller changes are applied with duration 0.
            if (Math.abs(compassRotation - targetRotation) > 10)
                mapView.setMapRotation(targetRotation, 0.21f);
            else
                mapView.setMapRotation(targetRotation, 0f);
            // The applied rotation is stored so the next update can compare against it for the
            // 10-degree animation threshold.
            compassRotation = targetRotation;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Each click first sends a "MAP_MOVE" action to the activity, then changes mode.
     */
    public final void onCompassClicked() {
        ((MainActivity2) getActivity()).sendAction(FloatMapFragment.class.getName(), new Intent("MAP_MOVE"));
        // Heading mode on: it is turned off, the map is made rotatable, the tilt is set to 90, and
        // the rotation is reset to 0.
        if (headingMode) {
            mapView.getOptions().setRotatable(true);
            headingMode = false;
            mapView.setTilt(90f, 0.6f);
        } else if (mapView.getMapRotation() == 0 && ((MainActivity2) getActivity()).getNavigationState() == 0) {
            mapView.setTilt(50f, 0.6f);
            new Handler().postDelayed(() -> enableHeadingMode(), 650);
            return;
        }
        // Reached when heading mode was just turned off, or when the map is rotated or navigation
        // is active. The map turns back to north over 0.5.
        mapView.setMapRotation(0f, 0.5f);
        compassRotation = 0;
    }

    private void enableHeadingMode() {
        headingMode = true;
    }

    /**
     * Recenters the camera when following is on or was requested, always at zoom 16 or closer. For
     * example, zoom 12 becomes 16, and zoom 18 stays 18.
     */
    private boolean onLocationUpdate(Location location, MapPos mapPos) {
        if (followLocation || followRequested)
            mapView.moveTo(mapPos, Math.max(16f, mapView.getZoom()), 0.5f);
        // Cleared on every fix, so only the first fix after creation follows automatically.
        followLocation = false;
        lastPosition = mapPos;
        // The overlay is given the fix, its accuracy and the current zoom, to redraw the position
        // marker.
        overlayController.updateLocation(mapPos, location.getAccuracy(), mapView.getZoom(), true);
        // firstLocationHandled makes onFirstLocation run at most once. It stays false until a fix
        // arrives while isAttached() returns true.
        if (!firstLocationHandled && isAttached()) {
            firstLocationHandled = true;
            ((MainActivity2) getActivity()).onFirstLocation(mapPos);
        }
        return false;
    }

    /**
     * The provider is fetched again on each resume and the listener is reattached before start, so
     * fixes always go to this fragment's onLocationUpdate.
     */
    public final void initLocationTracker() {
        locationTracker = LocationProvider.getInstance(getActivity(), MapView.projection);
        locationTracker.setOnLocationListener((location, pos) -> onLocationUpdate(location, pos));
        locationTracker.start();
    }

    public void showGpsButton() {
        if (gpsButton != null)
            gpsButton.setVisibility(View.VISIBLE);
    }

    public void hideGpsButton() {
        if (gpsButton != null)
            gpsButton.setVisibility(View.GONE);
    }

    /**
     * Search results may arrive off the UI thread. They are posted to it before the activity opens
     * the POI.
     */
    public synchronized void postSearchResult(SearchResult result) {
        getActivity().runOnUiThread(() -> showSearchResult(result));
    }

    private void showSearchResult(SearchResult result) {
        ((MainActivity2) getActivity()).showPoi(result.getId(), false);
    }

    public final void ensurePoiLayer() {
        if (poiLayer == null) {
            // The listener layer reads the "id" and "type" metadata of each tapped element. It
            // reports every click as consumed, even when the metadata is empty and nothing is
            // opened.
            poiLayer = new VectorElementListener() {
                @Override
                public boolean onElementClicked(VectorElement mvElement) {
                    final String id = mvElement.getMetaDataElement("id").getString();
                    final String type = mvElement.getMetaDataElement("type").getString();
                    if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(type)) {
                        try {
                            FloatMapFragment.this.getActivity().runOnUiThread(() -> onPoiTapped(id, type, mvElement));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }

                private void onPoiTapped(String idString, String type, VectorElement vectorElement) {
                    try {
                        // A non-numeric id throws NumberFormatException, which the catch below
                        // reports. Types other than "point" and "busstations" are ignored.
                        int id = Integer.parseInt(idString);
                        switch (type) {
                            case "point":
                                ((MainActivity2) FloatMapFragment.this.getActivity()).showPoi(id, false);
                                break;
                            case "busstations":
                                // A tapped bus station is rebuilt as a request with empty name
                                // fields and the element's center as its position, then shown
                                // through the normal item path.
                                showItemOnMap(new BusStationRequest(id, vectorElement.getGeometry().getCenterPos(), "", "", "busstations", ""));
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // On first use the new layer is registered. Later calls register it again only if the
            // manager no longer has "__POI", for example after a removal elsewhere.
            layerManager.addLayer(poiLayer, "__POI", false);
        } else if (!layerManager.hasLayer("__POI")) {
            layerManager.addLayer(poiLayer, "__POI", false);
        }
    }


    private void handleItemClick(BusStationRequest item) {
        // Set by each branch that should also draw the item on the POI layer after the activity
        // has shown it.
        boolean drawOnPoiLayer = false;
        if (StringUtils.isNotEmpty(item.getType())) {
            switch (item.getType()) {
                case "bus":
                    String lineName;
                    MapPos pos = null;
                    try {
                        // Bus items that are BusLineItem instances supply a line name and
                        // position. Any other class throws ClassCastException, and then the item
                        // name is used with a null position.
                        lineName = ((BusLineItem) item).getLineName();
                        pos = item.getPosition();
                    } catch (ClassCastException e) {
                        lineName = item.getName();
                    }
                    ((MainActivity2) getActivity()).showBusLine(item.getLineId(), lineName, pos);
                    drawOnPoiLayer = true;
                    break;
                case "metro":
                    ((MainActivity2) getActivity()).showMetroLine(item.getId());
                    drawOnPoiLayer = true;
                    break;
                case "taxi":
                    ((MainActivity2) getActivity()).showTaxiLine(item.getId());
                    drawOnPoiLayer = true;
                    break;
                case "busstations":
                    ((MainActivity2) getActivity()).showBusStation(item.getId());
                    drawOnPoiLayer = true;
                    break;
                default:
                    // A non-custom item with a positive id is opened as a POI record. Custom
                    // items, or items without an id, are shown directly from the request.
                    if (!item.isCustom() && item.getId() > 0) {
                        ((MainActivity2) getActivity()).showPoi(item.getId(), true);
                    } else {
                        ((MainActivity2) getActivity()).showItem(item);
                        drawOnPoiLayer = true;
                    }
            }
            // A non-custom item with a positive id in the default branch is not drawn, and an
            // empty type does nothing at all.
            if (drawOnPoiLayer) {
                // Draws onto poiLayer, which clearPoiLayer in showItemOnMap has already created
                // and emptied.
                item.drawOn(getActivity(), poiLayer);
            }
        }
    }

    public void showItemOnMap(BusStationRequest item) {
        ((MainActivity2) getActivity()).setSearchVisible(false);
        // The POI layer is cleared before the null check, so a null item still leaves the map with
        // an empty POI layer.
        clearPoiLayer();
        if (item == null) return;

        // Activity.runOnUiThread runs the action at once when already on the UI thread, and
        // otherwise queues it. This decides whether the item is drawn before fitRouteBounds reads
        // the layer's extent.
        getActivity().runOnUiThread(() -> handleItemClick(item));

        // The camera moves only in map mode, or for bus and metro items in any mode.
        if (((MainActivity2) getActivity()).isMapMode() || item.getType().equals("bus") || item.getType().equals("metro")) {
            // A zoom of 0 becomes 15, and zooms below 14 are raised by 1.5. For example, 12
            // becomes 13.5 and 14 stays 14.
            float itemZoom = item.getZoom();
            if (itemZoom == 0)
                itemZoom = 15.0f;
            else if (itemZoom < 14)
                itemZoom += 1.5f;
            // Line and route item classes fit the camera to the drawn layer. Other items move to
            // their position: below zoom 16 the item's zoom is used, otherwise the closer of the
            // item and current zooms, so 17 with the map at 18 stays at 18.
            if (item.getClass() == BusLineItem.class || item.getClass() == RouteMapItem.class || item.getClass() == ExtraMapItem.class)
                fitRouteBounds();
            else
                mapView.moveTo(item.getPosition(), itemZoom < 16 ? itemZoom : Math.max(itemZoom, mapView.getZoom()), 0.5f);
        }
    }

    public final void fitRouteBounds() {
        // An infinite minimum X is treated as an empty extent, and then the camera is left as it
        // is.
        if (Double.isInfinite(poiLayer.getDataExtent().getMin().getX()))
            return;

        PointStyle pointStyle = new PointStyleBuilder()
                .buildStyle();

        // The two corners of the POI layer extent are copied as points into a temporary source,
        // and that source's extent becomes the target bounds.
        LocalVectorDataSource source = new LocalVectorDataSource(MapView.projection);
        source.add(new Point(poiLayer.getDataExtent().getMin(), pointStyle));
        source.add(new Point(poiLayer.getDataExtent().getMax(), pointStyle));

        MapBounds bounds = new MapBounds(source.getDataExtent().getMin(), source.getDataExtent().getMax());
        // The padding is 12 dp on the left and right, 32 dp at the top and 16 dp at the bottom,
        // converted to pixels for the current screen density.
        ScreenBounds screenBounds = new ScreenBounds(new ScreenPos(ViewUtils.dpToPx(getContext(), 12), ViewUtils.dpToPx(getContext(), 32)),
                new ScreenPos(mapView.getWidth() - ViewUtils.dpToPx(getContext(), 12), mapView.getHeight() - ViewUtils.dpToPx(getContext(), 16)));
        mapView.moveToFitBounds(bounds, screenBounds, false, false, true, 0.5f);
    }

    public void resetRouteLineAt(MapPos startPoint) {
        // Discards all pins and the route, then places a single pin at the start point.
        clearPinLayers();
        addPinMarker(startPoint);
    }

    public final void resetRouteLine() {
        // The line style is built once and reused for every later route line.
        if (routeLineStyle == null) {
            LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
            lineStyleBuilder.setColor(new Color(0xa0ffba7a));
            lineStyleBuilder.setWidth(3.2f);

            routeLineStyle = lineStyleBuilder.buildStyle();
        }
        // The old line is removed before addRoutePoint builds a new one, so the layer holds at
        // most one route line. This needs pinLayer to exist whenever routeLine is set.
        if (routePoints == null)
            routePoints = new MapPosVector();
        if (routeLine != null)
            pinLayer.remove(routeLine);
    }

    public final void ensurePinLayer() {
        // Each part is created only if it is missing. Calling this again after clearPinLayers
        // builds a new layer and registers it again.
        if (pinLayer == null) {
            pinLayer = new PopupLayer(MapView.projection);
        }
        if (pinStyle == null) {
            MarkerStyleBuilder pinStyleBuilder = new MarkerStyleBuilder();
            // The pin bitmap comes from the marker drawable at size 20. Pins stay visible even
            // when they overlap other markers.
            pinStyleBuilder.setSize(20);
            pinStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(ImageUtils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_marker))));
            pinStyleBuilder.setHideIfOverlapped(false);

            pinStyle = pinStyleBuilder.buildStyle();
        }
        if (!layerManager.hasLayer("__PIN"))
            layerManager.addLayer(pinLayer, "__PIN", false);
    }

    public final void ensureClickablePinLayer() {
        // Vehicle markers carry "machineId", "lineId" and "is_accessibility" metadata. Taps
        // without both ids are consumed but ignored.
        if (clickablePinLayer == null) {
            clickablePinLayer = new VectorElementListener() {
                @Override
                public boolean onElementClicked(VectorElement mvElement) {
                    MapPos mapPos = mvElement.getGeometry().getCenterPos();
                    final String machineId = mvElement.getMetaDataElement("machineId").getString();
                    final String lineId = mvElement.getMetaDataElement("lineId").getString();
                    // Boolean.parseBoolean is true only for the text "true", ignoring case. Any
                    // other value gives false.
                    final boolean isAccessibility = Boolean.parseBoolean(mvElement.getMetaDataElement("is_accessibility").getString());

                    if (StringUtils.isNotEmpty(machineId) && StringUtils.isNotEmpty(lineId)) {
                        FloatMapFragment.this.getActivity().runOnUiThread(() -> onClickablePinTapped(machineId, lineId, isAccessibility, mapPos));
                    }
                    return true;
                }

                private void onClickablePinTapped(String machineId, String lineId, boolean isAccessibility, MapPos mapPos) {
                    try {
                        // machineId must fit an int and lineId a long. A parse failure is caught
                        // and only printed.
                        int machineIdInt = Integer.parseInt(machineId);
                        long lineIdLong = Long.parseLong(lineId);
                        ((MainActivity2) FloatMapFragment.this.getActivity()).showVehicle(machineIdInt, lineIdLong, isAccessibility, mapPos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        if (!layerManager.hasLayer("__PIN_CLICKABLE"))
            layerManager.addLayer(clickablePinLayer, "__PIN_CLICKABLE", false);
    }

    /**
     * Makes sure the pin layer and its style exist, so this can be called after clearPinLayers.
     */
    public void addPinMarker(MapPos position) {
        ensurePinLayer();
        pinLayer.add(new Marker(position, pinStyle));
    }

    public void addClickableMarker(MapPos position, MarkerStyle markerStyle, String machineId, String lineId, boolean isAccessibility) {
        ensureClickablePinLayer();
        // The caller supplies the marker style, so each vehicle can have its own icon.
        Marker marker = new Marker(position, markerStyle);
        // The click handler reads back these metadata keys.
        marker.setMetaDataElement("machineId", new Variant(machineId));
        marker.setMetaDataElement("lineId", new Variant(lineId));
        marker.setMetaDataElement("is_accessibility", new Variant(String.valueOf(isAccessibility)));
        clickablePinLayer.add(marker);

    }

    /**
     * This variant takes the bottom margin in raw pixels. setMapActionBottomMargin takes dp. Both
     * use a right margin of 18 dp.
     */
    public void setMapActionMargin(int bottomMargin) {
        if (mapActionLayout != null) {
            ((RelativeLayout.LayoutParams) mapActionLayout.getLayoutParams()).setMargins(0, 0, ViewUtils.dpToPx(getContext(), 18), bottomMargin);
            mapActionLayout.requestLayout();
        }
    }

    public void setMapActionBottomMargin(int bottomMargin) {
        if (mapActionLayout != null) {
            ((RelativeLayout.LayoutParams) mapActionLayout.getLayoutParams()).setMargins(0, 0, ViewUtils.dpToPx(getContext(), 18), ViewUtils.dpToPx(getContext(), bottomMargin));
            mapActionLayout.requestLayout();
        }
    }

    public void updateMapActionMargin() {
        if (mapActionLayout != null) {
            float margin = StringUtils.isNotEmpty("\u00a9Example Maps \u00a9OSM Contributors") ? 68 : 60;
            ((RelativeLayout.LayoutParams) mapActionLayout.getLayoutParams()).setMargins(0, 0, ViewUtils.dpToPx(getContext(), 18), ViewUtils.dpToPx(getContext(), margin));
            mapActionLayout.requestLayout();
        }
    }

    public void addPolygonLayer(Polygon polygon) {
        // The previous "__POLYGON" layer is removed first, so only one polygon is shown at a time.
        layerManager.removeLayer("__POLYGON", false);
        PopupLayer layer = new PopupLayer(MapView.projection);
        layer.add(polygon);
        layerManager.addLayer(layer, "__POLYGON", false);
    }

    public void clearPolygonLayer() {
        getLayerManager().removeLayer("__POLYGON", false);
    }

    /**
     * Precondition: the pin layer must exist, for example through resetRouteLineAt, because
     * resetRouteLine and the add below use pinLayer directly.
     */
    public void addRoutePoint(MapPos mapPos) {
        resetRouteLine();
        routePoints.add(mapPos);
        // The whole line is rebuilt from all points so far. After three calls it is a single Line
        // with three vertices.
        routeLine = new Line(routePoints, routeLineStyle);
        pinLayer.add(routeLine);
    }

    public void showAccuracyCircle(MapPos position, int radius) {
        // Replaces any earlier circle, so only one accuracy circle is on the map. The radius is
        // passed unchanged to MapLayerUtils.createCircle.
        layerManager.removeLayer("__ACCURACY", false);
        Polygon polygon = MapLayerUtils.createPolygon(0x99ffba7a,
                MapLayerUtils.createCircle(position, radius));
        PopupLayer layer = new PopupLayer(MapView.projection);
        layer.add(polygon);
        layerManager.addLayer(layer, "__ACCURACY", false);
    }

    public void clearAccuracyCircle() {
        getLayerManager().removeLayer("__ACCURACY", false);
    }

    /**
     * Only records the name, so that clearUserLayers can remove the layer later.
     */
    public void addUserLayerName(String layerName) {
        if (userLayerNames == null)
            userLayerNames = new ArrayList<String>();
        userLayerNames.add(layerName);
    }

    public void showUserLayer(int fileId) {
        // A fileId of 0 is ignored. Any other id replaces the single "__user_layer" layer.
        if (fileId!=0){
            UserLayer userLayer = new UserLayer(getActivity(), fileId);
            layerManager.removeLayer("__user_layer", false);
            layerManager.addLayer(userLayer, "__user_layer", false);
        }
    }

    public void onIntentRequest(Intent intent) {
        // Following is turned off so a later location fix does not pull the camera away from the
        // requested place.
        followLocation = false;
        NavigationHelper.reset(getActivity());
        // The route request is built 1500 ms after the navigation state is reset.
        new Handler().postDelayed(() -> launchRouteRequest(intent), 1500);
    }

    private void launchRouteRequest(Intent intent) {
        // RouteRequest reports its result through the callback, which is handled in
        // handleRouteResult.
        new RouteRequest(getActivity(), intent, res -> handleRouteResult(res));
    }

    private void handleRouteResult(RouteRequest result) {
        // Any open routing fragment, found by the "routing" tag, is closed before the new result
        // is shown.
        RoutingFloatFragment fragment = (RoutingFloatFragment) getActivity().getSupportFragmentManager().findFragmentByTag("routing");
        if (fragment != null)
            fragment.closeRouting();
        // Direction requests open a route only when it is in range. Otherwise a short toast is
        // shown.
        if (result.type == RouteRequest.RouteRequestType.direction) {
            if (result.isRouteInRange())
                ((MainActivity2) getActivity()).showRoute(result.position, result.origin, result.destinationName, result.originName, false, false, true);
            else
                Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();
        } else {
            if (result.isInRange()) {
                // A point request without an id is resolved to the nearest stored point. A given
                // id is checked through IconUtil.getItem and becomes 0 when no item exists. An id
                // of 0 then falls back to showing the bare position.
                if (result.pointId == 0 && result.type == RouteRequest.RouteRequestType.point)
                    result.pointId = findNearestPointId(result.position);
                else if (result.pointId != 0) {
                    BusStationRequest item = IconUtil.getItem(getActivity(), result.pointId);
                    if (item != null)
                        result.pointId = item.getId();
                    else
                        result.pointId = 0;
                }

                // A resolved id shows a result marker and the POI details. Without an id only the
                // position is opened. In both cases the camera then moves to zoom 17.5.
                if (result.pointId != 0) {
                    showResultMarker(result.pointId);
                    getActivity().runOnUiThread(() -> showPoiDetails(result));
                } else
                    getActivity().runOnUiThread(() -> showPointOnMap(result));

                mapView.moveTo(result.position, 17.5f, 0.5f);

            } else {
                Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void showResultMarker(int pointId) {
        // Does nothing when no item exists for the id. Otherwise the "__RESULT" layer is replaced
        // by a size-15 marker with the icon for the item's type.
        BusStationRequest item = IconUtil.getItem(getActivity(), pointId);
        if (item != null) {
            layerManager.removeLayer("__RESULT", false);
            PopupLayer layer = new PopupLayer(MapView.projection);
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(ImageUtils.drawableToBitmap(IconUtil.getIcon(getActivity(), item.getType()))));
            markerStyleBuilder.setSize(15);
            markerStyleBuilder.setHideIfOverlapped(false);
            layer.add(new Marker(item.getPosition(), markerStyleBuilder.buildStyle()));
            layerManager.addLayer(layer, "__RESULT", false);
        }
    }

    /**
     * Open panels are closed before the POI details so the two do not overlap.
     */
    private void showPoiDetails(RouteRequest result) {
        ((MainActivity2) getActivity()).closePanels();
        ((MainActivity2) getActivity()).showPoi(result.pointId, true);
    }

    private void showPointOnMap(RouteRequest result) {
        ((MainActivity2) getActivity()).closePanels();
        ((MainActivity2) getActivity()).showPointAt(result.position);
    }

    public final int findNearestPointId(MapPos position) {
        // Both "?1" placeholders refer to parameter 1, so the single setString binds the point in
        // the buffer test and in the distance ordering. Closing the statement closes its result.
        try (PreparedStatement ps = ApiClient.getConnection(getContext()).prepareStatement(
                "SELECT id FROM points WHERE ST_BUFFER(ST_GEOMFROMTEXT(?1),5) && GEOMETRY order by st_distance(ST_GEOMFROMTEXT(?1),GEOMETRY) LIMIT 1"
        )) {

            // Locale.UK fixes the decimal point as '.', with six decimals from %f. For example, X
            // 12.5 and Y 3 give "POINT(12.500000 3.000000)".
            ps.setString(1, String.format(Locale.UK, "POINT(%f %f)", position.getX(), position.getY()));

            // The query is limited to one row, the nearest point within a buffer of 5 around the
            // position.
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                return rs.getInt("id");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // 0 means no point was found or the query failed. handleRouteResult treats 0 as having no
        // point id.
        return 0;
    }

    public void showItemList(List<BusStationRequest> results, String title) {
        ((MainActivity2) getActivity()).setSearchVisible(false);
        // The list must not be empty, because the title and type are taken from the first result.
        String typeTitle = IconUtil.getTypeTitle(getActivity(), results.get(0).getType());
        String toolbarTitle;
        // The type title from IconUtil is used first. If it is empty, the metro, bus or taxi
        // string is used, and for other types the title stays empty.
        if (!typeTitle.isEmpty()) {
            toolbarTitle = typeTitle;
        } else {
            switch (results.get(0).getType()) {
                case "metro":
                    toolbarTitle = getString(R.string.metroLine);
                    break;
                case "bus":
                    toolbarTitle = getString(R.string.busLine);
                    break;
                case "taxi":
                    toolbarTitle = getString(R.string.taxiLine);
                    break;
                default:
                    toolbarTitle = "";
            }
        }
        // Without a title, the "near" string is appended. For example, a bus list with title
        // "Square" gives the bus line string followed by " - Square".
        if (!StringUtils.isNotEmpty(title))
            toolbarTitle += " - " + getActivity().getString(R.string.near);
        else
            toolbarTitle += " - " + title;
        ((MainActivity2) getActivity()).showListTitle(toolbarTitle, results.get(0).getType(), R.color.theme_color);

        // Each new list replaces the previous results on the POI layer.
        clearPoiLayer();

        for (BusStationRequest item : results) {
            item.drawOn(getActivity(), poiLayer);
        }
        // An empty extent leaves the camera as it is.
        if (Double.isInfinite(poiLayer.getDataExtent().getMin().getX()))
            return;

        MapBounds bounds = new MapBounds(poiLayer.getDataExtent().getMin(), poiLayer.getDataExtent().getMax());
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // The margins here are raw pixels measured from the display size: 48 on each side and at
        // the top, and 92 at the bottom.
        ScreenBounds screenBounds = new ScreenBounds(new ScreenPos(48, 48), new ScreenPos(width - 48, height - 92));

        mapView.moveToFitBounds(bounds, screenBounds, true, 0.5f);
    }

    public void clearPinLayers() {
        // delete() releases the objects, so the fields are set to null and later calls build new
        // ones.
        if (routePoints != null) {
            routePoints.delete();
            routePoints = null;
        }
        if (pinLayer != null) {
            pinLayer.removeAll(pinLayer.getAll());
            pinLayer.delete();
            pinLayer = null;
        }

        // The "__PIN" registration is also removed from the manager, so ensurePinLayer registers
        // the new layer again.
        if (getLayerManager() != null)
            getLayerManager().removeLayer("__PIN", false);
    }

    public void clearClickablePins() {
        // Works like clearPinLayers but for the vehicle marker layer and its "__PIN_CLICKABLE"
        // registration.
        if (clickablePinLayer != null) {
            clickablePinLayer.removeAll(clickablePinLayer.getAll());
            clickablePinLayer.delete();
            clickablePinLayer = null;
        }

        if (getLayerManager() != null)
            getLayerManager().removeLayer("__PIN_CLICKABLE", false);
    }

    /**
     * Left margin 18 dp and top margin in dp, with no right or bottom margin. setCompassMargins
     * uses a fixed top margin of 68 dp.
     */
    public void setCompassTopMargin(int topMargin) {
        if (compassButton != null) {
            ((RelativeLayout.LayoutParams) compassButton.getLayoutParams()).setMargins(
                    ViewUtils.dpToPx(getContext(), 18),
                    ViewUtils.dpToPx(getContext(), topMargin),
                    0, 0);
            compassButton.requestLayout();
        }
    }

    public void setCompassMargins() {
        if (compassButton != null) {
            ((RelativeLayout.LayoutParams) compassButton.getLayoutParams()).setMargins(
                    ViewUtils.dpToPx(getContext(), 18),
                    ViewUtils.dpToPx(getContext(), 68),
                    0, 0);
            compassButton.requestLayout();
        }
    }

    /**
     * Besides turning the button, this resets the reference that heading mode uses to decide
     * whether a rotation is animated.
     */
    public void setCompassRotation(float rotation) {
        compassButton.setRotation(rotation);
        compassRotation = rotation;
    }

    /**
     * Only the explicit request is cleared. followLocation is not touched.
     */
    public void stopFollowingUser() {
        followRequested = false;
    }

    public LocationProvider getLocationTracker() {
        return locationTracker;
    }

    public MapPos getLastPosition() {
        return lastPosition;
    }

    public MapView getMapView() {
        return mapView;
    }

    public void hideZoomLayout() {
        zoomLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Applies the zoom-button setting in the same way as onResume.
     */
    public void updateZoomVisibility() {
        if (!SettingsActivity.isZoomButtonsEnabled(getActivity()))
            zoomLayout.setVisibility(View.INVISIBLE);
        else
            zoomLayout.setVisibility(View.VISIBLE);
    }

    public void hideTiltBar() {
        ((View) tiltBar.getParent()).setVisibility(View.INVISIBLE);
    }

    /**
     * Applies the tilt setting in the same way as onResume.
     */
    public void updateTiltVisibility() {
        if (!SettingsActivity.isTiltEnabled(getActivity()))
            ((View) tiltBar.getParent()).setVisibility(View.INVISIBLE);
        else
            ((View) tiltBar.getParent()).setVisibility(View.VISIBLE);
    }

    public VectorElementListener getPoiLayer() {
        // Guarantees callers a layer that exists and is registered as "__POI".
        ensurePoiLayer();
        return poiLayer;
    }

    public MapLayerManager getLayerManager() {
        return layerManager;
    }

    /**
     * The search bar over the map, hidden while navigating.
     */
    public void hideSearchBar() {
        getActivity().findViewById(R.id.flSearch).setVisibility(View.GONE);
    }

    public void showSearchBar() {
        getActivity().findViewById(R.id.flSearch).setVisibility(View.VISIBLE);
    }

    /**
     * The drawer, the screen's menu, stays shut while locked.
     */
    public void lockDrawer() {
        ((DrawerLayout) getActivity().findViewById(R.id.dlMain)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        ((DrawerLayout) getActivity().findViewById(R.id.dlMain)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * The compass, zoom and GPS buttons.
     */
    public void hideMapButtons() {
        compassButton.setVisibility(View.GONE);
        mapActionLayout.setVisibility(View.GONE);
    }

    public void showMapButtons() {
        compassButton.setVisibility(View.VISIBLE);
        mapActionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The bottom sheet, when one is open.
     */
    public void hideBottomSheet() {
        setBottomSheetVisibility(View.GONE);
    }

    public void showBottomSheet() {
        setBottomSheetVisibility(View.VISIBLE);
    }

    private void setBottomSheetVisibility(int visibility) {
        // The sheet is found by its class name as the fragment tag. Nothing happens when no sheet
        // is attached or it has no view yet.
        Fragment sheet = getActivity().getSupportFragmentManager().findFragmentByTag(FloatBottomSheetFragment.class.getName());
        if (sheet != null && sheet.getView() != null)
            sheet.getView().setVisibility(visibility);
    }
}
