/*
 * Pairs a text label with an integer index, both set once in the constructor.
 */
package app.scene.node;

public class NameIndex {
    public String label;
    public int index;


    public NameIndex(String text, int num) {
        label = text;
        index = num;
    }
}
