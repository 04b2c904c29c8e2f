/*
 * Metro-line items: the first constructor passes a caller-chosen colour to RouteMapItem, while the
 * search constructor has no line, so drawOn shows only a marker with type "metro".
 */
package aa;

import com.carto.core.MapPos;

import org.locationtech.jts.geom.Geometry;

/**
 * A metro line in its own colour, at one of its stations.
 */
public class ExtraMapItem extends RouteMapItem {
    public ExtraMapItem(int id, Geometry point, Geometry line, String name, String description, String type, String category, int color) {
        super(id, point, line, name, description, type, category, color);
    }

    /**
     * A metro line found by the search, at its position.
     */
    public ExtraMapItem(int id, MapPos position, String name, String description) {
        super(id, position, name, description, "metro", "METRO");
    }
}
