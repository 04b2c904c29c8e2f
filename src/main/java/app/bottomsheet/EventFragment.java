/*
 * setEvent stores the title, description, icon and position in fields and then calls showDetails.
 * showDetails rebuilds the whole sheet from those fields and moves the map, so it can be called
 * again later without the bundle.
 */
package app.bottomsheet;

import com.carto.core.MapPos;

import org.zenvevex.neshan.yazd.R;

import sheetbase.BaseBottomSheet;

/**
 * The sheet of a road event: its title, description and icon.
 */
public class EventFragment extends BaseBottomSheet {
    public static int PEEK_SIZE = 160;
    public String title, description;
    public int icon;
    public MapPos position;

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();
        // icon must be a drawable resource id, because showDetails passes it to
        // getResources().getDrawable.
        setEvent(getArguments().getString("title"), getArguments().getString("description"), getArguments().getInt("icon"), new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y")));
    }

    public MapPos getPosition() {
        return position;
    }

    public void setEvent(String title, String description, int icon, MapPos pos) {
        this.title = title;
        this.description = description;
        this.icon = icon;
        position = pos;
        showDetails();
    }

    /**
     * Shows the event again and brings the map back to it.
     */
    public void showDetails() {
        // Reads only the stored fields, so every call rebuilds the same sheet and recentres on
        // position at the current zoom.
        resetSheet();
        sheetData.put("pos", position);
        sheetData.put("title", title);
        setSheetTitle(title, R.color.theme_color, R.color.white);
        setSheetDescription(description, R.color.text, R.color.white);
        setSheetIcon(getResources().getDrawable(icon), null, 1f);
        applyContent();
        getMapView().moveTo(position, getMapView().getZoom(), 0.5f);
    }
}
