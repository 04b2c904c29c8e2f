/*
 * Hosts the map, search and drawer fragments in their own containers and a stack of screens in
 * flFloat, and is the hub that other code calls to open them. Most show methods build a Bundle
 * whose BST string names the sheet, with the position as x and y, and pass it to showSheet, which
 * reuses the single bottom sheet fragment or adds it. sendAction broadcasts intents to the
 * BaseFragments, and the back key goes to the newest flFloat screen. A VIEW intent waits in
 * pendingViewIntent until the map fragment reports itself resumed.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import aa.BusStationRequest;

import base.BaseFragment;

import com.carto.core.MapPos;

import app.bottomsheet.MeasureFragment;
import app.bottomsheet2.FloatBottomSheetFragment;
import app.bottomsheet2.FloatMessageFragment;
import app.bottomsheet2.NavigatorFragment;
import app.bottomsheet2.NearbyFragment;
import app.bottomsheet2.GraveSearchFragment;

import ba.MapManager;

import ca.LayerConfig;

import config.Settings;

import grave.GraveSummary;

import host.BottomSheetHost;

import java.util.List;

import layer.PoiDataSource;

import na.RouteRequest;

import org.zenvevex.carto.map.android.view.MapView;

import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.fragments.drawers.LeftDrawerFragment;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFloatFragment;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;
import org.zenvevex.neshan.yazd.R;

import places.Place;

import ra.MapLayerUtils;

import y9.NavigationHelper;

/**
 * The main screen: the map, and the panels over it. A VIEW intent, such as a geo: link, is handed
 * to the map once it is resumed.
 */
public class MainActivity2 extends AppCompatActivity implements BottomSheetHost {
    /**
     * 0 when no navigation runs, above 0 while navigating.
     */
    public int navigationState;
    /**
     * True from a sheet's request until the bottom sheet shows it.
     */
    public boolean openingSheet;
    /**
     * True while a guide shows over the screen.
     */
    public boolean guideRunning;
    private FloatMapFragment floatMapFragment;
    /**
     * The newest VIEW intent not yet handed to the map; a later one replaces it.
     */
    private Intent pendingViewIntent;
    /**
     * Created once with the activity and handed out by getMapStyle.
     */
    private final MapLayerUtils.MapStyle mapStyle = new MapLayerUtils.MapStyle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs only on a first start, because after recreation the fragment manager restores these
        // fragments itself. The search fragment's tag is its class name, which getSearchFragment
        // looks up.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.flMap, new FloatMapFragment(), "map").add(R.id.flSearch, new SearchFloatFragment(), SearchFloatFragment.class.getName()).add(R.id.leftDrawerScroll, new LeftDrawerFragment(), "drawer").commit();
        // Runs on recreation too, since getIntent still returns the launching intent, so its link
        // is handed to the map again once the map resumes.
        handleViewIntent(getIntent());
        if (savedInstanceState == null && "OPEN_NAVIGATOR".equals(getIntent().getAction())) {
            // The transaction above is committed asynchronously; running it first lets
            // startNavigation's tag check and closePanels see the fragments just added.
            getSupportFragmentManager().executePendingTransactions();
            startNavigation(new Bundle());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleViewIntent(intent);
        // Unlike at creation, the navigator is opened here on every such intent; startNavigation
        // ignores the request when one is already open.
        if ("OPEN_NAVIGATOR".equals(intent.getAction()))
            startNavigation(new Bundle());
    }

