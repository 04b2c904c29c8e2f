/*
 * Builds a bus line from the current row of a spatial result set, reading ID, LINE_NUMBER, DETAIL
 * and TAG; the station list starts empty for the caller to fill. The no-argument constructor
 * leaves every field at its default, with empty lists.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.TagItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import utils.StringUtils;

/**
 * A row of BUS_LINES, with the stations the sheet adds in route order. lineNumber is the number
 * as text, without a ".0" when it is whole.
 */
public class BottomSheetLayoutBusItem {
    public long id;
    public String lineNumber;
    public String detail;
    public List<BottomSheetLayoutBusStationItem> stationItems = new ArrayList<>();
    public List<TagItem> tagItems = new ArrayList<>();

    public BottomSheetLayoutBusItem() {
    }

    public BottomSheetLayoutBusItem(SpatialResultSet rs) throws SQLException {
        id = rs.getLong("ID");
        double number = rs.getDouble("LINE_NUMBER");
        // A whole number drops its fraction: 12.0 becomes "12", while 12.5 stays "12.5".
        lineNumber = number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
        detail = rs.getString("DETAIL");
        try {
            // An empty or null TAG keeps the empty tag list; text that is not a JSON array of tag
            // objects is printed and also leaves the list empty, since the assignment never runs.
            if (StringUtils.isNotEmpty(rs.getString("TAG")))
                tagItems = TagItem.parseJson(new JSONArray(rs.getString("TAG")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
