/*
 * Robolectric tests of the main screen's map fragment, run against a stub server. Each test points
 * the static config.Settings.SERVER_URL at a fresh StubServer. It then opens MainActivity2, with
 * or without a view intent, and takes the fragment tagged "map". From there it drives the
 * fragment's buttons, sensors, location updates, touches and geo intents, and checks the camera,
 * layers, views and toasts. The choreographer is paused, so camera animations end only after
 * Screens.idle has advanced enough frames. Every test ends with Screens.settle before the server
 * stops.
 */
package org.zenvevex.neshan;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import aa.BusStationRequest;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.layers.RasterTileLayer;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.VectorElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.yazd.R;

import stubserver.StubServer;

import static org.zenvevex.neshan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatMapFragmentTest {
    /**
     * The toast text the app must show when a requested place lies outside its map area; it is
     * compared verbatim with ShadowToast's latest text.
     */
    private static final String OUT_OF_RANGE = "مکان مورد نظر خارج از محدوده است";
    private StubServer server;
    /**
     * Set by open; later used to deliver new intents and to read the activities and services the
     * screen started.
     */
    private ActivityController<MainActivity2> controller;
    /**
     * The fragment tagged "map" in the opened activity; if none is found it stays null, and the
     * first use throws.
     */
    private FloatMapFragment fragment;

    @Before
    public void startServer() throws Exception {
        // Frames follow the clock, so that camera animations take their time.
        ShadowChoreographer.setPaused(true);
        // Each test gets its own server, and its URL is set before open() builds the activity, so
        // every request the screen makes reaches this stub.
        server = new StubServer();
        config.Settings.SERVER_URL = server.getUrl();
    }

    @After
    public void stopServer() throws InterruptedException {
        // The order matters: settle runs pending calls and their main-thread results while the
        // server is still up, and only then does the server stop.
        settle();
        server.stop();
    }

    private void open(Intent intent) {
        // setup() creates, starts, resumes and shows the activity, so the map fragment is attached
        // and laid out; a null intent opens the plain map screen.
        controller = Robolectric.buildActivity(MainActivity2.class, intent).setup();
        // The cast requires the "map" fragment to be a FloatMapFragment, since the tests read its
        // view fields directly.
        fragment = (FloatMapFragment) controller.get().getSupportFragmentManager().findFragmentByTag("map");
    }

    @Test
    public void theMapScreenOpensWithItsControls() {
        open(null);
        assertEquals(View.VISIBLE, fragment.mapView.getVisibility());
        // The base map must be the first layer, and a raster tile layer.
        assertTrue(fragment.mapView.getLayers().get(0) instanceof RasterTileLayer);
        assertEquals("\u00a9Example Maps \u00a9OSM Contributors", fragment.copyrightText.getText().toString());
        // The tilt bar is checked through its parent, which is the view the tilt switch hides in
        // the next test.
        for (View view : new View[]{fragment.compassButton, fragment.gpsButton, fragment.zoomLayout, (View) fragment.tiltBar.getParent()})
            assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void theSettingsSwitchesHideTheZoomButtonsAndTheTiltBar() {
        // A separately built settings screen flips the two switches before the main screen opens.
        // One click each turns both controls off, so both start on.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.swZoomButtons).performClick();
        settings.findViewById(R.id.swTilt).performClick();
        open(null);
        // INVISIBLE, not GONE, so the hidden controls keep their space.
        assertEquals(View.INVISIBLE, fragment.zoomLayout.getVisibility());
        assertEquals(View.INVISIBLE, ((View) fragment.tiltBar.getParent()).getVisibility());
    }

    @Test
    public void theZoomButtonsZoomByOneAndAHalf() {
        open(null);
        float zoom = fragment.mapView.getZoom();
        // Each press animates the zoom. idle(500) runs 32 frames of 16 ms (512 ms), so the
        // animation has ended before the zoom is read. In then out must come back to the start
        // within 0.001.
        fragment.zoomInButton.performClick();
        idle(500);
        assertEquals(zoom + 1.5f, fragment.mapView.getZoom(), 0.001f);
        fragment.zoomOutButton.performClick();
        idle(500);
        assertEquals(zoom, fragment.mapView.getZoom(), 0.001f);
    }

    @Test
    public void theTiltBarSetsTheTiltAndFollowsTheMap() {
        open(null);
        // The listener is called directly with fromUser true, as a drag would call it. Progress 10
        // gives tilt 50, and tilt 75 gives progress 35, so tilt = progress + 40 in both
        // directions.
        shadowOf(fragment.tiltBar).getOnSeekBarChangeListener().onProgressChanged(fragment.tiltBar, 10, true);
        assertEquals(50f, fragment.mapView.getTilt(), 0.001f);
        // A tilt set on the map itself, with no animation, must move the bar at once, without
        // idling.
        fragment.mapView.setTilt(75, 0);
        assertEquals(35, fragment.tiltBar.getProgress());
    }

    /**
     * Feeds each heading, in order, as values[0] of an orientation event to every listener
     * registered with the shadow SensorManager; the other two axes are 0.
     */
    private static void sendHeadings(SensorManager sensors, Sensor orientation, float... headings) {
        for (float heading : headings)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{heading, 0, 0}).build());
    }

    @Test
    public void theCompassTurnsTheMapWithTheHeadingAndBackToNorth() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before open(), so the fragment finds an orientation sensor when it
        // starts.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        open(null);
        // Turning the compass on tilts the map to 50; idle(640) runs 40 frames (640 ms), so the
        // tilt animation is over.
        fragment.compassButton.performClick();
        idle(640);
        assertEquals(50f, fragment.mapView.getTilt(), 0.001f);
        // Headings sent straight after the tilt settles leave the rotation at 0.
        sendHeadings(sensors, orientation, 28, 32);
        assertEquals(0f, fragment.mapView.getMapRotation(), 0.001f);
        idle(100);
        // After 112 ms more (idle(100) is 7 frames), the same pair turns the map to -30, the mean
        // of 28 and 32 with its sign flipped.
        sendHeadings(sensors, orientation, 28, 32);
        idle(300);
        assertEquals(-30f, fragment.mapView.getMapRotation(), 0.001f);
        // 359 and 1 must give 0, not the -180 that a plain average of 180 would give, because the
        // readings wrap across north.
        sendHeadings(sensors, orientation, 359, 1);
        idle(300);
        assertEquals(0f, fragment.mapView.getMapRotation(), 0.001f);
        // A second press turns the compass off; after 704 ms the map must face north again with a
        // tilt of 90.
        fragment.compassButton.performClick();
        idle(700);
        assertEquals(0f, fragment.mapView.getMapRotation(), 0.001f);
        assertEquals(90f, fragment.mapView.getTilt(), 0.001f);
    }

    @Test
    public void aLocationFixMovesTheCameraToTheUserAndDrawsThem() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and an enabled GPS provider are set before open(), so the fragment can
        // listen for locations when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open(null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.89);
        fix.setLongitude(54.36);
        fix.setAccuracy(12);
        // The simulated location goes to the GPS listeners; idle(1000) gives the camera time to
        // move to it.
        shadowOf(locations).simulateLocation(fix);
        idle(1000);
        // MapPos takes longitude first, unlike the latitude-first setters above. The position is
        // projected with the map's own projection, so the comparison is in map units within 0.01.
        MapPos user = MapView.projection.fromWgs84(new MapPos(54.36, 31.89));
        assertEquals(user.getX(), fragment.mapView.getFocusPos().getX(), 0.01);
        assertEquals(user.getY(), fragment.mapView.getFocusPos().getY(), 0.01);
        // Only a lower bound is checked on the zoom.
        assertTrue(fragment.mapView.getZoom() >= 16);
        boolean drawn = false;
        // The user counts as drawn if any Point on the location layer has a matching centre X;
        // other elements on the layer are allowed.
        for (VectorElement element : fragment.locationLayer.getDataSource().getAll())
            drawn |= element instanceof Point && Math.abs(element.getGeometry().getCenterPos().getX() - user.getX()) < 0.01;
        assertTrue(drawn);
    }

    @Test
    public void theGpsButtonWithLocationOffAsksToTurnItOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is granted but the GPS provider is off, so a press must open the system
        // location settings instead of locating.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open(null);
        fragment.gpsButton.performClick();
        // getNextStartedActivity also takes the intent off the recorded list.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void theConnectionIconShowsWhileTheServerIsDownAndAPressPingsIt() throws Exception {
        // With the server stopped before open(), the connection check fails. idle(5000) is 313
        // frames (5008 ms), long enough for the icon to show.
        server.stop();
        open(null);
        idle(5000);
        assertEquals(View.VISIBLE, fragment.connectionButton.getVisibility());
        // Services started while the screen opened are cleared, so the next recorded service is
        // the one the press starts.
        shadowOf(controller.get()).clearStartedServices();
        fragment.connectionButton.performClick();
        Intent started = shadowOf(controller.get()).getNextStartedService();
        assertEquals(PingService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so this one is created and started by hand
        // with flags 0 and start id 1.
        PingService service = Robolectric.buildService(PingService.class, started).create().startCommand(0, 1).get();
        // The ping runs off the main thread, so this polls the stored "ping_time" every 50 ms of
        // real time, for up to 5 s, instead of idling the looper; 0 means nothing has been written
        // yet.
        long deadline = System.currentTimeMillis() + 5000;
        while (controller.get().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getLong("ping_time", 0) == 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        // The service is destroyed before the assertion, so it is torn down whichever way the
        // check goes.
        service.onDestroy();
        // A nonzero time must be stored even though the server is down.
        assertNotEquals(0, controller.get().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getLong("ping_time", 0));
    }

    @Test
    public void theConnectionIconHidesWhileTheServerIsUp() {
        open(null);
        // The icon is forced on; with the server up, the check within the next 5008 ms must hide
        // it as GONE.
        fragment.showConnectionIcon();
        idle(5000);
        assertEquals(View.GONE, fragment.connectionButton.getVisibility());
    }

    @Test
    public void aPointIntentAwayFromStoredPointsMarksNothing() {
        // 20 m north of stored point 3: no stored point lies within 5 m.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:31.88698,54.3548")));
        // idle(2200) is 138 frames (2208 ms). The camera still flies to the requested point and
        // zooms to 17.5, though nothing is marked.
        idle(2200);
        // No "__RESULT" layer means no stored point was marked.
        assertFalse(fragment.layerManager.hasLayer("__RESULT"));
        assertEquals(17.5f, fragment.mapView.getZoom(), 0.001f);
    }

    @Test
    public void requestsOutsideTheMapAreaAreRefused() {
        // Latitude 35.7, longitude 51.4 lies outside the area the app accepts.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:35.7,51.4")));
        idle(2200);
        assertFalse(fragment.layerManager.hasLayer("__RESULT"));
        // A zoom of 0 shows the camera never moved.
        assertEquals(0f, fragment.mapView.getZoom(), 0.001f);
        assertEquals(OUT_OF_RANGE, ShadowToast.getTextOfLatestToast());
        // Clears the toast record, so the next assertNull sees only what the route intent causes.
        ShadowToast.reset();
        // A route inside the area goes on to the routing screen; one whose origin is outside is refused.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?daddr=31.89,54.36(Old Town)")));
        idle(2200);
        // No toast at all, although the URI's own 0,0 point is outside the area, so for routes
        // only saddr and daddr are held against the area.
        assertNull(ShadowToast.getLatestToast());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?saddr=35.7,51.4&daddr=31.89,54.36(Old Town)")));
        idle(2200);
        // The origin 35.7,51.4 is outside, so this gives the same toast as the plain point intent.
        assertEquals(OUT_OF_RANGE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingABusStationOnThePoiLayerCentresIt() {
        open(null);
        idle(100);
        MapPos station = MapView.projection.fromWgs84(new MapPos(54.3548, 31.8868));
        // Moves the camera to the station and then 300 units east, both with no animation. The
        // station stays on screen but off centre, so a tap on it must move the camera.
        fragment.mapView.moveTo(station, 14, 0);
        // Draws the station at the projected position onto the fragment's POI layer; only 7, the
        // position and "busstations" carry values, and the other strings are empty.
        new BusStationRequest(7, station, "", "", "busstations", "").drawOn(controller.get(), fragment.getPoiLayer());
        fragment.mapView.moveTo(new MapPos(station.getX() + 300, station.getY()), 14, 0);
        ScreenPos onScreen = fragment.mapView.mapToScreen(station);
        long time = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the station's screen point make a tap. Unlike
        // Screens.touch this does not wait out the double-tap time, but idle(1000) below covers
        // it.
        fragment.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, onScreen.getX(), onScreen.getY(), 0));
        fragment.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, onScreen.getX(), onScreen.getY(), 0));
        idle(1000);
        // The camera centres on the station's X and zooms to 15; Y is not checked.
        assertEquals(station.getX(), fragment.mapView.getFocusPos().getX(), 0.01);
        assertEquals(15f, fragment.mapView.getZoom(), 0.001f);
    }

    @Test
    public void aPointIntentMarksTheNearestStoredPoint() {
        // Stored point 3 lies at lon 54.3548 lat 31.8868; the request is a metre or two from it.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:31.88681,54.35481")));
        idle(2200);
        // The marked layer is what proves a stored point was found. The X check that follows has a
        // 20-unit tolerance, far wider than the metre or two between the request and the point.
        assertTrue(fragment.layerManager.hasLayer("__RESULT"));
        assertEquals(17.5f, fragment.mapView.getZoom(), 0.001f);
        assertEquals(6050748.66, fragment.mapView.getFocusPos().getX(), 20);
    }
}
