/*
 * Builds and shows a dialog whose message is the whole text read from a raw resource, with one
 * close button.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.zenvevex.neshan.yazd.R;

import utils.StringUtils;

/**
 * Shows what is new in this version, the text of res/raw/whats_new.
 */
public class WhatsNewLauncher {
    /**
     * A theme of 0 takes the default dialog theme; the dismiss listener may be null.
     */
    public static void show(Activity activity, int theme, DialogInterface.OnDismissListener onDismiss) {
        // The close button has no listener, so a tap just dismisses the dialog, which also calls
        // onDismiss.
        new AlertDialog.Builder(activity, theme).setTitle(R.string.whats_new)
                .setMessage(StringUtils.readRawResource(activity, R.raw.whats_new))
                .setPositiveButton(R.string.close, null).setOnDismissListener(onDismiss).show();
    }
}
