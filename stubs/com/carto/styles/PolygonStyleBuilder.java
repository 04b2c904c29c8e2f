/* Stand-in for the Carto mobile map SDK (not served): builds a polygon style. */
package com.carto.styles;

public class PolygonStyleBuilder extends StyleBuilder {
    public PolygonStyle buildStyle() {
        return new PolygonStyle(color);
    }
}
