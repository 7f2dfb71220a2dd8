/*
 * Saves depth maps for photos and exports three views built from a photo and its depth map. One
 * copy goes to a private cache PNG, and the exports are a wigglegram GIF, a red/cyan anaglyph PNG
 * and a full-size depth PNG in the public Pictures directory. Every method takes the base name
 * from the path, from the last slash up to the first dot after it. The export methods post a toast
 * and then do the bitmap work on a new thread. Results are reported back through runOnUiThread,
 * and the finished file is handed to ImageUtils. loadCached finds what saveDepth wrote because
 * both name the file through cacheFile with the same photo.
 */
package net.selnenex.holokilo.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.selnenex.holokilo.gif.StereoGif;
import net.selnenex.holokilo.image2.ImageUtils;

public class ImageSaver {

    /**
     * Builds "<base>-<hash>.png" in the app's files directory. For example, "/sdcard/DCIM/img.jpg"
     * with hash "1a2b" becomes "img-1a2b.png". The name must contain a dot after its last slash,
     * because otherwise indexOf returns -1 and substring throws.
     */
    public static File cacheFile(Context context, String imageFileName,
                                 Bitmap bitmap) {
        String basename = imageFileName.substring(imageFileName.lastIndexOf('/') + 1,
                imageFileName.indexOf('.', imageFileName.lastIndexOf('/') + 1));

        return new File(context.getFilesDir(), basename + '-' + pixelHash(bitmap) + ".png");
    }

    /**
     * XORs the ARGB ints of a 1-in-16 sample grid, so identical photos map to the same cache name.
     * Two equal sampled pixels cancel each other out. "%04x" prints a negative int as its unsigned
     * value, so the result is 4 to 8 hex digits; for example, -1 gives "ffffffff".
     */
    private static String pixelHash(Bitmap bitmap) {
        int pixelHash = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] rawImage = new int[width * height];

