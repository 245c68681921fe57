/*
 * Renders one screen for inspection: the class is found by simple name in this package and started
 * through ScreensTest.start, so its services run and its rows appear. The decor view is then drawn
 * into an ARGB bitmap, which native graphics mode needs to produce real pixels.
 */
package com.renrilin.bestguitarsong;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: starts the screen named by -Dscreen (Audio471013 when none is named) from its
 * launcher intent, prints its title and tracks and saves its window to target/SCREEN.png.
 * See "Start a screen" in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        // A simple class name in this package, such as Audio472455.
        String name = System.getProperty("screen", "Audio471013");
        @SuppressWarnings("unchecked")
        Class<? extends AudioScreen> cls = (Class<? extends AudioScreen>)
                Class.forName(getClass().getPackage().getName() + "." + name);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), cls);
        ActivityController<? extends AudioScreen> controller = Robolectric.buildActivity(cls, launch);
        ScreensTest.start(controller);
        AudioScreen screen = controller.get();

        System.out.println(screen.getTitle());
        for (String row : ScreensTest.rows(screen)) {
            System.out.println("  " + row);
        }

        View window = screen.getWindow().getDecorView();
        // Uses the laid-out size of the decor view as the bitmap size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws if target does not exist.
        String file = "target/" + name + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
