package com.dortavik.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dortavik.app.UI.Splash.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): the host's part of a device run. Starts the backend stand-in, launches
 * LauncherActivity as the launcher icon would, lets each screen settle, and prints every screen
 * reached with its visible texts, writing a PNG of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + AppRun.backend().baseUrl());
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (int i = 1; screen != null; i++) {
            AppRun.idleUntil(() -> false, 3000);
            show(screen, i);
            Intent next = AppRun.nextStarted(3000);
            screen = next == null ? null : AppRun.launch(next);
        }
    }

    private static void show(Activity screen, int index) throws Exception {
        View decor = screen.getWindow().getDecorView();
        File png = new File("target/screens", index + "-" + screen.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + index + ": " + screen.getClass().getSimpleName() + " " + AppRun.texts(decor) + " -> " + png);
    }
}
