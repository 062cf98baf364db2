/*
 * Holds one mutable ad-free flag, which starts as false.
 */
package common.app.core.base.state.holder;

/**
 * The app's ad-free state, read by the screens through App.getStateHolder().
 */
public class StateHolder {

    public boolean adFree = false;

    public StateHolder() {}
}
