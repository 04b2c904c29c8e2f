/*
 * Stores two map switches, zoom buttons and tilt bar, as booleans in the private "NESHAN"
 * preferences. Other screens call the static readers, which return true for a key that was never
 * written. The screen sets each switch from the stored value and writes every change back at once,
 * so it needs no separate save step.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import org.zenvevex.neshan.yazd.R;

/**
 * The settings screen: whether the map shows its zoom buttons and its tilt bar.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String ZOOM_BUTTONS = "zoom_buttons";
    private static final String TILT = "tilt";

    public static boolean isZoomButtonsEnabled(Context context) {
        return preferences(context).getBoolean(ZOOM_BUTTONS, true);
    }

    public static boolean isTiltEnabled(Context context) {
        return preferences(context).getBoolean(TILT, true);
    }

    /**
     * Both the readers and the listeners use this file, so a value written here is what the map
     * screens read.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bind(findViewById(R.id.swZoomButtons), ZOOM_BUTTONS, isZoomButtonsEnabled(this));
        bind(findViewById(R.id.swTilt), TILT, isTiltEnabled(this));
    }

    private void bind(CompoundButton view, String key, boolean checked) {
        view.setChecked(checked);
        // The listener is attached after setChecked, so setting the initial state does not write
        // it back; apply() stores the new value asynchronously.
        view.setOnCheckedChangeListener((button, isChecked) -> preferences(this).edit().putBoolean(key, isChecked).apply());
    }
}
