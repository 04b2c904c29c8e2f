/*
 * A serializable map item that carries an id, position, labels and a type, plus optional extras
 * (zoom, distance, score, geometry) set after construction. The plain constructor serves stations
 * and search hits. The stored-place constructor chains to it, fixes the category to "POI" and
 * replaces the sort key. drawOn turns the item into a Carto marker whose metadata the layer's
 * click handler reads back, and subclasses override it to add line geometry.
 */
package aa;

import android.app.Activity;

import ba.VectorElementListener;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.vectorelements.Marker;

import graphics.ImageUtils;

import icons.IconUtil;

import java.io.Serializable;

import org.locationtech.jts.geom.Geometry;
import org.zenvevex.neshan.map.tools.GeoType;

import utils.BitmapUtils;

/**
 * An item on the map: a stored point, a station or a transit line. Its type picks the sheet that
 * shows it and its icon.
 */
public class BusStationRequest implements Serializable {
    private final int id;
    private final MapPos position;
    private final String name;
    private final String description;
    private final String type;
    private final String category;
    /**
     * The zoom to show the item at; 0 when the item has none.
     */
    private float zoom;
    private GeoType geoType;
    private Geometry geometry;
    private String style;
    /**
     * The text the item is sorted by in lists: its name, or "" when it has none.
     */
    private String key;
    private double distance;
    private int opacity;
    private int layerId;
    private boolean transparent;
    /**
     * How well the item matched a search; 0 when it did not come from one.
     */
    private float score;

    public BusStationRequest(int id, MapPos position, String name, String description, String type, String category) {
        this.id = id;
        this.position = position;
        this.name = name;
        this.description = description;
        this.type = type;
        this.category = category;
        // Defaults the sort key to the name; the stored-place constructor overwrites it right
        // after chaining here.
        this.key = name;
    }

    /**
     * A stored place: its layer's table is its type.
     */
    public BusStationRequest(int id, MapPos position, GeoType geoType, Geometry geometry, String style, String key, String description, String type, String name) {
        // The category is fixed to "POI", which is what later makes drawOn tag the marker as
        // "point".
        this(id, position, name, description, type, "POI");
        this.geoType = geoType;
        this.geometry = geometry;
        this.style = style;
        // Set after the chained call, so a stored place sorts by its own key even when it differs
        // from name.
        this.key = key;
    }

    public int getId() {
        return id;
    }

    /**
     * A line item is shown by its own id.
     */
    public int getLineId() {
        return id;
    }

    public MapPos getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public String getKey() {
        return key;
    }

    /**
     * The distance from the place searched around, in metres.
     */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    /**
     * A transparent place is shown with a warning.
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public boolean hasTransparencyWarning() {
        return transparent;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    /**
     * The item carries what its sheet shows: its position and name.
     */
    public boolean isComplete() {
        // Only position and name are checked; description, type and category may still be null.
        return position != null && name != null;
    }

    /**
     * An item without a category is not part of the map data.
     */
    public boolean isCustom() {
        // Null and an empty string are treated alike.
        return category == null || category.isEmpty();
    }

    /**
     * Adds the item's marker, with its id and type for the layer's click handler, which opens a
     * stored place by the type "point".
     */
    public void drawOn(Activity activity, VectorElementListener layer) {
        MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
        // The icon is looked up by the item's type, drawn to a bitmap and converted to a Carto
        // bitmap.
        styleBuilder.setBitmap(BitmapUtils.toCartoBitmap(ImageUtils.drawableToBitmap(IconUtil.getIcon(activity, type))));
        styleBuilder.setSize(24);
        Marker marker = new Marker(position, styleBuilder.buildStyle());
        // The id is stored as text, so the click handler has to parse it back to a number.
        marker.setMetaDataElement("id", new Variant(String.valueOf(id)));
        // For example, category "POI" with type "cafe" gives "point", while category "METRO" with
        // type "metro" keeps "metro"; a null category never equals "POI", so the type is used.
        marker.setMetaDataElement("type", new Variant("POI".equals(category) ? "point" : type));
        layer.add(marker);
    }
}
