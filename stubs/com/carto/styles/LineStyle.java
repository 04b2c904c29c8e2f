/* Stand-in for the Carto mobile map SDK (not served): the style of a line. */
package com.carto.styles;

import com.carto.graphics.Color;

public class LineStyle extends Style {
    private final float width;

    LineStyle(Color color, float width) {
        super(color);
        this.width = width;
    }

    public float getWidth() {
        return width;
    }
}
