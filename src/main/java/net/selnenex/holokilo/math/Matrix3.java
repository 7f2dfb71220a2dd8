/*
 * Stores a 3x3 float matrix in a nine-element array and offers static helpers for products, vector
 * transforms and a Z-axis alignment measure. The helpers write into caller-supplied objects
 * instead of allocating. Each helper reads all inputs into locals before writing, so the store may
 * be the same object as an input. unitZDot shares two static scratch vectors between calls.
 */
package net.selnenex.holokilo.math;

/**
 * Lightweight 3x3 matrix class, stored row by row.
 */
public class Matrix3 {

    /**
     * The index is row*3+col, so elements[1] is row 0, column 1. The array is public, so callers
     * can read and write it directly.
     */
    public float[] elements = new float[9];
    // not thread safe..
    private static Vector3 scratchA = new Vector3();
    private static Vector3 scratchB = new Vector3();
    private static final Vector3 UNIT_Z = new Vector3(0.0f, 0.0f, 1.0f);

    /**
     * store = mata * matb; all nine results are computed first, so store may alias mata or matb.
     */
    public static void multiply(Matrix3 mata, Matrix3 matb, Matrix3 store) {
        float v00 = mata.elements[0] * matb.elements[0] + mata.elements[1] * matb.elements[3] + mata.elements[2] * matb.elements[6];
        float v01 = mata.elements[0] * matb.elements[1] + mata.elements[1] * matb.elements[4] + mata.elements[2] * matb.elements[7];
        float v02 = mata.elements[0] * matb.elements[2] + mata.elements[1] * matb.elements[5] + mata.elements[2] * matb.elements[8];
        float v10 = mata.elements[3] * matb.elements[0] + mata.elements[4] * matb.elements[3] + mata.elements[5] * matb.elements[6];
        float v11 = mata.elements[3] * matb.elements[1] + mata.elements[4] * matb.elements[4] + mata.elements[5] * matb.elements[7];
        float v12 = mata.elements[3] * matb.elements[2] + mata.elements[4] * matb.elements[5] + mata.elements[5] * matb.elements[8];
        float v20 = mata.elements[6] * matb.elements[0] + mata.elements[7] * matb.elements[3] + mata.elements[8] * matb.elements[6];
        float v21 = mata.elements[6] * matb.elements[1] + mata.elements[7] * matb.elements[4] + mata.elements[8] * matb.elements[7];
        float v22 = mata.elements[6] * matb.elements[2] + mata.elements[7] * matb.elements[5] + mata.elements[8] * matb.elements[8];
        store.setValues(v00, v01, v02, v10, v11, v12, v20, v21, v22);
    }

    /**
     * gives dot product of Z unit axis aligned to here rotated by matA
     * with Z unit axis aligned to here rotated by matB
     * values range from -1 to 1 where 1 means the rotated Z vectors are the same
     * and -1 means the rotated Z vectors point opposite ways
     */
    public static double unitZDot(Matrix3 matA, Matrix3 matB) {
        // Transforming (0,0,1) picks each matrix's third column (elements 2, 5 and 8). For the
        // identity against a 180-degree turn about X, the columns are (0,0,1) and (0,0,-1), which
        // gives -1.
        transformVector(matA, UNIT_Z, scratchA);
        transformVector(matB, UNIT_Z, scratchB);
        return Vector3.dot(scratchA, scratchB);
    }


    /**
     * Treats vec as a column vector: store = mat * vec. store may be vec itself.
     */
    public static void transformVector(Matrix3 mat, Vector3 vec, Vector3 store) {
        float vx = mat.elements[0] * vec.x + mat.elements[1] * vec.y + mat.elements[2] * vec.z;
        float vy = mat.elements[3] * vec.x + mat.elements[4] * vec.y + mat.elements[5] * vec.z;
        float vz = mat.elements[6] * vec.x + mat.elements[7] * vec.y + mat.elements[8] * vec.z;
        store.x = vx;
        store.y = vy;
        store.z = vz;
    }

    public Matrix3() {
        setIdentity();
    }

    public void setIdentity() {
        elements[0] = 1;
        elements[4] = 1;
        elements[8] = 1;
        elements[1] = 0;
        elements[2] = 0;
        elements[5] = 0;
        elements[3] = 0;
        elements[6] = 0;
        elements[7] = 0;
    }

    public void setValues(float v00, float v01, float v02, float v10, float v11, float v12, float v20, float v21, float v22) {
        elements[0] = v00;
        elements[1] = v01;
        elements[2] = v02;
        elements[3] = v10;
        elements[4] = v11;
        elements[5] = v12;
        elements[6] = v20;
        elements[7] = v21;
        elements[8] = v22;
    }

    /**
     * The index is col*3+row, so with row-major storage the first argument chooses the array row.
     * For example, setElement(0, 2, v) writes elements[2].
     */
    public void setElement(int col, int row, float val) {
        elements[col * 3 + row] = val;
    }

    public void copyFrom(Matrix3 src) {
        elements[0] = src.elements[0];
        elements[1] = src.elements[1];
        elements[2] = src.elements[2];
        elements[3] = src.elements[3];
        elements[4] = src.elements[4];
        elements[5] = src.elements[5];
        elements[6] = src.elements[6];
        elements[7] = src.elements[7];
        elements[8] = src.elements[8];
    }

    /**
     * Swaps the three off-diagonal pairs in place; for a rotation matrix the result is its
     * inverse.
     */
    public void transpose() {
        float tmp01 = elements[1];
        elements[1] = elements[3];
        elements[3] = tmp01;
        float tmp02 = elements[2];
        elements[2] = elements[6];
        elements[6] = tmp02;
        float tmp12 = elements[5];
        elements[5] = elements[7];
        elements[7] = tmp12;
    }
}
