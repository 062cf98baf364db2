/*
 * Bundles the arguments for one floating item, and FloatConfig's FloatParams constructor reads
 * every field except modal.
 */
package app.scene.node;

public class FloatParams {
    public String name;
    public String title;
    public String message;
    public float originX;
    public float originY;
    public float alpha;
    public boolean clickable;
    public boolean cancelable;
    public boolean modal;
    public short gravity;

    /**
     * x, y and alpha arrive as ints and are widened to float, and the parameter graviy fills the
     * gravity field.
     */
    public FloatParams(String name, String title, String message, int x, int y, int alpha, short graviy, boolean clickable, boolean cancelable, boolean modal) {
        this.name = name;
        this.title = title;
        this.message = message;
        this.originX = x;
        this.originY = y;
        this.alpha = alpha;
        this.gravity = graviy;
        this.clickable = clickable;
        this.cancelable = cancelable;
        this.modal = modal;
    }
}