    private void handleViewIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            pendingViewIntent = intent;
            // With the map already resumed, the intent is delivered now; otherwise onMapResumed
            // delivers it later.
            if (floatMapFragment != null && floatMapFragment.isResumed())
                onMapResumed();
        }
    }

    public void setFloatMapFragment(FloatMapFragment fragment) {
        // The realtime layers are added only for the first map fragment set on this activity;
        // later calls just replace the reference.
        if (floatMapFragment == null) {
            for (String layer : Settings.REALTIME_LAYERS)
                MapManager.getInstance(this).getLayerManager().addLayer(new PoiDataSource(this, layer), layer, false);
        }
        floatMapFragment = fragment;
    }

    public FloatMapFragment getFloatMapFragment() {
        return floatMapFragment;
    }

    public MapView getMapView() {
        return floatMapFragment.getMapView();
    }

    public void onMapResumed() {
        if (pendingViewIntent != null) {
            // Cleared after delivery so that later resumes do not open the same link again.
            floatMapFragment.onIntentRequest(pendingViewIntent);
            pendingViewIntent = null;
        }
    }

    /**
     * The plain map, with no navigation running.
     */
    public boolean isMapMode() {
        return navigationState == 0;
    }

    public int getNavigationState() {
        return navigationState;
    }

    /**
     * Hands the intent to each fragment but its sender's. The bottom sheet's and the navigator's
     * own close notices remove them (the navigator's also leaves navigation); CLOSE_SEARCH removes
     * the grave search only.
     */
    public void sendAction(String sender, Intent intent) {
        // Navigation is reset for every CLOSE_NAVIGATOR, whoever sends it, before the checks
        // below.
        if ("CLOSE_NAVIGATOR".equals(intent.getAction()))
            NavigationHelper.reset(this);
        // && binds before ||. Only a close notice sent by the bottom sheet or the navigator itself
        // removes that fragment, found by the sender tag, which is its class name; the notice then
        // reaches no other fragment. A CLOSE_BOTTOM_SHEET with any other sender, null included,
        // falls through and is broadcast instead.
        if ("CLOSE_BOTTOM_SHEET".equals(intent.getAction()) && FloatBottomSheetFragment.class.getName().equals(sender) || "CLOSE_NAVIGATOR".equals(intent.getAction()) && NavigatorFragment.class.getName().equals(sender)) {
            Fragment sheet = getSupportFragmentManager().findFragmentByTag(sender);
            // commitAllowingStateLoss lets the removal run even after the activity state was
            // saved.
            if (sheet != null)
                getSupportFragmentManager().beginTransaction().remove(sheet).commitAllowingStateLoss();
            return;
        }
        if ("CLOSE_SEARCH".equals(intent.getAction())) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof GraveSearchFragment)
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // A null sender matches no class name, so every BaseFragment gets the intent;
            // fragments that are not BaseFragments are skipped.
            if (fragment instanceof BaseFragment && !fragment.getClass().getName().equals(sender))
                ((BaseFragment) fragment).handleIntent(intent, null);
        }
    }

    /**
     * The screens over the map, the bottom sheet among them.
     */
    public int getFloatFragmentCount() {
        int count = 0;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Only fragments added to the flFloat container count; the map, search and drawer sit
            // elsewhere.
            if (fragment.getId() == R.id.flFloat)
                count++;
        }
        return count;
    }

    /**
     * Shows the detail bundle (its BST names the sheet) in the bottom sheet, which opens for it.
     */
    public void showSheet(Bundle detail) {
        // Set on each call; nothing in this class clears it.
        openingSheet = true;
        FloatBottomSheetFragment sheet = (FloatBottomSheetFragment) getSupportFragmentManager().findFragmentByTag(FloatBottomSheetFragment.class.getName());
        // A sheet that is being removed, for example after its own CLOSE_BOTTOM_SHEET, is not
        // reused; a new one is added under the same tag instead.
        if (sheet != null && sheet.isAdded() && !sheet.isRemoving()) {
            sheet.dispatchDetail(detail);
        } else {
            sheet = new FloatBottomSheetFragment();
            sheet.setArguments(detail);
            // commitNow adds it at once, so getSheetController finds it right after this call.
            getSupportFragmentManager().beginTransaction().add(R.id.flFloat, sheet, FloatBottomSheetFragment.class.getName()).commitNow();
        }
    }

    public BottomSheetLayout getSheetController() {
        FloatBottomSheetFragment sheet = (FloatBottomSheetFragment) getSupportFragmentManager().findFragmentByTag(FloatBottomSheetFragment.class.getName());
        return sheet == null ? null : sheet.getBottomSheet();
    }

    /**
     * The screen on top gets the back key first; it closes when it lets it.
     */
    @Override
    public void onBackPressed() {
        // A showing guide stays over its screen until it is tapped through.
        if (guideRunning)
            return;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Walks the manager's list from its end, so only the last flFloat screen that is a
        // BaseFragment is asked.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment.getId() == R.id.flFloat && fragment instanceof BaseFragment) {
                // true lets the screen close, and it is removed; false keeps it. Either way the
                // key stops here.
                if (((BaseFragment) fragment).onBackPressed())
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                return;
            }
        }
        // Reached only when no BaseFragment sits in flFloat.
        super.onBackPressed();
    }

    private static Bundle detail(String type, MapPos position) {
        Bundle bundle = new Bundle();
        bundle.putString("BST", type);
        // Without a position the bundle gets no x and y at all, rather than zeros.
        if (position != null) {
            bundle.putDouble("x", position.getX());
            bundle.putDouble("y", position.getY());
        }
        return bundle;
    }

    /**
     * Tells the user when the first fix is outside the area the map covers.
     */
    public void onFirstLocation(MapPos position) {
        if (!RouteRequest.isInArea(position))
            Toast.makeText(this, R.string.out_of_area, Toast.LENGTH_LONG).show();
    }

    public void showPointAt(MapPos position) {
        // Only the position is sent, with no id.
        showSheet(detail("showRoadDetailByPos", position));
    }

    /**
     * The sheet of a stored place; the places of capacity layers show their live capacity. With
     * expand the sheet opens at its second peek.
     */
    public void showPoi(int id, boolean expand) {
        Place place = Place.load(this, id);
        boolean online = false;
        // online turns true when the place's type equals any capacity layer. A missing place
        // (null) keeps it false, so the plain point sheet opens.
        for (int layer : Settings.CAPACITY_LAYERS)
            online |= place != null && place.getType() == layer;
        Bundle bundle = detail(online ? "showOnlinePointDetail" : "showPointDetail", null);
        bundle.putInt("point_id", id);
        showSheet(bundle);
        if (expand) {
            Intent intent = new Intent("SET_PEEK_ACTIVE_INDEX");
            intent.putExtra("index", 1);
            // Sent after showSheet so that the sheet just added or updated gets the index; the
            // null sender reaches every BaseFragment.
            sendAction(null, intent);
        }
    }

    public void showBusLine(int lineId, String lineName, MapPos position) {
        Bundle bundle = detail("showBusLineDetail", position);
        // The line id is widened to a long under bid, and the start position is written twice, as
        // x/y and as srx/sry.
        bundle.putLong("bid", lineId);
        bundle.putString("ln", lineName);
        if (position != null) {
            bundle.putDouble("srx", position.getX());
            bundle.putDouble("sry", position.getY());
        }
        showSheet(bundle);
    }

    public void showMetroLine(int id) {
        // Like the metro station, taxi and bus station sheets below, this sends only an id under
        // its own key, with no position.
        Bundle bundle = detail("showMetroLineDetail", null);
        bundle.putInt("lineNumber", id);
        showSheet(bundle);
    }

    public void showMetroStation(int id) {
        Bundle bundle = detail("showMetroStationDetail", null);
        bundle.putInt("stationId", id);
        showSheet(bundle);
    }

    public void showTaxiLine(int id) {
        Bundle bundle = detail("showTaxiDetail", null);
        bundle.putInt("tid", id);
        showSheet(bundle);
    }

    public void showBusStation(int id) {
        Bundle bundle = detail("showBusStationDetail", null);
        bundle.putInt("sid", id);
        showSheet(bundle);
    }

    /**
     * An item that is not a stored place: the point sheet with its name and type.
     */
    public void showItem(BusStationRequest item) {
        // The position goes in as x and y like other sheets, alongside the name, type and zoom; no
        // point id is sent.
        Bundle bundle = detail("showRoadDetailByNode", item.getPosition());
        bundle.putString("title", item.getName());
        bundle.putString("type", item.getType());
        bundle.putFloat("zoom", item.getZoom());
        showSheet(bundle);
    }

    public void startMeasuring(MapPos position) {
        showSheet(detail("showMeasure", position));
    }

    /**
     * Opens the routing screen in place of the bottom sheet and the other screens over the map;
     * without an origin it routes from the user's position. The plain screen routes at once, so
     * p5, p6 and p7 change nothing.
     */
    public void startRouting(MapPos origin, String originName, MapPos destination, String destinationName, boolean p5, boolean p6, boolean p7) {
        // With a null sender, the bottom sheet's own close rule in sendAction does not apply, so
        // this notice is broadcast to the fragments rather than removing the sheet directly.
        sendAction(null, new Intent("CLOSE_BOTTOM_SHEET"));
        closePanels();
        // commitNow puts the routing screen in place before the method returns.
        getSupportFragmentManager().beginTransaction().add(R.id.flFloat, RoutingFloatFragment.newInstance(origin, originName, destination, destinationName), "routing").commitNow();
    }

    public void openNearby(MapPos position, boolean transport) {
        openNearby(position, null, transport);
    }

    public void showRoute(MapPos destination, MapPos origin, String destinationName, String originName, boolean p5, boolean p6, boolean p7) {
        // The parameter order differs from startRouting: here the destination comes before the
        // origin.
        startRouting(origin, originName, destination, destinationName, p5, p6, p7);
    }

    public void showListTitle(String title, String type, int colorRes) {
        getSearchFragment().showListTitle(title, type, colorRes);
    }

    public void showVehicle(int machineId, long lineId, boolean accessible, MapPos position) {
        Bundle bundle = detail("showBusDetail", position);
        bundle.putInt("busId", machineId);
        bundle.putLong("lineId", lineId);
        bundle.putBoolean("is_accessibility", accessible);
        showSheet(bundle);
    }

    /**
     * Closes the screens over the map but the bottom sheet.
     */
    public void closePanels() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Each removal is committed at once; the bottom sheet and the fragments in other
            // containers stay.
            if (fragment.getId() == R.id.flFloat && !(fragment instanceof FloatBottomSheetFragment))
                getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        }
    }

    /**
     * Hiding the search also closes the nearby screen, as the map shows what was picked.
     */
    public void setSearchVisible(boolean visible) {
        getSearchFragment().setResultsVisible(visible);
        Fragment nearby = getSupportFragmentManager().findFragmentByTag(NearbyFragment.class.getName());
        // Only hiding removes the nearby screen; showing the search leaves it as it is.
        if (!visible && nearby != null)
            getSupportFragmentManager().beginTransaction().remove(nearby).commit();
    }

    private SearchFloatFragment getSearchFragment() {
        return (SearchFloatFragment) getSupportFragmentManager().findFragmentByTag(SearchFloatFragment.class.getName());
    }

    /**
     * The nearby screen around the position, or for the key's matches; transport opens it at its
     * public transport tab. It replaces an open one.
     */
    public void openNearby(MapPos position, String key, boolean transport) {
        Bundle bundle = new Bundle();
        if (position != null) {
            bundle.putDouble("x", position.getX());
            bundle.putDouble("y", position.getY());
        }
        // The key is stored even when null.
        bundle.putString("key", key);
        bundle.putBoolean("publicTransport", transport);
        NearbyFragment nearby = new NearbyFragment();
        nearby.setArguments(bundle);
        Fragment old = getSupportFragmentManager().findFragmentByTag(NearbyFragment.class.getName());
        // The old one is removed first, at once, so at most one fragment holds this tag.
        if (old != null)
            getSupportFragmentManager().beginTransaction().remove(old).commitNow();
        getSupportFragmentManager().beginTransaction().add(R.id.flFloat, nearby, NearbyFragment.class.getName()).commitNow();
    }

    /**
     * SELECT_POI shows its poiNode item on the map and in its sheet.
     */
    public void handleIntent(Intent intent) {
        // Any other action is ignored.
        if ("SELECT_POI".equals(intent.getAction()))
            floatMapFragment.showItemOnMap((BusStationRequest) intent.getSerializableExtra("poiNode"));
    }

    public void showCamera(int id, String title, MapPos position) {
        Bundle bundle = detail("showCameraDetail", position);
        bundle.putInt("cam_id", id);
        bundle.putString("title", title);
        showSheet(bundle);
    }

    /**
     * A road event; icon is a drawable resource.
     */
    public void showEvent(String title, String description, int icon, MapPos position) {
        Bundle bundle = detail("showEventDetail", position);
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putInt("icon", icon);
        showSheet(bundle);
    }

    public void showCultureEvent(int id, MapPos position, String name, String description, String unit, String date, String link) {
        Bundle bundle = detail("showCultureEventDetail", position);
        bundle.putInt("event_id", id);
        // Values pass through even when empty, as PoiDataSource.detail gives "" for a missing key.
        bundle.putString("name", name);
        bundle.putString("description", description);
        bundle.putString("unit", unit);
        bundle.putString("date", date);
        bundle.putString("link", link);
        showSheet(bundle);
    }

    public void showMessage(String message) {
        Bundle bundle = detail("showMessage", null);
        bundle.putString("message", message);
        showSheet(bundle);
    }

    /**
     * A single tap on the map adds a point to the measuring sheet when it is open.
     */
    public void onMapTap(MapPos position) {
        BottomSheetLayout sheet = getSheetController();
        // With any other sheet inside, or no bottom sheet at all, the tap does nothing.
        if (sheet != null && sheet.getInnerFragment() instanceof MeasureFragment)
            ((MeasureFragment) sheet.getInnerFragment()).addPoint(position);
    }

    /**
     * Closes the message card over the map.
     */
    public void closeFloatMessageFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FloatMessageFragment)
                getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        }
    }

    public void closeDrawer() {
        ((DrawerLayout) findViewById(R.id.dlMain)).closeDrawer(GravityCompat.START);
    }

    /**
     * The player picked in where-is, and the layer chosen on the layers screen, show on the map.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This result carries title and playerId; a missing playerId gives 0.
        if (requestCode == 8035 && resultCode == RESULT_OK) {
            Bundle bundle = detail("showPersonWhereIs", null);
            bundle.putString("title", data.getStringExtra("title"));
            bundle.putInt("playerId", data.getIntExtra("playerId", 0));
            showSheet(bundle);
        } else if (requestCode == LayersActivity.REQUEST && resultCode == RESULT_OK) {
            // A base of 0 or above indexes the application's base map list; -1 marks a database
            // layer, which is added as a user layer by layer_id and name.
            if (data.getIntExtra("base", -1) >= 0)
                MapLayerUtils.setBaseLayer(this, getMapView(), ((NeshanApplication) getApplication()).getLayers().get(data.getIntExtra("base", 0)));
            else
                floatMapFragment.addUserLayer(new LayerConfig(data.getIntExtra("layer_id", 0), data.getStringExtra("name")), true);
        }
    }

    /**
     * Opens the grave search over the map.
     */
    public void openGraveSearch() {
        // commit, not commitNow, adds it after the current work. Each call adds another search,
        // and CLOSE_SEARCH removes all of them.
        getSupportFragmentManager().beginTransaction().add(R.id.flFloat, new GraveSearchFragment(), GraveSearchFragment.class.getName()).commit();
    }

    /**
     * The sheet of a grave that the grave search found; the screens over the map close for it.
     */
    public void showGrave(GraveSummary grave) {
        // closePanels also removes the grave search, since it lives in flFloat; the bottom sheet
        // stays and is reused by showSheet.
        closePanels();
        Bundle bundle = detail("showGraveDetail", grave.getPosition());
        bundle.putSerializable("grave", grave);
        showSheet(bundle);
    }

    /**
     * Opens the navigator (arguments as NavigatorFragment reads them) in place of the other
     * screens over the map, unless it is open.
     */
    public void startNavigation(Bundle arguments) {
        // A second call while the navigator is open keeps that navigator and its arguments.
        if (getSupportFragmentManager().findFragmentByTag(NavigatorFragment.class.getName()) != null)
            return;
        closePanels();
        NavigatorFragment navigator = new NavigatorFragment();
        navigator.setArguments(arguments);
        // commitNow lets the next call's tag check see it at once.
        getSupportFragmentManager().beginTransaction().add(R.id.flFloat, navigator, NavigatorFragment.class.getName()).commitNow();
    }

    /**
     * While navigating, the map does not turn with the compass.
     */
    public void prepareNavigationMode() {
        // isMapMode is false from here until navigationState is set back to 0.
        navigationState = 1;
    }

    public MapLayerUtils.MapStyle getMapStyle() {
        return mapStyle;
    }
}
