/*
 * Offers a two-choice sound setting for the navigator, stored through NavigatorDataSaverHandler,
 * and refreshes the open NavigatorFragment's icon once a choice is made.
 */
package p9;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.bottomsheet2.NavigatorFragment;

import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.yazd.R;

/**
 * Turns the navigator's sound on or off; the navigator's sound button shows the choice.
 */
public class SoundSettingsDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        NavigatorDataSaverHandler dataSaver = new NavigatorDataSaverHandler(getActivity());
        // Choice 0 means sound on and 1 off; the checked item starts from the stored setting.
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.sound).setSingleChoiceItems(R.array.sound_choices, dataSaver.isActiveSound() ? 0 : 1, (dialog, which) -> {
            dataSaver.setActiveSound(which == 0);
            // The navigator is looked up by its class name as tag; when it is not shown, only the
            // stored setting changes.
            NavigatorFragment navigator = (NavigatorFragment) getFragmentManager().findFragmentByTag(NavigatorFragment.class.getName());
            if (navigator != null)
                navigator.updateSoundIcon();
            dialog.dismiss();
        }).create();
    }
}
