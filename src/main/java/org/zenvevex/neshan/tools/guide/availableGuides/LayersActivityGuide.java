/*
 * Sets up the guide for LayersActivity as a single highlighted step on the search-word field. The
 * state listener casts the activity to LayersActivity and sets its guideRunning flag while the
 * guide runs. When the guide ends, it clears Guide.RUNNING_GUIDES, resets the flag and records the
 * guide as shown under LayersActivity's class name.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.app.Activity;

import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;
import org.zenvevex.neshan.yazd.R;

import guidelisteners.GuideStateListener;

public class LayersActivityGuide extends GuideClass {

    public LayersActivityGuide(Activity activity) {
        super(activity);

        setGuideModel(new GuideModel().setClassName(LayersActivity.class.getName()).setDelay(500).setChangeListener(new GuideStateListener() {
            @Override
            public void onStarted() {
                ((LayersActivity) activity).guideRunning = true;
            }

            @Override
            public void onEnded() {
                // This clears every entry in RUNNING_GUIDES, not only this guide's.
                Guide.RUNNING_GUIDES.clear();
                ((LayersActivity) activity).guideRunning = false;
                // The shown flag is recorded only when the guide ends.
                Guide.setShowedGuideOnce(activity, getGuideModel().getClassName());
            }
        }));

        getGuideSteps().add(new GuideStepModel(R.id.etSearchWord, "\u062c\u0633\u062a\u200c\u0648\u200c\u062c\u0648", "\u062f\u0631 \u0627\u06cc\u0646 \u0642\u0633\u0645\u062a \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0628\u06cc\u0646 \u0644\u0627\u06cc\u0647 \u0647\u0627\u06cc \u0622\u0641\u0644\u0627\u06cc\u0646 \u062c\u0633\u062a\u200c\u0648\u200c\u062c\u0648 \u06a9\u0646\u06cc\u062f", GuideStepModel.SHAPE_TYPE.RoundedRectangle));
    }
}
