/* Stand-in for the Carto mobile map SDK (not served): a dot drawn at one position. */
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.styles.PointStyle;

public class Point extends VectorElement {
    public Point(MapPos pos, PointStyle style) {
        super(single(pos), style);
    }

    public void setPos(MapPos pos) {
        getGeometry().getPoses().set(0, pos);
    }

    public PointStyle getStyle() {
        return (PointStyle) style;
    }

    public void setStyle(PointStyle style) {
        this.style = style;
    }
}
