package org.zenvevex.neshan.tools.guide.availableGuides;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;
import org.zenvevex.neshan.yazd.R;

import guidelisteners.GuideStateListener;
import guidelisteners.GuideStepListener;

import guidetargets.GuideStepTarget;

public class FloatRoutingFragmentGuide extends GuideClass {

    public enum CURRENT_STEP {
        FIRST_STEP_DONE, BOTH_DONE
    }

    private Fragment fragment;
    private String firstStepGuideKey;

    public FloatRoutingFragmentGuide(Fragment fragment) {
        super(fragment);

        this.fragment = fragment;

        // Without a fragment, getContext() or getActivity(), the constructor returns with no guide
        // model and no steps set.
        if (fragment == null || fragment.getContext() == null || fragment.getActivity() == null)
            return;

        // The listener casts getActivity() to MainActivity2, so this guide only works for fragments
        // hosted by that activity.
        setGuideModel(new GuideModel().setClassName(RoutingFloatFragment.class.getName()).setDelay(500).setChangeListener(new GuideStateListener() {
            @Override
            public void onStarted() {
                ((MainActivity2) fragment.getActivity()).guideRunning = true;
            }

            @Override
            public void onEnded() {
                // This clears every entry in the shared RUNNING_GUIDES, not only this guide's.
                Guide.RUNNING_GUIDES.clear();
                ((MainActivity2) fragment.getActivity()).guideRunning = false;
            }
        }));

        // A separate shown-once key for the first stage, e.g. "<RoutingFloatFragment class
        // name>.FIRST_STEP_DONE", so the two stages are tracked apart.
        firstStepGuideKey = getGuideModel().getClassName() + "." + CURRENT_STEP.FIRST_STEP_DONE.name();

        if (!Guide.showedGuideOnce(fragment.getContext(), firstStepGuideKey)) {

            //first step not shown before: show guide for the routing type button
            getGuideSteps().add(new GuideStepModel(R.id.ibSelectRoutingType, "\u0646\u0648\u0639 \u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc", "\u0628\u0627 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0627\u06cc\u0646 \u0627\u0628\u0632\u0627\u0631 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0646\u0648\u0639 \u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc \u0631\u0627 \u062a\u0639\u06cc\u06cc\u0646 \u06a9\u0646\u06cc\u062f", GuideStepModel.SHAPE_TYPE.Circle, 35.0F).setOnChangeListener(new GuideStepListener<GuideStepTarget>() {
                @Override
                public void onStarted(GuideStepTarget model) {
                }

                @Override
                public void onEnded(GuideStepTarget model) {
                    // The first stage is marked before polling starts, so the next construction
                    // takes the else branch.
                    Guide.setShowedGuideOnce(fragment.getContext(), firstStepGuideKey);

                    waitForFirstRoutingResult();
                }
            }));

        } else {
            //first step has been done before, so show the routing status guide once a routing result exists

            if (hasRoutingResult()) {
                // The second stage is recorded under the plain class name, distinct from
                // firstStepGuideKey.
                getGuideSteps().add(new GuideStepModel(R.id.rlRoutingStatus, "\u0646\u062a\u0627\u06cc\u062c \u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc",
                        "\u0628\u0627 \u06a9\u0644\u06cc\u06a9 \u0628\u0631\u0631\u0648\u06cc \u0627\u06cc\u0646 \u0646\u0648\u0627\u0631 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u062c\u0632\u0626\u06cc\u0627\u062a \u0647\u0631 \u0645\u0633\u06cc\u0631 \u0631\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0646\u06cc\u062f\n" +
                                "\u06af\u0632\u06cc\u0646\u0647 > (\u062f\u0631 \u0635\u0648\u0631\u062a \u0648\u062c\u0648\u062f \u0686\u0646\u062f \u0645\u0633\u06cc\u0631 \u0627\u06cc\u0646 \u06af\u0632\u06cc\u0646\u0647 \u0646\u0645\u0627\u06cc\u0634 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f) \u062c\u0647\u062a \u0645\u0634\u0627\u0647\u062f\u0647 \u0633\u0627\u06cc\u0631 \u0645\u0633\u06cc\u0631\u200c\u0647\u0627 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f.",
                        GuideStepModel.SHAPE_TYPE.RoundedRectangle).setOnChangeListener(new GuideStepListener<GuideStepTarget>() {
                    @Override
                    public void onStarted(GuideStepTarget model) {
                    }

                    @Override
                    public void onEnded(GuideStepTarget model) {
                        Guide.setShowedGuideOnce(fragment.getContext(), getGuideModel().getClassName());
                    }
                }));
            } else {
                // No result yet, so no step is added and this instance has an empty step list;
                // polling supplies the later retry.
                waitForFirstRoutingResult();
            }
        }
    }

    /**
     * A null result and a result with zero routes both count as no result. The cast throws if the
     * fragment is not a RoutingFloatFragment.
     */
    private boolean hasRoutingResult() {
        return ((RoutingFloatFragment) fragment).routingResult != null
                && ((RoutingFloatFragment) fragment).routingResult.getRoutes().size() != 0;
    }

    /**
     * Each call schedules one check on the current thread's looper and reschedules itself, so
     * calling it twice starts two independent chains.
     */
    private void waitForFirstRoutingResult() {
        // poll every 500ms while the fragment is visible until a routing result arrives
        new Handler().postDelayed(() -> {

            // The chain ends for good when the fragment is null or isVisible() is false. It is not
            // restarted later.
            if (fragment == null || !fragment.isVisible())
                return;

            // Once routes exist, the fragment is handed back to Guide.checkForHandlingGuide and
            // polling stops.
            if (hasRoutingResult())
                Guide.getInstance().checkForHandlingGuide(fragment);
            else
                waitForFirstRoutingResult();

        }, 500L);
    }
}
