/*
 * Plain holder for an animation's scale, pixel size, duration and delay; the constructor
 * overwrites the zero default of each of these five fields with its arguments.
 */
package app.scene.node;

public class AnimInfo {
    public float scale = 0;
    public int width = 0;
    public int height = 0;
    public int duration = 0;
    public int delay = 0;
    public AnimInfo(String name, float scale, int width, int height, int duration, int delay) {
        this.scale = scale;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.delay = delay;
    }
}
