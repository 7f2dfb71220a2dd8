/*
 * Makes a wigglegram on the CPU by warping the photo with its depth map and feeding each view to
 * AnimatedGifEncoder. The stream constructor starts the encoder, writeFrames adds one loop of
 * eight views, and finish writes the end of the GIF and closes the stream, so the calls must come
 * in that order. The three-argument constructor only configures the encoder. renderView is a
 * forward warp done row by row: a per-row depth buffer keeps the nearest pixel at each place, and
 * the holes are filled afterwards.
 */
package net.selnenex.holokilo.gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Renders views of a photo from beside it with its depth map, and writes them as a looping
 * animated GIF that wiggles left and right (a wigglegram).
 */
public class StereoGif {
    /**
     * The views of one loop: out to one side, over to the other and back.
     */
    private static final int[] OFFSETS = {-2, -1, 0, 1, 2, 1, 0, -1};
    /**
     * How far, as a share of the width, a pixel one full depth from the focus moves per offset.
     */
    private static final float SHIFT_PER_OFFSET = 0.015f;

    private final AnimatedGifEncoder encoder = new AnimatedGifEncoder();
    private final float focus;
    private OutputStream outputStream;

    /**
     * @param quality the encoder's colour quantization quality (1 is best, 10 is fast)
     * @param delay   how long each frame shows, in ms
     * @param focus   the depth (0 to 1) that stays still
     */
    public StereoGif(int quality, int delay, float focus) {
        this.focus = focus;
        encoder.setQuality(quality);
        encoder.setDelay(delay);
        // 0 asks the encoder to loop the animation without end.
        encoder.setRepeat(0);
    }

    /**
     * Writes the GIF to outputStream, which finish() closes.
     */
    public StereoGif(OutputStream outputStream, int quality, int delay, float focus) throws IOException {
        this(quality, delay, focus);
        this.outputStream = outputStream;
        // start reports failure by returning false, so the failure is turned into an IOException
        // here.
        if (!encoder.start(outputStream)) {
            throw new IOException("Couldn't start the GIF.");
        }
    }

    /**
     * Adds the frames of one loop, each the view that renderView gives for its offset.
     */
    public void writeFrames(Bitmap photo, Bitmap depth) throws IOException {
        for (int offset : OFFSETS) {
            Bitmap frame = renderView(offset, photo, depth);
            boolean added = encoder.addFrame(frame);
            // The frame is recycled before the check, so its pixels are freed even when adding it
            // failed.
            frame.recycle();
            if (!added) {
                throw new IOException("Couldn't write a GIF frame.");
            }
        }
    }

    public void finish() throws IOException {
        boolean finished = encoder.finish();
        // finish runs first so the GIF's ending reaches the stream before it is closed. The stream
        // is closed even when finish failed.
        outputStream.close();
        if (!finished) {
            throw new IOException("Couldn't finish the GIF.");
        }
    }

    /**
     * Returns a new bitmap of the photo's size in which each pixel moves sideways by offset times
     * its depth's distance from the focus: pixels at the focus stay, nearer and farther ones move
     * opposite ways, the nearer pixel wins where two land on one place, and gaps are filled from
     * their neighbours. The depth is the depth map's gray (its blue channel), 0 far to 1 near.
     */
    public Bitmap renderView(int offset, Bitmap photo, Bitmap depth) throws IOException {
        int width = photo.getWidth();
        int height = photo.getHeight();
        if (depth.getWidth() != width || depth.getHeight() != height) {
            throw new IOException("The depth map's size differs from the photo's.");
        }
        int[] photoPixels = new int[width * height];
        int[] depthPixels = new int[width * height];
        int[] viewPixels = new int[width * height];
        photo.getPixels(photoPixels, 0, width, 0, 0, width, height);
        depth.getPixels(depthPixels, 0, width, 0, 0, width, height);

        // This is the pixel shift per unit of depth away from the focus. For example, offset 2 on
        // a 200-wide photo gives 2 * 0.015 * 200 = 6. With focus 0.5, a far pixel (d = 0) then
        // lands round(-3) = 3 places left, and a near one (d = 1) lands 3 places right.
        float shift = offset * SHIFT_PER_OFFSET * width;
        // Holds, for each target place in the current row, the depth of the pixel that has won it
        // so far.
        float[] nearest = new float[width];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            // -1 marks a place that no pixel has landed on
            Arrays.fill(nearest, -1f);
            for (int x = 0; x < width; x++) {
                // Only the low byte, the blue channel, is read, so a gray map gives its gray
                // level.
                float d = (depthPixels[row + x] & 0xFF) / 255f;
                int target = x + Math.round(shift * (d - focus));
                // Targets outside the row are dropped. Because the test is strict, of two pixels
                // with equal depth the leftmost keeps the place.
                if (target >= 0 && target < width && d > nearest[target]) {
                    nearest[target] = d;
                    viewPixels[row + target] = photoPixels[row + x];
                }
            }
            // fill each gap from its left neighbour, a gap at the row's start from its right one
            int firstFilled = -1;
            for (int x = 0; x < width; x++) {
                if (nearest[x] >= 0) {
                    if (firstFilled < 0) firstFilled = x;
                } else if (firstFilled >= 0) {
                    // Place x - 1 was either landed on or already filled, so a run of gaps takes
                    // the last landed pixel to its left.
                    viewPixels[row + x] = viewPixels[row + x - 1];
                }
            }
            // If no pixel landed on a row, firstFilled stays -1, this loop is skipped, and the row
            // stays all zero, which is transparent black.
            for (int x = 0; x < firstFilled; x++) {
                viewPixels[row + x] = viewPixels[row + firstFilled];
            }
        }
        Bitmap view = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.setPixels(viewPixels, 0, width, 0, 0, width, height);
        return view;
    }
}
