/* Stand-in for the Carto mobile map SDK (not served): a label balloon at one position. */
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.styles.BalloonPopupStyle;

public class BalloonPopup extends VectorElement {
    private final String title;
    private final String description;

    public BalloonPopup(MapPos pos, BalloonPopupStyle style, String title, String description) {
        super(single(pos), style);
        this.title = title;
        this.description = description;
    }

    public BalloonPopupStyle getStyle() {
        return (BalloonPopupStyle) style;
    }
}
