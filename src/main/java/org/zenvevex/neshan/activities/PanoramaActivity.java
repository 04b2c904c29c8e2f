/*
 * Shows the position from the lat and lng extras as plain text, to six decimals each, in a padded
 * TextView that is built in code instead of from a layout.
 */
package org.zenvevex.neshan.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * The street view of a position, given as the extras lng and lat.
 */
public class PanoramaActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setPadding(32, 32, 32, 32);
        // Locale.US keeps a dot as the decimal separator on every device, and a missing extra
        // reads as 0.
        view.setText(String.format(Locale.US, "%.6f, %.6f", getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0)));
        setContentView(view);
    }
}
