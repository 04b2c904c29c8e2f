/*
 * Shows places around a map position, or places matching a search key, in result tabs that
 * background threads fill. initContent reads the position and key from the arguments, sets exactly
 * one of locationOnly and keywordOnly, builds the tab adapter from those flags and starts
 * PoiLoaderThread. Each loader thread posts its list to ResultHandler with a what code: 0 for the
 * first load, 1 for keyword results and 2 for bus-station results. What 0 goes to updateAllTabs,
 * which fills the distance and category tabs and then starts the follow-up loader; what 1 and 2 go
 * to updateTabResults. The threads read the fragment's fields, so those fields must be set before
 * the first loader starts.
 */
package app.bottomsheet2;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.carto.core.MapPos;
import com.google.android.material.tabs.TabLayout;
import org.locationtech.jts.geom.Geometry;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.queryParser.ParseException;
import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.yazd.R;

import aa.BusLineItem;
import aa.BusStationRequest;
import search.PlaceSearcher;
import api.ApiClient;
import utils.FontUtils;
import utils.GeoUtils;
import utils.StringUtils;
import utils.ViewUtils;
import base.BaseFragment;

public class NearbyFragment extends BaseFragment {
    public TextView backButton;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public TabsAdapter tabsAdapter;

    /**
     * Stays null when x or y is missing from the arguments; the no-key database queries then throw
     * while formatting it, and their catch blocks post empty lists.
     */
    public MapPos searchPosition;
    /**
     * Created in initContent before any loader starts, because every loader posts its results
     * through it.
     */
    public ResultHandler resultHandler;
    public String searchKey = null;
    /**
     * Starts false and is not set anywhere in this class; when true, the adapter builds a four-tab
     * layout and updateAllTabs starts both follow-up loaders.
     */
    public boolean publicTransportMode = false;
    /**
     * Exactly one of locationOnly and keywordOnly is set to true in initContent, and that flag
     * picks both the tab layout and the follow-up loader.
     */
    public boolean locationOnly = false;
    public boolean keywordOnly = false;

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_nearby_fragment, null);
        backButton = view.findViewById(R.id.tvBack);
        tabLayout = view.findViewById(R.id.tlMain);
        viewPager = view.findViewById(R.id.vpMain);
        return view;
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        close();
    }

    @Override
    public void initContent() {
        // getArguments() must be non-null here, and both coordinates must be present for a
        // position to be built.
        if (getArguments().containsKey("x") && getArguments().containsKey("y")) {
            searchPosition = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        }
        //Get Search Key from the fragment arguments
        if (getArguments().containsKey("key")) {
            searchKey = getArguments().getString("key");
        }
        // hasKey decides the mode: with a key the fragment runs keyword searches, and without one
        // it queries around the position.
        boolean hasKey = StringUtils.isNotEmpty(searchKey);
        if (hasKey) {
            keywordOnly = true;
        } else {
            locationOnly = true;
        }

        // TabsAdapter is an inner class that reads tabLayout and the mode flags in its
        // constructor, so it must be built after createView and after the flags above are set.
        tabsAdapter = new TabsAdapter(getChildFragmentManager(), hasKey);
        viewPager.setAdapter(tabsAdapter);
        // Keeps every tab alive instead of only the neighbours of the current page, so all result
        // tabs can receive lists at any time.
        viewPager.setOffscreenPageLimit(tabsAdapter.getCount());
        tabLayout.setupWithViewPager(viewPager);
        // getBoolean returns false for a missing key, so without the flag the last tab (CATEGORY)
        // is selected; with the flag, the first tab stays current.
        if (!getArguments().getBoolean("publicTransport"))
            viewPager.setCurrentItem(tabsAdapter.getCount() - 1);
        ViewUtils.applyFont(tabLayout, FontUtils.getInstance(getContext()).getBoldTypeface());

        // The no-argument Handler binds to the looper of the calling thread, so loader results are
        // handled on that thread.
        resultHandler = new ResultHandler(this);
        new PoiLoaderThread(searchPosition, searchKey).start();

    }

    @Override
    public void applyIconTints() {

    }

    /**
     * Routes follow-up results by what code: in public-transport mode, 1 goes to the road tab and
     * 2 to the public-transport tab. Otherwise every code goes to mainTabIndex, the single leading
     * tab; for example, with locationOnly that is the PUBLIC_TRANSPORT tab at index 0. Results go
     * to the same fragment instances that the adapter created.
     */
    public final void updateTabResults(List<BusStationRequest> data, int what) {
        if (publicTransportMode) {
            if (what == 1) {
                ((NearbyResultsFragment) tabsAdapter.getItem(tabsAdapter.roadTabIndex)).showResults(data, searchKey);
            } else if (what == 2) {
                ((NearbyResultsFragment) tabsAdapter.getItem(tabsAdapter.publicTransportTabIndex)).showResults(data, searchKey);
            }
        } else {
            ((NearbyResultsFragment) tabsAdapter.getItem(tabsAdapter.mainTabIndex)).showResults(data, searchKey);
        }
    }

    /**
     * Handles the first load (what 0) by giving the same list to the distance and category tabs,
     * then starts the follow-up work. With locationOnly only bus stations are loaded, with
     * keywordOnly only the keyword search runs, and in public-transport mode both run at once,
     * each posting its own code.
     */
    public final void updateAllTabs(List<BusStationRequest> data) {
        ((NearbyResultsFragment) tabsAdapter.getItem(tabsAdapter.primaryTabIndex)).showResults(data, searchKey);
        ((NearbyResultsFragment) tabsAdapter.getItem(tabsAdapter.secondaryTabIndex)).showResults(data, searchKey);

        if (publicTransportMode) {
            new KeywordSearchThread(searchKey).start();
            new BusStationLoader(searchPosition).start();
        } else {
            if (locationOnly) {
                new BusStationLoader(searchPosition).start();
            } else if (keywordOnly) {
                new KeywordSearchThread(searchKey).start();
            }
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so messages still pending from loader
     * threads do not keep it reachable.
     */
    public static class ResultHandler extends Handler {
        public WeakReference<NearbyFragment> fragmentRef;

        public ResultHandler(NearbyFragment nearbyFragment) {
            fragmentRef = new WeakReference<>(nearbyFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            NearbyFragment fragment = fragmentRef.get();
            // Results that arrive after the fragment is cleared, or while isAdded() is false, are
            // dropped.
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            // Null payloads and what codes other than 0, 1 and 2 are ignored; the casts are
            // unchecked, so senders must post lists of BusStationRequest.
            if (msg.obj != null) {
                if (msg.what == 0)
                    fragment.updateAllTabs((List<BusStationRequest>) msg.obj);
                else if (msg.what == 1 || msg.what == 2)
                    fragment.updateTabResults((List<BusStationRequest>) msg.obj, msg.what);
            }
        }
    }

    //Get POIs in 500 meters
    public class PoiLoaderThread extends Thread {
        /**
         * Captured at construction, so the load uses the position and key that were current when
         * the thread was created.
         */
        public MapPos searchPosition;
        public String searchKey;

        public PoiLoaderThread(MapPos searchPosition, String searchKey) {
            this.searchPosition = searchPosition;
            this.searchKey = searchKey;
        }

        @Override
        public void run() {
            try {
                List<BusStationRequest> data = new ArrayList<>();
                // Without a key, nearby points come from the local spatial database; with a key,
                // the place searcher supplies them and the position is used only for distances.
                if (!StringUtils.isNotEmpty(searchKey)) {
                    Connection connection = SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity()));
                    // Selects point features inside a 500-unit buffer around the search position
                    // in SRID 3857, nearest first. It skips layers whose lowercased table name
                    // contains busstation (the negative lookahead regex) and rows whose is_trap is
                    // not 0. Title and address come through left joins, so features without them
                    // still appear with a null name or description. The ?1 placeholder is used
                    // three times and bound once, with WKT formatted under Locale.US so decimals
                    // use a dot; for example, x 5700000.5 becomes 5700000.500000.
                    PreparedStatement statement = connection.prepareStatement(
                            "SELECT titles.value AS name, " +
                                    "       LOWER(ST_GEOMETRYTYPE(GEOMETRY)) AS geo_type, " +
                                    "       GEOMETRY AS geom, " +
                                    "       st_x(ST_CENTROID(GEOMETRY)) AS x, " +
                                    "       st_y(ST_CENTROID(GEOMETRY)) AS y, " +
                                    "       address.value AS description, " +
                                    "       points.*, " +
                                    "       layers.`table` AS type, " +
                                    "       layers.style AS style, " +
                                    "       st_distance(geometry,st_geomfromtext(?1,3857)) AS distance, " +
                                    "       layers.id AS layer_id" +
                                    " FROM points" +
                                    "      JOIN layers ON layers.id = points.layer_id" +
                                    "      LEFT JOIN (SELECT point_id, value" +
                                    "                 FROM metadata AS mtv" +
                                    "                      JOIN metadata_dic AS mtvd ON  mtv.dic_id = mtvd.id AND mtvd.fieldName = 'address'" +
                                    "                ) AS address ON  address.point_id = points.id" +
                                    "      LEFT JOIN (SELECT point_id, value" +
                                    "                 FROM metadata AS mtv" +
                                    "                      JOIN  metadata_dic AS mtvd ON mtv.dic_id = mtvd.id AND mtvd.fieldName = 'title'" +
                                    "                ) AS titles ON titles.point_id = points.id" +
                                    " WHERE  LOWER(ST_GEOMETRYTYPE(GEOMETRY)) = 'point'" +
                                    "  AND LOWER(layers.`table`) REGEXP '^((?!busstation).)*$'" +
                                    "  AND ST_BUFFER(st_geomfromtext(?1,3857),500) && geometry" +
                                    "  AND points.is_trap = 0" +
                                    "  ORDER BY st_distance(geometry,st_geomfromtext(?1,3857))");

                    //Set Search Position
                    statement.setString(1, String.format(Locale.US, "POINT (%f %f 0)", searchPosition.getX(), searchPosition.getY()));

                    //Execute
                    SpatialResultSet spatialResultSet = statement.executeQuery().unwrap(SpatialResultSet.class);
                    MapPos position;
                    String key;
                    int id;
                    GeoType type;
                    // Each row becomes one item whose position is the geometry's centroid.
                    while (spatialResultSet.next()) {
                        position = new MapPos(spatialResultSet.getDouble("X"), spatialResultSet.getDouble("Y"));
                        key = spatialResultSet.getString("name");
                        // A missing title becomes an empty key, while the raw and possibly null
                        // name is still passed as the last constructor argument.
                        if (key == null)
                            key = "";
                        // Maps the lowercased geometry type by substring: for example, linestring
                        // gives Line, and anything containing neither line nor polygon gives
                        // Point.
                        String typeString = spatialResultSet.getString("geo_type");
                        type = GeoType.Point;
                        if (typeString.contains("line"))
                            type = GeoType.Line;
                        else if (typeString.contains("polygon"))
                            type = GeoType.Polygon;
                        // id comes from the points.* columns, and so does is_transparent below.
                        id = spatialResultSet.getInt("id");
                        BusStationRequest item = new BusStationRequest(
                                id,
                                position,
                                type,
                                spatialResultSet.getGeometry(),
                                spatialResultSet.getString("style"),
                                key,
                                spatialResultSet.getString("description"),
                                spatialResultSet.getString("type"),
                                spatialResultSet.getString("name")
                        );
                        item.setDistance(spatialResultSet.getDouble("distance"));
                        item.setOpacity(0);
                        item.setLayerId(spatialResultSet.getInt("layer_id"));
                        item.setTransparent(spatialResultSet.getBoolean("is_transparent"));
                        data.add(item);
                    }
                    //Close
                    spatialResultSet.close();
                    statement.close();
                } else {
                    //View enabled types
                    List<Integer> typeIds = new ArrayList<>();
                    // Type id 1 is passed to the searcher here; the bus loader passes 2 and 3, and
                    // the keyword thread passes 0.
                    typeIds.add(1);
                    List<BusStationRequest> busStationRequests = new PlaceSearcher(getContext()).search(searchKey, typeIds);
                    if (searchPosition != null) {
                        // The TreeMap orders results by key string, not by distance, and keeps
                        // only the last item for each key: keys B, A, B give A and then the second
                        // B.
                        Map<String, BusStationRequest> sortedMap = new TreeMap<>();
                        for (BusStationRequest item : busStationRequests) {
                            double distance = GeoUtils.distance(searchPosition, item.getGeometry());
                            item.setDistance(distance);
                            sortedMap.put(item.getKey(), item);
                        }
                        data.addAll(sortedMap.values());
                    } else {
                        // Without a position, no distances are set and the searcher's order is
                        // kept.
                        data.addAll(busStationRequests);
                    }
                }
                // What 0 makes the handler fill the distance and category tabs and start the
                // follow-up loader.
                resultHandler.obtainMessage(0, data).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                // The tabs show no result, and the follow-up loaders still start.
                resultHandler.obtainMessage(0, new ArrayList<BusStationRequest>()).sendToTarget();
            }
        }
    }

    //Get Bus Station in Nearby 500 meters
    public class BusStationLoader extends Thread {
        /**
         * Only the position is captured; the searchKey read in run is the enclosing fragment's
         * field, read at the time run executes.
         */
        public MapPos searchPosition;

        public BusStationLoader(MapPos searchPosition) {
            this.searchPosition = searchPosition;
        }

        @Override
        public void run() {
            try {
                List<BusStationRequest> data = new ArrayList<>();
                if (!StringUtils.isNotEmpty(searchKey)) {
                    Connection connection = SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity()));
                    // Pairs each station inside the 500-unit buffer with every line that serves
                    // it, so a station on three lines gives three rows, ordered by station
                    // distance. The position is bound as 2D WKT under Locale.US, while the POI
                    // query adds a zero Z.
                    PreparedStatement statement = connection.prepareStatement("SELECT\n" +
                            "BUS_STATIONS.ID as BSID,\n" +
                            "BUS_STATIONS.GEOMETRY as STATIONS_GEOMETRY ,\n" +
                            "BUS_STATIONS.TITLE as STATIONS_TITLE,\n" +
                            "BUS_LINES.ID as BLID,\n" +
                            "BUS_LINES.LINE_NUMBER,\n" +
                            "BUS_LINES.TITLE as LINE_TITLE,\n" +
                            "BUS_LINES.GEOMETRY as LINE_GEOMETRY,\n" +
                            "STATION_LINE.`ORDER` as STATIONS_ORDER,\n" +
                            "ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857)) AS DISTANCE\n" +
                            "FROM BUS_STATIONS JOIN STATION_LINE ON (BUS_STATIONS.ID=STATION_LINE.STATION_ID)" +
                            "JOIN BUS_LINES ON (BUS_LINES.ID=STATION_LINE.LINE_ID)\n" +
                            "WHERE ST_BUFFER(st_geomfromtext(?1,3857),500) && BUS_STATIONS.GEOMETRY \n" +
                            "ORDER BY ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857))");

                    //Set Search Position
                    statement.setString(1, String.format(Locale.US, "POINT (%f %f)", searchPosition.getX(), searchPosition.getY()));

                    //Execute
                    SpatialResultSet spatialResultSet = statement.executeQuery().unwrap(SpatialResultSet.class);
                    Geometry geometry;
                    Geometry lineGeometry;
                    String title;
                    String lineTitle;
                    int id;
                    String busLineId;
                    String lineNumber;
                    String lineCode;
                    while (spatialResultSet.next()) {
                        busLineId = spatialResultSet.getString("BLID");
                        // The line id string goes through two StringUtils helpers: one result
                        // becomes the numeric id and the other the line code.
                        id = StringUtils.toIntId(busLineId);
                        lineCode = StringUtils.toStringId(busLineId);
                        // Strips .0 from the number as read from the row; for example, 12.0
                        // becomes 12. A null LINE_NUMBER throws, and the catch posts an empty
                        // list.
                        lineNumber = spatialResultSet.getString("LINE_NUMBER").replace(".0", "");
                        // Each title is a fixed prefix string followed by values from the current
                        // row.
                        lineTitle = String.format(Locale.US, "%s %s : %s", "\u062e\u0637", lineNumber, spatialResultSet.getString("LINE_TITLE"));
                        title = String.format(Locale.US, "%s %s", "\u0627\u06cc\u0633\u062a\u06af\u0627\u0647", spatialResultSet.getString("STATIONS_TITLE"));
                        geometry = spatialResultSet.getGeometry("STATIONS_GEOMETRY");
                        lineGeometry = spatialResultSet.getGeometry("LINE_GEOMETRY");
                        // The station geometry and the serving line's geometry both go into the
                        // item.
                        BusLineItem lineItem = new BusLineItem(id, geometry, lineGeometry, lineTitle, title, "bus", "BUS", lineNumber, lineCode);
                        lineItem.setDistance(spatialResultSet.getDouble("DISTANCE"));
                        data.add(lineItem);
                    }
                    //Close
                    spatialResultSet.close();
                    statement.close();
                } else {
                    // With a key, bus results come from the place searcher with type ids 2 and 3
                    // instead of from the database.
                    List<Integer> enableTypes = new ArrayList<>();
                    enableTypes.add(2);
                    enableTypes.add(3);
                    data.addAll(new PlaceSearcher(getContext()).search(searchKey, enableTypes));

                }
                // What 2 goes to the public-transport tab in public-transport mode, and to
                // mainTabIndex otherwise.
                resultHandler.obtainMessage(2, data).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure still posts an empty list, so the tab is still updated.
                resultHandler.obtainMessage(2, new ArrayList<BusStationRequest>()).sendToTarget();
            }
        }
    }

    //Get Results for the Search Key
    public class KeywordSearchThread extends Thread {
        public String searchKey;

        public KeywordSearchThread(String searchKey) {
            this.searchKey = searchKey;
        }

        @Override
        public void run() {
            try {
                List<BusStationRequest> data = new ArrayList<>();
                // IOException and ParseException leave the list empty but it is still posted with
                // what 1; any other exception is only printed, so nothing is posted.
                try {
                    //View enabled types
                    List<Integer> typeIds = new ArrayList<>();
                    typeIds.add(0);
                    data.addAll(new PlaceSearcher(getContext()).search(searchKey, typeIds));
                } catch (IOException | ParseException ex) {
                    ex.printStackTrace();
                }
                // In public-transport mode this lands on the road tab, and otherwise on
                // mainTabIndex.
                resultHandler.obtainMessage(1, data).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Set Data & Tab Title
    public class TabsAdapter extends FragmentPagerAdapter {
        /**
         * -1 marks a tab that the chosen layout does not have; primary and secondary always point
         * at the DISTANCE and CATEGORY tabs that are added last, and they stay 0 and 1 when no
         * branch adds a leading tab.
         */
        public int mainTabIndex = -1, primaryTabIndex = 0, secondaryTabIndex = 1,
                publicTransportTabIndex = -1, roadTabIndex = -1;
        public List<Fragment> fragments;
        public List<String> tabTitles;

        public TabsAdapter(FragmentManager fragmentManager, boolean isKeywordMode) {
            super(fragmentManager);
            fragments = new ArrayList<>();
            tabTitles = new ArrayList<>();
            // Fixed mode is the default; only the four-tab layout switches to scrollable.
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            // locationOnly is checked first, so it wins over publicTransportMode. The branches
            // place zero, one or two tabs before the two common ones; for example, locationOnly
            // gives PUBLIC_TRANSPORT, DISTANCE and CATEGORY with indices 0, 1 and 2.
            if (locationOnly) {
                fragments.add(NearbyResultsFragment.newInstance("PUBLIC_TRANSPORT"));
                tabTitles.add("\u062d\u0645\u0644 \u0648 \u0646\u0642\u0644 \u0647\u0645\u06af\u0627\u0646\u06cc");
                mainTabIndex = 0;
                primaryTabIndex = 1;
                secondaryTabIndex = 2;
            } else if (publicTransportMode) {
                fragments.add(NearbyResultsFragment.newInstance("PUBLIC_TRANSPORT"));
                tabTitles.add("\u062d\u0645\u0644 \u0648 \u0646\u0642\u0644 \u0647\u0645\u06af\u0627\u0646\u06cc");
                fragments.add(NearbyResultsFragment.newInstance("ROAD"));
                tabTitles.add("\u0645\u0639\u0627\u0628\u0631 \u0648 \u0645\u062d\u0644\u0627\u062a");

                publicTransportTabIndex = 0;
                roadTabIndex = 1;
                primaryTabIndex = 2;
                secondaryTabIndex = 3;
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else if (isKeywordMode) {
                fragments.add(NearbyResultsFragment.newInstance("ROAD"));
                tabTitles.add("\u0645\u0639\u0627\u0628\u0631 \u0648 \u0645\u062d\u0644\u0627\u062a");
                mainTabIndex = 0;
                primaryTabIndex = 1;
                secondaryTabIndex = 2;
            }
            // Added in every layout, always last and in this order.
            fragments.add(NearbyResultsFragment.newInstance("DISTANCE"));
            tabTitles.add("\u0628\u0631\u0627\u0633\u0627\u0633 \u0641\u0627\u0635\u0644\u0647");
            fragments.add(NearbyResultsFragment.newInstance("CATEGORY"));
            tabTitles.add("\u0628\u0631\u0627\u0633\u0627\u0633 \u062f\u0633\u062a\u0647\u200c\u0628\u0646\u062f\u06cc");
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in the constructor, which the fragment also fetches and
            // casts to push results into them.
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public int getCount() {
            // Titles and fragments are always added in pairs, so the size of either list gives the
            // count.
            return tabTitles.size();
        }
    }
}
