/*
 * Loads image files and assets into bitmaps, optionally rotating them by their EXIF orientation,
 * and converts between bitmaps and float arrays: planar RGB channels out, and a normalized gray
 * image from a centered window of a float grid. It also reads image bounds without decoding
 * pixels, and sends Android intents for storage permissions, media scanning, viewing, sharing and
 * the store page. All methods are static and keep no state between calls. The intent-sending
 * helpers, except the permission requests, post their work through runOnUiThread.
 */
package net.selnenex.holokilo.image2;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Maps EXIF orientation codes to degrees; any other code, including ORIENTATION_NORMAL and the
     * mirrored or transposed codes, gives 0, which means no rotation.
     */
    private static int orientationToDegrees(int orientation) {
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            return 0;
        }
    }

    /**
     * Always applies the EXIF orientation.
     */
    public static Bitmap loadBitmap(Context context, File file) throws IOException {
        return loadOrientedBitmap(context, file, true);
    }

    /**
     * loads bitmap, rotating it by its EXIF orientation if orient is set.
     */
    public static Bitmap loadOrientedBitmap(Context context, File file, boolean orient) throws IOException {
        Bitmap unrotatedBitmap, rotatedBitmap;
        BitmapFactory.Options options;
        Uri uri;
        int imageOrientation;
        InputStream imageInputStream;

        uri = Uri.fromFile(file);
        options = new BitmapFactory.Options();
        // A mutable ARGB_8888 bitmap is requested, so callers get a bitmap they can write pixels
        // into when no rotation happens.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        imageInputStream = context.getContentResolver().openInputStream(uri);
        unrotatedBitmap = BitmapFactory.decodeStream(imageInputStream, null, options);
        imageInputStream.close();
        if (orient) {
            // The Uri came from Uri.fromFile, so getPath() is the file path again; a missing
            // orientation tag falls back to ORIENTATION_NORMAL and leads to no rotation.
            imageOrientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation = orientationToDegrees(imageOrientation);
            if (rotation != 0) {
                Matrix rotateMatrix = new Matrix();
                rotateMatrix.preRotate(rotation);
                // The rotation is applied with filtering; for 90 or 270 degrees width and height
                // swap, so a 4000x3000 decode becomes 3000x4000. Only this rotated copy is
                // returned, so the decoded source is recycled right after.
                rotatedBitmap = Bitmap.createBitmap(unrotatedBitmap, 0, 0, unrotatedBitmap.getWidth(), unrotatedBitmap.getHeight(), rotateMatrix, true);
                unrotatedBitmap.recycle();
            } else {
                // No rotation is needed, so the decoded bitmap is returned as is.
                rotatedBitmap = unrotatedBitmap;
            }
        } else {
            rotatedBitmap = unrotatedBitmap;
        }
        return rotatedBitmap;
    }

    public static Bitmap loadBitmapFromPath(Context context, String absPath) throws IOException {
        return loadOrientedBitmapFromPath(context, absPath, true);
    }

    public static Bitmap loadOrientedBitmapFromPath(Context context, String absPath, boolean orient) throws IOException {
        File imageFile = new File(absPath);
        return loadOrientedBitmap(context, imageFile, orient);
    }

    /**
     * Reads pixelFloats as a row-major containerW by containerH grid and turns the bmpW by bmpH
     * window centered in it into an opaque gray bitmap. For a 10x8 container and a 6x4 window, the
     * start is (2, 2) and the first index is 2*10+2 = 22. The first pass finds min and max inside
     * the window only.
     */
    public static Bitmap floatsToGrayBitmap(float[] pixelFloats, int containerW, int containerH, int bmpW, int bmpH) {
        float minValue = Float.MAX_VALUE, maxValue = -Float.MAX_VALUE;
        int pixelsRowWidth = containerW;
        int bmpXStart = (containerW - bmpW) / 2;
        int bmpYStart = (containerH - bmpH) / 2;
        int bmpXEnd = bmpXStart + bmpW;
        int bmpYEnd = bmpYStart + bmpH;
        int index = bmpYStart * pixelsRowWidth + bmpXStart;
        int startIndex = index;
        for (int j = bmpYStart; j < bmpYEnd; ++j) {
            for (int i = bmpXStart; i < bmpXEnd; ++i) {
                if (pixelFloats[index] < minValue) {
                    minValue = pixelFloats[index];
                }
                if (pixelFloats[index] > maxValue) {
                    maxValue = pixelFloats[index];
                }
                ++index;
            }
            // Skips the container columns outside the window to reach the next row's window start,
            // here 10-6 = 4 entries.
            index += pixelsRowWidth - bmpW;
        }
        float diff = maxValue - minValue;
        Bitmap depthMap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
        int mapPixels[] = new int[bmpW * bmpH];
        // second pass normalizes the same centered window in place
        index = startIndex;
        int newIndex = 0;
        for (int j = bmpYStart; j < bmpYEnd; ++j) {
            for (int i = bmpXStart; i < bmpXEnd; ++i) {
                // Writes back into the caller's array, so after the call the window's values are
                // shifted to start at 0.
                pixelFloats[index] -= minValue;
                // Linear mapping: min gives 0 and max gives 255. With min 2 and max 6, the value 4
                // gives 2/4*255 = 127.5, which the int cast truncates to 127.
                int gray = (int) (pixelFloats[index] / diff * 255.0f);
                // The same gray goes into red, green and blue, with alpha fixed at 0xff.
                mapPixels[newIndex] = 0xff000000 | gray << 16 | (gray << 8) | gray;
                ++index;
                ++newIndex;
            }
            index += pixelsRowWidth - bmpW;
        }
        depthMap.setPixels(mapPixels, 0, bmpW, 0, 0, bmpW, bmpH);
        return depthMap;
    }

    /**
     * Returns a planar array: all reds, then all greens, then all blues, each scaled to 0..1, and
     * alpha dropped. For a 2x2 bitmap, red fills indices 0-3, green 4-7 and blue 8-11.
     */
    public static float[] bitmapToChannels(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] channels = new float[w * h * 3];
        int i = 0;
        for (int pixel : pixels) {
            channels[i] = Color.red(pixel) / 255.0f;
            channels[i + w * h] = Color.green(pixel) / 255.0f;
            channels[i + 2 * w * h] = Color.blue(pixel) / 255.0f;
            ++i;
        }
        return channels;
    }

    public static BitmapFactory.Options readImageBounds(Context context, String absPath) {
        InputStream imageInputStream;
        BitmapFactory.Options options;
        File imageFile;
        Uri uri;

        imageFile = new File(absPath);
        uri = Uri.fromFile(imageFile);
        options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated; the result carries
        // outWidth, outHeight and outMimeType.
        options.inJustDecodeBounds = true;
        try {
            imageInputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(imageInputStream, null, options);
            imageInputStream.close();
            // A stream that is no image leaves outWidth at -1.
            return options.outWidth < 0 ? null : options;
        } catch (Exception e) {
            // Any failure to open or read the file gives null, as a non-image does.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runtime permissions exist from API 23 on, and nothing is requested below it. Read and write
     * requests both use request code 1, so a result handler can't tell them apart by code alone.
     */
    public static void requestReadStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    public static void requestWriteStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    /**
     * On the UI thread, asks the media scanner to index the file, then opens it in a viewer.
     */
    public static void scanAndOpenImage(final Activity activity, final File file) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.fromFile(file);
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanFileIntent.setData(uri);
                    activity.sendBroadcast(scanFileIntent);
                    Intent itemIntent = new Intent();
                    itemIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    itemIntent.setAction(Intent.ACTION_VIEW);
                    // The MIME type is always image/gif, whatever the file holds.
                    itemIntent.setDataAndType(uri, "image/gif");
                    activity.startActivity(itemIntent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scan broadcast as scanAndOpenImage, then offers the file to a share target through a
     * chooser, as an EXTRA_STREAM Uri.
     */
    public static void shareImage(final Activity activity, final File file) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.fromFile(file);
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanFileIntent.setData(uri);
                    activity.sendBroadcast(scanFileIntent);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/gif");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    activity.startActivity(Intent.createChooser(shareIntent, "Share Wiggle"));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * load image from assets, returning null if the asset can't be opened.
     */
    public static Bitmap loadAssetBitmap(Context context, String name) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        try {
            InputStream assetInputStream = assetManager.open(name);
            // decodeStream also gives null for data it can't decode, so a null result does not
            // only mean the asset could not be opened.
            bitmap = BitmapFactory.decodeStream(assetInputStream);
            assetInputStream.close();
        } catch (IOException ioException) {
        }
        return bitmap;
    }

    /**
     * share the app's play store url through a chooser
     */
    public static void shareApp(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "HoloKilo 3D Photo Gallery");
                // The link is built from the running package's name, so it follows the installed
                // application id.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + activity.getPackageName());
                activity.startActivity(Intent.createChooser(sendIntent, "Choose"));
            }
        });
    }

    /**
     * open the app's store page, falling back to the web page when no market app is installed
     */
    public static void rateApp(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack. NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    activity.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // A market: Uri has no handler, so the same page is opened through the web
                    // URL.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
        });
    }
}
