/*
 * Sets up the first-use guide for the search float fragment, with two highlighted steps: the
 * search field, then the additional-option view. Before any step runs, it turns search off on the
 * fragment and asks for the soft keyboard to stay hidden. The state listener flags the host
 * MainActivity2 as running a guide. When the guide ends, it clears Guide.RUNNING_GUIDES, turns
 * search back on, resets the flag and records the guide as shown.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFloatFragment;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;
import org.zenvevex.neshan.yazd.R;

import guidelisteners.GuideStateListener;

public class FloatSearchFragmentGuide extends GuideClass {

    public FloatSearchFragmentGuide(Fragment fragment) {
        super(fragment);

        // With no fragment, context or activity, the constructor returns before any guide model or
        // step is set.
        if (fragment == null || fragment.getContext() == null || fragment.getActivity() == null)
            return;

        // The cast assumes whatever is stored under the tag "routing" is a RoutingFloatFragment; a
        // null result is handled in the check below.
        RoutingFloatFragment routingFragment = (RoutingFloatFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag("routing");

        // The guide is skipped when the routing fragment reports isVisible() or isAdded(). Search and the
        // keyboard mode are then left untouched.
        if (routingFragment != null && (routingFragment.isVisible() || routingFragment.isAdded())) {
            return;
        }

        ((SearchFloatFragment) fragment).searchEnabled = false;

        // From here until onEnded runs, the fragment's searchEnabled stays false.
        fragment.getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setGuideModel(new GuideModel().setClassName(SearchFloatFragment.class.getName()).setDelay(500).setChangeListener(new GuideStateListener() {
            @Override
            public void onStarted() {
                ((MainActivity2) fragment.getActivity()).guideRunning = true;
            }

            @Override
            public void onEnded() {
                // This clears every entry in RUNNING_GUIDES, not only this guide's.
                Guide.RUNNING_GUIDES.clear();
                ((SearchFloatFragment) fragment).searchEnabled = true;
                ((MainActivity2) fragment.getActivity()).guideRunning = false;
                // The shown flag is keyed by SearchFloatFragment's class name and is written only
                // once the whole guide ends.
                Guide.setShowedGuideOnce(fragment.getContext(), getGuideModel().getClassName());
            }
        }));

        getGuideSteps().add(new GuideStepModel(R.id.vSearchField, "\u06a9\u0644\u06cc\u062f\u200c\u0648\u0627\u0698\u0647 \u062c\u0633\u062a\u200c\u0648\u200c\u062c\u0648", "\u062f\u0631 \u0627\u06cc\u0646 \u0642\u0633\u0645\u062a \u0639\u0646\u0648\u0627\u0646 \u0645\u06a9\u0627\u0646 \u06cc\u0627 \u0645\u0639\u0628\u0631 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", GuideStepModel.SHAPE_TYPE.RoundedRectangle));
        // Steps run in the order they are added, so this one follows the search-field step.
        getGuideSteps().add(new GuideStepModel(R.id.vAdditionalOption, "\u0641\u06cc\u0644\u062a\u0631 \u0646\u062a\u0627\u06cc\u062c", "\u0628\u0627 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0627\u06cc\u0646 \u0641\u06cc\u0644\u062a\u0631\u0647\u0627\u060c \u0646\u062a\u0627\u06cc\u062c \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u062e\u0648\u062f \u0631\u0627 \u0633\u0631\u06cc\u0639\u200c\u062a\u0631 \u067e\u06cc\u062f\u0627 \u06a9\u0646\u06cc\u062f", GuideStepModel.SHAPE_TYPE.RoundedRectangle));
    }
}
