package app.bottomsheet;

import com.carto.core.MapPos;

import sheetbase.BaseBottomSheet;

/**
 * The sheet of a road event.
 */
public class EventFragment extends BaseBottomSheet {
    public static int PEEK_SIZE = 160;

    public MapPos getPosition() {
        return null;
    }

    public void showDetails() {
    }

    public void setEvent(String title, String description, int icon, MapPos pos) {
    }
}
