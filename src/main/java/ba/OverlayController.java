/*
 * Keeps the user's dot, accuracy circle and heading line as elements of the given layer's data
 * source and replaces them on each update. updateLocation redraws all three, while updateHeading
 * and updateZoom redraw only the line. position, heading and zoom are stored so that any update
 * can redraw the line from the latest values. No line is drawn before the first updateLocation.
 */
package ba;

import android.app.Activity;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.layers.VectorLayer;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;

import ra.MapLayerUtils;

/**
 * Draws the user in the location layer: a dot at the position, the accuracy circle, and a short
 * line toward the compass heading that keeps its length on the screen at every zoom.
 */
public class OverlayController {
    /**
     * Length of the heading line on screen; drawHeading converts it to map metres for the current
     * zoom.
     */
    private static final float HEADING_LENGTH_DP = 40;
    private final LocalVectorDataSource source;
    private final PointStyle userStyle;
    private final LineStyle headingStyle;
    private MapPos position;
    private float heading;
    private float zoom;
    /**
     * The elements currently in the source, kept so that each update removes exactly the one it
     * replaces.
     */
    private Point userPoint;
    private Polygon accuracyCircle;
    private Line headingLine;

    public OverlayController(Activity activity, VectorLayer layer) {
        source = layer.getDataSource();
        PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
        pointStyleBuilder.setColor(new Color(0xff1e88e5));
        userStyle = pointStyleBuilder.buildStyle();
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(0xff0d47a1));
        lineStyleBuilder.setWidth(3);
        headingStyle = lineStyleBuilder.buildStyle();
    }

    /**
     * With showAccuracy the accuracy circle, of accuracy metres, is drawn under the dot.
     */
    public void updateLocation(MapPos pos, float accuracy, float zoom, boolean showAccuracy) {
        position = pos;
        this.zoom = zoom;
        // The old circle is always removed and cleared, so calling with showAccuracy false leaves
        // no stale circle behind.
        remove(accuracyCircle);
        accuracyCircle = null;
        if (showAccuracy) {
            // Alpha 0x33 is 51/255, about 20% opacity. The radius is rounded to whole metres, so
            // an accuracy of 12.6 gives 13.
            accuracyCircle = MapLayerUtils.createPolygon(0x331e88e5, MapLayerUtils.createCircle(pos, Math.round(accuracy)));
            source.add(accuracyCircle);
        }
        remove(userPoint);
        userPoint = new Point(pos, userStyle);
        source.add(userPoint);
        drawHeading();
    }

    public void updateHeading(float heading) {
        this.heading = heading;
        drawHeading();
    }

    public void updateZoom(float zoom) {
        this.zoom = zoom;
        drawHeading();
    }

    private void drawHeading() {
        if (position == null)
            return;
        // Without a stored position (before the first updateLocation) nothing is drawn.
        remove(headingLine);
        // 256 dp show the whole world, 2 pi times the earth radius in Web Mercator metres, at zoom 0.
        double length = HEADING_LENGTH_DP * 2 * Math.PI * 6378137.0 / (256 * Math.pow(2, zoom));
        MapPosVector poses = new MapPosVector();
        poses.add(position);
        // Heading in degrees clockwise from north: sin gives the east offset and cos the north
        // offset. At 90° the end is at x + length with y unchanged.
        poses.add(new MapPos(position.getX() + length * Math.sin(Math.toRadians(heading)), position.getY() + length * Math.cos(Math.toRadians(heading))));
        headingLine = new Line(poses, headingStyle);
        source.add(headingLine);
    }

    /**
     * The null check lets the first update run before any element exists.
     */
    private void remove(VectorElement element) {
        if (element != null)
            source.remove(element);
    }
}
