/*
 * Reads the current row of a spatial result set into plain fields, reducing the stored geometry to
 * a single map position.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import com.carto.core.MapPos;

import org.h2gis.utilities.SpatialResultSet;
import org.locationtech.jts.geom.Point;

import java.sql.SQLException;

/**
 * A row of BUS_STATIONS: the station, where it stands and the lines that stop there.
 */
public class BottomSheetLayoutBusStationItem {
    public int id;
    public MapPos pos;
    public String title;
    public String lines;

    public BottomSheetLayoutBusStationItem(SpatialResultSet rs) throws SQLException {
        id = rs.getInt("ID");
        // The centroid turns any geometry into one point; for a point geometry it is the point
        // itself.
        Point point = rs.getGeometry("GEOMETRY").getCentroid();
        pos = new MapPos(point.getX(), point.getY());
        title = rs.getString("TITLE");
        lines = rs.getString("LINES");
    }
}
