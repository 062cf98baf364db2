/*
 * Runs the app once under Robolectric outside any test suite and saves what its windows show. main
 * turns the arguments into system properties and hands the class to JUnitCore, whose single test
 * reads them back, builds the launcher activity and the first service App queued, then advances
 * the main looper in step with wall time. HostSurfaceView gives every SurfaceView a HostSurface
 * holder that the app's own thread draws into. write then lays each window's views and those
 * posted frames onto one bitmap per PNG.
 */
package kr.co.talravo.buddypet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric the way a device does: App from the manifest (which starts
 * MainService), the launcher activity through its lifecycle, then the service App asked for. Runs
 * the main looper for some seconds, writes top.png (the activity window) and overlay.png (the pet
 * overlay windows) and prints the visible texts. Arguments: [--overlay] [seconds] [out dir];
 * --overlay grants the overlay permission first, as the user does in the system settings.
 * Usage: mvn test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=kr.co.talravo.buddypet.StartApp -Dexec.args="--overlay 5 target/start"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.HostSurfaceView.class)
public class StartApp {

    public static void main(String[] args) {
        // Set before JUnitCore runs so that the Robolectric runner sees it when it prepares the
        // Android classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // An all-digit argument is the seconds and anything else but --overlay is the output
        // directory; a later argument of a kind overrides an earlier one, so "--overlay 5
        // target/start" sets all three.
        for (String arg : args) {
            if (arg.equals("--overlay")) System.setProperty("start.overlay", "true");
            else if (arg.matches("\\d+")) System.setProperty("start.seconds", arg);
            else System.setProperty("start.out", arg);
        }
        // JUnit builds the test class itself, so system properties are how the arguments reach
        // start().
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only for the text "true", in any case, so without --overlay
        // the permission stays denied.
        if (Boolean.getBoolean("start.overlay")) ShadowSettings.setCanDrawOverlays(true);

        // As on a device: the launch is resumed, the service App asked for is created, then the
        // window's first traversal lays the screen out.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry; a package without one yields a
        // null intent and the test fails here.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        controller.create().start().postCreate(null).resume();
        // Only the oldest queued start is built; any later ones stay in the queue.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                    .create().startCommand(0, 1);
        }
        Activity activity = controller.visible().get();

        // Each step advances the paused looper clock by 50 ms and then sleeps 50 ms, so the app's
        // own threads see time pass at the same rate; the default of 5 seconds gives 100 steps.
        long millis = Long.getLong("start.seconds", 5) * 1000;
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        View top = activity.getWindow().getDecorView();
        // The activity window fixes the canvas size for both images, so overlay windows reaching
        // beyond it are cut off.
        write(top.getWidth(), top.getHeight(), List.of(top), new File(out, "top.png"));
        List<View> windows = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        // Only TYPE_APPLICATION_OVERLAY windows remain, which drops the activity's own window;
        // every window is assumed to carry WindowManager.LayoutParams.
        windows.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        write(top.getWidth(), top.getHeight(), windows, new File(out, "overlay.png"));

        System.out.println("top window (" + activity.getClass().getSimpleName() + "):");
        printTexts(top);
        System.out.println("overlay windows: " + windows.size());
        for (View window : windows) printTexts(window);
    }

    /** Composes the windows as the screen shows them: each at its position, its surfaces on it. */
    private static void write(int width, int height, List<View> windows, File file) throws Exception {
        // Bitmap.createBitmap rejects zero sizes, so a window not yet laid out, at 0x0, still
        // gives a 1x1 image.
        Bitmap screen = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (View window : windows) {
            if (window.getVisibility() != View.VISIBLE) continue;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            canvas.save();
            // Only x and y of the layout parameters place a window; gravity is not applied, so
            // both count from the top left.
            canvas.translate(lp.x, lp.y);
            window.draw(canvas);
            // Surfaces are drawn after the view so that their frames lie over the area the view
            // leaves for them.
            drawSurfaces(window, canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + file);
    }

    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof SurfaceView && view.isShown()) {
            // The frame is the last one the app posted and is null until its first post, in which
            // case the view is left as drawn.
            Bitmap frame = ((HostSurfaceView) Shadow.extract(view)).surface.frame();
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The location is within the window, matching the canvas that write has already
            // translated, and the frame is stretched to the view: a 200x100 frame on a 400x200
            // view is doubled.
            if (frame != null) canvas.drawBitmap(frame, null, new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()), null);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * The system's part of a SurfaceView: once its window is up, a surface of the requested size
     * is made and handed to the callbacks; the app draws into it from its own thread.
     */
    @Implements(SurfaceView.class)
    public static class HostSurfaceView extends ShadowSurfaceView {
        /**
         * There is one holder per SurfaceView, so getHolder always returns the same object and the
         * callbacks, size and frames stay together.
         */
        public final HostSurface surface = new HostSurface();

        @Implementation
        protected SurfaceHolder getHolder() {
            return surface;
        }

        @Implementation
        protected void onAttachedToWindow() {
            // Deferred to a later main-looper turn instead of running inside attach; the view's
            // own size is used only when the app has not set one through setFixedSize.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (surface.width == 0) surface.setFixedSize(realView.getWidth(), realView.getHeight());
                // the surface is up: from now on drawing the view clears its port, as on a device
                ReflectionHelpers.setField(realView, "mDrawFinished", true);
                for (SurfaceHolder.Callback callback : surface.getCallbacks()) callback.surfaceCreated(surface);
                surface.emitSurfaceChanged(surface.getRequestedFormat(), surface.width, surface.height);
            });
        }
    }

    /**
     * The main thread sets the size and reads frames while the app's drawing thread locks and
     * posts, so the methods touching this state are synchronized.
     */
    public static class HostSurface extends ShadowSurfaceView.FakeSurfaceHolder {
        int width, height;
        /**
         * back is what lockCanvas draws into; front is a copy taken on each post, so frame() never
         * returns a half-drawn picture.
         */
        private Bitmap back, front;

        @Override
        public synchronized void setFixedSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            // Until a size is known there is nothing to draw into, and the caller gets null.
            if (width <= 0 || height <= 0) return null;
            // The back bitmap is kept across frames of the same size, so pixels the app does not
            // redraw remain from the previous frame; the dirty rectangle is not used.
            if (back == null || back.getWidth() != width || back.getHeight() != height) {
                back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(back);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // Each post makes a new immutable copy, so a bitmap that frame() handed out earlier
            // does not change afterwards.
            front = back.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }

        public synchronized Bitmap frame() {
            return front;
        }
    }
}
