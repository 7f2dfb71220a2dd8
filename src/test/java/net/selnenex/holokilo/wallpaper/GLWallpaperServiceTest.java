/*
 * Checks the live wallpaper end to end under Robolectric. First it checks that the manifest
 * declares GLWallpaperService as a wallpaper service. It then checks the engine: it starts on a
 * built-in example, switches to the photo and depth whose paths are stored in shared preferences,
 * recenters on a tap and stops listening to the sensor when hidden. The engine's private
 * StereoView is reached by reflection and driven with StereoViewTest.rotate.
 */
package net.selnenex.holokilo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import net.selnenex.holokilo.shader.StereoView;
import net.selnenex.holokilo.shader.StereoViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GLWallpaperServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a blank PNG of the given size and returns the same file, so the call can sit inside a
     * declaration.
     */
    private static File writeBitmap(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void isRegisteredAsALiveWallpaper() {
        // Finds this package's services that answer the wallpaper intent, and get(0) expects at
        // least one. The system binds a live wallpaper only if it is guarded by BIND_WALLPAPER and
        // carries the wallpaper meta-data, which the next asserts check.
        ServiceInfo service = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(GLWallpaperService.class.getName(), service.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, service.permission);
        assertTrue(service.metaData.containsKey(WallpaperService.SERVICE_META_DATA));
    }

    @Test
    public void engineShowsTheStoredPhotoRecentersOnTapAndReloads() throws Exception {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(sensor);
        WallpaperService.Engine engine = Robolectric.setupService(GLWallpaperService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // The renderer field is private, so it is read by reflection, and renaming it breaks this
        // test.
        Field field = GLWallpaperService.GLWallpaperEngine.class.getDeclaredField("renderer");
        field.setAccessible(true);
        StereoView renderer = (StereoView) field.get(engine);
        // no stored photo: the intro example
        assertEquals(240, renderer.getImage().getWidth());

        File photo = writeBitmap(new File(context.getCacheDir(), "photo.png"), 64, 48);
        File depth = writeBitmap(new File(context.getFilesDir(), "photo-0000.png"), 32, 24);
        context.getSharedPreferences("HoloKiloWallpaper", 0).edit()
                .putString("bitmapPath", photo.getPath()).putString("depthPath", depth.getPath()).commit();
        // Right after a synchronous commit the renderer already holds the new images, so the
        // engine itself reloads when the preferences change. The depth is half the photo's size
        // and is still accepted.
        assertEquals(64, renderer.getImage().getWidth());
        assertEquals(32, renderer.getDepth().getWidth());

        engine.onVisibilityChanged(true);
        float[] offset = new float[2];
        StereoViewTest.rotate(sensors, sensor, 0.0);
        renderer.computeOffset(0, offset);
        StereoViewTest.rotate(sensors, sensor, 0.4);
        renderer.computeOffset(0, offset);
        assertTrue(Math.abs(offset[0]) > 1e-3f);
        // A tap command recenters, so the 0.4 rad turn stops counting and the offset returns to
        // zero.
        engine.onCommand(WallpaperManager.COMMAND_TAP, 10, 10, 0, null, false);
        renderer.computeOffset(0, offset);
        assertEquals(0f, offset[0], 1e-6f);

        engine.onVisibilityChanged(false);
        // Hiding the wallpaper must unregister its sensor listener.
        assertTrue(sensors.getListeners().isEmpty());
        engine.onDestroy();
    }
}
