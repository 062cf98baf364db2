/*
 * Holds origin and pivot coordinates; the constructor keeps those four values and ignores startX,
 * startY and type.
 */
package app.scene.geom;

public class Offset {
    public int originX = 0;
    public int originY = 0;
    public int pivotX = 0;
    public int pivotY = 0;

    public Offset(int startX, int startY, int pivotX, int pivotY, int originX, int originY, int type) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.originX = originX;
        this.originY = originY;
    }
}
