/*
 * Pairs a step model with the RectF of its highlighted view; both fields are final and set only by
 * the constructor.
 */
package guidetargets;

import android.graphics.RectF;

import org.zenvevex.neshan.tools.guide.models.GuideStepModel;

/**
 * A step as it shows: its model and the screen bounds of the view it highlights.
 */
public class GuideStepTarget {
    public final GuideStepModel step;
    public final RectF bounds;

    public GuideStepTarget(GuideStepModel step, RectF bounds) {
        this.step = step;
        this.bounds = bounds;
    }
}
