/* Stand-in for the Carto mobile map SDK (not served): builds a point style. */
package com.carto.styles;

public class PointStyleBuilder extends StyleBuilder {
    public PointStyle buildStyle() {
        return new PointStyle(color);
    }
}
