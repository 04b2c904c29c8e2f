/*
 * onLoadArguments starts the route line at the sheet's point and sets the title, icon and the
 * initial zero length. addPoint then extends the line from lastPos and adds the scaled segment
 * length to length. addPoint depends on lastPos, so onLoadArguments must run first.
 */
package app.bottomsheet;

import com.carto.core.MapPos;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.yazd.R;

import java.util.Locale;

import sheetbase.BaseBottomSheet;
import utils.GeoUtils;

/**
 * Measures a path on the map: it starts at the selected point, and each tap on the map adds a
 * point to the line. The sheet shows the length on the ground; closing the sheet clears the pins.
 */
public class MeasureFragment extends BaseBottomSheet {
    public static int PEEK_SIZE = 120;
    /**
     * The end of the line so far, in map projection coordinates; each addPoint measures from it
     * and then moves it forward.
     */
    public MapPos lastPos;
    /**
     * Running total in metres, starting at 0; every added segment adds a non-negative amount.
     */
    public double length;

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();
        lastPos = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        getMapFragment().resetRouteLineAt(lastPos);
        getMapFragment().addRoutePoint(lastPos);
        setSheetTitle("اندازه\u200cگیری", R.color.theme_color, R.color.white);
        setSheetIcon(getResources().getDrawable(R.drawable.ic_straighten_white_18dp), R.color.theme_color, 1f);
        showLength();
        applyContent();
    }

    public void addPoint(MapPos pos) {
        // Taps that arrive while the sheet is closing are ignored, so no pin or route point is
        // added after the close starts.
        if (isSheetClosing())
            return;
        // Map units are metres only at the equator: they shrink by the cosine of the latitude.
        length += GeoUtils.distance(lastPos, pos) * Math.cos(Math.toRadians(MapView.projection.toWgs84(lastPos).getY()));
        lastPos = pos;
        getMapFragment().addPinMarker(pos);
        getMapFragment().addRoutePoint(pos);
        showLength();
    }

    private void showLength() {
        // Rounded to whole metres (1234.6 shows as 1235), formatted with Locale.US so the digits
        // are ASCII.
        setSheetDescription(String.format(Locale.US, "طول: %d متر", Math.round(length)), R.color.text, R.color.white);
    }
}
