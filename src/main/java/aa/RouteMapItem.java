/*
 * A map item that may carry a line geometry and a colour besides the marker inherited from
 * BusStationRequest. Constructors either take a point geometry, reduced to a MapPos through its
 * centroid, or take a ready position with no line. drawOn draws the line first when there is one,
 * then the marker only when a position exists.
 */
package aa;

import android.app.Activity;

import ba.VectorElementListener;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.graphics.Color;
import com.carto.styles.LineStyleBuilder;
import com.carto.vectorelements.Line;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * A transit line on the map, such as a taxi route: its line in its colour, and the marker of a
 * stop on it when it has one (its position).
 */
public class RouteMapItem extends BusStationRequest {
    private final Geometry line;
    private final int color;
    /**
     * The layer the item is shown on.
     */
    private VectorElementListener layer;

    public RouteMapItem(int id, Geometry line, String name, String description, String type, String category) {
        // No point is given, so the position is null and drawOn draws only the line.
        this(id, null, line, name, description, type, category, 0xfff9a825);
    }

    protected RouteMapItem(int id, Geometry point, Geometry line, String name, String description, String type, String category, int color) {
        // toMapPos is static because it must run inside the super call, before the instance
        // exists.
        super(id, toMapPos(point), name, description, type, category);
        this.line = line;
        this.color = color;
    }

    protected RouteMapItem(int id, MapPos position, String name, String description, String type, String category) {
        super(id, position, name, description, type, category);
        // With no line, drawOn skips the line branch, so the colour 0 is never used.
        line = null;
        color = 0;
    }

    private static MapPos toMapPos(Geometry point) {
        if (point == null)
            return null;
        // A point's centroid is the point itself; for other shapes their centroid becomes the
        // marker position.
        Point center = point.getCentroid();
        return new MapPos(center.getX(), center.getY());
    }

    public void setLayer(VectorElementListener layer) {
        this.layer = layer;
    }

    @Override
    public void drawOn(Activity activity, VectorElementListener layer) {
        if (line != null) {
            MapPosVector poses = new MapPosVector();
            // Each JTS coordinate becomes a MapPos with the same x and y.
            for (Coordinate coordinate : line.getCoordinates())
                poses.add(new MapPos(coordinate.x, coordinate.y));
            LineStyleBuilder styleBuilder = new LineStyleBuilder();
            styleBuilder.setColor(new Color(color));
            styleBuilder.setWidth(4);
            layer.add(new Line(poses, styleBuilder.buildStyle()));
        }
        if (getPosition() != null)
            super.drawOn(activity, layer);
    }
}
