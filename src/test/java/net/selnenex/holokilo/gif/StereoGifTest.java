/*
 * Checks StereoGif's per-view rendering on tiny synthetic bitmaps, with native graphics so that
 * real pixel colours can be read back. The first test stores each pixel's source column in its red
 * channel, so every value read back shows where that pixel came from after the depth-driven shift
 * and the gap filling. The second test checks that a depth map of another size is refused.
 */
package net.selnenex.holokilo.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StereoGifTest {

    @Test
    public void focusStaysWhileFarAndNearMoveOppositeWaysAndGapsAreFilled() throws IOException {
        // each pixel's red is its column; row 0 lies at the focus, row 1 is far on the left, near on the right
        Bitmap photo = Bitmap.createBitmap(200, 2, Bitmap.Config.ARGB_8888);
        Bitmap depth = Bitmap.createBitmap(200, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            photo.setPixel(x, 0, Color.rgb(x, 0, 0));
            photo.setPixel(x, 1, Color.rgb(x, 0, 0));
            // Grey 191 is 191/255 ≈ 0.75, the focus the constructor gets as 0.75f, so this row
            // must not move.
            depth.setPixel(x, 0, Color.rgb(191, 191, 191));
            depth.setPixel(x, 1, x < 100 ? Color.BLACK : Color.WHITE);
        }
        Bitmap view = new StereoGif(10, 66, 0.75f).renderView(2, photo, depth);
        assertEquals(50, Color.red(view.getPixel(50, 0)));
        // far: 2 x 1.5% of 200 x (0 - 0.75) = -4.5 pixels; near: +1.5
        assertEquals(54, Color.red(view.getPixel(50, 1)));
        assertEquals(148, Color.red(view.getPixel(150, 1)));
        // nothing lands on 96 to 101: filled from the left
        assertEquals(99, Color.red(view.getPixel(98, 1)));
    }

    @Test
    public void depthOfAnotherSizeFails() {
        Bitmap photo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        Bitmap depth = Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888);
        // The depth keeps the photo's aspect ratio at half its size and is still refused, so the
        // sizes must match exactly.
        assertThrows(IOException.class, () -> new StereoGif(10, 66, 0.75f).renderView(1, photo, depth));
    }
}
