/*
 * Fills its fields from the current row of a spatial result set, with ORIGIN and DESTINATION
 * becoming start and end; the empty constructor leaves them null or zero for filling by hand.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import org.h2gis.utilities.SpatialResultSet;

import java.sql.SQLException;

/**
 * A row of TAXI: a route from start to end along its course; lineNumber is the TID it shares
 * with its return route.
 */
public class BottomSheetLayoutTaxiItem {
    public int id;
    public String start;
    public String end;
    public String course;
    public float lineNumber;

    public BottomSheetLayoutTaxiItem() {
    }

    public BottomSheetLayoutTaxiItem(SpatialResultSet rs) throws SQLException {
        id = rs.getInt("ID");
        start = rs.getString("ORIGIN");
        end = rs.getString("DESTINATION");
        course = rs.getString("COURSE");
        lineNumber = rs.getFloat("TID");
    }
}
