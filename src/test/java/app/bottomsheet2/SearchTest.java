/*
 * Drives the main map screen under Robolectric against a stub HTTP server to check keyword search.
 * It covers results drawn on the map and listed, rows and map taps that open detail sheets,
 * transit lines and roads, the tabbed nearby screen, routing opened from a sheet or a geo link,
 * and the searcher's type filter and query parsing. open() gives each test a fresh server and
 * activity. Each UI step is followed by idle or waitFor before its outcome is asserted.
 */
package app.bottomsheet2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.bottomsheet.BusLineFragment;
import app.bottomsheet.PoiDetailFragment;
import app.bottomsheet.TaxiLineFragment;

import com.carto.core.MapPos;
import com.carto.vectorelements.Line;

import org.apache.lucene.queryParser.ParseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFloatFragment;
import org.zenvevex.neshan.yazd.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import aa.BusStationRequest;
import config.Settings;
import search.PlaceSearcher;
import stubserver.StubServer;

import static org.zenvevex.neshan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private StubServer server;
    private MainActivity2 activity;
    private FloatMapFragment map;
    private SearchFloatFragment search;

    @Before
    public void open() throws Exception {
        // Pausing the choreographer stops frame callbacks from running by themselves, so
        // animations move on only as the tests advance time.
        ShadowChoreographer.setPaused(true);
        server = new StubServer();
        // Set before the activity is built, so that requests made while it starts already use the
        // stub's address.
        Settings.SERVER_URL = server.getUrl();
        markSearchGuideSeen();
        // setup() takes the activity through create, start and resume, so its fragments exist when
        // they are looked up below.
        activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        map = activity.getFloatMapFragment();
        search = (SearchFloatFragment) activity.getSupportFragmentManager().findFragmentByTag(SearchFloatFragment.class.getName());
        idle(100);
    }

    @After
    public void stop() throws InterruptedException {
        // Pending work is let finish before the server stops, so late requests from a test are not
        // left against a stopped server.
        settle();
        server.stop();
    }

    /**
     * Fires the keyboard's search action on the field. Setting the text alone starts no search, as
     * the option-button test relies on.
     */
    private void searchFor(String keyword) {
        search.searchField.setText(keyword);
        search.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Looked up afresh on each call, so it returns null once the nearby screen has closed, which
     * the tests assert.
     */
    private NearbyFragment nearby() {
        return (NearbyFragment) activity.getSupportFragmentManager().findFragmentByTag(NearbyFragment.class.getName());
    }

    /**
     * The texts of the nearby screen's page, once its results are in.
     */
    private List<String> page(int index) throws InterruptedException {
        // The page fragment comes from the pager's adapter by position. The hidden progress bar
        // marks its results as loaded, and the extra idle lets the list draw its rows before their
        // texts are read.
        NearbyResultsFragment page = (NearbyResultsFragment) nearby().tabsAdapter.getItem(index);
        waitFor(() -> page.progressBar.getVisibility() == View.GONE);
        idle(100);
        return texts(page.getView());
    }

    @Test
    public void aKeywordSearchListsItsResultsOnTheMapAndInTheListAndOneOpensItsSheet() throws Exception {
        searchFor("park");
        waitFor(() -> search.resultList.getVisibility() == View.VISIBLE);
        // The title joins a label and the keyword. Both parks appear as map points and as list
        // rows.
        assertEquals("Parks - park", search.listTitle.getText().toString());
        assertEquals(2, map.getPoiLayer().getAll().size());
        assertEquals(2, search.resultList.getAdapter().getCount());
        // Clicking row 0 opens the place's detail sheet and hides the list.
        search.resultList.performItemClick(null, 0, 0);
        idle(100);
        assertTrue(inner(activity) instanceof PoiDetailFragment);
        assertEquals(View.GONE, search.resultList.getVisibility());

        // Tapping the title hides it before a second search, which passes once the open sheet
        // shows that restaurant's name.
        search.listTitle.performClick();
        assertEquals(View.GONE, search.listTitle.getVisibility());
        searchFor("windcatcher");
        waitFor(() -> inner(activity) != null && texts(inner(activity).getView()).contains("Windcatcher Restaurant"));
    }

    @Test
    public void aPlaceThatTheSearchDrewOnTheMapOpensItsSheetWhenTapped() throws Exception {
        searchFor("restaurant");
        waitFor(() -> search.resultList.getVisibility() == View.VISIBLE);
        // Centres the map at zoom 16 on the first drawn point, so the touch at that position lands
        // on the marker.
        MapPos place = map.getPoiLayer().getAll().get(0).getGeometry().getCenterPos();
        map.getMapView().moveTo(place, 16, 0);
        touch(map.getMapView(), place, 50);
        assertTrue(inner(activity) instanceof PoiDetailFragment);
    }

    @Test
    public void transitLinesPickedFromTheSearchOpenTheirSheetsAndABusLineIsDrawn() throws Exception {
        searchFor("railway");
        waitFor(() -> search.resultList.getVisibility() == View.VISIBLE);
        // indexOf finds the row by its displayed text, so the test does not depend on result
        // order.
        search.resultList.performItemClick(null, indexOf("12 Azadi Square - Railway Station"), 0);
        // The longer idle lets the camera move finish. The bus line is then the first element of
        // the point layer and the zoom ends below 16.
        idle(1000);
        assertTrue(inner(activity) instanceof BusLineFragment);
        assertTrue(map.getPoiLayer().getAll().get(0) instanceof Line);
        assertTrue(map.getMapView().getZoom() < 16);

        search.listTitle.performClick();
        searchFor("railway");
        waitFor(() -> search.resultList.getVisibility() == View.VISIBLE);
        // The same search also lists a taxi line without the route number. Its sheet loads its
        // text asynchronously, and its drawn line has exactly two positions.
        search.resultList.performItemClick(null, indexOf("Azadi Square - Railway Station"), 0);
        idle(100);
        assertTrue(inner(activity) instanceof TaxiLineFragment);
        waitFor(() -> texts(inner(activity).getView()).contains("مسیر برگشت"));
        assertEquals(2, ((Line) map.getPoiLayer().getAll().get(0)).getPoses().size());
    }

    @Test
    public void aRoadPickedFromTheSearchShowsItsPreviewAloneOverAnOpenSheet() throws Exception {
        searchFor("street");
        waitFor(() -> search.resultList.getVisibility() == View.VISIBLE);
        search.resultList.performItemClick(null, indexOf("Qiam Street"), 0);
        waitFor(() -> inner(activity) != null && texts(inner(activity).getView()).contains("Qiam Street"));
        // This search runs while the street's sheet is still open, and the highway's name then
        // appears in that sheet.
        searchFor("highway");
        waitFor(() -> texts(inner(activity).getView()).contains("Azadi Highway"));
        // Exactly one text of the form digits and dots, a comma and space, digits and dots (for
        // example "31.89, 54.36") may be shown, so only one preview's coordinates are on screen.
        assertEquals(1, texts(inner(activity).getView()).stream().filter(text -> text.matches("[0-9.]+, [0-9.]+")).count());
        assertFalse(texts(inner(activity).getView()).contains("اضافه کردن مکان جدید"));
        // After 600 ms the camera has settled at zoom 16.
        idle(600);
        assertEquals(16, map.getMapView().getZoom(), 0.01);
    }

    /**
     * Linear scan that compares each adapter item to the name with equals, so the items must equal
     * the displayed strings. A missing name throws AssertionError carrying that name, so the
     * failure message says which row was absent.
     */
    private int indexOf(String name) {
        for (int i = 0; i < search.resultList.getAdapter().getCount(); i++)
            if (search.resultList.getAdapter().getItem(i).equals(name))
                return i;
        throw new AssertionError(name);
    }

    @Test
    public void theNearbyScreenListsThePlacesAroundByTypeAndShowsThemAgainOnASecondOpening() throws Exception {
        activity.showPoi(1, false);
        // The sheet's data gains "pos" only after loading, and the links below are used only after
        // that.
        waitFor(() -> inner(activity).sheetData.get("pos") != null);
        sheet(activity).nearbyText.performClick();
        idle(100);
        // The general nearby link opens the pager on tab 2. Pages 2, 1 and 0 are then loaded and
        // each is checked for its own kind of entry.
        assertEquals(2, nearby().viewPager.getCurrentItem());
        assertTrue(page(2).contains("Restaurants"));
        assertTrue(page(1).containsAll(Arrays.asList("Old Town Kitchen", "Windcatcher Restaurant")));
        assertTrue(page(0).contains("\u062e\u0637\u0648\u0637 \u0627\u062a\u0648\u0628\u0648\u0633"));
        nearby().backButton.performClick();
        idle(100);
        assertNull(nearby());

        sheet(activity).nearbyTransportText.performClick();
        idle(100);
        // The transport link opens the same screen on tab 0 instead.
        assertEquals(0, nearby().viewPager.getCurrentItem());
        assertTrue(page(0).contains("\u062e\u0637\u0648\u0637 \u0627\u062a\u0648\u0628\u0648\u0633"));
        ((NearbyResultsFragment) nearby().tabsAdapter.getItem(0)).resultsList.getChildAt(0).findViewById(R.id.vHeader).performClick();
        idle(300);
        // After the header of page 0's first row is clicked, that page lists an individual line,
        // while page 1 still shows the places.
        assertTrue(page(0).contains("\u062e\u0637 12 : Old Town - Azadi"));
        assertTrue(page(1).contains("Windcatcher Restaurant"));
    }

    @Test
    public void theOptionsButtonOpensTheNearbyScreenForTheKeywordAndARowShowsItsPlace() throws Exception {
        // Only the text is set, without the search action, so the option button takes the keyword
        // straight from the field.
        search.searchField.setText("street");
        search.optionButton.performClick();
        idle(100);
        assertTrue(page(0).containsAll(Arrays.asList("Imam Khomeini Street", "Qiam Street")));
        search.searchField.setText("restaurant");
        search.optionButton.performClick();
        idle(100);
        // Kept so that a row can be built from its adapter after page(1) has waited for loading.
        NearbyResultsFragment byDistancePage = (NearbyResultsFragment) nearby().tabsAdapter.getItem(1);
        assertEquals(2, page(1).stream().filter(text -> text.endsWith("Restaurant")).count());
        // A row view built from the adapter is clicked directly, so the click goes through the
        // row's own listener rather than a ListView item click. It closes the nearby screen and
        // opens the place's sheet.
        byDistancePage.resultsList.getAdapter().getView(0, null, byDistancePage.resultsList).performClick();
        idle(100);
        assertNull(nearby());
        assertTrue(inner(activity) instanceof PoiDetailFragment);
    }

    @Test
    public void routingOpensFromASheetWithTheDestinationFilledAndFromARouteLink() throws Exception {
        activity.showPoi(1, false);
        waitFor(() -> inner(activity).sheetData.get("pos") != null);
        sheet(activity).routingText.performClick();
        idle(100);
        RoutingFloatFragment routing = (RoutingFloatFragment) activity.getSupportFragmentManager().findFragmentByTag("routing");
        // Routing from the sheet fills the destination with the place's name and the origin with
        // the map-centre label.
        assertEquals("Old Town Kitchen", routing.destinationText.getText().toString());
        assertEquals("Map centre", routing.originText.getText().toString());
        // A status starting with the mode and a colon marks a computed route. The type button
        // switches it from car to walk.
        waitFor(() -> routing.statusText.getText().toString().startsWith("car: "));
        // While routing is shown the pin layer exists and the sheet is gone. Closing routing
        // removes both the fragment and that layer.
        assertTrue(map.getLayerManager().hasLayer("__PIN"));
        assertNull(sheet(activity));
        routing.routingTypeButton.performClick();
        waitFor(() -> routing.statusText.getText().toString().startsWith("walk: "));
        routing.closeButton.performClick();
        idle(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("routing"));
        assertFalse(map.getLayerManager().hasLayer("__PIN"));

        // The labels in parentheses after saddr and daddr become the origin and destination texts
        // of the routing screen.
        map.onIntentRequest(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?saddr=31.886,54.352(Home)&daddr=31.89,54.36(Old Town)")));
        idle(1600);
        RoutingFloatFragment linked = (RoutingFloatFragment) activity.getSupportFragmentManager().findFragmentByTag("routing");
        assertEquals("Home", linked.originText.getText().toString());
        assertEquals("Old Town", linked.destinationText.getText().toString());
    }

    @Test
    public void theSearcherKeepsToTheTypesAskedAndRejectsABadQuery() throws Exception {
        PlaceSearcher searcher = new PlaceSearcher(activity);
        // The query uses the parser's OR syntax, and the integer list restricts the types
        // searched. With 0 alone, both hits are roads.
        List<BusStationRequest> found = searcher.search("street OR park OR 12", Collections.singletonList(0));
        assertEquals(2, found.size());
        for (BusStationRequest item : found)
            assertEquals("road", item.getType());
        // With 2 and 3, the first hit has type bus.
        assertEquals("bus", searcher.search("street OR park OR 12", Arrays.asList(2, 3)).get(0).getType());
        try {
            // An unclosed parenthesis makes search throw ParseException. Reaching fail() would
            // mean the query was accepted.
            searcher.search("park AND (", Collections.singletonList(1));
            fail();
        } catch (ParseException expected) {
        }
    }
}
