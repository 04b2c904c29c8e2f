/*
 * Straight-line distances in the plane of the coordinates, with no projection or earth curvature.
 * They measure from a map position to another position or to a JTS geometry.
 */
package utils;

import com.carto.core.MapPos;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

public class GeoUtils {
    /**
     * The straight distance between two positions, in their own units.
     */
    public static double distance(MapPos a, MapPos b) {
        // Math.hypot avoids overflow when squaring. For example, (0,0) to (3,4) gives 5.
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    /**
     * The distance from the position to the nearest part of the geometry, in the same units.
     */
    public static double distance(MapPos position, Geometry geometry) {
        // A new point is built on each call. JTS returns 0 when the position lies inside or on the
        // geometry.
        return geometry.distance(new GeometryFactory().createPoint(new Coordinate(position.getX(), position.getY())));
    }
}
