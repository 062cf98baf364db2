/*
 * Abstract accessibility service that gives each instance a time-derived id and can register
 * itself with AppApplication under that id.
 */
package app.base;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;

public abstract class BaseAccessibilityService extends AccessibilityService {

    private String instanceId = null;
    private AccessibilityServiceInfo serviceInfo = null;

    public BaseAccessibilityService() {
        // Concatenates the millisecond and nanosecond clock readings as decimal strings.
        this.instanceId = Long.toString(System.currentTimeMillis()) + Long.toString(System.nanoTime());
        this.serviceInfo = new AccessibilityServiceInfo();
    }

    public AccessibilityServiceInfo getServiceConfig() {
        return this.serviceInfo;
    }


    /**
     * Returns null when the application object is not an AppApplication.
     */
    protected AppApplication getApp() {
        try {
            return (AppApplication) this.getApplication();
        }
        catch(Exception ex) {
            return null;
        }
    }

    /**
     * Registers under the id held at call time; a later setInstanceId does not move the existing
     * entry.
     */
    public void registerService() { if(this.getApp() != null) this.getApp().registerService(this.instanceId, this); }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
