/* Stand-in for the Carto mobile map SDK (not served): the style of a balloon popup, with its left and right images. */
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

public class BalloonPopupStyle extends Style {
    private final Bitmap leftImage;
    private final Bitmap rightImage;

    BalloonPopupStyle(Color color, Bitmap leftImage, Bitmap rightImage) {
        super(color);
        this.leftImage = leftImage;
        this.rightImage = rightImage;
    }

    public Bitmap getLeftImage() {
        return leftImage;
    }

    public Bitmap getRightImage() {
        return rightImage;
    }
}
