/*
 * Robolectric tests of the first-run guide overlays, run against a fresh StubServer. Each test
 * builds activities, advances the paused main looper with Screens.idle, and looks for a
 * Guide.Overlay among the decor view's children to read its title and click through its steps.
 * Guides show only after a delay, record that they were seen so a second activity shows none, and
 * keep shared state in the static Guide.RUNNING_GUIDES, which is emptied before each test. The
 * last two tests hand a LayersActivity result back to MainActivity2 and check the chosen layer on
 * the map.
 */
package org.zenvevex.neshan.tools.guide;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFloatFragment;
import org.zenvevex.neshan.yazd.R;

import com.carto.core.MapPos;
import com.carto.vectorelements.Polygon;

import config.Settings;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.zenvevex.neshan.Screens.idle;
import static org.zenvevex.neshan.Screens.markSearchGuideSeen;
import static org.zenvevex.neshan.Screens.settle;
import static org.zenvevex.neshan.Screens.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        // Paused, so a guide's delay passes only as idle() advances frames.
        ShadowChoreographer.setPaused(true);
        // A guide still waiting for its delay when the last test ended.
        Guide.RUNNING_GUIDES.clear();
        server = new StubServer();
        Settings.SERVER_URL = server.getUrl();
    }

    @After
    public void stop() throws InterruptedException {
        // Drains app threads while the server is still up, then stops it.
        settle();
        server.stop();
    }

    /**
     * Only the decor view's direct children are searched; null means no guide is showing.
     */
    private static Guide.Overlay overlay(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof Guide.Overlay)
                return (Guide.Overlay) decor.getChildAt(i);
        return null;
    }

    @Test
    public void theLayersScreenShowsItsGuideOnceAndAgainAfterAReset() {
        LayersActivity layers = Robolectric.buildActivity(LayersActivity.class).setup().get();
        // Nothing shows at once; the guide appears within the 608 ms that idle(600) runs.
        assertNull(overlay(layers));
        idle(600);
        Guide.Overlay overlay = overlay(layers);
        assertEquals("\u062c\u0633\u062a\u200c\u0648\u200c\u062c\u0648", overlay.title.getText().toString());
        assertTrue(layers.guideRunning);
        // The layers guide has a single step: one click closes it and clears both running flags.
        overlay.performClick();
        assertNull(overlay(layers));
        assertFalse(layers.guideRunning);
        assertTrue(Guide.RUNNING_GUIDES.isEmpty());

        // A second activity in the same test shows no guide, because the first was recorded as
        // seen. resetGuide clears that record, and checkForHandlingGuide starts the guide again.
        LayersActivity again = Robolectric.buildActivity(LayersActivity.class).setup().get();
        idle(600);
        assertNull(overlay(again));
        Guide.resetGuide(again);
        Guide.getInstance().checkForHandlingGuide(again);
        idle(600);
        assertNotNull(overlay(again));
    }

    @Test
    public void theSearchScreenShowsItsTwoStepsOnceWithTheSearchOffMeanwhile() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        SearchFloatFragment search = (SearchFloatFragment) main.getSupportFragmentManager().findFragmentByTag(SearchFloatFragment.class.getName());
        idle(600);
        Guide.Overlay overlay = overlay(main);
        assertEquals("\u06a9\u0644\u06cc\u062f\u200c\u0648\u0627\u0698\u0647 \u062c\u0633\u062a\u200c\u0648\u200c\u062c\u0648", overlay.title.getText().toString());
        // The search stays off while the guide shows and is turned back on once its last step
        // closes.
        assertFalse(search.searchEnabled);
        assertTrue(main.guideRunning);
        // The first click moves to the second step in the same overlay rather than closing it.
        overlay.performClick();
        assertEquals("\u0641\u06cc\u0644\u062a\u0631 \u0646\u062a\u0627\u06cc\u062c", overlay.title.getText().toString());
        overlay.performClick();
        assertNull(overlay(main));
        assertTrue(search.searchEnabled);
        assertFalse(main.guideRunning);

        MainActivity2 again = Robolectric.buildActivity(MainActivity2.class).setup().get();
        idle(600);
        assertNull(overlay(again));
    }

    @Test
    public void routingShowsTheTypeStepThenTheStatusStepOnceARouteExists() throws Exception {
        // The search guide is marked seen so that only the routing guide competes for the overlay.
        markSearchGuideSeen();
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Starts routing to a destination given in projected map units; the route request goes to
        // the stub server.
        main.startRouting(null, null, new MapPos(6051550, 3749037), "Windcatcher Restaurant", false, true, true);
        idle(600);
        Guide.Overlay overlay = overlay(main);
        assertEquals("\u0646\u0648\u0639 \u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc", overlay.title.getText().toString());
        // A back press while the type step shows must leave the routing screen in place, since it
        // is still found by its tag afterwards; the click then closes the step.
        main.onBackPressed();
        idle(100);
        overlay.performClick();
        assertNull(overlay(main));
        RoutingFloatFragment routing = (RoutingFloatFragment) main.getSupportFragmentManager().findFragmentByTag("routing");
        // The status step needs a route, and routingResult is set from the server's answer off the
        // main thread. waitFor therefore sleeps and idles until it is set, and idle(1200) then
        // lets the step appear.
        waitFor(() -> routing.routingResult != null);
        idle(1200);
        assertEquals("\u0646\u062a\u0627\u06cc\u062c \u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc", overlay(main).title.getText().toString());
        overlay(main).performClick();
        // After the last step, the routing guide is recorded as seen under the fragment's class
        // name.
        assertTrue(Guide.showedGuideOnce(main, RoutingFloatFragment.class.getName()));
    }

    @Test
    public void aRoutingScreenClosedBeforeItsGuideStartsShowsNoGuide() {
        markSearchGuideSeen();
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        main.startRouting(null, null, new MapPos(6051550, 3749037), "Windcatcher Restaurant", false, true, true);
        // Closing after 112 ms, before the guide's delay ends, must drop the pending guide:
        // nothing shows after 608 ms more, and RUNNING_GUIDES is empty.
        idle(100);
        main.findViewById(R.id.ibCloseRouting).performClick();
        idle(600);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("routing"));
        assertNull(overlay(main));
        assertTrue(Guide.RUNNING_GUIDES.isEmpty());
    }

    @Test
    public void aChosenOfflineLayerShowsItsPlacesOnTheMap() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Only records the started intent; Robolectric does not launch the layers screen, so it is
        // built separately and its result is handed back by hand.
        main.startActivityForResult(new Intent(main, LayersActivity.class), LayersActivity.REQUEST);
        LayersActivity layers = Robolectric.buildActivity(LayersActivity.class).setup().get();
        ((EditText) layers.findViewById(R.id.etSearchWord)).setText("PAR");
        ListView list = layers.findViewById(R.id.lvLayers);
        // The search word leaves exactly two layers in the list.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // Picking a layer finishes the layers screen with a result.
        assertTrue(layers.isFinishing());
        // The result is paired with the request recorded by startActivityForResult and delivered
        // to the main activity as RESULT_OK.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(layers).getResultIntent());
        idle(100);
        assertTrue(main.getFloatMapFragment().getLayerManager().hasLayer("park"));
        // The "park" layer must hold exactly two elements.
        assertEquals(2, main.getFloatMapFragment().getLayerManager().findLayer("park").getDataSource().getAll().size());
    }

    @Test
    public void aChosenZoneLayerShowsItsPolygonWithTheCameraOnIt() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        main.startActivityForResult(new Intent(main, LayersActivity.class), LayersActivity.REQUEST);
        LayersActivity layers = Robolectric.buildActivity(LayersActivity.class).setup().get();
        ((EditText) layers.findViewById(R.id.etSearchWord)).setText("traffic_zone");
        shadowOf((ListView) layers.findViewById(R.id.lvLayers)).performItemClick(0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(layers).getResultIntent());
        // idle(600) gives the camera time to move onto the zone.
        idle(600);
        assertTrue(main.getFloatMapFragment().getLayerManager().findLayer("traffic_zone").getDataSource().getAll().get(0) instanceof Polygon);
        // The focus is turned back into longitude and latitude and must lie within 0.001 degrees
        // of the expected point.
        MapPos focus = MapView.projection.toWgs84(main.getMapView().getFocusPos());
        assertEquals(54.3620, focus.getX(), 0.001);
        assertEquals(31.8909, focus.getY(), 0.001);
    }
}
