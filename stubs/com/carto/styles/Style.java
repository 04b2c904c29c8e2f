/* Stand-in for the Carto mobile map SDK (not served): how an element is drawn. */
package com.carto.styles;

import com.carto.graphics.Color;

public class Style {
    private final Color color;

    Style(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
