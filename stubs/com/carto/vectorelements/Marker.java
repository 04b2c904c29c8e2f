/* Stand-in for the Carto mobile map SDK (not served): a bitmap drawn at one position. */
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.styles.MarkerStyle;

public class Marker extends VectorElement {
    public Marker(MapPos pos, MarkerStyle style) {
        super(single(pos), style);
    }

    public MarkerStyle getStyle() {
        return (MarkerStyle) style;
    }

    public void setStyle(MarkerStyle style) {
        this.style = style;
    }
}
