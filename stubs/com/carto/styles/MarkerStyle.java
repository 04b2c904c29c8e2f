/* Stand-in for the Carto mobile map SDK (not served): the style of a marker. */
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

public class MarkerStyle extends Style {
    private final Bitmap bitmap;
    private final float size;
    private final boolean hideIfOverlapped;

    MarkerStyle(Color color, Bitmap bitmap, float size, boolean hideIfOverlapped) {
        super(color);
        this.bitmap = bitmap;
        this.size = size;
        this.hideIfOverlapped = hideIfOverlapped;
    }
}
