/*
 * Holds one mutable public boolean that starts false.
 */
package state;

public class FlagHolder {

    public boolean enabled = false;

    public FlagHolder() {}
}
