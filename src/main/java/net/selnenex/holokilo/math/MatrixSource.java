/*
 * Reports the orientation from a subclass relative to a calibration rotation, which is captured on
 * the first computeMatrix call and again after each resetCalibration.
 */
package net.selnenex.holokilo.math;

public abstract class MatrixSource {
    protected Matrix3 matrix = new Matrix3();
    private Matrix3 calibration = new Matrix3();
    private boolean calibrated = false;

    public abstract boolean start();

    public abstract void stop();

    public abstract boolean hasData();

    public abstract void updateMatrix(Matrix3 out);

    public abstract boolean isRunning();

    /**
     * Set calibration to be taken the next time a matrix is requested.
     */
    public void resetCalibration() {
        calibrated = false;
    }

    public void computeMatrix(Matrix3 out) {
        // The first read after a reset is transposed and kept; out is the current read times it,
        // so two equal reads give the identity.
        if (!calibrated) {
            updateMatrix(calibration);
            calibration.transpose();
            calibrated = true;
        }
        updateMatrix(matrix);
        Matrix3.multiply(matrix, calibration, out);
    }
}
