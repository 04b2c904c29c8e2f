/*
 * Robolectric tests of the detail sheets that the stub server's realtime items open, plus the
 * measuring tool and the floating message card. tapItem waits for the city layer to hold all four
 * items, places the map off to one side and taps the item. Each test can then check the sheet
 * type, its texts and that the map recentred on the item. inner returns the content fragment of
 * the open sheet.
 */
package app.bottomsheet;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import app.bottomsheet2.FloatBottomSheetFragment;
import app.bottomsheet2.FloatMessageFragment;

import com.carto.core.MapPos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.yazd.R;

import java.util.List;

import ba.MapManager;
import config.Settings;
import sheetbase.BaseBottomSheet;
import stubserver.StubServer;

import org.zenvevex.neshan.Screens;

import static org.zenvevex.neshan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailSheetTest {
    /** The items of the stub server's "city" realtime layer. */
    private static final MapPos CAMERA = new MapPos(6051550, 3749300), EVENT = new MapPos(6051900, 3749300),
            CULTURE = new MapPos(6050800, 3749300), MESSAGE = new MapPos(6050400, 3749300);
    private StubServer server;
    private MainActivity2 activity;
    private FloatMapFragment map;

    @Before
    public void open() throws Exception {
        ShadowChoreographer.setPaused(true);
        server = new StubServer();
        Settings.SERVER_URL = server.getUrl();
        markSearchGuideSeen();
        activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        map = activity.getFloatMapFragment();
        idle(100);
    }

    @After
    public void stop() throws InterruptedException {
        settle();
        server.stop();
    }

    private void touch(MapPos pos, long pressMillis) {
        Screens.touch(map.getMapView(), pos, pressMillis);
    }

    /**
     * Taps the item of the city layer with the map centred 150 m west of it, and lets the map move.
     */
    private void tapItem(MapPos item) throws InterruptedException {
        waitFor(() -> MapManager.getInstance(activity).getLayerManager().findLayer("city").getDataSource().getAll().size() == 4);
        // Starting 150 units west makes the recentring observable: assertMapAt then needs the map
        // to have moved onto the item.
        map.getMapView().moveTo(new MapPos(item.getX() - 150, item.getY()), 16, 0);
        touch(item, 50);
        idle(600);
    }

    private BaseBottomSheet inner() {
        FloatBottomSheetFragment sheet = (FloatBottomSheetFragment) activity.getSupportFragmentManager().findFragmentByTag(FloatBottomSheetFragment.class.getName());
        // Returns null when no sheet is open, so tests can assert that it closed.
        return sheet == null ? null : (BaseBottomSheet) sheet.getBottomSheet().getInnerFragment();
    }

    private void assertMapAt(MapPos pos) {
        // Allows 1 map unit of difference on each axis.
        assertEquals(pos.getX(), map.getMapView().getFocusPos().getX(), 1);
        assertEquals(pos.getY(), map.getMapView().getFocusPos().getY(), 1);
    }

    /** The distance on the ground, along the great circle. */
    private static double groundMetres(MapPos a, MapPos b) {
        MapPos p = MapView.projection.toWgs84(a), q = MapView.projection.toWgs84(b);
        double dLat = Math.toRadians(q.getY() - p.getY()), dLon = Math.toRadians(q.getX() - p.getX());
        // Haversine: h is the squared sine of half the central angle, so the distance is 2R
        // asin(√h), where R is the mean Earth radius in metres.
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(p.getY())) * Math.cos(Math.toRadians(q.getY())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    @Test
    public void measuringFromTheSelectedPointSumsTheLegsOfTheTappedPointsAndClosingClearsThePins() throws Exception {
        MapPos start = new MapPos(6051700, 3748880), second = new MapPos(6051700, 3749030), third = new MapPos(6051900, 3749030);
        map.getMapView().moveTo(start, 16, 0);
        // The 800 ms press selects and pins the start point. The tap just after it adds no pin,
        // since measuring has not started yet.
        touch(start, 800);
        int pins = map.pinLayer.getAll().size();
        touch(second, 50);
        assertEquals(pins, map.pinLayer.getAll().size());
        find(inner().getView(), "اندازه\u200cگیری").performClick();
        idle(100);
        assertTrue(inner() instanceof MeasureFragment);
        // Measuring starts from the selected point with a length of 0 metres.
        assertTrue(texts(inner().getView()).contains("طول: 0 متر"));

        touch(second, 50);
        touch(third, 50);
        // The expected length is the two legs in ground metres, rounded to whole metres. The line
        // then has three vertices.
        long length = Math.round(groundMetres(start, second) + groundMetres(second, third));
        assertTrue(texts(inner().getView()).contains("طول: " + length + " متر"));
        assertEquals(4, map.pinLayer.getAll().size());
        assertEquals(3, map.routeLine.getGeometry().getPoses().size());

        activity.onBackPressed();
        idle(100);
        assertNull(inner());
        // Closing removes the pin layer, and a later tap no longer adds points.
        assertFalse(map.getLayerManager().hasLayer("__PIN"));
        touch(third, 50);
        assertFalse(map.getLayerManager().hasLayer("__PIN"));
    }

    @Test
    public void aCameraShowsItsPictureFromTheServerAndTheMapMovesToIt() throws Exception {
        tapItem(CAMERA);
        assertTrue(inner() instanceof CameraFragment);
        CameraFragment camera = (CameraFragment) inner();
        assertTrue(texts(camera.getView()).contains("Qiam Street camera"));
        assertMapAt(CAMERA);
        // The picture loads from the server after the sheet opens, so the test waits for a
        // BitmapDrawable.
        waitFor(() -> camera.imageView.getDrawable() instanceof BitmapDrawable);

        camera.imageView.setImageDrawable(null);
        tapItem(CAMERA);
        // A second tap on the same camera reuses the open fragment and loads the picture again.
        assertSame(camera, inner());
        waitFor(() -> camera.imageView.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aRoadEventShowsItsDetailsAndAnotherEventTakesItsPlaceInTheSameSheet() throws Exception {
        tapItem(EVENT);
        assertTrue(inner() instanceof EventFragment);
        EventFragment event = (EventFragment) inner();
        List<String> texts = texts(event.getView());
        assertTrue(texts.contains("Accident") && texts.contains("The right lane is closed"));
        assertEquals(R.drawable.ic_roadworks, event.icon);
        assertMapAt(EVENT);

        // The fragment's data is overwritten by hand. Tapping EVENT again reuses the fragment but
        // restores the item's own data and moves the map back to it.
        event.setEvent("Fog", "Drive slowly", R.drawable.ic_marker, CULTURE);
        tapItem(EVENT);
        assertSame(event, inner());
        assertTrue(texts(event.getView()).contains("Accident"));
        assertMapAt(EVENT);
    }

    @Test
    public void aCulturalEventShowsItsDataAndOpensItsLink() throws Exception {
        tapItem(CULTURE);
        assertTrue(inner() instanceof CultureEventFragment);
        // The event id comes with the item from the server.
        assertEquals(303, ((CultureEventFragment) inner()).getEventId());
        List<String> texts = texts(inner().getView());
        for (String text : new String[]{"Book fair", "City Library", "2024-05-01", "New books from local writers"})
            assertTrue(text, texts.contains(text));
        assertMapAt(CULTURE);
        find(inner().getView(), "https://example.org/fair").performClick();
        // The link text opens through ACTION_VIEW, with the address as the Intent's data.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/fair", link.getDataString());
    }

    @Test
    public void aMessageItemOpensTheMessageSheet() throws Exception {
        tapItem(MESSAGE);
        assertTrue(inner() instanceof MessageFragment);
        assertTrue(texts(inner().getView()).contains("The old bazaar is closed on Fridays"));
    }

    @Test
    public void theMessageCardShowsItsMessageWithItsIconAndItsButtonClosesIt() {
        Bundle named = new Bundle();
        named.putString("iconName", "camera");
        named.putString("message", "Camera ahead");
        FloatMessageFragment card = new FloatMessageFragment();
        card.setArguments(named);
        // commitNow builds the card's views before the assertions read them.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.flFloat, card).commitNow();
        assertEquals("Camera ahead", card.messageText.getText().toString());
        // iconName "camera" resolves to the ic_camera drawable.
        assertEquals(R.drawable.ic_camera, shadowOf(card.iconView.getDrawable()).getCreatedFromResId());
        card.closeButton.performClick();
        // The close button removes the card from its fragment manager.
        assertFalse(card.isAdded());

        Bundle tinted = new Bundle();
        tinted.putInt("resId", R.drawable.ic_info_outline_white_24dp);
        tinted.putInt("colorId", R.color.red);
        tinted.putString("message", "Slow down");
        FloatMessageFragment second = new FloatMessageFragment();
        second.setArguments(tinted);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.flFloat, second).commitNow();
        // A card given resId and colorId gets a colour filter on its icon.
        assertNotNull(second.iconView.getColorFilter());
        assertEquals("Slow down", second.messageText.getText().toString());
    }
}
