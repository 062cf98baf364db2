/*
 * Holds the parsed data for one loadable object: border, tile and site extents, mass, bounciness
 * and join limit, resource paths and set indexes, and maps of image and sound sets, animations,
 * action and execute tables, bitmaps and named dock slots. Numeric fields stay 0 until a loader
 * fills them.
 */
package app.scene.geom;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ObjectDefinition {
    public String category = null;
    public int frontBorder = 0;
    public int backBorder = 0;
    public int leftBorder = 0;
    public int rightBorder = 0;
    public int bottomBorder = 0;
    public int topBorder = 0;
    public int tileFront = 0;
    public int tileBack = 0;
    public int tileBottom = 0;
    public int tileTop = 0;
    public int siteBack = 0;
    public int siteFront = 0;
    public int siteBottom = 0;
    public int siteTop = 0;
    public int siteLeft = 0;
    public int siteRight = 0;
    public float mass = 0;
    public float bounciness = 0;
    public int joinLimit = 0;
    public String imagePath;
    public String soundPath;
    public short imageSetIndex;
    public short soundSetIndex;
    public int defaultAction;
    public int defaultExecute;

    public HashMap<Short, ResourceSet> imageSets;
    public HashMap<Short, ResourceSet> soundSets;
    public HashMap<Integer, Animation2> animations = new HashMap<>();
    public HashMap<Integer, ActionTable> actions = new HashMap<>();
    public HashMap<Integer, ActionTable> executes = new HashMap<>();
    /**
     * Maps an image set index to a map from image index to bitmap; the loader's recycleBitmaps
     * recycles every bitmap and clears both levels.
     */
    public HashMap<Integer, HashMap<Integer, Bitmap>> bitmaps = new HashMap<>();
    public HashMap<String, DockSlot> docks = new HashMap<>();

    /**
     * None of the three arguments is stored; only the two set maps are created here, the others by
     * their field initialisers.
     */
    public ObjectDefinition(String identifier, String objectName, String version) {
        imageSets = new HashMap<>();
        soundSets = new HashMap<>();
    }

    /**
     * A rectangle given by offset and size; the loader uses an offsetX of -1 for its default
     * common slot.
     */
    public static class DockSlot {
        public int offsetX = -1;
        public int offsetY = 0;
        public int width = 0;
        public int height = 0;

        public DockSlot(int offsetX, int offsetY, int width, int height) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.width = width;
            this.height = height;
        }
    }
}
