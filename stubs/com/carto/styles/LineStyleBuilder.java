/* Stand-in for the Carto mobile map SDK (not served): builds a line style. */
package com.carto.styles;

public class LineStyleBuilder extends StyleBuilder {
    private float width = 1;

    public void setWidth(float width) {
        this.width = width;
    }

    public LineStyle buildStyle() {
        return new LineStyle(color, width);
    }
}
