/*
 * Stores an integer collision box: an offset and edge limits on three axes, plus a kind value.
 */
package app.scene.geom;

/**
 * Collision box: an offset and the low and high edge on each axis, plus its kind.
 */
public class Box {
    public int offsetX;
    public int offsetY;
    public int offsetZ;
    public int maxX;
    public int minX;
    public int maxY;
    public int minY;
    public int minZ;
    public int maxZ;
    public int kind;

    /**
     * The parameters run maxX before minX, and maxY before minY, but minZ before maxZ, so callers
     * must follow this order exactly.
     */
    public Box(int offsetX, int offsetY, int offsetZ, int maxX, int minX, int maxY, int minY, int minZ, int maxZ, int kind) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.maxX = maxX;
        this.minX = minX;
        this.maxY = maxY;
        this.minY = minY;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.kind = kind;
    }
}
