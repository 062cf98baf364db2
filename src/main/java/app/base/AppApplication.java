/*
 * Application object that acts as a process-wide registry: it tracks live activities, services
 * keyed by instance id, the id of the most recently resumed screen, and listeners told when that
 * id changes. BaseActivity registers itself in onCreate, announces its id in onResume and
 * unregisters in onDestroy. BaseAccessibilityService adds itself through registerService. The
 * class also bundles system lookups used elsewhere: screen and status-bar sizes, launcher
 * packages, accessibility, notification-listener, usage-access and screen-on checks, cache
 * clearing and activity launching. The status-bar controller exists only after onCreate.
 */
package app.base;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.statusbar.StatusBarController;

@SuppressLint("Registered")
public class AppApplication extends androidx.multidex.MultiDexApplication {

    /**
     * Receives the new current instance id each time setCurrentInstanceId runs, even when the id
     * has not changed.
     */
    public interface InstanceIdListener {
        void onInstanceChanged(String instanceId);
    }

    /**
     * Null whenever empty: releaseEmptyActivities drops the list and registerActivity recreates
     * it.
     */
    private ArrayList<Activity> activities = null;
    private String currentInstanceId = null;
    /**
     * Created lazily on the first register or lookup; unregisterService tolerates it still being
     * null.
     */
    private HashMap<String, Service> services = null;
    private ArrayList<InstanceIdListener> resumeCallbacks;
    private StatusBarController statusBarController = null;


    /**
     * The activity and callback lists exist from construction, so setCurrentInstanceId can iterate
     * resumeCallbacks without a null check.
     */
    public AppApplication() {
        super();
        this.ensureActivityList();
        this.ensureCallbackList();
    }

    private void ensureActivityList() {
        if(this.activities == null) this.activities = new ArrayList<>();
    }

    private void ensureCallbackList() {
        if(this.resumeCallbacks == null) this.resumeCallbacks = new ArrayList<>();
    }

    private void ensureServiceMap() {
        if(this.services == null) this.services = new HashMap<>();
    }

    private void releaseEmptyActivities() {
        if(this.activities != null && this.activities.isEmpty()) activities = null;
    }



    /**
     * A second registration under the same id replaces the earlier service.
     */
    public void registerService(String instanceId, Service service) {
        this.ensureServiceMap();
        this.services.put(instanceId, service);
    }

    public void unregisterService(String instanceId) {
        if(this.services != null) this.services.remove(instanceId);
    }

    /**
     * remove(Object) drops only the first matching entry, so an activity registered twice stays
     * listed once.
     */
    public void unregisterActivity(Activity activity) {
        if(this.activities != null && this.activities.contains(activity)) this.activities.remove(activity);
        this.releaseEmptyActivities();
    }

    /**
     * Listeners are called synchronously, in registration order, with the new id. A listener must
     * not add or remove callbacks from inside onInstanceChanged, because the list is being
     * iterated.
     */
    public void setCurrentInstanceId(String instanceId) {
        this.currentInstanceId = instanceId;
        for(InstanceIdListener l : this.resumeCallbacks) {
            l.onInstanceChanged(currentInstanceId);
        }
    }

    public void registerActivity(Activity activity) {
        this.ensureActivityList();
        this.activities.add(activity);
    }

    /**
     * Each listener is kept at most once.
     */
    public void addResumeCallback(InstanceIdListener callback) {
        this.ensureCallbackList();

        if(!this.resumeCallbacks.contains(callback)) {
            this.resumeCallbacks.add(callback);
        }
    }

    public void removeResumeCallback(InstanceIdListener callback) {
        if(this.resumeCallbacks != null) this.resumeCallbacks.remove(callback);
    }

