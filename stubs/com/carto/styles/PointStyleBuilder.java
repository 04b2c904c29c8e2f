/* Stand-in for the Carto mobile map SDK (not served): builds a point style. */
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class PointStyleBuilder extends StyleBuilder {
    private Bitmap bitmap;
    private float size = 20;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public PointStyle buildStyle() {
        return new PointStyle(color, bitmap, size);
    }
}
