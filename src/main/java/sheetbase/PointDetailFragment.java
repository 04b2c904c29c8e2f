/*
 * A bottom sheet for one point given by a bundle. Here loadPoint only resets the sheet, and point
 * stays null unless something assigns it.
 */
package sheetbase;

import android.os.Bundle;

import aa.BusStationRequest;

/**
 * A sheet of one point that its subclass loads from the detail bundle.
 */
public class PointDetailFragment extends BaseBottomSheet {
    public BusStationRequest point;

    @Override
    public void onLoadArguments() {
        loadPoint(getArguments());
    }

    public BusStationRequest getPoint() {
        return point;
    }

    public void loadPoint(Bundle bundle) {
        resetSheet();
    }
}