    // without a directory, clears both the internal and the external cache directory
    public void clearCacheFiles(File dir) {
        File cacheDir;

        // When a directory is given, cacheDir and dir both point to it, so the second block walks
        // the same directory again. When none is given, the first block handles the internal cache
        // and the second the external one, which may be null.
        if(dir == null) cacheDir = this.getCacheDir();
        else cacheDir = dir;
        if(dir == null) dir = this.getExternalCacheDir();

        if(cacheDir != null) {
            File[] cache = cacheDir.listFiles();
            try {
                // Subdirectories are emptied recursively but are not deleted themselves. A null
                // listing, from a vanished or unreadable directory, throws here and is only
                // logged.
                for(int i = 0; i < cache.length; i++) {
                    if(cache[i].isDirectory()) this.clearCacheFiles(cache[i]);
                    else cache[i].delete();
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        if(dir != null) {
            File[] cache = dir.listFiles();
            try {
                for(int i = 0; i < cache.length; i++) {
                    if(cache[i].isDirectory()) this.clearCacheFiles(cache[i]);
                    else cache[i].delete();
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        // Runs once per recursion level as well as at the top-level call.
        System.gc();
    }

    /**
     * Needs onCreate to have run first, otherwise statusBarController is null.
     */
    public void collapseStatusBar() { this.statusBarController.collapse(); }

    public boolean hasService(String instanceId) {
        this.ensureServiceMap();
        // Creates the service map as a side effect, as getService does.
        return this.services.containsKey(instanceId);
    }


    public AccessibilityManager getAccessibilityManager() { return (AccessibilityManager)this.getSystemService(Context.ACCESSIBILITY_SERVICE); }

    public DisplayMetrics getScreenMetrics() {
        // If the window manager lookup fails, the returned metrics keep their default zero fields.
        DisplayMetrics dm = new DisplayMetrics();
        try {
            this.getWindowManagerService().getDefaultDisplay().getMetrics(dm);
        }
        catch(Exception ex) { }

        return dm;
    }

    public String getCurrentInstanceId() {
        return this.currentInstanceId;
    }

    public int getContentHeight() {
        // Example: a 1920-pixel-tall display with a 72-pixel status bar gives 1848. On extra-large
        // screens the status bar counts as 0.
        return this.getScreenMetrics().heightPixels - this.getStatusBarHeight();
    }

    public ArrayList<String> getLauncherPackages() {
        Intent intent= new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Resolves every activity that handles the home intent, i.e. the installed launchers.
        List<ResolveInfo> launcherApps = this.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        ArrayList<String> packageNames = new ArrayList<String>();
        for(ResolveInfo info : launcherApps) {
            // The system settings package is left out of the result.
            if(!info.activityInfo.packageName.equals("com.android.settings")) packageNames.add(info.activityInfo.packageName);
        }

        return packageNames;
    }

    public KeyguardManager getKeyguardManager() { return (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE); }

    public PowerManager getPowerManager() { return (PowerManager)this.getSystemService(Context.POWER_SERVICE); }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor; expandStatusBar and collapseStatusBar
        // depend on it.
        this.statusBarController = new StatusBarController(this);
    }

    public Service getService(String instanceId) {
        // The map is created lazily, so make sure it exists before looking up the id.
        this.ensureServiceMap();
        if(this.services.containsKey(instanceId)) return this.services.get(instanceId);
        else return null;
    }

    public int getStatusBarHeight() {
        // Extra-large screen layouts report 0. Otherwise the platform's status_bar_height
        // dimension is read, and a missing resource id (0) also yields 0.
        if((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) return this.getResources().getDimensionPixelSize(resourceId);
        }

        return 0;
    }

    public int getScreenWidth() { return this.getScreenMetrics().widthPixels; }

    public WindowManager getWindowManagerService() { return (WindowManager)this.getSystemService(Context.WINDOW_SERVICE); }

    /**
     * Starts from AccessibilityManager.isEnabled(). If there are enabled generic-feedback
     * services, the result is true only if one of their ids and the secure setting both contain
     * this package name.
     */
    public boolean isAccessibilityEnabled() {
        boolean active = false;
        AccessibilityManager manager = null;
        try {
            manager = this.getAccessibilityManager();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        if(manager != null) {
            try {
                // This first value is what the method returns when the manager lists no
                // generic-feedback services or the listing fails.
                active = manager.isEnabled();
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }

            String enabledSettings = null;
            try {
                enabledSettings = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }

            // An empty string keeps the contains check below from dereferencing null.
            if(enabledSettings == null || enabledSettings.isEmpty()) enabledSettings = "";

            List<AccessibilityServiceInfo> services = null;
            try {
                services = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }

            if(services != null && services.size() > 0) {
                // Every non-matching service sets active to false, so with a non-empty list the
                // result is true only when the loop breaks on a match. A service whose check
                // throws leaves the previous value.
                for(AccessibilityServiceInfo service : services) {
                    try {
                        if (manager.isEnabled() && service.getId().contains(this.getPackageName()) && enabledSettings.contains(this.getPackageName())) {
                            active = true;
                            break;
                        } else {
                            active = false;
                        }
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }


        return active;
    }

    public boolean isNotificationListenerEnabled() {
        boolean active = false;
        try {
            // Setting entries take the form package/class, and splitting on the slash still leaves
            // each package name inside some piece, so contains finds it. A null setting throws
            // here and the method returns false.
            String[] notificationListeners = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners").split("/");
            for (String listener : notificationListeners) {
                if (listener.contains(this.getPackageName()))
                    return true;
            }

            return false;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return active;
    }

    public boolean isScreenOn() {
        boolean active = false;

        try {
            // isInteractive replaces isScreenOn from API 20 on; any failure reports the screen as
            // off.
            if(Build.VERSION.SDK_INT >= 20) active = this.getPowerManager().isInteractive();
            else active = this.getPowerManager().isScreenOn();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return active;
    }

    public boolean hasUsageAccess() {
        // The usage-stats app op exists from API 21; earlier versions are treated as granted.
        if(Build.VERSION.SDK_INT >= 21) {
            android.app.AppOpsManager appOps = (android.app.AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
            return appOps.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), this.getPackageName()) == android.app.AppOpsManager.MODE_ALLOWED;
        }

        return true;
    }

    public void launchActivity(Class<?> activity, Bundle extras) {
        Intent intent = new Intent(this, activity);
        // NEW_TASK is required to start an activity from the application context. CLEAR_TOP with
        // SINGLE_TOP brings an existing instance forward and delivers the intent to it instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if(extras != null) intent.putExtras(extras);

        this.startActivity(intent);
    }

    /**
     * Has the same precondition as collapseStatusBar: the controller is created in onCreate.
     */
    public void expandStatusBar() { this.statusBarController.expand(); }

}
