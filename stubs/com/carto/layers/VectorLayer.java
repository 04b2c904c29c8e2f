/* Stand-in for the Carto mobile map SDK (not served): a layer showing a vector data source. */
package com.carto.layers;

import com.carto.core.MapRange;
import com.carto.datasources.LocalVectorDataSource;

public class VectorLayer extends Layer {
    private final LocalVectorDataSource dataSource;
    private VectorElementEventListener listener;

    public VectorLayer(LocalVectorDataSource dataSource) {
        this.dataSource = dataSource;
    }

    private MapRange visibleZoomRange = new MapRange(0, 24);

    public MapRange getVisibleZoomRange() {
        return visibleZoomRange;
    }

    public void setVisibleZoomRange(MapRange visibleZoomRange) {
        this.visibleZoomRange = visibleZoomRange;
    }

    public LocalVectorDataSource getDataSource() {
        return dataSource;
    }

    public VectorElementEventListener getVectorElementEventListener() {
        return listener;
    }

    /**
     * Only stored: this stub never calls it, while Carto calls it on clicks on the layer's
     * elements.
     */
    public void setVectorElementEventListener(VectorElementEventListener listener) {
        this.listener = listener;
    }
}
