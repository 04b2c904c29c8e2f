/*
 * Base for a screen guide, holding its model and the ordered step list that Guide walks by index.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide of one screen: its model and its steps, in order.
 */
public abstract class GuideClass {
    private final List<GuideStepModel> guideSteps = new ArrayList<>();
    private GuideModel guideModel;

    /**
     * Neither constructor keeps anything of its argument.
     */
    public GuideClass(Fragment fragment) {
    }

    public GuideClass(Activity activity) {
    }

    public void setGuideModel(GuideModel guideModel) {
        this.guideModel = guideModel;
    }

    /**
     * Null until setGuideModel; Guide.show refuses to run a guide without a model.
     */
    public GuideModel getGuideModel() {
        return guideModel;
    }

    /**
     * Returns the list itself, not a copy, so steps are added by calling add on the result.
     */
    public List<GuideStepModel> getGuideSteps() {
        return guideSteps;
    }
}
