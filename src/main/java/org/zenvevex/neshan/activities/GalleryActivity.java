/*
 * Builds its screen in code: a vertical LinearLayout inside a ScrollView, with one full-width
 * image 600 pixels high per id. Each image is loaded by ImageLoader from Settings.SERVER_URL plus
 * app/Image/<id>/getImage.
 */
package org.zenvevex.neshan.activities;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import config.Settings;
import utils.ImageLoader;

/**
 * The images of a place, by the ids in the extra "lists". isOpen is true while it shows.
 */
public class GalleryActivity extends AppCompatActivity {
    public static boolean isOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOpen = true;
        LinearLayout images = new LinearLayout(this);
        images.setOrientation(LinearLayout.VERTICAL);
        for (int id : getIntent().getIntegerArrayListExtra("lists")) {
            ImageView image = new ImageView(this);
            images.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600));
            ImageLoader.with(this).load(Settings.SERVER_URL + "app/Image/" + id + "/getImage").into(image);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(images);
        setContentView(scroll);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only in onDestroy, so a gallery that is merely stopped still counts as open.
        isOpen = false;
    }
}
