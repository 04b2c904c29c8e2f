/* Stand-in for the Carto mobile map SDK (not served): builds a balloon popup style; the stand-in keeps the colour and the images. */
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

public class BalloonPopupStyleBuilder extends StyleBuilder {
    private Color strokeColor, leftColor, rightColor;
    private int strokeWidth, cornerRadius, triangleWidth, triangleHeight;
    private boolean causesOverlap;
    private BalloonPopupMargins leftMargins, rightMargins;
    private Bitmap leftImage, rightImage;

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setLeftColor(Color leftColor) {
        this.leftColor = leftColor;
    }

    public void setRightColor(Color rightColor) {
        this.rightColor = rightColor;
    }

    public void setCausesOverlap(boolean causesOverlap) {
        this.causesOverlap = causesOverlap;
    }

    public void setTriangleHeight(int triangleHeight) {
        this.triangleHeight = triangleHeight;
    }

    public void setTriangleWidth(int triangleWidth) {
        this.triangleWidth = triangleWidth;
    }

    public void setLeftMargins(BalloonPopupMargins leftMargins) {
        this.leftMargins = leftMargins;
    }

    public void setRightMargins(BalloonPopupMargins rightMargins) {
        this.rightMargins = rightMargins;
    }

    public void setLeftImage(Bitmap leftImage) {
        this.leftImage = leftImage;
    }

    public void setRightImage(Bitmap rightImage) {
        this.rightImage = rightImage;
    }

    /**
     * Uses only the colour and the two images; the stroke, corner, triangle, side colour, margin
     * and overlap settings are dropped, unlike Carto, which builds them into the style.
     */
    public BalloonPopupStyle buildStyle() {
        return new BalloonPopupStyle(color, leftImage, rightImage);
    }
}
