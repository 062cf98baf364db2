/*
 * Base notification listener that stamps each instance with an id made of the current-millis
 * digits followed by the nanoTime digits. It can register itself with the application under that
 * id when the application is an AppApplication.
 */
package app.base;

import android.service.notification.NotificationListenerService;

public abstract class BaseNotificationService extends NotificationListenerService {
    private String instanceId = null;

    public BaseNotificationService() {
        this.instanceId =
                Long.toString(System.currentTimeMillis())
                .concat(Long.toString(System.nanoTime()));
    }

    protected AppApplication getApp() {
        try {
            return (AppApplication)getApplication();
        } catch (Exception e) {
            return null;
        }
    }

    public void register() {
        if(null != getApp())
            getApp().registerService(this.instanceId, this);
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