        // With stride equal to width, rows are packed back to back, so pixel (x, y) sits at y *
        // width + x.
        bitmap.getPixels(rawImage, 0, width, 0, 0, width, height);
        // sample every 4th pixel of every 4th row
        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
                pixelHash ^= rawImage[y * width + x];
            }
        }

        return String.format("%04x", pixelHash);
    }

    /**
     * Stores the depth map under the name derived from normalizedImage, not from the depth map, so
     * loadCached must be given the same photo to find it. An existing file is truncated and
     * rewritten, and the PNG quality argument does not change the lossless output.
     */
    public static void saveDepth(Activity relativeTo, String imageFileName,
                                 Bitmap normalizedImage, Bitmap depthMap) {
        File cacheFile = cacheFile(relativeTo, imageFileName, normalizedImage);

        try {
            cacheFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(cacheFile);
            depthMap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {
            Toast.makeText(relativeTo, "Failed to save depth file.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Creates "<base>-Wiggle.gif" in Pictures, overwriting any earlier one, and returns after a
     * toast if it cannot be created. When shareOnceCreated is true the finished GIF is shared;
     * otherwise it is scanned and opened.
     */
    public static void saveWigglegram(final Activity relativeTo, String imageFileName,
                                      final Bitmap normalizedImage, final Bitmap depthMap,
                                      final boolean shareOnceCreated) {


        String basename = imageFileName.substring(imageFileName.lastIndexOf('/') + 1,
                imageFileName.indexOf('.', imageFileName.lastIndexOf('/') + 1));

        final File outputFile = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                basename + "-Wiggle.gif");

        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            Toast.makeText(relativeTo, "Failed to create file.", Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(relativeTo, "Creating Wigglegram.. Please wait..", Toast.LENGTH_LONG).show();

        // This thread reads normalizedImage and depthMap after the method has returned, so the
        // caller must not recycle them until it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both bitmaps are sized to twice the depth map, whatever the photo's size. For
                // example, a 320x240 depth map makes both 640x480, so the two frames line up pixel
                // for pixel.
                Bitmap scaledMap = Bitmap.createScaledBitmap(depthMap,
                        depthMap.getWidth() * 2,
                        depthMap.getHeight() * 2, true);
                Bitmap scaledPhoto = Bitmap.createScaledBitmap(normalizedImage,
                        depthMap.getWidth() * 2,
                        depthMap.getHeight() * 2, true);


                //draw black border around image
                for (int i = 0; i < scaledPhoto.getHeight(); i++) {
                    // Only the first and last columns are blackened; the top and bottom rows keep
                    // their pixels.
                    scaledPhoto.setPixel(0, i, Color.BLACK);
                    scaledPhoto.setPixel(scaledPhoto.getWidth() - 1, i, Color.BLACK);
                }


                // Each frame is 20 rows taller than the scaled image, and the image is drawn
                // starting at row 20, below this band.
                int padding = 20;
                Bitmap depthFrame = Bitmap.createBitmap(
                        scaledMap.getWidth(), scaledMap.getHeight() + padding, Bitmap.Config.ARGB_8888);
                Bitmap photoFrame = Bitmap.createBitmap(
                        scaledMap.getWidth(), scaledMap.getHeight() + padding, Bitmap.Config.ARGB_8888);


                Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                whitePaint.setColor(Color.WHITE);


                Canvas depthCanvas = new Canvas(depthFrame);
                depthCanvas.drawRect(0, 0, 0, 0, whitePaint);
                depthCanvas.drawBitmap(scaledMap, 0, padding, null);

                Canvas photoCanvas = new Canvas(photoFrame);
                Paint signaturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                signaturePaint.setTextSize(18);

                String signature = "HoloKilo 3D Photo Gallery";

                Rect bounds = new Rect();
                signaturePaint.getTextBounds(signature, 0, signature.length(), bounds);

                // Centers the text horizontally. For example, with a 640-wide frame and 200-wide
                // text bounds, x = 320 - 100 = 220. Using the text height as the baseline keeps
                // the glyphs inside the top band.
                int x = (photoFrame.getWidth() / 2) - (bounds.width() / 2);
                int y = bounds.height();

                signaturePaint.setColor(Color.BLACK);
                // The same paint fills the band in black before it is switched to white for the
                // text, so this order matters.
                photoCanvas.drawRect(0, 0, photoFrame.getWidth(), padding, signaturePaint);

                signaturePaint.setColor(Color.WHITE);
                photoCanvas.drawText(signature, x, y, signaturePaint);
                photoCanvas.drawBitmap(scaledPhoto, 0, padding, null);

                // The frames now hold their own drawn copies, so the scaled bitmaps can be freed
                // before the GIF is encoded.
                scaledMap.recycle();
                scaledPhoto.recycle();

                try {
                    StereoGif gif = new StereoGif(new FileOutputStream(outputFile), 10, 66, 0.75f);
                    gif.writeFrames(photoFrame, depthFrame);
                    gif.finish();

                    // This code runs on the worker thread, so the toast is posted to the UI
                    // thread.
                    relativeTo.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(relativeTo, "Saved in Pictures directory.", Toast.LENGTH_LONG).show();
                        }
                    });

                    if (shareOnceCreated)
                        ImageUtils.shareImage(relativeTo, outputFile);
                    else
                        ImageUtils.scanAndOpenImage(relativeTo, outputFile);

                } catch (IOException e) {
                    e.printStackTrace();

                    relativeTo.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(relativeTo, "Failed to create GIF.", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                //recycle extras
                photoFrame.recycle();
                depthFrame.recycle();
            }
        }).start();

    }

    /**
     * Returns null when no cache file exists for this name and sampled-pixel hash; otherwise
     * decodes it through ImageUtils.
     */
    public static Bitmap loadCached(Context context, String imageFileName, Bitmap bitmap) throws IOException {
        File cacheFile = cacheFile(context, imageFileName, bitmap);

        if (!cacheFile.exists())
            return null;

        return ImageUtils.loadBitmap(context, cacheFile);
    }

    /**
     * Writes "<base>-Anaglyph.png" to Pictures. Two views are rendered from the doubled photo and
     * depth map, then red is taken from one view and green and blue from the other.
     */
    public static void saveAnaglyph(final Activity relativeTo, String imageFileName,
                                    final Bitmap normalizedImage, final Bitmap depthMap) {
        String basename = imageFileName.substring(imageFileName.lastIndexOf('/') + 1,
                imageFileName.indexOf('.', imageFileName.lastIndexOf('/') + 1));

        final File outputFile = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                basename + "-Anaglyph.png");

        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            Toast.makeText(relativeTo, "Failed to create Anaglyph image.", Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(relativeTo, "Creating Anaglyph.. Please wait..", Toast.LENGTH_LONG).show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap scaledMap = Bitmap.createScaledBitmap(depthMap,
                        depthMap.getWidth() * 2,
                        depthMap.getHeight() * 2, true);
                Bitmap scaledPhoto = Bitmap.createScaledBitmap(normalizedImage,
                        depthMap.getWidth() * 2,
                        depthMap.getHeight() * 2, true);


                //draw black border around image
                for (int i = 0; i < scaledPhoto.getHeight(); i++) {
                    scaledPhoto.setPixel(0, i, Color.BLACK);
                    scaledPhoto.setPixel(scaledPhoto.getWidth() - 1, i, Color.BLACK);
                }


                try {
                    StereoGif anaglyphGif = new StereoGif(10, 66, 0.75f);
                    // The two views are rendered with opposite arguments, one for the left eye and
                    // one for the right.
                    Bitmap left = anaglyphGif.renderView(-2, scaledPhoto, scaledMap);
                    Bitmap right = anaglyphGif.renderView(2, scaledPhoto, scaledMap);
                    Bitmap anaglyph = Bitmap.createBitmap(left);

                    //red = left
                    //green and blue = right
                    for (int y = 0; y < left.getHeight(); y++) {
                        for (int x = 0; x < left.getWidth(); x++) {
                            int l = left.getPixel(x, y);
                            int r = right.getPixel(x, y);
                            // Keeps alpha and red from the left view, and alpha, green and blue
                            // from the right. For example, 0xFF112233 and 0xFF445566 give
                            // 0xFF110000 | 0xFF005566 = 0xFF115566.
                            anaglyph.setPixel(x, y, (l & 0xFFFF0000) | (r & 0xFF00FFFF));
                        }
                    }

                    left.recycle();
                    right.recycle();

                    try {
                        FileOutputStream outputStream = new FileOutputStream(outputFile);
                        anaglyph.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                        relativeTo.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(relativeTo, "Saved in Pictures directory.", Toast.LENGTH_LONG).show();
                            }
                        });
                        // The file is scanned and opened only after the PNG has been written and
                        // closed.
                        ImageUtils.scanAndOpenImage(relativeTo, outputFile);
                    } catch (IOException e) {
                        relativeTo.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(relativeTo, "Failed to save Anaglyph image.", Toast.LENGTH_LONG).show();
                            }
                        });
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                    relativeTo.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(relativeTo, "Failed to create Anaglyph image.", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // Runs after the success path and both IOException paths, freeing the doubled
                // copies.
                scaledPhoto.recycle();
                scaledMap.recycle();

            }
        }).start();
    }

    /**
     * Writes the depth map, scaled to the photo's own size, as "<base>-<hash>.png" in Pictures,
     * the same name form as the cache file. Unlike the other exports, the file is created inside
     * the thread, so a creation failure shows up as the "Failed to create Depth file." toast.
     */
    public static void saveDepthPicture(final Activity relativeTo, String imageFileName,
                                         final Bitmap normalizedImage, final Bitmap depthMap) {
        String basename = imageFileName.substring(imageFileName.lastIndexOf('/') + 1,
                imageFileName.indexOf('.', imageFileName.lastIndexOf('/') + 1));

        final File outputFile = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                basename + '-' + ImageSaver.pixelHash(normalizedImage) + ".png");

        Toast.makeText(relativeTo, "Creating Depth File.. Please wait..", Toast.LENGTH_LONG).show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // For example, a 320x240 depth map paired with a 1280x960 photo is stretched to
                // 1280x960.
                Bitmap scaledMap = Bitmap.createScaledBitmap(depthMap,
                        normalizedImage.getWidth(),
                        normalizedImage.getHeight(), true);

                try {
                    outputFile.createNewFile();
                    FileOutputStream outputStream = new FileOutputStream(outputFile);
                    scaledMap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.close();
                    relativeTo.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(relativeTo, "Saved in Pictures directory.", Toast.LENGTH_LONG).show();
                        }
                    });
                    ImageUtils.scanAndOpenImage(relativeTo, outputFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    relativeTo.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(relativeTo, "Failed to create Depth file.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                scaledMap.recycle();
            }
        }).start();
    }
}
