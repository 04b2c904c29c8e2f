/* Stand-in for the Carto mobile map SDK (not served): a line through the given positions. */
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.styles.LineStyle;

public class Line extends VectorElement {
    public Line(MapPosVector poses, LineStyle style) {
        super(poses, style);
    }

    public MapPosVector getPoses() {
        return getGeometry().getPoses();
    }

    public LineStyle getStyle() {
        return (LineStyle) style;
    }

    public void setStyle(LineStyle style) {
        this.style = style;
    }
}
