/*
 * Reads the current row of a spatial result set into fields: the two titles, the line number as an
 * int, the timing, price and tag texts, and one map position taken from the geometry.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import com.carto.core.MapPos;

import org.h2gis.utilities.SpatialResultSet;
import org.locationtech.jts.geom.Point;

import java.sql.SQLException;

/**
 * A row of METRO_STATIONS. timing and price are texts to show as they are; tag is a JSON array
 * of tags.
 */
public class BottomSheetLayoutMetroStationItem {
    public int id;
    public MapPos pos;
    public String title;
    public String titleEn;
    public int lineNumber;
    public String timing;
    public String price;
    public String tag;

    public BottomSheetLayoutMetroStationItem(SpatialResultSet rs) throws SQLException {
        id = rs.getInt("ID");
        // The centroid turns any stored geometry into one point, so a station stored as an area
        // still gets a single position.
        Point point = rs.getGeometry("GEOMETRY").getCentroid();
        pos = new MapPos(point.getX(), point.getY());
        title = rs.getString("TITLE");
        titleEn = rs.getString("TITLE_EN");
        lineNumber = rs.getInt("LINENUMBER");
        timing = rs.getString("TIMING");
        price = rs.getString("PRICE");
        tag = rs.getString("TAG");
    }
}
