/*
 * Groups one FloatRect per axis, as filled by DockBounds.toBounds; the constructor stores the
 * given references unchanged, null included.
 */
package app.scene.node;

public class BoundsSet {
    public FloatRect xSpan = null;
    public FloatRect ySpan = null;
    public FloatRect zSpan = null;
    public BoundsSet(FloatRect xRect, FloatRect yRect, FloatRect zRect) {
        xSpan = xRect;
        ySpan = yRect;
        zSpan = zRect;
    }
}
