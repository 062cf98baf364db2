/*
 * Tracks a box on three axes as a private position and extent per axis, and derives each axis's
 * low and high edges from them. Each set, shift or expand call changes one position or extent and
 * then reruns that axis's recompute method, so the edges stay in step. toBounds hands out all
 * three axes at once. The public fields are plain data that the constructor fills once.
 */
package app.scene.node;

public class DockBounds implements Cloneable {
    public int sizeX = 0;
    public int sizeY = 0;
    public int sizeZ = 0;

    public int originX = 0;
    public int originY = 0;
    public int originZ = 0;

    public int offsetX = 0;
    public int offsetY = 0;
    public int offsetZ = 0;

    public int startX = 0;
    public int startY = 0;
    public int startZ = 0;

    public int minX = 0;
    public int minY = 0;
    public int minZ = 0;

    public int maxX = 0;
    public int maxY = 0;
    public int maxZ = 0;

    public int limitX = 0;
    public int limitY = 0;
    public int limitZ = 0;

    private int centerX = 0;
    private int centerY = 0;
    private int centerZ = 0;

    private int extentX = 0;
    private int extentY = 0;
    private int extentZ = 0;

    private int lowX = 0;
    private int highX = 0;
    private int lowY = 0;
    private int highY = 0;
    private int lowZ = 0;
    private int highZ = 0;

    public int stepX = 0;
    public int stepY = 0;
    public int stepZ = 0;

    public int dockX = 0;
    public int dockY = 0;
    public int dockZ = 0;

    public int dockOffset = 0;
    public float scaleX = 0f;
    public float scaleY = 0f;
    public float rotation = 0;
    public int layer = 0;
    public float alpha = 0;

    public byte mode = 0;
    public short gapX = 6;
    public short gapY = 10;
    public short gapZ = 6;


    /**
     * With 320 per unit, spanX is 1920, spanY 3200 and spanZ 1920. The derived axes start at X
     * 800..1120 (position 960, extent 320), Y 0..3200 and Z 0..960 (position 960, extent 960).
     */
    public DockBounds() {
        int spanX = 6 * 320;
        sizeX = spanX;
        int spanY = 10 * 320;
        sizeY = spanY;
        int spanZ = 6 * 320;
        sizeZ = spanZ;
        originX = spanX;
        originY = spanY;
        originZ = spanZ;
        offsetX = 0;
        offsetY = 0 + spanX;
        offsetZ = 0;
        startX = 0 + spanY;
        startY = 0;
        startZ = 0 + spanZ;
        minX = spanX;
        minY = spanY;
        minZ = spanZ;
        maxX = 0;
        maxY = 0 + spanX;
        maxZ = 0;
        limitX = 0 + spanY;
        limitY = 0;
        limitZ = 0 + spanZ;

        scaleX = 0.75f;
        scaleY = 1.00f;
        rotation = 0;
        layer = 0;
        alpha = 1.00f;
        mode = 0;
        dockX = 0;
        dockY = 0;
        dockZ = 0;
        stepX = 0;
        dockOffset = 32;
        stepY = 0;
        stepZ = 0;

        centerX = (int) (spanX * 0.5F);
        centerY = 0;
        centerZ = (int) (spanZ * 0.5F);

        extentX = 320;
        extentY = spanY;
        extentZ = 960;

        lowX = 0;
        highX = 1;
        lowY = 0;
        highY = 1;
        lowZ = 0;
        highZ = 1;

        // The recompute calls must come after the positions and extents are set, or low and high
        // would keep their placeholder 0 and 1.
        recomputeX();
        recomputeY();
        recomputeZ();
    }

    // X 区间以中心为准向两侧各展开一半
    private void recomputeX() {
        // The cast truncates toward zero, so an odd extent loses one unit: extent 321 at position
        // 960 gives 800..1120. A negative extent puts low above high.
        int h = (int) (extentX / 2.0F);
        lowX = centerX - h;
        highX = h + centerX;
    }

    /**
     * Unlike X, the Y position is the lower edge, and the range runs up from it by extentY.
     */
    private void recomputeY() {
        lowY = centerY;
        highY = lowY + extentY;
    }

    /**
     * The Z position is the upper edge, and the range runs down from it: position 960 with extent
     * 960 gives 0..960.
     */
    private void recomputeZ() {
        lowZ = centerZ - extentZ;
        highZ = centerZ;
    }

    /**
     * Adds to the current extent, while setDepth replaces it; both leave the position unchanged.
     */
    public void expandDepth(int delta) {
        extentZ += delta;
        recomputeZ();
    }

    public void expandWidth(int delta) {
        extentX += delta;
        recomputeX();
    }

    public void shiftX(int delta) {
        centerX += delta;
        recomputeX();
    }

    public void shiftY(int delta) {
        centerY += delta;
        recomputeY();
    }

    public void shiftZ(int delta) {
        centerZ += delta;
        recomputeZ();
    }

    @Override
    public DockBounds clone() throws CloneNotSupportedException {
        return (DockBounds) super.clone();
    }

    /**
     * The values are passed as ints, so a returned BoundsSet is not changed by later shifts on
     * this object.
     */
    public BoundsSet toBounds() {
        return new BoundsSet(new FloatRect(centerX, extentX, lowX, highX), new FloatRect(centerY, extentY, lowY, highY), new FloatRect(centerZ, extentZ, lowZ, highZ));
    }

    public void setDepth(int Prediction) {
        extentZ = Prediction;
        recomputeZ();
    }

    public void setWidth(int Prediction) {
        extentX = Prediction;
        recomputeX();
    }

    public void setX(int x) {
        centerX = x;
        recomputeX();
    }

    public void setY(int y) {
        centerY = y;
        recomputeY();
    }

    public void setZ(int z) {
        centerZ = z;
        recomputeZ();
    }
}
