/*
 * Base service that hosts caller views in one full-screen overlay window and wraps the system
 * WindowManager. Subclasses call addOverlayView, which creates and attaches the OverlayFrame
 * window lazily on first use and then adds child views to it. removeOverlayView and
 * setOverlayVisible act on that frame only once it exists. Key and visibility events reaching the
 * frame go to the overridable onOverlayKeyEvent and onOverlayVisibilityChanged hooks. onCreate
 * assigns the instance id used by register, and onDestroy tears the window down.
 */
package app.base;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

@SuppressLint("Registered")
public abstract class OverlayService extends Service {
    private String instanceId = null;
    private OverlayFrame overlayFrame = null;

    private class OverlayFrame extends FrameLayout {
        public OverlayFrame(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            // Children get the event first, but their result is ignored. The frame reports only
            // the hook's return value, so a key is consumed only when onOverlayKeyEvent returns
            // true.
            super.dispatchKeyEvent(e);
            return onOverlayKeyEvent(e);
        }

        @Override
        protected void dispatchVisibilityChanged(View changedView, int visibility) {
            super.dispatchVisibilityChanged(changedView, visibility);
            onOverlayVisibilityChanged(changedView, visibility);
        }
    }

    protected void onOverlayVisibilityChanged(View changedView, int visibility) {
    }

    protected boolean onOverlayKeyEvent(KeyEvent e) {
        return false; // true 이면 이벤트를 소비한다
    }

    /**
     * Builds the frame at most once. If adding the window throws, for example when overlay
     * permission is missing, the error is printed, overlayFrame stays null and the next
     * addOverlayView call tries again.
     */
    private void ensureOverlay() {
        if(null == this.overlayFrame) {
            try {
                OverlayFrame frame = new OverlayFrame(OverlayService.this);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT
                );
                lp.gravity = Gravity.CENTER;
                lp.x = 0;
                lp.y = 0;
                // From Android O onward, TYPE_APPLICATION_OVERLAY replaces TYPE_PHONE for app
                // overlays, so older releases keep TYPE_PHONE.
                lp.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;
                // FLAG_NOT_FOCUSABLE is not set, so the window can take focus and receive the key
                // events that OverlayFrame forwards.
                lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
                lp.format = PixelFormat.RGBA_8888;
                lp.windowAnimations = android.R.style.Animation_Dialog;
                lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
                addWindowView(frame, lp);
                this.overlayFrame = frame;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The id is the millis digits followed by the nanoTime digits; for example, 1000 and 42
        // give "100042". setInstanceId can replace it before register.
        this.instanceId =
                Long.toString(System.currentTimeMillis())
                .concat(Long.toString(System.nanoTime()));
    }

    @Override
    public void onDestroy() {
        if(null != this.overlayFrame) {
            try {
                // Immediate removal detaches the window synchronously before the service finishes
                // destroying. Clearing the field lets a later addOverlayView rebuild the window.
                removeWindowViewImmediate(this.overlayFrame);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.overlayFrame = null;
        }
        super.onDestroy();
    }

    protected void addOverlayView(View view, ViewGroup.LayoutParams lp) {
        ensureOverlay();
        // When the overlay could not be created, the view is silently dropped.
        if(null != overlayFrame)
            overlayFrame.addView(view, lp);
    }

    protected void addWindowView(View view, WindowManager.LayoutParams lp) {
        getWindowManager().addView(view, lp);
    }

    protected AppApplication getApp() {
        try {
            return (AppApplication)getApplication();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public WindowManager getWindowManager() {
        return (WindowManager)getSystemService(
                Context.WINDOW_SERVICE);
    }

    public void register() {
        // The key is the id current at call time, so setInstanceId must run before this to
        // register under a different id.
        if(null != getApp())
            getApp().registerService(this.instanceId, this);
    }

    protected void removeOverlayView(View view) {
        if(null != overlayFrame) {
            try {
                overlayFrame.removeView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void removeWindowView(View view) {
        getWindowManager().removeView(view);
    }

    protected void removeWindowViewImmediate(View view) {
        getWindowManager().removeViewImmediate(view);
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    protected void setOverlayVisible(boolean visible) {
        if(null != overlayFrame) overlayFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void updateWindowView(View view, WindowManager.LayoutParams lp) {
        getWindowManager().updateViewLayout(view, lp);
    }

}
