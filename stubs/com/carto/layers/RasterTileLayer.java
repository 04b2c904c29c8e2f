/* Stand-in for the Carto mobile map SDK (not served): a layer of image tiles. */
package com.carto.layers;

import com.carto.datasources.HTTPTileDataSource;

public class RasterTileLayer extends Layer {
    private final HTTPTileDataSource dataSource;

    public RasterTileLayer(HTTPTileDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public HTTPTileDataSource getDataSource() {
        return dataSource;
    }
}
