/*
 * Base activity that ties each screen into AppApplication. It creates a time-derived instance id
 * in onCreate, registers itself, reports that id as current on every resume and unregisters on
 * destroy. It also maps the action-bar home button to back navigation and offers helpers for
 * building fragment replacements.
 */
package app.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

@SuppressLint("Registered")
public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {

    private String instanceId = null;


    /**
     * Returns the transaction uncommitted: the caller must commit it and may chain further
     * operations first.
     */
    public FragmentTransaction replaceFragment(Fragment f, int viewId) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        return this.replaceFragmentInTransaction(f, viewId, ft);
    }

    public FragmentTransaction replaceFragmentInTransaction(Fragment  f, int viewId, FragmentTransaction ft) {
        ft.replace(viewId, f);
        return ft;
    }

    /**
     * Null when the application is not an AppApplication, so every caller checks before use.
     */
    protected AppApplication getApp() {
        try {
            return (AppApplication)this.getApplication();
        }
        catch(Exception ex) {
            return null;
        }
    }

    @Override
    public WindowManager getWindowManager() {
        return (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Generated anew on each onCreate, so a recreated activity reports a different id.
        this.instanceId = Long.toString(System.currentTimeMillis()) + Long.toString(System.nanoTime());
        if(this.getApp() != null) this.getApp().registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.getApp() != null) this.getApp().unregisterActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        switch(option.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(option);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this id the app's current one and notifies every registered InstanceIdListener.
        if(this.getApp() != null) this.getApp().setCurrentInstanceId(this.instanceId);
    }
}
