package aa;

import android.app.Activity;

import ba.VectorElementListener;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.vectorelements.Marker;

import graphics.ImageUtils;

import icons.IconUtil;

import utils.BitmapUtils;

/**
 * An item on the map: a stored point, a station or a transit line. Its type picks the sheet that
 * shows it and its icon.
 */
public class BusStationRequest {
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

    public BusStationRequest(int id, MapPos position, String name, String description, String type, String category) {
        this.id = id;
        this.position = position;
        this.name = name;
        this.description = description;
        this.type = type;
        this.category = category;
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

    /**
     * An item without a category is not part of the map data.
     */
    public boolean isCustom() {
        return category == null || category.isEmpty();
    }

    /**
     * Adds the item's marker, with its id and type for the layer's click handler.
     */
    public void drawOn(Activity activity, VectorElementListener layer) {
        MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
        styleBuilder.setBitmap(BitmapUtils.toCartoBitmap(ImageUtils.drawableToBitmap(IconUtil.getIcon(activity, type))));
        styleBuilder.setSize(24);
        Marker marker = new Marker(position, styleBuilder.buildStyle());
        marker.setMetaDataElement("id", new Variant(String.valueOf(id)));
        marker.setMetaDataElement("type", new Variant(type));
        layer.add(marker);
    }
}
