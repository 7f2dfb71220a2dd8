/*
 * Shows a chosen image with its depth map as a live wallpaper through a stereo GL view.
 * applyWallpaper caches a depth file for the image, stores both absolute paths in the
 * "HoloKiloWallpaper" preferences, and then opens the system live-wallpaper chooser for this
 * service. Each engine owns a renderer that reads those paths when it starts and falls back to
 * bundled example assets. The renderer reloads whenever those preferences change, pauses and
 * resumes with visibility, and recenters on a tap.
 */
package net.selnenex.holokilo.wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

import net.selnenex.holokilo.depth.MaxNeighborFilter;
import net.selnenex.holokilo.image.ImageSaver;
import net.selnenex.holokilo.image2.ImageUtils;
import net.selnenex.holokilo.shader.StereoView;

public class GLWallpaperService extends WallpaperService {

    /**
     * Returns without any effect if the file is missing, the bitmap fails to load or the cached
     * depth file was not written. Loading and caching run on the calling thread; only the chooser
     * launch is posted to the UI thread.
     */
    public static void applyWallpaper(final Activity activity, String originalPath) {
        File originalFile = new File(originalPath);
        if (!originalFile.exists()) {
            return;
        }

        Bitmap bitmap = null;
        try {
            bitmap = ImageUtils.loadBitmapFromPath(activity, originalPath);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Produces the depth map file for the image
        File bitmapFile = ImageSaver.cacheFile(activity, originalPath, bitmap);
        // Only the cached file is needed from here on, so the decoded bitmap is freed at once.
        bitmap.recycle();
        if (!bitmapFile.exists()) {
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences("HoloKiloWallpaper", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // These keys must match the ones read in startRendering: the original image path is stored
        // as bitmapPath and the cached file as depthPath.
        prefsEditor.putString("bitmapPath", originalFile.getAbsolutePath());
        prefsEditor.putString("depthPath", bitmapFile.getAbsolutePath());
        // commit writes synchronously, and a running renderer registered on these preferences
        // reloads through onSharedPreferenceChanged.
        prefsEditor.commit();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(
                        WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(activity, GLWallpaperService.class));
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public Engine onCreateEngine() {
        return new GLWallpaperEngine();
    }

    public class GLWallpaperEngine extends Engine {

        private WallpaperRenderer renderer;

        public GLWallpaperEngine() {
            super();
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z,
                                Bundle extras, boolean resultRequested) {
            if (action.equals(WallpaperManager.COMMAND_TAP)) {
                // renderer is assigned in onCreate, so taps are expected only after the engine is
                // created.
                renderer.recenter();
            }
            return null;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Building the renderer loads the images and registers it as a preferences listener.
            renderer = new WallpaperRenderer(GLWallpaperService.this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops the GL view and unregisters the listener so a destroyed engine no longer
            // reloads on preference changes.
            renderer.stopRendering();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                renderer.onResume();
            } else {
                renderer.onPause();
            }
        }

        /**
         * Draws into the wallpaper's surface rather than a window's, because getHolder is
         * overridden below.
         */
        class WallpaperRenderer extends StereoView
                implements SharedPreferences.OnSharedPreferenceChangeListener {

            WallpaperRenderer(Context context) {
                super(context, true);
                startRendering();
            }

            private void loadExampleImages() {
                Bitmap bitmap =
                        ImageUtils.loadAssetBitmap(GLWallpaperService.this, "examples/intro.png");
                Bitmap bitmapDepth =
                        ImageUtils.loadAssetBitmap(GLWallpaperService.this,
                                "examples/intro-depth.png");
                // Only the bundled example depth map goes through MaxNeighborFilter; the stored
                // depth file is used as loaded. The unfiltered source is recycled because only the
                // filtered copy is passed to setImages.
                Bitmap filteredDepth = MaxNeighborFilter.filter(bitmapDepth);
                bitmapDepth.recycle();
                setImages(bitmap, filteredDepth);
            }

            public void startRendering() {
                final SharedPreferences prefs =
                        GLWallpaperService.this.getSharedPreferences("HoloKiloWallpaper", Context.MODE_PRIVATE);
                // Registered on every call, including reloads triggered by the listener itself.
                prefs.registerOnSharedPreferenceChangeListener(this);
                File bitmapFile = new File(prefs.getString("bitmapPath", ""));
                File bitmapDepthFile = new File(prefs.getString("depthPath", ""));
                // Both files must exist. Otherwise, or if either load throws, the example pair is
                // shown instead.
                if (bitmapFile.exists() && bitmapDepthFile.exists()) {
                    Bitmap bitmap = null;
                    Bitmap bitmapDepth = null;
                    try {
                        bitmap =
                                ImageUtils.loadBitmap(GLWallpaperService.this, bitmapFile);
                        bitmapDepth =
                                ImageUtils.loadBitmap(GLWallpaperService.this, bitmapDepthFile);
                        setImages(bitmap, bitmapDepth);
                        // Skips the fallback once the stored pair is set.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                loadExampleImages();
            }

            public void stopRendering() {
                // Invokes the superclass's detach handling directly to stop the view.
                super.onDetachedFromWindow();
                GLWallpaperService.this.getSharedPreferences("HoloKiloWallpaper", Context.MODE_PRIVATE)
                        .unregisterOnSharedPreferenceChangeListener(this);
            }

            @Override
            public SurfaceHolder getHolder() {
                // Routes the stereo view's surface to the surface owned by the wallpaper engine.
                return GLWallpaperEngine.this.getSurfaceHolder();
            }

            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                // Any key change reloads both images, not just the key that changed.
                startRendering();
            }
        }
    }
}
