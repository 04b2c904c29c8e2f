/*
 * Robolectric tests drive the main activity through the transit sheets against a stub server: bus
 * stations, bus lines with live buses, metro stations and lines, and taxi lines. The choreographer
 * is paused and RxJava's computation scheduler is swapped for a TestScheduler, so the live-bus
 * feed ticks only when a test triggers or advances `clock`. Tests open a sheet through a map tap
 * or an activity call. They then read the inner fragment's texts, click rows by their exact text
 * and check the POI layer and the live pin layer. Teardown settles pending work before it stops
 * the server and resets RxJava's hooks.
 */
package app.bottomsheet;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import aa.BusStationRequest;
import android.os.AsyncTask;
import config.Settings;
import stubserver.StubServer;

import org.zenvevex.neshan.Screens;

import static org.zenvevex.neshan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransitSheetTest {
    /** Bus station 3, where lines 12 and 7 stop. */
    private static final MapPos QIAM_JUNCTION = new MapPos(6051550, 3748900);
    /** The live bus feed's 20 s timer. */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Replaced in every setup and stopped in teardown, so each test gets its own stub server.
     */
    private StubServer server;
    private MainActivity2 activity;
    private FloatMapFragment map;

    @Before
    public void open() throws Exception {
        // While paused, frame callbacks run only when a test idles the looper, which keeps layout
        // and animation in step with the test's idle calls.
        ShadowChoreographer.setPaused(true);
        // Every request for the computation scheduler returns `clock`. The hook is set before the
        // activity is built so the activity's subscriptions are created on it, and its 20 s timer
        // then never fires unless `clock` is driven.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        server = new StubServer();
        // Static URL, set before the activity exists, so its first requests already reach the stub
        // server.
        Settings.SERVER_URL = server.getUrl();
        activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        map = activity.getFloatMapFragment();
        idle(100);
    }

    @After
    public void stop() throws InterruptedException {
        // The server is stopped only after settle, and RxJava's hooks are reset last, so work
        // still pending from the test runs while the stub server is up.
        settle();
        server.stop();
        RxJavaPlugins.reset();
    }

    /**
     * Moving to the position at zoom 16 first puts it at a known place on screen. The touch then
     * lands on whatever is drawn there, wherever the previous test left the map.
     */
    private void tap(MapPos pos) {
        map.getMapView().moveTo(pos, 16, 0);
        touch(map.getMapView(), pos, 50);
    }

    /**
     * Texts of the views under the sheet's current inner fragment, in the order Screens.texts
     * walks them.
     */
    private List<String> texts() {
        return Screens.texts(inner(activity).getView());
    }

    /**
     * The result of the search is ignored, so a text that is not on screen fails only through the
     * assertions that follow.
     */
    private void click(String text) {
        click(inner(activity).getView(), text);
        idle(100);
    }

    /**
     * Depth-first search for a TextView whose text matches exactly. A match whose performClick
     * returns false does not stop the search, so a later view with the same text can still be
     * clicked.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private VectorElementVector livePins() {
        // The pin layer is null until the first live update, so an empty vector stands in and size
        // checks can run from the start.
        return map.clickablePinLayer == null ? new VectorElementVector() : map.clickablePinLayer.getAll();
    }

    private List<Line> poiLines() {
        // Only Line elements count: the route polyline, not the station markers on the same layer.
        return map.getPoiLayer().getAll().stream().filter(e -> e instanceof Line).map(e -> (Line) e).collect(Collectors.toList());
    }

    @Test
    public void aBusStationOnTheMapListsItsLinesAndOpensOneFromThere() throws Exception {
        // Station 3 is drawn at the junction so that the tap below lands on it.
        new BusStationRequest(3, QIAM_JUNCTION, "", "", "busstations", "").drawOn(activity, map.getPoiLayer());
        tap(QIAM_JUNCTION);
        assertTrue(inner(activity) instanceof BusStationFragment);
        // Opening is synchronous but the details load in the background, so the test polls for the
        // station name.
        waitFor(() -> texts().contains("Qiam Junction"));
        List<String> texts = texts();
        assertTrue(texts.contains("خطوط: 12, 7"));
        int first = texts.indexOf("خط 7 - Every 20 minutes");
        assertEquals(Arrays.asList("خط 7 - Every 20 minutes", "خط 12 - Every 15 minutes", "خط 12 - Every 15 minutes"), texts.subList(first, first + 3));

        click("خط 7 - Every 20 minutes");
        assertTrue(inner(activity) instanceof BusLineFragment);
        assertEquals(3, ((BusLineFragment) inner(activity)).getLineId());
        waitFor(() -> texts().contains("Qiam North"));
        // The station the line was opened from is the nearest one, at 0 m; the next is not marked.
        assertTrue(texts().contains("0 متر"));
        assertFalse(texts().contains("700 متر"));
    }

    @Test
    public void theBusLineSheetShowsItsStationsAndLiveBusesThatOpenTheirSheet() throws Exception {
        // Line id 1, number 12, and no position, so the stations get no distances.
        activity.showBusLine(1, "12", null);
        waitFor(() -> texts().contains("Azadi Square/Railway Station"));
        List<String> names = Arrays.asList("Azadi Square", "Bazaar", "Qiam Junction", "Railway Station");
        // Filtering the screen texts down to the four names keeps their on-screen order, so the
        // assertion checks the station order as well as their presence.
        assertEquals(names, texts().stream().filter(names::contains).collect(Collectors.toList()));
        assertTrue(texts().containsAll(Arrays.asList("خط 12", "Every 15 minutes", "Night service")));

        // Runs the feed's first tick, which is due at once, without moving virtual time.
        clock.triggerActions();
        waitFor(() -> livePins().size() == 2);
        for (VectorElement pin : livePins()) {
            assertEquals(3748900, pin.getGeometry().getCenterPos().getY(), 0.01);
            // Machine 702 must carry "true" and every other bus "false".
            assertEquals(pin.getMetaDataElement("machineId").getString().equals("702") ? "true" : "false", pin.getMetaDataElement("is_accessibility").getString());
        }
        // Kept by reference: after 20 s of virtual time the pins must be new objects, which shows
        // that the tick rebuilt them.
        VectorElement before = livePins().get(0);
        clock.advanceTimeBy(20, TimeUnit.SECONDS);
        waitFor(() -> livePins().size() == 2 && livePins().get(0) != before);

        VectorElement bus = livePins().get(0);
        // Tapping the bus pin's own centre opens that bus's sheet.
        tap(bus.getGeometry().getCenterPos());
        assertTrue(inner(activity) instanceof BusLineSheet);
        List<String> texts = texts();
        assertTrue(texts.contains("کد اتوبوس: " + bus.getMetaDataElement("machineId").getString()));
        assertTrue(texts.contains("Azadi Square - Railway Station"));

        click("نمایش خط");
        assertTrue(inner(activity) instanceof BusLineFragment);
        assertEquals(1, ((BusLineFragment) inner(activity)).getLineId());
        // Showing the line draws exactly one route line on the POI layer.
        assertEquals(1, poiLines().size());
    }

    @Test
    public void theReturnRouteOpensTheOtherDirectionAndClosingClearsTheMap() throws Exception {
        activity.showBusLine(1, "12", null);
        clock.triggerActions();
        // Waiting for both the button and the two pins means the reverse direction is opened while
        // the first direction's feed is live.
        waitFor(() -> texts().contains("مسیر برگشت") && livePins().size() == 2);
        click("مسیر برگشت");
        // The return route is line id 2, and it replaces the first line's polyline rather than
        // adding a second one.
        assertEquals(2, ((BusLineFragment) inner(activity)).getLineId());
        assertEquals(1, poiLines().size());
        waitFor(() -> texts().contains("Railway Station/Azadi Square"));
        // Bazaar appears only once, so the first direction's stations were replaced, not appended.
        assertEquals(1, texts().stream().filter("Bazaar"::equals).count());
        // As when this direction opens fresh: no position was given, so no distances.
        assertFalse(texts().stream().anyMatch(text -> text.endsWith("متر")));
        clock.triggerActions();
        // In this direction the feed holds only bus 703.
        waitFor(() -> livePins().size() == 1 && livePins().get(0).getMetaDataElement("machineId").getString().equals("703"));

        sheet(activity).getBottomSheet().dismissSheet();
        idle(100);
        assertNull(sheet(activity));
        // Dismissing the sheet clears the POI layer.
        assertTrue(map.getPoiLayer().getAll().isEmpty());
        // After the sheet is dismissed, a full timer period plus real time for any fetch it
        // started still leaves no pins, so the feed stopped along with the sheet.
        clock.advanceTimeBy(20, TimeUnit.SECONDS);
        Thread.sleep(300);
        idle(100);
        assertTrue(livePins().isEmpty());
    }

    @Test
    public void aMetroStationShowsItsTagsAndTimesAndShowsItsLine() throws Exception {
        Bundle detail = new Bundle();
        // The "BST" key selects which sheet the activity shows, here the metro station detail for
        // station 2.
        detail.putString("BST", "showMetroStationDetail");
        detail.putInt("stationId", 2);
        activity.showSheet(detail);
        assertTrue(inner(activity) instanceof MetroStationSheet);

        assertTrue(texts().containsAll(Arrays.asList("Bazaar", "Bazaar Station", "خط: 1", "Parking", "Elevator")));
        // The line item marks this station, not another of its line.
        assertEquals(6051300, ((MetroStationSheet) inner(activity)).infoItem.getPosition().getX(), 0.01);
        click("ساعت حرکت");
        // The times button shows the schedule in an AlertDialog, read back through the helper
        // below.
        assertEquals("06:00 - 22:00, every 10 minutes", latestDialogMessage());

        click("نمایش خط");
        assertTrue(inner(activity) instanceof MetroLineFragment);
        waitFor(() -> texts().contains("Metro line 1"));
        assertTrue(texts().contains("Azadi - University"));
        List<String> stations = texts().stream().filter(t -> t.startsWith("ایستگاه ")).collect(Collectors.toList());
        assertEquals(Arrays.asList("ایستگاه Azadi", "ایستگاه Bazaar", "ایستگاه University"), stations);
        assertEquals(1, poiLines().size());
        // The route is drawn as one line whose colour is compared as a full ARGB value.
        assertEquals(0xffc2185b, poiLines().get(0).getStyle().getColor().getARGB());
        click("ایستگاه University");
        assertTrue(inner(activity) instanceof MetroStationSheet);
        // Clicking a station row opens that station's sheet in place of the line.
        waitFor(() -> texts().contains("University"));

        sheet(activity).getBottomSheet().dismissSheet();
        idle(100);
        assertTrue(map.getPoiLayer().getAll().isEmpty());
    }

    /**
     * Reads the message view of the most recent AlertDialog. It fails with a cast or null error if
     * no such dialog was shown.
     */
    private static String latestDialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aTaxiLineOffersItsReturnRoute() throws Exception {
        // Opened before the sheet loads and queried after it, so the test shows that the sheet
        // closing its own connection leaves this one usable.
        java.sql.Connection otherLoad = api.ApiClient.getConnection(activity);
        activity.showTaxiLine(1);
        assertTrue(inner(activity) instanceof TaxiLineFragment);
        waitFor(() -> texts().contains("مسیر برگشت"));
        assertTrue(texts().containsAll(Arrays.asList("خط 3", "Azadi Square - Railway Station", "Imam Khomeini - Qiam")));
        // The sheet's load closed its connection; a load running beside it can still read.
        assertTrue(otherLoad.createStatement().executeQuery("SELECT ID FROM TAXI").next());

        click("مسیر برگشت");
        assertEquals(2, ((TaxiLineFragment) inner(activity)).getTaxiId());
        assertEquals(1, poiLines().size());
        waitFor(() -> texts().contains("Railway Station - Azadi Square"));
    }

    @Test
    public void sheetsWhoseDataIsMissingOrThatCloseBeforeItLoadsDoNotFail() throws Exception {
        Bundle detail = new Bundle();
        detail.putString("BST", "showMetroStationDetail");
        // Station 99 is not in the stub data: the sheet must remove itself instead of failing.
        detail.putInt("stationId", 99);
        activity.showSheet(detail);
        idle(100);
        assertNull(sheet(activity));

        activity.showTaxiLine(1);
        waitFor(() -> texts().contains("مسیر برگشت"));
        TaxiLineFragment taxi = (TaxiLineFragment) inner(activity);
        // The task is started on the thread pool and its fragment is removed at once. The sleep
        // and the idle let the task finish and post its result after the sheet is gone.
        taxi.new TaxiSimilarTask(1, 3f).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        activity.getSupportFragmentManager().beginTransaction().remove(sheet(activity)).commitNow();
        Thread.sleep(300);
        idle(100);
        assertNull(sheet(activity));
    }
}
