package aa;

import com.carto.core.MapPos;

import org.locationtech.jts.geom.Geometry;

/**
 * A bus line, at one of its stations.
 */
public class BusLineItem extends BusStationRequest {
    private final String lineName;

    public BusLineItem(int id, MapPos position, String name, String description, String lineName) {
        super(id, position, name, description, "bus", "BUS");
        this.lineName = lineName;
    }

    /**
     * A line from the map data, at the station when one is given, else at the middle of the line.
     * The line is shown by its id, so lineCode, the same id as text, is not kept.
     */
    public BusLineItem(int id, Geometry stationGeometry, Geometry lineGeometry, String title, String description, String type, String category, String lineNumber, String lineCode) {
        super(id, centerOf(stationGeometry != null ? stationGeometry : lineGeometry), title, description, type, category);
        this.lineName = lineNumber;
    }

    private static MapPos centerOf(Geometry geometry) {
        return new MapPos(geometry.getCentroid().getX(), geometry.getCentroid().getY());
    }

    public String getLineName() {
        return lineName;
    }
}
