/*
 * Accessibility service that turns notification-state-changed events into a speech bubble on
 * MainService, showing the posting app's label and icon, but only while the notification setting
 * is on. onCreate registers the instance under its class name. onServiceConnected subscribes to
 * every event type with generic feedback. onAccessibilityEvent narrows the events to the
 * notification type before any package lookup.
 */
package kr.co.talravo.buddypet.service;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import app.data.AppPreferences;
import app.base.BaseAccessibilityService;

import kr.co.talravo.buddypet.R;

public class EventListener extends BaseAccessibilityService {
  /**
   * Constructor.
   */
  public EventListener() {
    super();
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The instance id must be set before registerService so the service is registered under this
    // class's simple name; the application is known from onCreate on.
    setInstanceId(EventListener.class.getSimpleName());
    registerService();
  }

  /**
   * Android event listener.
   */
  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
    // MainService is looked up on every event, before any filtering; the null check below skips
    // the bubble when the lookup yields nothing, though the package lookups still run.
    MainService service = (MainService)getApp().getService("MainService");
    if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
      // The setting is read from preferences on each event, so turning it on or off takes effect
      // without reconnecting the service.
      if (AppPreferences.isSettingPetUseNotificationApp(getApplicationContext())) {
        if (event.getPackageName() != null) {
          String appName = null;
          Drawable appIcon = null;
          try {
            // GET_UNINSTALLED_PACKAGES also resolves packages that were uninstalled with their
            // data kept; if the package cannot be found, NameNotFoundException leaves appName and
            // appIcon null and the bubble is still shown with those nulls.
            appName = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(event.getPackageName().toString(), PackageManager.GET_UNINSTALLED_PACKAGES)).toString();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              appIcon = getPackageManager().getApplicationIcon(event.getPackageName().toString());
            }
            else {
              appIcon = getPackageManager().getApplicationIcon(event.getPackageName().toString());
            }
          }
          catch (final PackageManager.NameNotFoundException e) { }

          if (service != null) {
            service.showSpeechBubble((byte) 2, getString(R.string.service_new_notification), appIcon, appName, event.getPackageName().toString(), true);
          }
        }
      }
    }
  }

  /**
   * Android interrupted.
   */
  @Override
  public void onInterrupt() {
  }

  /**
   * Android connected to the service.
   */
  @Override
  protected void onServiceConnected() {
    // Initializing
    AccessibilityServiceInfo serviceInfo = getServiceConfig();
    // Subscribing to all event types means this service receives far more than notifications, so
    // onAccessibilityEvent has to filter by type itself.
    serviceInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
    serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
    // Also reports views marked as not important for accessibility.
    serviceInfo.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
    // Edits to serviceInfo apply once it is passed back here.
    setServiceInfo(serviceInfo);
  }
}
