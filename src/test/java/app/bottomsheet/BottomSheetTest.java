/*
 * Robolectric tests of the map's bottom sheet in MainActivity2. They cover the point sheet that a
 * long press opens, the stored place, capacity and realtime item sheets, peek steps, locking, back
 * handling and the panorama thumbnail. Each test builds the activity against a fresh StubServer,
 * drives touches on the map view through the Screens helpers, and uses waitFor because sheets fill
 * their texts only after requests return. Frames are paused, so time moves only when a test idles.
 */
package app.bottomsheet;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.bottomsheet2.FloatBottomSheetFragment;

import com.carto.core.MapPos;
import com.carto.vectorelements.Line;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.InfoActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.yazd.R;

import java.util.Arrays;
import java.util.List;

import aa.BusStationRequest;
import ba.MapManager;
import config.Settings;
import places.Place;
import stubserver.StubServer;

import org.zenvevex.neshan.Screens;

import static org.zenvevex.neshan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetTest {
    /** On Imam Khomeini Street, with no stored place near. */
    private static final MapPos ON_STREET = new MapPos(6051700, 3748880);
    /** Stored point 3, where panorama P7 stands. */
    private static final MapPos PARK = new MapPos(6050748.66, 3748460.52);
    private StubServer server;
    private MainActivity2 activity;
    private FloatMapFragment map;

    @Before
    public void open() throws Exception {
        // Frame callbacks now wait for the test to move the clock, so animations cannot finish on
        // their own between steps.
        ShadowChoreographer.setPaused(true);
        server = new StubServer();
        // Set before the activity is built, so its first requests already go to the stub. Panorama
        // requests use a path under it.
        Settings.SERVER_URL = server.getUrl();
        Settings.PANORAMA_SERVER_URL = server.getUrl() + "panorama/";
        markSearchGuideSeen();
        activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        map = activity.getFloatMapFragment();
        idle(100);
    }

    @After
    public void stop() throws InterruptedException {
        // Pending work finishes before the server it talks to is stopped.
        settle();
        server.stop();
    }

    private void touch(MapPos pos, long pressMillis) {
        Screens.touch(map.getMapView(), pos, pressMillis);
    }

    private void longPress(MapPos pos) {
        // Centres the map on the position at zoom 16 so the position is on screen, then holds it
        // for 800 ms, where a tap holds 50 ms.
        map.getMapView().moveTo(pos, 16, 0);
        touch(pos, 800);
    }

    private static void signIn(int userId, int level) {
        // commit writes synchronously, so the user id and level are stored before any sheet reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit().putInt("user_id", userId).putInt("user_level", level).commit();
    }

    @Test
    public void aLongPressOpensThePointSheetTitledByTheRoadWithItsActions() throws Exception {
        longPress(ON_STREET);
        assertTrue(inner(activity) instanceof MapSheetFragment);
        // The title is the road's name, which arrives from the stub server later, hence the wait.
        waitFor(() -> texts(inner(activity).getView()).contains("خیابان Imam Khomeini Street"));
        String position = utils.StringUtils.formatPosition(ON_STREET);
        // The position line shows the text that formatPosition gives, and clicking it puts that
        // text on the clipboard.
        find(inner(activity).getView(), position).performClick();
        assertEquals(position, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        inner(activity).onActionItemSelected(3);
        // The started Intent carries the share Intent in EXTRA_INTENT, as a chooser does. The
        // share text ends with latitude, then longitude, from the WGS84 conversion.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        MapPos wgs = MapView.projection.toWgs84(ON_STREET);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("maps.google.com/maps?q=" + wgs.getY() + "," + wgs.getX()));

        find(inner(activity).getView(), "اضافه کردن مکان جدید").performClick();
        Intent addPlace = nextStarted();
        assertEquals(InfoActivity.class.getName(), addPlace.getComponent().getClassName());
        assertEquals("add_place", addPlace.getStringExtra(InfoActivity.SCREEN));
        // The add place screen receives the projected map X as a String.
        assertEquals(String.valueOf(ON_STREET.getX()), addPlace.getStringExtra("x"));

        find(inner(activity).getView(), "اندازه\u200cگیری").performClick();
        idle(100);
        // Measuring replaces the sheet's inner fragment.
        assertTrue(inner(activity) instanceof MeasureFragment);
    }

    @Test
    public void aSecondLongPressWhileTheSheetIsOpenShowsTheNewPointAlone() throws Exception {
        longPress(new MapPos(6051560, 3749200));
        waitFor(() -> texts(inner(activity).getView()).contains("خیابان Qiam Street"));
        longPress(new MapPos(6052250, 3749540));
        waitFor(() -> texts(inner(activity).getView()).contains("پل Azadi"));
        // The sheet now holds only the new point: one coordinate line in formatPosition's "number,
        // number" shape, one of each button, five action items and a single pin.
        List<String> texts = texts(inner(activity).getView());
        assertEquals(1, texts.stream().filter(text -> text.matches("[0-9.]+, [0-9.]+")).count());
        assertEquals(1, texts.stream().filter("اضافه کردن مکان جدید"::equals).count());
        assertEquals(1, texts.stream().filter("اندازه\u200cگیری"::equals).count());
        assertEquals(5, inner(activity).actionItems.size());
        assertEquals(1, map.pinLayer.getAll().size());
    }

    @Test
    public void aPositionFarFromRoadsKeepsTheDefaultTitle() throws Exception {
        longPress(new MapPos(6049000, 3747000));
        // No road name will come, so the test gives background work about 0.5 s of real time in 20
        // ms sleeps, idling 16 ms after each, before checking that the default title stayed.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle(16);
        }
        assertTrue(texts(inner(activity).getView()).contains("نقطه انتخاب شده"));
    }

    @Test
    public void aStoredPlaceSheetShowsItsStateActionsAndImages() throws Exception {
        // User 5 at level 2. The sheet then shows the check actions, hides the report action and
        // dims the icon to alpha 0.5 while the place is unverified.
        signIn(5, 2);
        Place place = Place.load(activity, 1);
        map.getMapView().moveTo(place.getLocation(), 16, 0);
        // Drawn on the POI layer so that a tap at the place's location hits a map element that
        // opens its sheet.
        new BusStationRequest(1, place.getLocation(), "", "", "point", "POI").drawOn(activity, map.getPoiLayer());
        touch(place.getLocation(), 50);
        assertTrue(inner(activity) instanceof PoiDetailFragment);
        // The image count text shows that the server's answer has been applied.
        waitFor(() -> texts(inner(activity).getView()).contains("3 عکس"));
        List<String> texts = texts(inner(activity).getView());
        assertTrue(texts.contains("Old Town Kitchen"));
        assertTrue(texts.contains("This place needs checking"));
        assertTrue(texts.contains("تایید") && texts.contains("رد مکان"));
        assertTrue(texts.contains("Sara") && texts.contains("Reza"));
        assertFalse(texts.contains("گزارش اشکال برای این مکان"));
        assertEquals(0.5f, inner(activity).getIconView().getAlpha(), 0.001f);
        find(inner(activity).getView(), "ویرایش یا تکمیل اطلاعات").performClick();
        Intent editor = nextStarted();
        assertEquals("editor", editor.getStringExtra(InfoActivity.SCREEN));
        // The editor's mode extra is "2", the same number as the signed-in level.
        assertEquals("2", editor.getStringExtra("mode"));
        ((PoiDetailFragment) inner(activity)).viewerLayout.performClick();
        // The image viewer receives the ids of the place's three images, in order.
        assertEquals(Arrays.asList(501, 502, 503), nextStarted().getIntegerArrayListExtra("lists"));
    }

    @Test
    public void validatingAndRejectingChangeTheStoredPlaces() throws Exception {
        signIn(5, 1);
        activity.showPoi(1, false);
        waitFor(() -> find(inner(activity).getView(), "تایید") != null);
        find(inner(activity).getView(), "تایید").performClick();
        idle(100);
        // Validation is stored at once: place 1 loads as verified, and the sheet has closed.
        assertFalse(Place.load(activity, 1).isUnverified());
        assertNull(sheet(activity));

        activity.showPoi(1, false);
        waitFor(() -> find(inner(activity).getView(), "گزارش اشکال برای این مکان") != null);
        // A verified place offers the report action instead of the check actions.
        assertNull(find(inner(activity).getView(), "تایید"));
        find(inner(activity).getView(), "گزارش اشکال برای این مکان").performClick();
        assertEquals("report", nextStarted().getStringExtra(InfoActivity.SCREEN));

        // The open sheet is removed directly, with commitNow, so it is gone before the next place
        // opens.
        activity.getSupportFragmentManager().beginTransaction().remove(sheet(activity)).commitNow();
        activity.showPoi(5, false);
        waitFor(() -> find(inner(activity).getView(), "رد مکان") != null);
        find(inner(activity).getView(), "رد مکان").performClick();
        idle(100);
        // Rejecting deletes the stored place, so loading it gives null.
        assertNull(Place.load(activity, 5));
    }

    @Test
    public void aCapacityPlaceAndARealtimeItemShowWhatTheServerGives() throws Exception {
        activity.showPoi(6, false);
        // Place 6 has a capacity, so it opens the capacity sheet, and the free count comes from
        // the server.
        assertTrue(inner(activity) instanceof CapacitySheet);
        waitFor(() -> texts(inner(activity).getView()).contains("ظرفیت خالی: 35"));
        assertTrue(texts(inner(activity).getView()).contains("City Center Parking"));

        // The events layer is filled asynchronously, so two elements mean both items arrived
        // before the tap.
        waitFor(() -> MapManager.getInstance(activity).getLayerManager().findLayer("events").getDataSource().getAll().size() == 2);
        MapPos event = new MapPos(6051000, 3748950);
        map.getMapView().moveTo(event, 16, 0);
        touch(event, 50);
        assertTrue(inner(activity) instanceof PoiSheet);
        waitFor(() -> texts(inner(activity).getView()).contains("Road works"));
        List<String> texts = texts(inner(activity).getView());
        assertTrue(texts.contains("Events"));
        assertTrue(texts.contains("Until : 18:00"));
        assertTrue(texts.contains("More : See https://example.org/works"));
        // Element 1 is the closed lane line. It is drawn at width 8 while its sheet is open and
        // returns to 4 after the sheet is dismissed.
        Line closedLane = (Line) MapManager.getInstance(activity).getLayerManager().findLayer("events").getDataSource().getAll().get(1);
        assertEquals(8f, closedLane.getStyle().getWidth(), 0.01f);
        sheet(activity).getBottomSheet().dismissSheet();
        idle(100);
        assertEquals(4f, closedLane.getStyle().getWidth(), 0.01f);
    }

    @Test
    public void theSheetStepsThroughItsPeeksTakesActionsAndClosesWithBack() throws Exception {
        longPress(ON_STREET);
        waitFor(() -> texts(inner(activity).getView()).contains("خیابان Imam Khomeini Street"));
        FloatBottomSheetFragment sheet = sheet(activity);
        // Peek index 0 is the lowest step: helperText raises it to 1, and expandText lowers it
        // back to 0.
        assertEquals(0, sheet.bottomSheet.getPeekActiveIndex());
        assertTrue(map.getLayerManager().hasLayer("__PIN"));
        sheet.helperText.performClick();
        assertEquals(1, sheet.bottomSheet.getPeekActiveIndex());
        sheet.expandText.performClick();
        assertEquals(0, sheet.bottomSheet.getPeekActiveIndex());

        // Commands also arrive as Intents through sendAction, named by their action. A header
        // click raises the peek, CAN_EXPAND lets expandSheet reach state 2, MORE_ACTION sets the
        // action text and icon, and SET_PEEK_ACTIVE_INDEX picks a peek.
        activity.sendAction(null, new Intent("HEADER_CLICK_HANDLER"));
        assertEquals(1, sheet.bottomSheet.getPeekActiveIndex());
        activity.sendAction(null, new Intent("CAN_EXPAND"));
        sheet.bottomSheet.expandSheet();
        assertEquals(2, sheet.bottomSheet.getCurrentState());
        Intent title = new Intent("MORE_ACTION").putExtra("title", "More").putExtra("resId", R.drawable.ic_map_white_24dp);
        activity.sendAction(null, title);
        assertEquals("More", sheet.actionText.getText().toString());
        activity.sendAction(null, new Intent("SET_PEEK_ACTIVE_INDEX").putExtra("index", 1));
        assertEquals(1, sheet.bottomSheet.getPeekActiveIndex());

        // The first back only lowers the sheet to peek 0. The second closes it, removes the pin
        // layer and shows the GPS button again.
        activity.onBackPressed();
        assertEquals(0, sheet.bottomSheet.getPeekActiveIndex());
        activity.onBackPressed();
        idle(100);
        assertNull(sheet(activity));
        assertFalse(map.getLayerManager().hasLayer("__PIN"));
        assertEquals(View.VISIBLE, map.gpsButton.getVisibility());
    }

    @Test
    public void aLockedSheetIgnoresDragsAndTouchesAboveItReachTheMap() throws Exception {
        longPress(ON_STREET);
        FloatBottomSheetFragment sheet = sheet(activity);
        int top = sheet.bottomSheet.getSheetTop();
        // While the sheet is locked, a drag from 20 px below its top to 300 px above it leaves the
        // peek at 0. The same drag after UNLOCK raises it to 1.
        activity.sendAction(null, new Intent("LOCK"));
        drag(sheet, top + 20, top - 300);
        assertEquals(0, sheet.bottomSheet.getPeekActiveIndex());
        activity.sendAction(null, new Intent("UNLOCK"));
        drag(sheet, top + 20, top - 300);
        assertEquals(1, sheet.bottomSheet.getPeekActiveIndex());

        MapPos focus = map.getMapView().getFocusPos();
        // Y 200 to 400 lies above the sheet, so this downward drag reaches the map, and the focus
        // moves to a larger Y.
        drag(sheet, 200, 400);
        assertTrue(map.getMapView().getFocusPos().getY() > focus.getY());
    }

    private void drag(FloatBottomSheetFragment sheet, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        View view = sheet.bottomSheet;
        // Ten moves 16 ms apart are interpolated linearly at X 100: from 520 to 220, step 5 lands
        // at 370. The up event comes at 200 ms, and 100 ms of idling then lets the sheet settle.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int step = 1; step <= 10; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * step / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 100, toY, 0));
        idle(100);
    }

    @Test
    public void aPanoramaNearThePointShowsItsThumbnailThatOpensIt() throws Exception {
        longPress(PARK);
        FloatBottomSheetFragment sheet = sheet(activity);
        // The thumbnail appears only after the panorama lookup near PARK has answered, and it must
        // be clickable before the tap.
        waitFor(() -> sheet.streetViewLayout.getVisibility() == View.VISIBLE && sheet.streetViewLayout.isClickable());
        sheet.streetViewLayout.performClick();
        Intent panorama = nextStarted();
        assertEquals(PanoramaActivity.class.getName(), panorama.getComponent().getClassName());
        // The panorama opens at its own longitude and latitude, passed as double extras.
        assertEquals(54.3548, panorama.getDoubleExtra("lng", 0), 0.0001);
        assertEquals(31.8868, panorama.getDoubleExtra("lat", 0), 0.0001);

        sheet.getBottomSheet().dismissSheet();
        idle(100);
        longPress(ON_STREET);
        idle(1000);
        // With no panorama near ON_STREET, the thumbnail is gone after 1000 ms of idling.
        assertEquals(View.GONE, sheet(activity).streetViewLayout.getVisibility());
    }
}
