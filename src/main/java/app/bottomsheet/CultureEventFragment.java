/*
 * onLoadArguments unpacks the bundle into setEvent. setEvent resets the sheet, stores the position
 * and name in sheetData, and fills in the title, the unit and date subtitles, the description and
 * the icon. It then applies the content, adds an optional link button and recentres the map at the
 * current zoom.
 */
package app.bottomsheet;

import android.content.Intent;
import android.net.Uri;

import com.carto.core.MapPos;

import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.yazd.R;

import sheetbase.BaseBottomSheet;
import utils.StringUtils;

/**
 * The sheet of a cultural event: its name, the unit that holds it, its date and description, and
 * a link that opens in the browser.
 */
public class CultureEventFragment extends BaseBottomSheet {
    public int eventId;

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();
        // Keys read: event_id, x, y, name, description, unit, date and link; absent strings come
        // back as null.
        setEvent(getArguments().getInt("event_id"), new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y")), getArguments().getString("name"),
                getArguments().getString("description"), getArguments().getString("unit"), getArguments().getString("date"), getArguments().getString("link"));
    }

    public int getEventId() {
        return eventId;
    }

    public void setEvent(int id, MapPos pos, String name, String description, String unit, String date, String link) {
        resetSheet();
        eventId = id;
        sheetData.put("pos", pos);
        sheetData.put("title", name);
        setSheetTitle(name, R.color.theme_color, R.color.white);
        setSheetSubtitle(unit, R.color.dark_gray, R.color.white);
        setSheetSubtitle(date, R.color.dark_gray, R.color.white);
        setSheetDescription(description, R.color.text, R.color.white);
        setSheetIcon(getResources().getDrawable(R.drawable.ic_culture), null, 1f);
        applyContent();
        // The button is added only when link is non-empty; it is labelled with the link itself and
        // opens it with an ACTION_VIEW intent on the parsed Uri.
        if (StringUtils.isNotEmpty(link))
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem(link, R.drawable.ic_info_outline_white_24dp, () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))), true);
        // Only the centre changes; the zoom stays as the user left it.
        getMapView().moveTo(pos, getMapView().getZoom(), 0.5f);
    }
}
