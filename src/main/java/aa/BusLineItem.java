/*
 * Builds a RouteMapItem with one fixed colour, so every bus line is drawn alike, and keeps only
 * the line name, which getLineName returns.
 */
package aa;

import org.locationtech.jts.geom.Geometry;

/**
 * A bus line, at one of its stations when it has a point. lineName is the line's number; its code
 * (lineCode) is not kept.
 */
public class BusLineItem extends RouteMapItem {
    private final String lineName;

    public BusLineItem(int id, Geometry point, Geometry line, String name, String description, String type, String category, String lineName, String lineCode) {
        super(id, point, line, name, description, type, category, 0xff00acc1);
        this.lineName = lineName;
    }

    public String getLineName() {
        return lineName;
    }
}
