/*
 * Runs the app's launcher entry under Robolectric and saves a picture of what it shows. The
 * package manager's launch intent starts MainActivity, the decor view is drawn into a bitmap, and
 * the bitmap is written out as a PNG.
 */
package net.selnenex.holokilo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches MainActivity from the launcher's intent under Robolectric
 * and writes what its screen shows to target/main-screen.png. The tests leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // visible() attaches the window so the decor view is measured and laid out; at zero size,
        // createBitmap below would throw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the run's working directory.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Prints which activity the launch intent named and where the picture was written.
        System.out.println("Main screen (" + launch.getComponent().getShortClassName() + ") written to " + png.getAbsolutePath());
    }
}
