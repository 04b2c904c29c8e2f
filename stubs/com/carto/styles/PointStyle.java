/* Stand-in for the Carto mobile map SDK (not served): the style of a point, a colour or a bitmap. */
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

public class PointStyle extends Style {
    private final Bitmap bitmap;
    private final float size;

    PointStyle(Color color, Bitmap bitmap, float size) {
        super(color);
        this.bitmap = bitmap;
        this.size = size;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
