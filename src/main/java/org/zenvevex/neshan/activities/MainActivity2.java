package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import aa.BusStationRequest;

import base.BaseFragment;

import com.carto.core.MapPos;

import na.RouteRequest;

import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.yazd.R;

/**
 * The main screen: the map, and the panels over it. A VIEW intent, such as a geo: link, is handed
 * to the map once it is resumed.
 */
public class MainActivity2 extends AppCompatActivity {
    /**
     * 0 when no navigation runs, above 0 while navigating.
     */
    public int navigationState;
    private FloatMapFragment floatMapFragment;
    private Intent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.flMap, new FloatMapFragment(), "map").commit();
        handleViewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleViewIntent(intent);
    }

    private void handleViewIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            pendingIntent = intent;
            if (floatMapFragment != null && floatMapFragment.isResumed())
                onMapResumed();
        }
    }

    public void setFloatMapFragment(FloatMapFragment fragment) {
        floatMapFragment = fragment;
    }

    public void onMapResumed() {
        if (pendingIntent != null) {
            floatMapFragment.onIntentRequest(pendingIntent);
            pendingIntent = null;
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
     * Hands the intent to each fragment, until one handles it.
     */
    public void broadcast(Intent intent) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && ((BaseFragment) fragment).handleIntent(intent, null))
                return;
        }
    }

    /**
     * Tells the user when the first fix is outside the area the map covers.
     */
    public void onFirstLocation(MapPos position) {
        if (!RouteRequest.isInArea(position))
            Toast.makeText(this, R.string.out_of_area, Toast.LENGTH_LONG).show();
    }

    public void showPointAt(MapPos position) {
        // waits for the point sheet (MapSheetFragment)
    }

    public void showPoi(int id, boolean expand) {
        // waits for the place sheet (PoiSheet)
    }

    public void showBusLine(int lineId, String lineName, MapPos position) {
        // waits for the bus line sheet (BusLineFragment)
    }

    public void showMetroLine(int id) {
        // waits for the metro sheet (MetroStationSheet)
    }

    public void showTaxiLine(int id) {
        // waits for the taxi line sheet (TaxiLineFragment)
    }

    public void showBusStation(int id) {
        // waits for the bus station sheet (BusLineSheet)
    }

    public void showItem(BusStationRequest item) {
        // waits for the bottom sheet (FloatBottomSheetFragment)
    }

    public void showRoute(MapPos destination, MapPos origin, String destinationName, String originName, boolean p5, boolean p6, boolean p7) {
        // waits for the routing screen (RoutingFloatFragment)
    }

    public void showListTitle(String title, String type, int colorRes) {
        // waits for the results list title (NearbyResultsFragment)
    }

    public void showVehicle(int machineId, long lineId, boolean accessible, MapPos position) {
        // waits for the vehicle sheet (BusLineFragment)
    }

    public void closePanels() {
        // waits for the bottom sheet (FloatBottomSheetFragment)
    }

    public void setSearchVisible(boolean visible) {
        // waits for the search screen (SearchFloatFragment)
    }
}
