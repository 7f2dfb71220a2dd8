package net.selnenex.holokilo.math.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

import java.util.concurrent.Semaphore;

import net.selnenex.holokilo.math.Matrix3;
import net.selnenex.holokilo.math.MatrixSource;

/**
 * MatrixSource fed by the game rotation vector sensor, falling back to the rotation vector sensor
 * and then to the gyroscope.
 */
public class RotationSensorSource extends MatrixSource implements SensorEventListener {

    protected SensorManager sensorManager = null;
    /**
     * getRotationMatrixFromVector fills a 4x4 row-major matrix when given a 16-element array,
     * hence the row stride of 4 in updateMatrix.
     */
    protected final float[] rotationMatrix = new float[16];
    private boolean registered = false;
    private boolean dataReceived = false;
    /**
     * Time of the last gyroscope event in ns, 0 before the first one since start().
     */
    private long gyroscopeTimestamp = 0;
    /**
     * The gyroscope's turn since its last event and its product with rotationMatrix, kept to
     * spare an allocation per event.
     */
    private final float[] turn = new float[16];
    private final float[] product = new float[16];
    /**
     * Guards rotationMatrix between the sensor callback thread and callers of updateMatrix.
     */
    private Semaphore lock = new Semaphore(1);

    public RotationSensorSource(Context context) {
        super();
        initialize();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Returns false only when none of the three sensors exists.
     */
    private boolean registerSensor() {
        int rotationVectorId;
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
            rotationVectorId = Sensor.TYPE_GAME_ROTATION_VECTOR;
        } else if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
            rotationVectorId = Sensor.TYPE_ROTATION_VECTOR;
        } else {
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
                registered = true;
            } else {
                return false;
            }
            return true;
        }
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(rotationVectorId), SensorManager.SENSOR_DELAY_GAME);
        registered = true;
        return true;
    }

    @Override
    public void updateMatrix(Matrix3 out) {
        try {
            lock.acquire();
            if (!dataReceived) {
                // Identity until the first sensor event arrives.
                out.setIdentity();
            } else {
                // Writes elements[c * 3 + r] = rotationMatrix[r * 4 + c], the transpose of the
                // upper-left 3x3 block; rotationMatrix[2] lands in elements[6].
                for (int rCount = 0; rCount < 3; rCount++) {
                    for (int cCount = 0; cCount < 3; cCount++) {
                        out.setElement(cCount, rCount, rotationMatrix[rCount * 4 + cCount]);
                    }
                }
            }
            lock.release();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    @Override
    public boolean hasData() {
        return dataReceived;
    }

    @Override
    public boolean isRunning() {
        return registered;
    }

    @Override
    public void stop() {
        // Unregisters every sensor of this listener. dataReceived stays set, so updateMatrix keeps
        // returning the last matrix.
        sensorManager.unregisterListener(this);
        registered = false;
        gyroscopeTimestamp = 0;
    }

    @Override
    public boolean start() {
        return registerSensor();
    }

    public void initialize() {
        Matrix.setIdentityM(rotationMatrix, 0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * The gyroscope gives angular speed in rad/s about the device's axes: the turn since its last
     * event becomes a rotation vector that is applied to rotationMatrix, which starts as identity.
     * The first event after start() only marks the time.
     */
    private void integrateGyroscope(SensorEvent sensorEvent) {
        if (gyroscopeTimestamp != 0) {
            float[] speed = sensorEvent.values;
            float magnitude = (float) Math.sqrt(speed[0] * speed[0] + speed[1] * speed[1] + speed[2] * speed[2]);
            float halfAngle = magnitude * (sensorEvent.timestamp - gyroscopeTimestamp) * 1e-9f / 2f;
            float scale = magnitude > 0f ? (float) Math.sin(halfAngle) / magnitude : 0f;
            SensorManager.getRotationMatrixFromVector(turn, new float[]{
                    speed[0] * scale, speed[1] * scale, speed[2] * scale, (float) Math.cos(halfAngle)});
            // multiplyMM reads column-major arrays, so with the row-major ones swapped it gives
            // the row-major product rotationMatrix * turn.
            Matrix.multiplyMM(product, 0, turn, 0, rotationMatrix, 0);
            System.arraycopy(product, 0, rotationMatrix, 0, 16);
        }
        gyroscopeTimestamp = sensorEvent.timestamp;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        try {
            lock.acquire();
            if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                integrateGyroscope(sensorEvent);
            } else {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);
            }
            lock.release();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        dataReceived = true;
    }
}
