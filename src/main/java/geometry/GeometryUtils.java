/*
 * Float geometry helpers for placing and dragging a rectangle. They compute a top-left origin from
 * an anchor point, choose the sign of a drag offset by quadrant, wrap angles, and clamp a moved
 * corner point to bounds, optionally keeping the aspect ratio. Every method is static and returns
 * a new Point2 or a float, so no state carries over between calls. Point2 is a plain mutable pair
 * of floats.
 */
package geometry;

public class GeometryUtils {

    public static class Point2 {
        public float coordX = 0;
        public float coordY = 0;

        public Point2() {}

        public Point2(float x, float y) {
            coordX = x;
            coordY = y;
        }
    }

    /**
     * 根据锚点类型计算矩形的原点坐标
     */
    public static Point2 computeOrigin(int anchor, float originX, float originY, float width, float height) {
        Point2 point = new Point2();
        // On x, codes 4, 6 and the default keep originX, while -1, 2 and 8 subtract half the width
        // and 1, 3 and 9 subtract the full width. On y, 8, 9 and the default keep originY, while
        // -1, 1 and 4 subtract half the height and 2, 3 and 6 subtract the full height. For
        // example, anchor 3 at (100, 50) with size 40×20 gives (60, 30). Codes 0, 5 and 7 fall to
        // the default.
        switch (anchor) {
            case -1:
                point.coordX = originX - width / 2;
                point.coordY = originY - height / 2;
                break;
            case 1:
                point.coordX = originX - width;
                point.coordY = originY - height / 2;
                break;
            case 2:
                point.coordX = originX - width / 2;
                point.coordY = originY - height;
                break;
            case 3:
                point.coordX = originX - width;
                point.coordY = originY - height;
                break;
            case 4:
                point.coordX = originX;
                point.coordY = originY - height / 2;
                break;
            case 6:
                point.coordX = originX;
                point.coordY = originY - height;
                break;
            case 8:
                point.coordX = originX - width / 2;
                point.coordY = originY;
                break;
            case 9:
                point.coordX = originX - width;
                point.coordY = originY;
                break;
            default:
                point.coordX = originX;
                point.coordY = originY;
                break;
        }
        return point;
    }

    /**
     * 根据鼠标相对于锚点或中心的位置计算偏移方向
     * @param anchor1 起点坐标x
     * @param anchor2 起点坐标y
     * @param originX 锚点坐标x
     * @param originY 锚点坐标y
     * @param offsetY 原始偏移y
     * @param offsetX 原始偏移x
     * @param isLefty 左右偏移判断
     * @param isTop   上下偏移判断
     * @return 最终偏移量
     */
    public static Point2 computeOffset(float anchor1, float anchor2, float originX, float originY, float offsetY, float offsetX, boolean isLefty, boolean isTop) {
        // Note that offsetY comes before offsetX in the parameters, but the result is (offsetX,
        // offsetY). The else branch flips exactly the opposite components: with anchor (5, 10),
        // origin (10, 10) and offsets (3, 4), equal flags give (-3, -4) and unequal flags give (3,
        // 4).
        if (isLefty == isTop) {
            if (anchor1 <= originX) {
                offsetX = -offsetX;
            }
            if (anchor2 >= originY) {
                offsetY = -offsetY;
            }
        } else {
            if (!(anchor1 <= originX)) {
                offsetX = -offsetX;
            }
            if (!(anchor2 >= originY)) {
                offsetY = -offsetY;
            }
        }
        return new Point2(offsetX, offsetY);
    }

    /**
     * 角度归一化（保持正负号，范围 -360~360）
     */
    public static float normalizeAngle(float angle) {
        // Java's float remainder keeps the dividend's sign, so -450 becomes -90 and 720 becomes 0.
        return angle % 360;
    }

    /**
     * 限制单边增量在边界内
     * @param low   小边界
     * @param coord 当前坐标
     * @param high  大边界
     * @param pos   当前位置
     * @param delta 原始增量
     * @return 限制后的增量
     */
    public static float clampDelta(float low, float coord, float high, float pos, float delta) {
        // A positive delta is cut so that coord never moves past pos: coord 10, pos 15 and delta 8
        // give 5. A zero delta comes back unchanged.
        if (delta > 0) {
            if (!(pos > coord + delta)) {
                delta = pos - coord;
            }
        } else if (delta < 0 && !(high < low + delta)) {
            delta = high - low;
        }
        return delta;
    }

    /**
     * 限制点坐标在边界内，并可锁定横纵比
     * @param x         新B点x
     * @param y         新B点y
     * @param width     宽度
     * @param height    高度
     * @param offsetX   偏移x
     * @param offsetY   偏移y
     * @param minX      最小x
     * @param minY      最小y
     * @param maxX      最大x
     * @param maxY      最大y
     * @param lockRatio 是否锁定横纵比
     * @return 修正后的点
     */
    public static Point2 clampToBounds(float x, float y, float width, float height, float offsetX, float offsetY, float minX, float minY, float maxX, float maxY, boolean lockRatio) {
        if (lockRatio) {
            // 按较大的偏移量换算另一方向的偏移，offsetY 只用于判断方向
            float deltaY;
            // The larger-magnitude offset drives the move. With width 200, height 100, offsetX 10
            // and offsetY 4, deltaY becomes 5 and the direction flag takes offsetX's sign. Width
            // and height must be non-zero, or the ratios turn infinite or NaN.
            if (Math.abs(offsetX) > Math.abs(offsetY)) {
                deltaY = height / width * offsetX;
                offsetY = offsetX;
            } else {
                offsetX = width / height * offsetY;
                deltaY = offsetY;
            }
            float newX = x + offsetX;
            float newY = y + deltaY;
            // For a non-positive direction, if either coordinate would reach minX or minY, the
            // point snaps onto the ratio line through the coordinate origin. With width 200,
            // height 100, min (20, 20) and new point (15, 8), newX is not smaller, so y becomes 20
            // and x becomes 40.
            if (offsetY <= 0) {
                if (newX <= minX || newY <= minY) {
                    if (newX < newY) {
                        x = minX;
                        y = x * (height / width);
                    } else {
                        y = minY;
                        x = y * (width / height);
                    }
                } else {
                    x = newX;
                    y = newY;
                }
            } else if (offsetY >= 0 && (newX >= maxX || newY >= maxY)) {
                if (newX > newY) {
                    y = maxX * (height / width);
                    x = maxX;
                } else {
                    y = maxY;
                    x = y * (width / height);
                }
            } else {
                x = newX;
                y = newY;
            }
        } else {
            // Without the ratio lock, each axis is clamped on its own, so x 90 plus offset 20 with
            // maxX 100 gives 100.
            float newX = x + offsetX;
            float newY = y + offsetY;
            if (newX < minX) {
                x = minX;
            } else {
                x = (newX > maxX) ? maxX : newX;
            }
            if (newY < minY) {
                y = minY;
            } else {
                y = (newY > maxY) ? maxY : newY;
            }
        }
        return new Point2(x, y);
    }
}
