/*
 * Holds three public float components that callers read and overwrite in place.
 */
package app.scene.geom;

/**
 * Mutable 3D vector used as scratch space by the actor engine.
 */
public class Vec3 {
    public float x = 0;
    public float y = 0;
    public float z = 0;

    public Vec3() {
    }

    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
