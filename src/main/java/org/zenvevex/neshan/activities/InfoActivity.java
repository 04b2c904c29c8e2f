/*
 * Shows a plain TextView with the SCREEN extra on the first line and each other extra below it as
 * "key: value".
 */
package org.zenvevex.neshan.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.TreeSet;

/**
 * The screens the app opens from its sheets and menus (adding or editing a place, reports,
 * profiles): each shows its name and what it was handed.
 */
public class InfoActivity extends AppCompatActivity {
    public static final String SCREEN = "screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder(getIntent().getStringExtra(SCREEN));
        Bundle extras = getIntent().getExtras();
        // The TreeSet sorts the keys, so the lines come out alphabetically whatever order the
        // Bundle keeps them in.
        for (String key : new TreeSet<>(extras.keySet())) {
            if (!key.equals(SCREEN))
                text.append('\n').append(key).append(": ").append(extras.get(key));
        }
        TextView view = new TextView(this);
        view.setPadding(32, 32, 32, 32);
        view.setText(text);
        setContentView(view);
    }
}
