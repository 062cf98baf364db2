/*
 * Wraps one value taken from the default; name and label are not stored.
 */
package app.scene.geom;

public class ValueHolder<T> {
    public T value;

    public ValueHolder(String name, String label, T defaultValue) {
        this.value = defaultValue;
    }
}
