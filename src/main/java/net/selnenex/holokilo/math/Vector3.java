/*
 * Holds a mutable three-component float vector, with a dot product and in-place scaling, used by
 * Matrix3 for transforms and for unitZDot.
 */
package net.selnenex.holokilo.math;

public class Vector3 {

    public float x;
    public float y;
    public float z;

    public Vector3() {
        set(0, 0, 0);
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public static float dot(Vector3 a, Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public void scale(float factor) {
        x *= factor;
        y *= factor;
        z *= factor;
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
