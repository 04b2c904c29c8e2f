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
 * item opens its sheet.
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
        long join_id;
        String type;
        String style;
        String icon;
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
            List<Item> items = ApiClient.getInstance().getRealtimeItems(layerName).execute().body();
            if (items != null)
                activity.runOnUiThread(() -> show(items));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void show(List<Item> items) {
        MarkerStyleBuilder markerStyle = new MarkerStyleBuilder();
        markerStyle.setBitmap(BitmapUtils.toCartoBitmap(ImageUtils.drawableToBitmap(activity.getDrawable(R.drawable.ic_marker))));
        markerStyle.setSize(24);
        for (Item item : items) {
            MapPosVector poses = new MapPosVector();
            for (double[] coord : item.coords)
                poses.add(new MapPos(coord[0], coord[1]));
            VectorElement element;
            if ("line".equals(item.type))
                element = new Line(poses, IconUtil.lineStyle(item.style, false));
            else if ("polygon".equals(item.type))
                element = new Polygon(poses, IconUtil.polygonStyle(item.style, false));
            else
                element = new Marker(poses.get(0), markerStyle.buildStyle());
            element.setMetaDataElement("id", new Variant(item.id));
            element.setMetaDataElement("join_id", new Variant(String.valueOf(item.join_id)));
            element.setMetaDataElement("style", new Variant(item.style));
            element.setMetaDataElement("icon", new Variant(item.icon));
            detailsById.put(item.id, item.details);
            add(element);
        }
    }

    @Override
    public boolean onElementClicked(VectorElement element) {
        MapPos pos = element.getGeometry().getCenterPos();
        Bundle bundle = new Bundle();
        bundle.putString("BST", "showOnlineRealtimePointDetail");
        bundle.putString("id", element.getMetaDataElement("id").getString());
        bundle.putString("layer_name", layerName);
        bundle.putString("icon", element.getMetaDataElement("icon").getString());
        bundle.putDouble("x", pos.getX());
        bundle.putDouble("y", pos.getY());
        activity.runOnUiThread(() -> activity.showSheet(bundle));
        return true;
    }
}
