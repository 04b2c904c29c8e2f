/* Stand-in for the Carto mobile map SDK (not served): the style of a polygon. */
package com.carto.styles;

import com.carto.graphics.Color;

public class PolygonStyle extends Style {
    PolygonStyle(Color color) {
        super(color);
    }
}
