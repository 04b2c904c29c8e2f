/*
 * Fills the point-detail sheet for a grave after the parent's loadPoint has run on the same
 * bundle. The sheet shows the name and three subtitles built from string resources. When the map
 * is ready, the pins are replaced by one at the grave and the camera zooms to it.
 */
package app.bottomsheet;

import android.os.Bundle;

import com.carto.core.MapPos;

import grave.GraveSummary;

import org.zenvevex.neshan.yazd.R;

import sheetbase.PointDetailFragment;

/**
 * The sheet of a grave: its name, father's name, burial date and place, with a pin on the map,
 * which moves to it.
 */
public class GraveFragment extends PointDetailFragment {
    @Override
    public void loadPoint(Bundle bundle) {
        super.loadPoint(bundle);
        // The bundle must hold a GraveSummary under "grave"; if it is missing, the cast gives null
        // and the next line throws.
        GraveSummary grave = (GraveSummary) bundle.getSerializable("grave");
        MapPos pos = grave.getPosition();
        // The shown name is the first and last name joined by one space.
        String name = grave.getFirstName() + " " + grave.getLastName();
        sheetData.put("pos", pos);
        sheetData.put("title", name);
        setSheetTitle(name, R.color.theme_color, R.color.white);
        setSheetSubtitle(getString(R.string.grave_father, grave.getFatherName()), R.color.text, R.color.white);
        setSheetSubtitle(getString(R.string.grave_date, grave.getDafnDate()), R.color.text, R.color.white);
        setSheetSubtitle(getString(R.string.grave_place, grave.getDafnPlace()), R.color.text, R.color.white);
        applyContent();
        refreshLayout();
        // Without a ready map only the sheet text is filled in; the pin and the zoom are skipped.
        if (isMapReady()) {
            getMapFragment().clearPinLayers();
            getMapFragment().addPinMarker(pos);
            // Zooms to level 17 and passes the sheet's peekHeight along with the position.
            zoomToPosition(pos, peekHeight, 17, true);
        }
    }
}
