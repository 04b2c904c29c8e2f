package app.bottomsheet;

import com.carto.core.MapPos;

import sheetbase.BaseBottomSheet;

/**
 * The sheet of a cultural event.
 */
public class CultureEventFragment extends BaseBottomSheet {
    public int getEventId() {
        return 0;
    }

    public void setEvent(int id, MapPos pos, String name, String description, String unit, String date, String link) {
    }
}
