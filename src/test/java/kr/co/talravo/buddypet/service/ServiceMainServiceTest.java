/*
 * Robolectric tests that start MainService the way the app does and check its overlay pet, menu,
 * notification, speech bubbles and hide rules. start() takes the service intent that App queued
 * when it was created, creates and starts the service through a ServiceController, and lets the
 * render thread draw; the @After method destroys the controller. The render thread runs in real
 * time, so run() alternates short looper steps with real sleeps, and tests wait with it rather
 * than idling once. MainService's private fields are read by reflection through field(), and
 * overlay windows are found through the shadow window manager.
 */
package kr.co.talravo.buddypet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.actor.scene.ActorScene;
import app.data.AppPreferences;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.StartApp;
import kr.co.talravo.buddypet.activity.MessageActivity;
import kr.co.talravo.buddypet.activity.SettingActivity;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.common.activity.CanvasActivity;
import kr.co.talravo.common.activity.MainActivity;
import kr.co.talravo.common.activity.TextActivity;

/** The service's jobs and their rules, each started as Android starts it: App from the manifest, then MainService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.HostSurfaceView.class)
public class ServiceMainServiceTest {
    /**
     * Package names installed as fake apps by installApp: CHAT as a plain app or launcher app,
     * HOME as a home-screen app.
     */
    static final String CHAT = "com.example.chat";
    static final String HOME = "com.example.home";

    App app;
    MainService service;
    ServiceController<MainService> controller;

    /** Starts the service App asked for in its onCreate, optionally after granting the overlay permission. */
    MainService start(boolean overlay) throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Granted before the service is created; the no-permission test shows that no pet window
        // is added without it.
        if (overlay) ShadowSettings.setCanDrawOverlays(true);
        // Consumes the start that App queued, which must be for MainService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        controller = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        run(3000);
        // The instance under test is the one App holds under "MainService"; later tests use
        // hasService on the same name.
        service = (MainService) app.getService("MainService");
        return service;
    }

    /** Ends the render thread, which would outlive the test. */
    @After
    public void stop() {
        // controller is null when start() was never called, or when a test already destroyed it
        // and cleared the field.
        if (controller != null) controller.destroy();
    }

    /** Runs the main looper while the render thread draws. */
    static void run(long millis) throws InterruptedException {
        // Each 50 ms of looper time is matched by only 20 ms of real sleep, so run(3000) is 60
        // steps and about 1.2 s of wall time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // The field is looked up on MainService itself, so only MainService's own declared fields
        // can be read.
        Field field = MainService.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    ActorScene scene() throws Exception {
        return field(service, "petController");
    }

    static int drawnPixels(View frame) {
        // frame() can be null before a frame is drawn; returning 0 makes a count check fail
        // instead of throwing.
        Bitmap bitmap = ((StartApp.HostSurfaceView) Shadow.extract(frame.findViewById(R.id.surfaceView))).surface.frame();
        if (bitmap == null) return 0;
        int count = 0;
        // Counts every pixel whose alpha is not zero.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) count++;
        return count;
    }

    /** The overlay window holding the pet surface, or null. */
    View petWindow() {
        // The shadow window manager lists every view added to it; the pet window is the one that
        // contains surfaceView.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(R.id.surfaceView) != null) return view;
        }
        return null;
    }

    /**
     * Registers the package with the label "Label of <package>" and a blue icon; a null category
     * installs it without any activity.
     */
    static void installApp(String packageName, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "Label of " + packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        if (category != null) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".Main";
            resolve.activityInfo.applicationInfo = info.applicationInfo;
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, resolve);
            // A launcher app is also registered for the same intent limited to its package, so a
            // lookup for that package's launch activity finds it too.
            if (category.equals(Intent.CATEGORY_LAUNCHER)) {
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(intent).setPackage(packageName), resolve);
            }
        }
    }

    @Test
    public void petIsDrawnOnTheOverlay() throws Exception {
        start(true);
        assertTrue(scene().getActorInfos().containsKey("cat0"));
        View window = petWindow();
        assertEquals(View.VISIBLE, window.getVisibility());
        // More than 50 drawn pixels shows that a sprite was drawn and not just an empty frame.
        assertTrue(drawnPixels(window) > 50);
    }

    @Test
    public void tapOpensTheMenuAndItSpawnsAnObject() throws Exception {
        // With the speech-app setting off, a tap on the pet opens the menu dialog checked below.
        AppPreferences.setSettingPetUseSpeechApp(RuntimeEnvironment.getApplication(), false);
        start(true);
        tap(scene().getView("cat0"));
        // menuLayout is a private field, reached through field().
        View menu = field(service, "menuLayout");
        assertTrue(menu.isShown());
        assertTrue(menu.findViewById(R.id.dialogMenu).isShown());

        menu.findViewById(R.id.btnCategoryObject).performClick();
        assertTrue(menu.findViewById(R.id.btnItemTower).isShown());
        menu.findViewById(R.id.btnItemTower).performClick();
        run(2000);
        assertTrue(scene().getActorInfos().containsKey("towercat0"));
        assertTrue(!menu.isShown());

        // the button mirrors the scene, and pressed again it takes the tower out
        service.setMenuState(true, 0);
        assertTrue(menu.findViewById(R.id.btnItemTower).isSelected());
        menu.findViewById(R.id.btnItemTower).performClick();
        run(2000);
        assertTrue(!scene().getActorInfos().containsKey("towercat0"));
        service.setMenuState(true, 0);
        assertTrue(!menu.findViewById(R.id.btnItemTower).isSelected());
        menu.findViewById(R.id.btnItemTower).performClick();
        run(2000);
        assertTrue(scene().getActorInfos().containsKey("towercat0"));

        // rest clears the objects; a tap on the resting pet asks to wake it
        service.setMenuState(true, 0);
        menu.findViewById(R.id.btnRest).performClick();
        run(2000);
        assertTrue(!scene().getActorInfos().containsKey("towercat0"));
        tap(scene().getView("cat0"));
        assertTrue(menu.findViewById(R.id.dialogTouche).isShown());
        assertTrue(!menu.findViewById(R.id.dialogMenu).isShown());
    }

    @Test
    public void draggingAPetMovesItsWindowAndSprite() throws Exception {
        start(true);
        View pet = scene().getView("cat0");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) pet.getLayoutParams();
        // The centre of the pet's window in screen coordinates.
        float x = params.x + params.width / 2f, y = params.y + params.height / 2f;
        // Moves toward the screen's wider side, e.g. with 1080 px width and x at 200, dx is +40,
        // so the drag is not stopped at an edge.
        float dx = x < app.getResources().getDisplayMetrics().widthPixels / 2f ? 40 : -40;
        float drawn = drawnX(petWindow());
        long down = SystemClock.uptimeMillis();
        drag(pet, down, down, MotionEvent.ACTION_DOWN, x, y);
        // Read after the down event, so the check below measures only the lift caused by the
        // moves.
        int lifted = params.y;
        // Four moves 100 ms apart, each dx/4 sideways and 10 px up, ending at x + dx and y - 40.
        for (int i = 1; i <= 4; i++) drag(pet, down, down + 100 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y - 10 * i);
        run(300);
        // the window and the sprite follow the finger, up from the ground too
        assertEquals(x + dx, params.x + params.width / 2f, 2f);
        assertTrue(params.y < lifted - 20);
        // The drawn shift is measured in scaled bitmap pixels, hence the looser 3 px tolerance.
        assertEquals(dx, drawnX(petWindow()) - drawn, 3f);
        drag(pet, down, down + 600, MotionEvent.ACTION_UP, x + dx, y - 40);
        // the render thread runs in real time: wait until the fall has settled
        for (int i = 0, last = Integer.MIN_VALUE; i < 25 && params.y != last; i++) {
            last = params.y;
            run(200);
        }
        // released, it drops back where it was lifted; its window was added once
        assertEquals(y, params.y + params.height / 2f, 2f);
        // A drag moves the window through its layout params; it is not added to the window manager
        // again.
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().stream().filter(v -> v == pet).count());
    }

    /** An event as Android hands it to the window: x and y in the window, raw x and y on the screen. */
    void drag(View view, long down, long time, int action, float rawX, float rawY) throws Exception {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        MotionEvent event = MotionEvent.obtain(down, time, action, rawX, rawY, 0);
        // Subtracting the window origin gives the position inside the window.
        event.setLocation(rawX - params.x, rawY - params.y);
        view.dispatchTouchEvent(event);
        run(100);
    }

    /** Mean x of the drawn pixels of the pet surface, in the surface view's pixels. */
    static float drawnX(View frame) {
        View surface = frame.findViewById(R.id.surfaceView);
        Bitmap bitmap = ((StartApp.HostSurfaceView) Shadow.extract(surface)).surface.frame();
        float sum = 0;
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    sum += x;
                    count++;
                }
        // Converts the mean column from bitmap pixels to view pixels; e.g. a 540 px wide frame on
        // a 1080 px surface doubles it.
        return sum / count * surface.getWidth() / bitmap.getWidth();
    }

    @Test
    public void menuLinksOpenTheirScreens() throws Exception {
        start(true);
        View menu = field(service, "menuLayout");
        int[] buttons = {R.id.btnSpeech, R.id.btnQuickSet, R.id.btnQuickChar, R.id.btnQuickMemo, R.id.btnQuickPhoto,
                R.id.btnQuickMemoEdit, R.id.btnQuickPhotoEdit, R.id.btnQuickDoodleEdit};
        Class<?>[] screens = {MessageActivity.class, SettingActivity.class, MainActivity.class, MainActivity.class, MainActivity.class,
                TextActivity.class, CanvasActivity.class, CanvasActivity.class};
        // Parallel to buttons and screens by index; -1 means the module extra is not checked.
        int[] modules = {-1, -1, 0, 1, 2, 1, 2, 1};
        for (int i = 0; i < buttons.length; i++) {
            // Each click closes the menu, so it is reopened before every button.
            service.setMenuState(true, 0);
            menu.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Read through Number so the check holds whatever numeric type the extra was stored
            // as.
            if (modules[i] >= 0) assertEquals(modules[i], ((Number) intent.getExtras().get("kr.co.talravo.intent.bundle.module")).intValue());
            assertTrue(!menu.isShown());
        }
    }

    @Test
    public void notificationToggleChangesTheSetting() throws Exception {
        start(true);
        // The first notification the manager holds; its content view and tap target are checked.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertNotNull(notification.contentView);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        boolean touch = AppPreferences.isSettingPetUseTouch(app);
        // FLAG_NO_CREATE returns the existing PendingIntent with request code 1 and this action,
        // so send() fires the same broadcast as the toggle in the notification; with no match it
        // would return null.
        PendingIntent button = PendingIntent.getBroadcast(app, 1, new Intent("kr.co.talravo.buddypet.intent.action.USE_TOUCH"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        button.send();
        run(100);
        assertEquals(!touch, AppPreferences.isSettingPetUseTouch(app));
    }

    @Test
    public void postedNotificationShowsABubble() throws Exception {
        start(true);
        installApp(CHAT, null);
        AppPreferences.setSettingPetUseNotificationApp(app, true);
        // The listener is built on its own; posting to it must show the bubble in the running
        // service's scene.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification(CHAT, CHAT, 1, null, 0, 0,
                new Notification(), UserHandle.getUserHandleForUid(0), null, 0));
        assertEquals(app.getString(R.string.service_new_notification), scene().getActorData().summary);
        assertEquals("Label of " + CHAT, scene().getActorData().subtitle);
        assertEquals(CHAT, scene().getActorData().iconUrl);
        assertTrue(scene().getActorData().isSelected);
    }

    @Test
    public void petSaysTheUsersPhrases() throws Exception {
        // Both are set before start so the service starts with the talk frequency and cat0's
        // phrase.
        AppPreferences.setSettingFrequencyTalk(RuntimeEnvironment.getApplication(), 50);
        ((App) RuntimeEnvironment.getApplication()).getPetSession().addEntry("cat0", "I like fish");
        start(true);
        // Polls up to 20 times, 2 s of looper time each, until a bubble is selected.
        for (int i = 0; i < 20 && !scene().getActorData().isSelected; i++) run(2000);
        assertEquals("I like fish", scene().getActorData().summary);
        assertEquals("cat0", scene().getActorData().subtitle);
    }

    @Test
    public void petHidesWhileAnotherAppIsInFront() throws Exception {
        installApp(HOME, Intent.CATEGORY_HOME);
        installApp(CHAT, null);
        // Grants the usage-access op so the service may read which app is in front.
        shadowOf((AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
        AppPreferences.setSettingPetHideApp(RuntimeEnvironment.getApplication(), true);
        start(true);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);

        // Stamped with the current wall time; 2.5 s of looper time lets the service read the event
        // and record CHAT as the current instance.
        shadowOf(usage).addEvent(CHAT, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        run(2500);
        assertEquals(CHAT, app.getCurrentInstanceId());
        assertEquals(View.GONE, petWindow().getVisibility());

        // Once the home app is in front the pet window is shown again.
        shadowOf(usage).addEvent(HOME, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        run(2500);
        assertEquals(View.VISIBLE, petWindow().getVisibility());
    }

    @Test
    public void bootStartsTheService() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Drains the start App queued when created, so only a start sent after boot can be found.
        shadowOf(app).getNextStartedService();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = null;
        // Waits up to 100 rounds of idling and 20 ms of real sleep for the boot broadcast to start
        // the service.
        for (int i = 0; i < 100 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // The start is only recorded; the service is never created, so App holds none.
        assertNull(app.getService("MainService"));
    }

    // Rules the jobs rest on: permissions, screen events, bubble taps, restarts.

    void broadcast(String action) throws Exception {
        app.sendBroadcast(new Intent(action));
        run(100);
    }

    @Test
    public void withoutOverlayPermissionNothingIsDrawnAndTogglesAskForIt() throws Exception {
        // Usage access is left at its default, not granted.
        shadowOf((AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_DEFAULT);
        start(false);
        assertNull(petWindow());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        run(500);
        // Without the permission, the main screen shows its permissions section.
        assertTrue(screen.get().findViewById(R.id.layoutPermissions).isShown());
        screen.pause().stop().destroy();

        boolean use = AppPreferences.isSettingPetUse(app);
        broadcast("kr.co.talravo.buddypet.intent.action.USE_PET");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // Without overlay permission the toggle opens SettingActivity with request 100 and leaves
        // the setting unchanged.
        assertEquals(100, settings.getByteExtra("kr.co.talravo.intent.bundle.request", (byte) 0));
        assertEquals(use, AppPreferences.isSettingPetUse(app));

        broadcast("kr.co.talravo.buddypet.intent.action.HIDE_PET_ON_APP");
        // The hide-on-app toggle asks with request 101 and the setting stays off.
        assertEquals(101, shadowOf(app).getNextStartedActivity().getByteExtra("kr.co.talravo.intent.bundle.request", (byte) 0));
        assertEquals(false, AppPreferences.isSettingPetHideApp(app));
    }

    @Test
    public void stoppedServiceIsForgottenAndStartsAgain() throws Exception {
        installApp(HOME, Intent.CATEGORY_HOME);
        start(true);
        View pet = petWindow();
        assertTrue(app.hasService("MainService"));
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // After the screen-off broadcast hides the pet, the service is destroyed and App must no
        // longer list it.
        controller.destroy();
        controller = null;
        assertTrue(!app.hasService("MainService"));
        // The stopped service no longer reads the app in front, nor shows its pet over the launcher
        // once the screen is on again.
        shadowOf(power).setIsInteractive(true);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A destroyed service must not read this event, so CHAT never becomes the current
        // instance.
        shadowOf(usage).addEvent(CHAT, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        run(2500);
        assertNotEquals(CHAT, app.getCurrentInstanceId());
        // Setting the home app as current must not bring back the old window, which stays hidden
        // from the screen-off broadcast.
        app.setCurrentInstanceId(HOME);
        run(500);
        assertEquals(View.GONE, pet.getVisibility());
        // Starting again queues a new MainService start.
        app.startMainService();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void screenOffHidesAndScreenOnShowsThePet() throws Exception {
        start(true);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(View.GONE, petWindow().getVisibility());
        shadowOf(power).setIsInteractive(true);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals(View.VISIBLE, petWindow().getVisibility());
    }

    @Test
    public void bubbleTapActsByItsPriority() throws Exception {
        AppPreferences.setSettingPetUseSpeechApp(RuntimeEnvironment.getApplication(), false);
        start(true);
        installApp(CHAT, Intent.CATEGORY_LAUNCHER);
        View host = scene().getActorView();

        // The first argument sets the bubble's kind: here 1 opens MessageActivity on tap, 2 with a
        // package launches that app, and 0 starts nothing.
        service.showSpeechBubble((byte) 1, "hello", null, "cat0", null, true);
        run(500);
        tap(host);
        assertEquals(MessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        service.showSpeechBubble((byte) 2, "new", null, "Chat", CHAT, true);
        run(500);
        tap(host);
        assertEquals(CHAT, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        service.showSpeechBubble((byte) 0, "said", null, "cat0", null, true);
        run(500);
        tap(host);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A quick tap in the middle of the view's window. */
    void tap(View view) throws Exception {
        // Unlike drag(), the events keep the screen coordinates as their location.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        float x = params.x + params.width / 2f, y = params.y + params.height / 2f;
        long tap = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(200);
    }

    @Test
    public void bubblesFollowTheSettingAndSkipOngoingNotifications() throws Exception {
        start(true);
        installApp(CHAT, null);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        // Without the notification-app setting, a posted notification does not reach the bubble.
        listener.onNotificationPosted(notification(0));
        assertNotEquals("Label of " + CHAT, scene().getActorData().subtitle);

        AppPreferences.setSettingPetUseNotificationApp(app, true);
        // Even with the setting on, an ongoing notification is skipped.
        listener.onNotificationPosted(notification(Notification.FLAG_ONGOING_EVENT));
        assertNotEquals("Label of " + CHAT, scene().getActorData().subtitle);

        EventListener events = Robolectric.buildService(EventListener.class).create().get();
        // A notification-state event from accessibility shows CHAT's bubble.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(CHAT);
        events.onAccessibilityEvent(event);
        assertEquals("Label of " + CHAT, scene().getActorData().subtitle);
    }

    StatusBarNotification notification(int flags) {
        Notification notification = new Notification();
        notification.flags = flags;
        return new StatusBarNotification(CHAT, CHAT, 1, null, 0, 0, notification, UserHandle.getUserHandleForUid(0), null, 0);
    }
}
