/*
 * A single Robolectric run that starts the stub server and points the app's main and panorama URLs
 * at it. It then opens MainActivity2 on a 360×640 dp xhdpi screen, renders the window to a PNG and
 * lists the visible texts and described images. The server is stopped in finally, even when a step
 * throws.
 */
package org.zenvevex.neshan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import config.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.activities.MainActivity2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start command: opens the main screen with the stub server running, waits for the
 * connection check, saves target/screen.png and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        Settings.SERVER_URL = server.getUrl();
        Settings.PANORAMA_SERVER_URL = server.getUrl() + "panorama/";
        try {
            MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
            // One call advances the main looper by 6 s at once, unlike Screens.idle's 16 ms
            // frames.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, 720×1280 px for 360×640 dp at
            // xhdpi's factor of 2. The NATIVE graphics mode is what makes draw() produce real
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + file.getAbsolutePath());
            printTexts(root);
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown())
            return;
        // A TextView with empty text prints nothing. An ImageView prints only when it has a
        // content description, and then as a "Button" line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("Text: " + ((TextView) view).getText());
        else if (view instanceof ImageView && view.getContentDescription() != null)
            System.out.println("Button: " + view.getContentDescription());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
