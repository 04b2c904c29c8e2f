/*
 * Fixed description of one guide step, plus an optional listener set through a chained setter.
 */
package org.zenvevex.neshan.tools.guide.models;

import guidelisteners.GuideStepListener;
import guidetargets.GuideStepTarget;

/**
 * A step of a guide: the view it highlights, in a circle of the radius (dp) or a rounded
 * rectangle around it, with a title and a description.
 */
public class GuideStepModel {
    public enum SHAPE_TYPE {
        Circle, RoundedRectangle
    }

    public final int viewId;
    public final String title;
    public final String description;
    public final SHAPE_TYPE shape;
    /**
     * Circle radius or corner radius, in dp; Overlay converts it when drawing.
     */
    public final float radius;
    /**
     * Called with the step's target when the step is shown and again when it is tapped past;
     * skipped steps call neither.
     */
    private GuideStepListener<GuideStepTarget> onChangeListener;

    public GuideStepModel(int viewId, String title, String description, SHAPE_TYPE shape, float radius) {
        this.viewId = viewId;
        this.title = title;
        this.description = description;
        this.shape = shape;
        this.radius = radius;
    }

    public GuideStepModel(int viewId, String title, String description, SHAPE_TYPE shape) {
        // Defaults to a radius of 8 dp.
        this(viewId, title, description, shape, 8);
    }

    public GuideStepModel setOnChangeListener(GuideStepListener<GuideStepTarget> onChangeListener) {
        this.onChangeListener = onChangeListener;
        return this;
    }

    public GuideStepListener<GuideStepTarget> getOnChangeListener() {
        return onChangeListener;
    }
}
