/*
 * Describes one image or sound set by name and file path, with frames grouped as an outer integer
 * key, then frame index, then frame; the loader fills frames after parsing. The identifier
 * argument is not stored and key stays null.
 */
package app.scene.geom;

import java.util.HashMap;

public class ResourceSet {
    public String key;
    public String path;
    public String name;
    public HashMap<Short, Integer> indexes;
    public HashMap<Integer, HashMap<Integer, ResourceFrame>> frames;

    public ResourceSet(int identifier, String resourceName, String resourcePath) {
        name = resourceName;
        path = resourcePath;
        indexes = new HashMap<>();
        frames = new HashMap<>();
    }

    public static class ResourceFrame {
        public int frameIndex;
        public String imagePath;
        public HashMap<Short, Integer> links;

        public ResourceFrame(int frameIndex, String imagePath) {
            this.frameIndex = frameIndex;
            this.imagePath = imagePath;
            links = new HashMap<>();
        }
    }
}
