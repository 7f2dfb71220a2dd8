/*
 * Robolectric tests of the viewer: background depth estimation with TinyModel's graph, the depth
 * cache, the gray-map conversion, a missing extra, and every toolbar menu action. @Before mounts
 * storage, deletes the model and creates the public Pictures directory where saved files are
 * checked. Background results arrive through the main looper, so tests poll with await, which runs
 * the looper between checks. writePhoto's white and black halves give known contrasts in depth
 * maps and shifted views.
 */
package net.selnenex.holokilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Supplier;

import net.selnenex.holokilo.depth.ModelManager;
import net.selnenex.holokilo.image.ImageSaver;
import net.selnenex.holokilo.image2.ImageUtils;
import net.selnenex.holokilo.shader.StereoView;
import net.selnenex.holokilo.wallpaper.GLWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewActivityTest {
    private File model;

    @Before
    public void mountExternalStorage() {
        // the phone's external storage, which holds the app's OBB directory and Pictures
        ShadowEnvironment.addExternalDir("external");
        // The model file survives on the shadow storage between tests, so each test starts without
        // it.
        model = new File(ModelManager.getModelPath(RuntimeEnvironment.getApplication()));
        model.delete();
        // Created so that the save actions have a directory to write into.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    /** Writes a PNG whose left half is white and right half black. */
    static File writePhoto(String name, int width, int height) throws IOException {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        // The white part covers x from 0 to width / 2, so for a width of 64 the edge lies at x =
        // 32.
        new Canvas(photo).drawRect(0, 0, width / 2f, height, white);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static ViewActivity open(File photo) {
        // ViewActivity reads the photo path from a string array under imageFiles.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class)
                .putExtra("imageFiles", new String[]{photo.getPath()});
        return Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
    }

    static StereoView stereoView(ViewActivity activity) {
        return (StereoView) ((LinearLayout) activity.findViewById(R.id.GLWrapperLayout)).getChildAt(0);
    }

    /** Runs the main looper while background work goes on, until it gives a value. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls every 20 ms for up to 60 seconds. Each round runs the tasks posted to the main
        // looper before it reads the value.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // null and Boolean.FALSE both mean "not yet", so a condition can be awaited as a
            // Boolean.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
        }
        fail("timed out");
        // Never reached, since fail throws; the compiler still needs a return.
        return null;
    }

    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    private static int gray(Bitmap bitmap, int x, int y) {
        // The low byte is the blue channel, which equals the gray level in a gray map.
        return bitmap.getPixel(x, y) & 0xFF;
    }

    @Test
    public void estimatesTheDepthInTheBackgroundAndCachesIt() throws Exception {
        TinyModel.write(model);
        File photo = writePhoto("photo.png", 64, 48);
        StereoView view = stereoView(open(photo));
        // Before the depth is ready, the view shows a 240-wide picture.
        Bitmap loading = view.getImage();
        assertEquals(240, loading.getWidth());

        // Waits until background estimation has replaced that picture.
        await(() -> view.getImage() != loading);
        assertEquals(64, view.getImage().getWidth());
        Bitmap depth = view.getDepth();
        // The depth map is 384 wide and keeps the photo's 4:3 shape: 384 * 48 / 64 = 288.
        assertEquals(384, depth.getWidth());
        assertEquals(288, depth.getHeight());
        // Column 96 lies in the white left quarter and column 288 in the black half. The graph
        // outputs brightness, so the white side must be clearly lighter.
        assertTrue(gray(depth, 96, 144) > gray(depth, 288, 144) + 100);
        // The estimated depth is cached in a file whose name derives from the photo's path and
        // bitmap.
        assertTrue(ImageSaver.cacheFile(RuntimeEnvironment.getApplication(), photo.getPath(), view.getImage()).exists());

        // opened again without the model, the cached depth shows at once
        model.delete();
        // There is no await: the cached depth is shown as soon as setup ends.
        StereoView again = stereoView(open(photo));
        assertEquals(64, again.getImage().getWidth());
        assertEquals(384, again.getDepth().getWidth());
    }

    @Test
    public void photoWhoseWidthIsNoMultipleOfFourOpens() throws Exception {
        TinyModel.write(model);
        StereoView view = stereoView(open(writePhoto("small.png", 10, 9)));
        // A 10-pixel-wide photo must still load; waiting until the image width is 10 shows that it
        // did.
        await(() -> view.getImage().getWidth() == 10);
    }

    @Test
    public void grayMapOfAWindowWithOddMarginsKeepsItsPixels() {
        // a 6x4 window in an 11x8 container starts at (2, 2)
        float[] values = new float[11 * 8];
        values[2 * 11 + 2] = 1f;
        // Container (7, 5) is window (5, 3), the window's last pixel. The spare 11 - 6 = 5 columns
        // split as 2 on the left and 3 on the right; the 8 - 4 = 4 rows split 2 and 2.
        values[5 * 11 + 7] = 0.5f;
        Bitmap map = ImageUtils.floatsToGrayBitmap(values, 11, 8, 6, 4);
        assertEquals(Color.WHITE, map.getPixel(0, 0));
        // 0.5 gives 127, so 127.5 is rounded down.
        assertEquals(127, gray(map, 5, 3));
    }

    @Test
    public void withoutImageFilesItFinishes() {
        // Only create() runs; without the imageFiles extra the activity finishes right there and
        // shows a toast.
        ViewActivity activity = Robolectric.buildActivity(ViewActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals("Problem reading image. Try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSavesSharesAndSetsTheWallpaper() throws Exception {
        File photo = writePhoto("menu.png", 200, 120);
        // the depth, cached: far everywhere, at half the photo's size
        Bitmap cachedDepth = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        cachedDepth.eraseColor(Color.BLACK);
        // The cache file is found from the photo's path and its decoded bitmap, as the activity
        // finds it.
        File depthFile = ImageSaver.cacheFile(RuntimeEnvironment.getApplication(), photo.getPath(),
                ImageUtils.loadBitmapFromPath(RuntimeEnvironment.getApplication(), photo.getPath()));
        try (FileOutputStream out = new FileOutputStream(depthFile)) {
            cachedDepth.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With storage permissions already granted, the save actions run without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ViewActivity activity = open(photo);
        // Runs the posted work so the cached depth and the menu are in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        shadowOf(activity).clickMenuItem(R.id.menu_save_wiggle);
        Intent viewer = awaitStarted(activity);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        File gif = new File(pictures, "menu-Wiggle.gif");
        assertEquals(gif.getPath(), viewer.getData().getPath());
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        assertEquals(GifDecoder.STATUS_OK, decoder.read(Files.readAllBytes(gif.toPath())));
        // Eight frames, one for each entry in StereoGif's OFFSETS.
        assertEquals(8, decoder.getFrameCount());
        assertEquals(200, decoder.getWidth());
        // The GIF is 200 by 140, taller than the 200x120 photo.
        assertEquals(140, decoder.getHeight());
        int[] first = new int[200 * 140];
        int[] fifth = new int[200 * 140];
        // The first advance reaches frame 1 and four more reach frame 5. In StereoGif's order
        // these are offsets -2 and 2, views from opposite sides.
        decoder.advance();
        decoder.getNextFrame().getPixels(first, 0, 200, 0, 0, 200, 140);
        for (int i = 0; i < 4; i++) decoder.advance();
        decoder.getNextFrame().getPixels(fifth, 0, 200, 0, 0, 200, 140);
        assertFalse(java.util.Arrays.equals(first, fifth));

        shadowOf(activity).clickMenuItem(R.id.menu_share_wiggle);
        Intent chooser = awaitStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose stream is the GIF just saved.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(gif.getPath(), ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // red from the view seen from the left, whose far background moved right; green and blue
        // from the right one
        shadowOf(activity).clickMenuItem(R.id.menu_anaglyph);
        assertEquals(Intent.ACTION_VIEW, awaitStarted(activity).getAction());
        Bitmap anaglyph = ImageUtils.loadBitmapFromPath(activity, new File(pictures, "menu-Anaglyph.png").getPath());
        // Column 101 lies in the black half just past the edge at 100; column 50 is well inside
        // the white half.
        assertEquals(Color.RED, anaglyph.getPixel(101, 60));
        assertEquals(Color.WHITE, anaglyph.getPixel(50, 60));

        shadowOf(activity).clickMenuItem(R.id.menu_depth);
        File depthPicture = new File(awaitStarted(activity).getData().getPath());
        // The depth picture is named after the photo, with a hex suffix.
        assertTrue(depthPicture.getName().matches("menu-[0-9a-f]{4,8}\\.png"));
        Bitmap savedDepth = ImageUtils.loadBitmapFromPath(activity, depthPicture.getPath());
        // Saved at the photo's 200x120, though cached at 100x60.
        assertEquals(200, savedDepth.getWidth());
        assertEquals(120, savedDepth.getHeight());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // Share and rate start their intents at once without background work, so there is no
        // await.
        Intent shareApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=net.selnenex.holokilo",
                ((Intent) shareApp.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        assertEquals("market://details?id=net.selnenex.holokilo",
                shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_wallpaper);
        Intent wallpaper = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, wallpaper.getAction());
        // The intent asks the live wallpaper picker for this app's wallpaper service.
        assertEquals(new ComponentName(activity, GLWallpaperService.class),
                wallpaper.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        SharedPreferences prefs = activity.getSharedPreferences("HoloKiloWallpaper", 0);
        // The wallpaper's photo and depth paths are stored in these preferences.
        assertEquals(photo.getAbsolutePath(), prefs.getString("bitmapPath", null));
        assertEquals(depthFile.getAbsolutePath(), prefs.getString("depthPath", null));

        // a photo that is gone changes nothing
        prefs.edit().putString("bitmapPath", "kept").commit();
        // commit above wrote the marker at once. With the photo deleted, the next wallpaper click
        // has nothing to set.
        photo.delete();
        shadowOf(activity).clickMenuItem(R.id.menu_wallpaper);
        // No intent is started, and the stored path still holds the marker.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("kept", prefs.getString("bitmapPath", null));
    }
}
