/*
 * Each instance loads one realtime layer on a background thread started by its constructor, then
 * builds the map elements on the UI thread and adds them to itself one by one. Every element
 * carries id, join_id, style, icon and kind as metadata, while the item details go into the static
 * detailsById map shared by all layers. A tap reads the metadata and details back and calls the
 * matching MainActivity2 method on the UI thread.
 */
package layer;

import android.os.Bundle;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.Variant;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.yazd.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import app.lanverel.MetaEntry;
import ba.VectorElementListener;
import graphics.ImageUtils;
import icons.IconUtil;
import utils.BitmapUtils;

/**
 * A realtime layer of the server: its items (points, lines, areas) with their details. A tapped
 * item opens its sheet: cameras, road events, cultural events and messages their own, the others
 * the realtime item sheet.
 */
public class PoiDataSource extends VectorElementListener {
    /**
     * The details of the items loaded so far, by item id.
     */
    public static Map<String, List<MetaEntry>> detailsById = new HashMap<>();
    private final MainActivity2 activity;
    private final String layerName;

    /**
     * An item as the server gives it: a point, or the vertexes of a line or polygon, in map
     * projection metres.
     */
    public static class Item {
        String id;
        /**
         * camera, event, culture or message; other items have none.
         */
        String kind;
        long join_id;
        String type;
        String style;
        String icon;
        /**
         * Each entry is an x,y pair; a marker uses only the first.
         */
        double[][] coords;
        List<MetaEntry> details;
    }

    public PoiDataSource(MainActivity2 activity, String layerName) {
        this.activity = activity;
        this.layerName = layerName;
        new Thread(this::load).start();
    }

    private void load() {
        try {
            // execute blocks this background thread until the answer arrives; a null body, as for
            // an error response, adds nothing.
            List<Item> items = ApiClient.getService().getRealtimeItems(layerName).execute().body();
            // Elements are created and added on the UI thread, once the whole list has arrived.
            if (items != null)
                activity.runOnUiThread(() -> show(items));
        } catch (Exception e) {
            // Network and parse failures are only printed, and the layer stays empty.
            e.printStackTrace();
        }
    }

    private void show(List<Item> items) {
        // One marker style is built per load and used for every point; its bitmap is always the
        // plain marker, whatever the item's icon.
        MarkerStyleBuilder markerStyle = new MarkerStyleBuilder();
        markerStyle.setBitmap(BitmapUtils.toCartoBitmap(ImageUtils.drawableToBitmap(activity.getDrawable(R.drawable.ic_marker))));
        markerStyle.setSize(24);
        for (Item item : items) {
            MapPosVector poses = new MapPosVector();
            for (double[] coord : item.coords)
                poses.add(new MapPos(coord[0], coord[1]));
            VectorElement element;
            // Only "line" and "polygon" use the item's style colour; any other type, null
            // included, becomes a marker at the first coordinate.
            if ("line".equals(item.type))
                element = new Line(poses, IconUtil.lineStyle(item.style, false));
            else if ("polygon".equals(item.type))
                element = new Polygon(poses, IconUtil.polygonStyle(item.style, false));
            else
                element = new Marker(poses.get(0), markerStyle.buildStyle());
            element.setMetaDataElement("id", new Variant(item.id));
            // join_id is stored as decimal text, so 42 becomes "42".
            element.setMetaDataElement("join_id", new Variant(String.valueOf(item.join_id)));
            element.setMetaDataElement("style", new Variant(item.style));
            element.setMetaDataElement("icon", new Variant(item.icon));
            element.setMetaDataElement("kind", new Variant(item.kind));
            // A later item with the same id, from this or any other layer, replaces the stored
            // details.
            detailsById.put(item.id, item.details);
            add(element);
        }
    }

    @Override
    public boolean onElementClicked(VectorElement element) {
        // The geometry's centre is the position passed on, so lines and areas report their middle.
        MapPos pos = element.getGeometry().getCenterPos();
        String id = element.getMetaDataElement("id").getString();
        List<MetaEntry> details = detailsById.get(id);
        // Each known kind returns at once; any other kind falls through to the generic sheet
        // below.
        switch (element.getMetaDataElement("kind").getString()) {
            case "camera":
                // The camera id is the item id read as an int; parseInt throws
                // NumberFormatException for text that is not a number.
                activity.runOnUiThread(() -> activity.showCamera(Integer.parseInt(id), detail(details, "title"), pos));
                return true;
            case "event":
                // The icon name becomes a drawable id here, falling back to the plain marker.
                int icon = IconUtil.getIconId(activity, element.getMetaDataElement("icon").getString());
                activity.runOnUiThread(() -> activity.showEvent(detail(details, "title"), detail(details, "description"), icon, pos));
                return true;
            case "culture":
                activity.runOnUiThread(() -> activity.showCultureEvent(Integer.parseInt(id), pos, detail(details, "title"), detail(details, "description"),
                        detail(details, "unit"), detail(details, "date"), detail(details, "link")));
                return true;
            case "message":
                activity.runOnUiThread(() -> activity.showMessage(detail(details, "message")));
                return true;
        }
        Bundle bundle = new Bundle();
        // BST names the sheet that the bottom sheet shows; this one carries the layer name and
        // icon along with the id and position.
        bundle.putString("BST", "showOnlineRealtimePointDetail");
        bundle.putString("id", id);
        bundle.putString("layer_name", layerName);
        bundle.putString("icon", element.getMetaDataElement("icon").getString());
        bundle.putDouble("x", pos.getX());
        bundle.putDouble("y", pos.getY());
        activity.runOnUiThread(() -> activity.showSheet(bundle));
        return true;
    }

    /**
     * The value of the item's detail with the key, or "".
     */
    private static String detail(List<MetaEntry> details, String key) {
        // Returns the first entry with the key, so a repeated key gives its earlier value.
        for (MetaEntry entry : details)
            if (key.equals(entry.getKey()))
                return entry.getValue();
        return "";
    }
}
