/*
 * Describes an animation as an ordered list of frames built by addFrame, each frame holding frame
 * ranges, movement, delay, flip and scale values plus a box list. addFrame also tracks a single
 * marker: each frame added with a nonzero marker value sets markerIndex to that frame's position
 * and markerValue to the value, so a later marker overwrites an earlier one.
 */
package app.scene.geom;

import java.util.ArrayList;

public class Animation2 {
    public ArrayList<AnimationFrame> frames;
    /**
     * Defaults to -1 and is not assigned anywhere in this file.
     */
    public int repeatFrom = -1;
    /**
     * Stays 0, with markerValue at -1, until a frame with a nonzero marker is added.
     */
    public int markerIndex = 0;
    public int markerValue = -1;

    public Animation2() {
        init();
    }

    private void init() {
        frames = new ArrayList<>();
    }

    public void addFrame(ArrayList<FrameRange> objects, int moveX, int moveY, int delay, boolean flipX, boolean flipY, float scaleX, float scaleY, int markerValue, Box hitArea, Offset offset, ArrayList<Box> collisionEndBoxes, ArrayList<Box> collisionStartBoxes) {
        frames.add(new AnimationFrame(objects, moveX, moveY, delay, flipX, flipY, scaleX, scaleY, hitArea, offset, collisionEndBoxes, collisionStartBoxes));
        // Example: adding frames with markers 0, 5, 0, 7 in turn leaves markerIndex 3 and
        // markerValue 7.
        if (markerValue != 0) {
            markerIndex = frames.size() - 1;
            this.markerValue = markerValue;
        }
    }

    public static class AnimationFrame {
        public ArrayList<FrameRange> objects;
        public int moveX = 0;
        public int moveY = 0;
        public int delay = 0;
        public boolean flipX = false;
        public boolean flipY = false;
        public float scaleX = 0;
        public float scaleY = 0;
        public ArrayList<Box> boxes;

        /**
         * hitArea and offset are dereferenced below, so passing null for either throws
         * NullPointerException.
         */
        public AnimationFrame(ArrayList<FrameRange> objects, int moveX, int moveY, int delay, boolean flipX, boolean flipY, float scaleX, float scaleY, Box hitArea, Offset offset, ArrayList<Box> collisionEndBoxes, ArrayList<Box> collisionStartBoxes) {
            this.moveX = moveX;
            this.moveY = moveY;
            this.delay = delay;
            this.flipX = flipX;
            this.flipY = flipY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.objects = objects;
            // The hit area and offset values are read but not kept.
            int i = hitArea.offsetX;
            i = hitArea.offsetY;
            i = hitArea.offsetZ;
            i = hitArea.maxX;
            i = hitArea.maxY;
            i = hitArea.maxZ;
            i = offset.originX;
            i = offset.originY;
            i = offset.pivotX;
            i = offset.pivotY;
            // Only the start boxes are kept, by reference; collisionEndBoxes is not stored.
            boxes = collisionStartBoxes;
        }
    }

    public static class FrameRange {
        public int startFrame;
        public int endFrame;
        public boolean enabled;
        public Vec3 hitTrack;
        public Vec3 moveTrack;

        /**
         * Each range gets its own new track vectors, and enabled starts false.
         */
        public FrameRange(int startFrame, int endFrame) {
            this.startFrame = startFrame;
            this.endFrame = endFrame;
            hitTrack = new Vec3();
            moveTrack = new Vec3();
        }
    }
}
