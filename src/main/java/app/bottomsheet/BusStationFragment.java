package app.bottomsheet;

import sheetbase.BaseBottomSheet;

/**
 * The sheet of a bus station.
 */
public class BusStationFragment extends BaseBottomSheet {
    public int getStationId() {
        return 0;
    }

    public void loadStation(int id) {
    }
}
