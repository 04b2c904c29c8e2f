/* Stand-in for the Carto mobile map SDK (not served): map tiles at a URL template with {zoom}, {x} and {y}.
 * The stand-in renderer draws no tiles, so nothing loads them. */
package com.carto.datasources;

public class HTTPTileDataSource {
    private final int minZoom;
    private final int maxZoom;
    private final String baseURL;

    public HTTPTileDataSource(int minZoom, int maxZoom, String baseURL) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.baseURL = baseURL;
    }

    public String getBaseURL() {
        return baseURL;
    }
}
