/*
 * A text label with a checked flag that starts false.
 */
package app.scene.node;

public class TagItem {
    public String text =null;
    public boolean checked = false;


    public TagItem(String text) {
        this.text = text;
    }
}
