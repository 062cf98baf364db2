/*
 * Holds one axis of bounds. The constructor copies all four values as given and does not derive
 * min and max from center and size.
 */
package app.scene.node;

/**
 * One axis of DockBounds: its centre, extent and the low-high range they give.
 */
public class FloatRect {
    public float center;
    public float size;
    public float min;
    public float max;

    public FloatRect(float center, float size, float min, float max) {
        this.center = center;
        this.size = size;
        this.min = min;
        this.max = max;
    }
}
