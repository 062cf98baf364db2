/*
 * A page base for MainFragment's tabs: it holds a reference to its owning MainFragment and gives
 * reload and permission hooks that do nothing by default.
 */
package app.account;

import app.base.AdFragment;

/**
 * A tab page of MainFragment: an AdFragment that knows the MainFragment owning it (for its file
 * loader, art renderer, input method manager and status bar height) and takes the owner's reload
 * and permission calls.
 */
public class BaseFragment extends AdFragment {

    /**
     * Null until setOwnerFragment runs, so getHostActivity returns null for a page used before its
     * owner is set.
     */
    private MainFragment ownerFragment = null;

    public void setOwnerFragment(MainFragment ownerFragment) {
        this.ownerFragment = ownerFragment;
    }

    public MainFragment getHostActivity() {
        return this.ownerFragment;
    }

    public void reload() {
    }

    public void onPermissionsChanged() {
    }
}
