/* Stand-in for the Carto mobile map SDK (not served): a filled area inside the given positions. */
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.styles.PolygonStyle;

public class Polygon extends VectorElement {
    public Polygon(MapPosVector poses, PolygonStyle style) {
        super(poses, style);
    }

    public PolygonStyle getStyle() {
        return (PolygonStyle) style;
    }

    public void setStyle(PolygonStyle style) {
        this.style = style;
    }
}
