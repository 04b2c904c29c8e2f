/*
 * Robolectric tests follow car navigation from the routing screen to arrival by feeding simulated
 * GPS fixes. Location permission is granted and the GPS provider is enabled before the activity is
 * built. `navigate` plans a route from a fix at START, presses start, then builds the navigator
 * service from the intent the app recorded, because Robolectric does not run started services by
 * itself. It then waits for two zone layers and the three route lines. Tests check the HUD, the
 * maneuver list, map style, sound, crowd reports, stop and background navigation, reopening from
 * the notification intent, rerouting, the speed camera and arrival.
 */
package app.bottomsheet2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import b9.PopupLayer;
import ba.ZoneLayer;

import com.carto.core.MapPos;
import com.carto.layers.Layer;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.VectorElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.services.NavigatorService;
import org.zenvevex.neshan.yazd.R;

import config.Settings;
import stubserver.StubServer;
import y9.NavigationHelper;

import static org.zenvevex.neshan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Car navigation from the routing screen. The stub server routes from the start north along a
 * residential road (480 m, 30 km/h), east along Imam Khomeini Street (850 m, 60 km/h) and north
 * along Qiam Street (600 m, 50 km/h, a speed camera at y 3749300) to the destination.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    /**
     * Map-projection coordinates, like every position in these tests; `fix` converts them to
     * WGS84.
     */
    private static final MapPos START = new MapPos(6050700, 3748400);
    private static final MapPos DESTINATION = new MapPos(6051550, 3749480);
    private StubServer server;
    private ActivityController<MainActivity2> controller;
    private MainActivity2 activity;
    private LocationManager locations;
    /**
     * Kept so that a test can destroy the service between two navigations.
     */
    private ServiceController<NavigatorService> service;
    private NavigatorFragment navigator;

    @Before
    public void open() throws Exception {
        ShadowChoreographer.setPaused(true);
        server = new StubServer();
        Settings.SERVER_URL = server.getUrl();
        Application app = RuntimeEnvironment.getApplication();
        markSearchGuideSeen();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The controller is kept so tests can pause, stop, restart, destroy or send a new intent
        // to the activity.
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        activity = controller.get();
        idle(100);
    }

    @After
    public void stop() throws InterruptedException {
        settle();
        server.stop();
    }

    private void fix(MapPos position, float speed) {
        // A Location holds longitude and latitude, so the projected position is converted first.
        MapPos wgs = MapView.projection.toWgs84(position);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(wgs.getX());
        fix.setLatitude(wgs.getY());
        fix.setSpeed(speed);
        // The providers take a fix a second.
        idle(1000);
        // Both timestamps are taken after the one-second idle, so the fix is current when it is
        // delivered.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        idle(100);
    }

    private String text(int id) {
        return ((TextView) navigator.getView().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return navigator.getView().findViewById(id).getVisibility();
    }

    private static int resource(ImageView view) {
        // The resource id a drawable was created from, used to compare icons.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * From the user's position to the destination: the routing screen's start opens the
     * navigator, whose service then follows the fixes.
     */
    private void navigate() throws Exception {
        pressNavigate();
        navigator = (NavigatorFragment) activity.getSupportFragmentManager().findFragmentByTag(NavigatorFragment.class.getName());
        // Takes the service intent the app recorded as started; the service exists only once it is
        // built from that intent below.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NavigatorService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(NavigatorService.class, start).create().startCommand(0, 1);
        // The navigator is ready once two non-empty zone layers and three width-8 route lines are
        // on the map.
        waitFor(() -> mapLayers(ZoneLayer.class) == 2 && routeLines() == 3);
    }

    private void pressNavigate() throws Exception {
        // A zero-speed fix at START comes first, since routing is started with no start position
        // and so begins at the user's location.
        fix(START, 0);
        activity.startRouting(null, null, DESTINATION, "Qiam North", false, false, false);
        RoutingFloatFragment routing = (RoutingFloatFragment) activity.getSupportFragmentManager().findFragmentByTag("routing");
        // The status text starts with "car: " once a route has been computed; only then is the
        // navigation button pressed.
        waitFor(() -> routing.statusText.getText().toString().startsWith("car: "));
        routing.navigationButton.performClick();
    }

    /**
     * The top lines of the route on the map.
     */
    private int routeLines() {
        int count = 0;
        // Counts only Lines exactly 8 wide across all vector layers. Other lines on the map are
        // not counted, and the route's three roads give 3.
        for (int i = 0; i < activity.getMapView().getLayers().count(); i++) {
            Layer layer = activity.getMapView().getLayers().get(i);
            if (layer instanceof VectorLayer)
                for (VectorElement element : ((VectorLayer) layer).getDataSource().getAll())
                    count += element instanceof Line && ((Line) element).getStyle().getWidth() == 8 ? 1 : 0;
        }
        return count;
    }

    private int mapLayers(Class<?> source) {
        int count = 0;
        for (int i = 0; i < activity.getMapView().getLayers().count(); i++) {
            Layer layer = activity.getMapView().getLayers().get(i);
            // Counts vector layers whose data source is of the given class and holds at least one
            // element.
            if (layer instanceof VectorLayer && source.isInstance(((VectorLayer) layer).getDataSource()) && ((VectorLayer) layer).getDataSource().getAll().size() > 0)
                count++;
        }
        return count;
    }

    @Test
    public void theHudFollowsTheFixesAlongTheRoute() throws Exception {
        navigate();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("routing"));
        assertEquals(View.GONE, activity.findViewById(R.id.flSearch).getVisibility());
        assertEquals("navigatorDark", activity.getMapStyle().key);
        // The fix is 100 m up the 480 m road, so the turn is 380 m ahead, and 380 + 850 + 600 =
        // 1830 m shows as 1.8 km. A speed of 10 m/s shows as 36 km/h against the road's 30.
        fix(new MapPos(6050700, 3748500), 10);
        assertEquals("380", text(R.id.tvDistance));
        assertEquals("متر", text(R.id.tvDistanceUnit));
        assertEquals("Imam Khomeini Street", text(R.id.tvNextPosition));
        assertEquals(R.drawable.ic_turn_right, resource(navigator.getView().findViewById(R.id.ivIcon)));
        assertEquals("1.8 کیلومتر", text(R.id.tvRemainingDistance));
        assertEquals("4 دقیقه", text(R.id.tvRemainingTime));
        assertTrue(text(R.id.tvTime).matches("\\d+:\\d\\d"));
        assertEquals("36", text(R.id.tvSpeed));
        assertEquals("30", text(R.id.tvMaxSpeed));
        assertEquals(View.VISIBLE, visibility(R.id.tvMaxSpeed));

        // The fix is 700 m along the 850 m street, so the turn is 150 m ahead. At 12 m/s, about 43
        // km/h, the 60 limit is hidden where the 30 limit showed at 36.
        fix(new MapPos(6051400, 3748880), 12);
        assertEquals("150", text(R.id.tvDistance));
        assertEquals("Qiam Street", text(R.id.tvNextPosition));
        assertEquals(R.drawable.ic_turn_left, resource(navigator.getView().findViewById(R.id.ivIcon)));
        assertEquals("Imam Khomeini Street", text(R.id.tvPosition));
        assertEquals(View.GONE, visibility(R.id.tvMaxSpeed));
        assertEquals("طرح ترافیک", text(R.id.tvFloatMessage));
        assertEquals(View.VISIBLE, visibility(R.id.tvFloatMessage));
        waitFor(() -> mapLayers(PopupLayer.class) == 3);
    }

    @Test
    public void theListOpensAndClosesTheModeSwitchesTheStyleAndTheSoundDialogTheIcon() throws Exception {
        navigate();
        fix(new MapPos(6050700, 3748500), 10);
        // Tapping the top view toggles the list. With the street's turn next, only the last row,
        // Qiam Street, remains, with 600 m and the end icon.
        navigator.getView().findViewById(R.id.vTop).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.vList));
        ViewGroup rows = navigator.getView().findViewById(R.id.llMain);
        assertEquals(1, rows.getChildCount());
        assertEquals("Qiam Street", ((TextView) rows.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("600", ((TextView) rows.getChildAt(0).findViewById(R.id.tvDistance)).getText().toString());
        assertEquals(R.drawable.ic_end, resource(rows.getChildAt(0).findViewById(R.id.ivIcon)));
        navigator.getView().findViewById(R.id.vTop).performClick();
        assertEquals(View.GONE, visibility(R.id.vList));

        navigator.getView().findViewById(R.id.ibMode).performClick();
        assertEquals("navigatorLight", activity.getMapStyle().key);
        assertEquals(R.drawable.navigator_day, resource(navigator.getView().findViewById(R.id.ibMode)));
        navigator.getView().findViewById(R.id.ibMode).performClick();
        assertEquals("navigatorDark", activity.getMapStyle().key);
        // Each switch reloads the route; the second load starts while the first one runs.
        settle();
        assertEquals(3, routeLines());
        fix(new MapPos(6051400, 3748880), 12);
        // Once the turn onto Qiam Street is next, the list has no rows left.
        assertEquals(0, rows.getChildCount());

        navigator.getView().findViewById(R.id.ibSound).performClick();
        idle(100);
        // The second item of the sound dialog mutes, which turns the button's icon to the
        // volume-off one.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        idle(100);
        assertEquals(R.drawable.ic_volume_off_white_24dp, resource(navigator.getView().findViewById(R.id.ibSound)));
    }

    @Test
    public void theListFollowsTheCurrentLine() throws Exception {
        navigate();
        fix(new MapPos(6051400, 3748880), 12);
        navigator.getView().findViewById(R.id.vTop).performClick();
        // With the last maneuver next, the list is empty and tapping does not open it.
        assertEquals(View.GONE, visibility(R.id.vList));
    }

    @Test
    public void aCrowdReportIsSentAndConfirmed() throws Exception {
        navigate();
        fix(new MapPos(6050700, 3748500), 10);
        navigator.getView().findViewById(R.id.crowdReportButton).performClick();
        idle(100);
        // The first report type is sent. The confirmation view shows, then hides within the 2.5 s
        // idle.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> visibility(R.id.vCrowdReportMessage) == View.VISIBLE);
        idle(2500);
        assertEquals(View.GONE, visibility(R.id.vCrowdReportMessage));

        // With the server stopped, the second report fails with a toast, and the confirmation view
        // is never shown.
        server.stop();
        navigator.getView().findViewById(R.id.crowdReportButton).performClick();
        idle(100);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        waitFor(() -> "The report could not be sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, visibility(R.id.vCrowdReportMessage));
    }

    @Test
    public void backAsksAndStopRestoresTheMapScreen() throws Exception {
        navigate();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button stops navigation: the fragment and service go away, and the map
        // screen returns with its default style, the search bar and no route lines.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(NavigatorFragment.class.getName()));
        assertEquals(NavigatorService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(NavigationHelper.isServiceRunning(activity));
        assertTrue(activity.isMapMode());
        assertEquals("default", activity.getMapStyle().key);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flSearch).getVisibility());
        assertEquals(0, routeLines());
    }

    @Test
    public void closingTheScreenBeforeTheZonesAreBuiltIsNoCrash() throws Exception {
        // The activity is destroyed right after start is pressed, before the service is built or
        // any zone exists, so the zone setup must cope with that.
        pressNavigate();
        controller.pause().stop().destroy();
        settle();
    }

    @Test
    public void aSecondNavigationStartsClean() throws Exception {
        navigate();
        fix(new MapPos(6051400, 3748880), 12);
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        // The first service is destroyed by hand so the second navigation builds a fresh one.
        service.destroy();
        navigate();
        // No fix has been given to this navigation yet, so the next position is empty. A crowd
        // report then gets the no-position toast instead of being sent.
        assertEquals("", text(R.id.tvNextPosition));
        navigator.getView().findViewById(R.id.crowdReportButton).performClick();
        assertEquals("موقعیت یافت نشد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigatingInTheBackgroundAndComingBackResumesTheSavedState() throws Exception {
        navigate();
        fix(new MapPos(6050700, 3748500), 10);
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(NavigatorFragment.class.getName()));
        assertTrue(NavigationHelper.isServiceRunning(activity));
        fix(new MapPos(6051400, 3748880), 12);

        // The OPEN_NAVIGATOR intent brings the fragment back, showing the fix given while it was
        // closed: 150 m on Imam Khomeini Street.
        controller.newIntent(new Intent(activity, MainActivity2.class).setAction("OPEN_NAVIGATOR"));
        navigator = (NavigatorFragment) activity.getSupportFragmentManager().findFragmentByTag(NavigatorFragment.class.getName());
        waitFor(() -> routeLines() == 3);
        assertEquals("150", text(R.id.tvDistance));
        assertEquals("Qiam Street", text(R.id.tvNextPosition));
        assertEquals("Imam Khomeini Street", text(R.id.tvPosition));

        controller.pause().stop();
        // Given while the activity is stopped, 480 m south of the destination's y of 3749480. The
        // restarted screen must show it.
        fix(new MapPos(6051550, 3749000), 8);
        controller.restart().resume();
        idle(100);
        assertEquals("480", text(R.id.tvDistance));
        assertEquals("Qiam Street", text(R.id.tvPosition));
    }

    @Test
    public void theNotificationOpensTheClosedScreenWithTheNavigatorAndItsZone() throws Exception {
        navigate();
        fix(new MapPos(6051400, 3748880), 12);
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        controller.pause().stop().destroy();
        // A new activity built from the notification intent reopens the navigator with the state
        // that was saved for it.
        controller = Robolectric.buildActivity(MainActivity2.class, new Intent(activity, MainActivity2.class).setAction("OPEN_NAVIGATOR")).setup();
        activity = controller.get();
        navigator = (NavigatorFragment) activity.getSupportFragmentManager().findFragmentByTag(NavigatorFragment.class.getName());
        waitFor(() -> routeLines() == 3);
        assertEquals("150", text(R.id.tvDistance));
        fix(new MapPos(6051550, 3749000), 8);
        // The fix on Qiam Street at y 3749000 brings up the zone's float message.
        assertEquals(View.VISIBLE, visibility(R.id.tvFloatMessage));
    }

    @Test
    public void aFixOffTheRouteReroutesACameraAheadShowsAndArrivingEnds() throws Exception {
        navigate();
        String route = new NavigatorDataSaverHandler(activity).getRoute();
        // The fix is 200 m east of the first road, off the route, so a new route is planned and
        // saved. The test waits until the saved route changes.
        fix(new MapPos(6050900, 3748600), 10);
        waitFor(() -> !route.equals(new NavigatorDataSaverHandler(activity).getRoute()));
        // The same fix is given again so that the HUD reads it against the new route.
        fix(new MapPos(6050900, 3748600), 10);
        assertEquals("280", text(R.id.tvDistance));
        assertEquals(View.GONE, visibility(R.id.ivSpeedCamera));

        // The fix at y 3749050 is 250 m before the camera at y 3749300, and the camera icon shows.
        fix(new MapPos(6051550, 3749050), 10);
        assertEquals(View.VISIBLE, visibility(R.id.ivSpeedCamera));
        // Ten metres from the destination at 2 m/s, arrival removes the navigator, stops the
        // service and returns to map mode.
        fix(new MapPos(6051550, 3749470), 2);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(NavigatorFragment.class.getName()));
        assertFalse(NavigationHelper.isServiceRunning(activity));
        assertTrue(activity.isMapMode());
    }
}
