/*
 * Notification listener that shows a speech bubble on MainService for each newly posted
 * notification that is not ongoing, with the posting app's icon and label, while the notification
 * setting is on. onCreate registers the listener under its simple class name, and removed
 * notifications are ignored.
 */
package kr.co.talravo.buddypet.service;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import app.data.AppPreferences;
import app.base.BaseNotificationService;

import kr.co.talravo.buddypet.R;

@SuppressLint("NewApi")
public class NotificationListener extends BaseNotificationService {
  /**
   * Constructor.
   */
  public NotificationListener() {
    super();
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The instance id is set before register so the listener is registered under its simple class
    // name; the application is known from onCreate on.
    setInstanceId(NotificationListener.class.getSimpleName());
    register();
  }

  /**
   * Android notification added event listener.
   */
  @Override
  @SuppressLint("NewApi")
  public void onNotificationPosted(StatusBarNotification sbn) {
    MainService service = (MainService)getApp().getService("MainService");
    // The setting is read from preferences on every posted notification, so a change applies to
    // the next one without re-registering.
    if (AppPreferences.isSettingPetUseNotificationApp(getApplicationContext())) {
      if (sbn.getPackageName() != null) {
        // Ongoing notifications, such as those of foreground services or media playback, are
        // skipped, so only one-off posts produce a bubble.
        if (!sbn.isOngoing()) {
          try {
            if (service != null) {
              // The icon and label are resolved inline as arguments, so an unknown package throws
              // NameNotFoundException before showSpeechBubble runs and no bubble is shown, unlike
              // the accessibility path, which shows one with null details.
              service.showSpeechBubble((byte) 2, getString(R.string.service_new_notification), getPackageManager().getApplicationIcon(sbn.getPackageName()), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(sbn.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES)).toString() : getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(sbn.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES)).toString(), sbn.getPackageName(), true);
            }
          }
          catch (final PackageManager.NameNotFoundException e) { }
        }
      }
    }
  }

  /**
   * Android notification removed event listener.
   */
  @Override
  @SuppressLint("NewApi")
  public void onNotificationRemoved(StatusBarNotification sbn) {
  }
}
