/* Stand-in for the Carto mobile map SDK (not served): the style of a point. */
package com.carto.styles;

import com.carto.graphics.Color;

public class PointStyle extends Style {
    PointStyle(Color color) {
        super(color);
    }
}
