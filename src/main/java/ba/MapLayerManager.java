/*
 * Records vector layers by name in insertion order, independently of any map view. addLayer and
 * removeLayer update the record, and the attached view only when one exists. attach stacks every
 * recorded layer onto the view in that order, so the first one added ends up lowest. resume and
 * pause forward lifecycle calls to the attached view when there is one.
 */
package ba;

import com.carto.core.MapBounds;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;

import org.zenvevex.carto.map.android.view.MapView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named vector layers of the map. They outlive the map view: attach shows them all on the
 * given view, above what it already has.
 */
public class MapLayerManager {
    /**
     * LinkedHashMap keeps insertion order. Replacing a name removes the entry and puts it back, so
     * that layer moves to the top on the next attach.
     */
    private final Map<String, VectorLayer> layers = new LinkedHashMap<>();
    private MapView mapView;

    public void attach(MapView mapView) {
        this.mapView = mapView;
        for (VectorLayer layer : layers.values()) {
            // Removing first keeps a layer from being added twice when attach is called again with
            // the same view.
            mapView.getLayers().remove(layer);
            mapView.getHelper().addLayer(layer);
        }
    }

    public void resume() {
        if (mapView != null)
            mapView.onResume();
    }

    public void pause() {
        if (mapView != null)
            mapView.onPause();
    }

    /**
     * Shows the source on top under the name, in place of a layer of that name. With focus the
     * camera fits the source's elements.
     */
    public void addLayer(LocalVectorDataSource source, String name, boolean focus) {
        // The old layer of this name leaves the map, but its data source is not deleted.
        removeLayer(name, false);
        VectorLayer layer = new VectorLayer(source);
        layers.put(name, layer);
        // Without a view the layer is only recorded and appears on the next attach; focus is not
        // applied in that case.
        if (mapView == null)
            return;
        mapView.getHelper().addLayer(layer);
        MapBounds extent = source.getDataExtent();
        // An empty source's extent has infinite coordinates, which this check skips; otherwise the
        // camera fits the extent to the whole view.
        if (focus && !Double.isInfinite(extent.getMin().getX()))
            mapView.moveToFitBounds(extent, new ScreenBounds(new ScreenPos(0, 0), new ScreenPos(mapView.getWidth(), mapView.getHeight())), false, 0.5f);
    }

    /**
     * With deleteSource the layer's data source is freed as well.
     */
    public void removeLayer(String name, boolean deleteSource) {
        // An unknown name returns quietly.
        VectorLayer layer = layers.remove(name);
        if (layer == null)
            return;
        if (mapView != null)
            mapView.getLayers().remove(layer);
        // Once deleted, the data source must not be added to a layer again.
        if (deleteSource)
            layer.getDataSource().delete();
    }

    public VectorLayer findLayer(String name) {
        return layers.get(name);
    }

    public boolean hasLayer(String name) {
        return layers.containsKey(name);
    }
}
