/*
 * Drives StereoView's head-tracking offset through Robolectric's shadow sensor manager. Each test
 * adds fake sensors, resumes the view so that it registers a listener, pushes synthetic events and
 * then reads the two-value offset from computeOffset. The tests fix four rules: the offset is zero
 * right after recenter and grows with the turn since then, and a gyroscope integrated over time
 * matches the same turn given as a rotation vector. Pausing unregisters the listener, and with no
 * sensor the time argument alone moves the offset.
 */
package net.selnenex.holokilo.shader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import net.selnenex.holokilo.math.sensor.RotationSensorSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class StereoViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors =
            shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));

    /** Feeds a rotation of angle radians about the device's y axis, as a rotation vector. */
    public static void rotate(ShadowSensorManager sensors, Sensor sensor, double angle) {
        // A rotation vector is a unit quaternion: the axis times sin(angle/2), then cos(angle/2).
        // For 0.2 rad about y that gives (0, 0.0998, 0, 0.995). The method is public and static so
        // that the wallpaper test can reuse it.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{0f, (float) Math.sin(angle / 2), 0f, (float) Math.cos(angle / 2)})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    @Test
    public void holdsItsImagesAndFollowsTheRotationSinceRecenter() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensors.addSensor(sensor);
        // The sensor is added before the view is built and resumed, so it is already there
        // whenever the view looks for one.
        StereoView view = new StereoView(context, false);
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        Bitmap depth = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        view.setImages(image, depth);
        assertSame(image, view.getImage());
        assertSame(depth, view.getDepth());

        view.onResume();
        assertEquals(1, sensors.getListeners().size());
        float[] offset = new float[2];
        rotate(sensors, sensor, 0.2);
        view.recenter();
        // The view was just recentred at 0.2 rad, so both components must be zero.
        view.computeOffset(0, offset);
        assertEquals(0f, offset[0], 1e-6f);
        assertEquals(0f, offset[1], 1e-6f);

        rotate(sensors, sensor, 0.3);
        view.computeOffset(0, offset);
        float small = offset[0];
        rotate(sensors, sensor, 0.45);
        view.computeOffset(0, offset);
        // These are turns of 0.1 and 0.25 rad since the recenter, so the larger turn must give the
        // larger offset, and the smaller one must still rise above 1e-3.
        assertTrue(Math.abs(offset[0]) > Math.abs(small) && Math.abs(small) > 1e-3f);

        view.recenter();
        view.computeOffset(0, offset);
        assertEquals(0f, offset[0], 1e-6f);

        view.onPause();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void aGyroscopeAloneTiltsItAsFarAsTheSameTurnGivenAsARotationVector() {
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyroscope);
        StereoView view = new StereoView(context, false);
        view.onResume();
        float[] turned = new float[2];
        // 0.2 rad/s about y for one second
        for (long second = 1; second <= 2; second++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[]{0f, 0.2f, 0f}).setTimestamp(second * 1_000_000_000L).build());
            view.computeOffset(0, turned);
        }
        // Pausing removes this view's listener before the reference view registers its own.
        view.onPause();

        Sensor vector = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensors.addSensor(vector);
        StereoView expected = new StereoView(context, false);
        expected.onResume();
        float[] offset = new float[2];
        rotate(sensors, vector, 0);
        expected.computeOffset(0, offset);
        // The reference view sees angle 0 and then 0.2, the same 0.2 rad turn, so both offsets
        // must agree within 1e-5.
        rotate(sensors, vector, 0.2);
        expected.computeOffset(0, offset);
        assertTrue(Math.abs(offset[0]) > 1e-3f);
        assertEquals(offset[0], turned[0], 1e-5f);
        assertEquals(offset[1], turned[1], 1e-5f);
    }

    @Test
    public void aRotationVectorSourceRunsOnceStarted() {
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        RotationSensorSource source = new RotationSensorSource(context);
        // start reports true when a TYPE_ROTATION_VECTOR sensor is present.
        assertTrue(source.start());
        assertTrue(source.isRunning());
    }

    @Test
    public void wigglesOnItsOwnWithoutSensor() {
        // No sensor is added, so only the time argument can change the offset: 375 ms apart, the
        // horizontal part must differ.
        StereoView view = new StereoView(context, false);
        view.onResume();
        float[] first = new float[2];
        float[] later = new float[2];
        long now = SystemClock.uptimeMillis();
        view.computeOffset(now, first);
        view.computeOffset(now + 375, later);
        assertNotEquals(first[0], later[0], 1e-3f);
    }
}
