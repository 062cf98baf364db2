/*
 * Covers SettingActivity. Each control writes its preference and makes MainService post a new
 * foreground notification. Stored values that fall between spinner steps are shown and saved as
 * the next step. Rows that need a permission open a dialog and then the matching system settings
 * page, and a request byte in the launch intent opens a permission dialog directly. setUp creates
 * MainService so its notification can be inspected; open builds the activity with optional extras
 * and idles the looper. The last test checks that returning to settings refreshes the permission
 * note in MainActivity's pet list.
 */
package app.message.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import app.data.AppPreferences;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.activity.SettingActivity;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.buddypet.service.MainService;
import kr.co.talravo.common.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private App app;
    private MainService service;
    private ActivityController<SettingActivity> controller;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // The created service is kept, so its last foreground notification can be read after each
        // control changes.
        service = Robolectric.buildService(MainService.class).create().get();
    }

    private SettingActivity open(Bundle extras) {
        Intent intent = new Intent(app, SettingActivity.class);
        if (extras != null) intent.putExtras(extras);
        // Kept in a field so tearDown can destroy the screen.
        controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void tearDown() {
        // SettingFragment keeps a static instance until it is destroyed; MainService calls it.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int notificationIcon(int viewId) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflates the notification's RemoteViews into a throwaway parent to find the icon view by
        // id.
        ImageView icon = notification.contentView.apply(app, new FrameLayout(app)).findViewById(viewId);
        // Returns the resource id that Robolectric recorded for the drawable the icon shows.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void controlsWriteTheirSettingAndTellTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingActivity activity = open(null);

        // The current value is read first, so the expectations hold from either starting state.
        boolean use = AppPreferences.isSettingPetUse(app);
        Notification before = shadowOf(service).getLastForegroundNotification();
        activity.findViewById(R.id.set_btnUsePet).performClick();
        assertEquals(!use, AppPreferences.isSettingPetUse(app));
        // A different notification object shows that the service rebuilt it after the click.
        assertNotSame(before, shadowOf(service).getLastForegroundNotification());
        // Worked example: if pet use was on before the click, it is off afterwards, so the icon is
        // ic_pet_quick_pet_off.
        assertEquals(use ? R.drawable.ic_pet_quick_pet_off : R.drawable.ic_pet_quick_pet_on, notificationIcon(R.id.notiBtnUseChar));

        boolean touch = AppPreferences.isSettingPetUseTouch(app);
        activity.findViewById(R.id.set_btnUseTouch).performClick();
        assertEquals(touch ? R.drawable.ic_use_touch_disabled_gray_32dp : R.drawable.ic_use_touch_black_32dp, notificationIcon(R.id.notiBtnTouch));

        activity.findViewById(R.id.set_rdoCharQualityLow).performClick();
        ((Spinner) activity.findViewById(R.id.set_spnZoom)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.set_spnImgQuality)).setSelection(2);
        // Spinner selection callbacks run through the looper, so it is idled before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppPreferences.getSettingQualityAnimation(app));
        assertEquals(50, AppPreferences.getSettingSizeZoom(app));
        assertEquals(2, AppPreferences.getSettingResolution(app));
    }

    @Test
    public void storedValuesBetweenStepsAreShownAndSavedAsTheNextStep() {
        // 25 and 60 fall between spinner steps; opening the screen shows talk at position 1 and
        // rewrites the stored values to 30 and 75.
        AppPreferences.setSettingFrequencyTalk(app, 25);
        AppPreferences.setSettingSizeZoom(app, 60);
        SettingActivity activity = open(null);
        assertEquals(1, ((Spinner) activity.findViewById(R.id.set_spnTalk)).getSelectedItemPosition());
        assertEquals(30, AppPreferences.getSettingFrequencyTalk(app));
        assertEquals(75, AppPreferences.getSettingSizeZoom(app));
    }

    @Test
    public void rowsWithoutPermissionOpenTheirDialogAndSystemSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        SettingActivity activity = open(null);

        boolean use = AppPreferences.isSettingPetUse(app);
        // Without overlay permission the click opens a dialog and does not toggle, so the
        // preference stays as it was.
        activity.findViewById(R.id.set_btnUsePet).performClick();
        clickPositive();
        assertEquals(use, AppPreferences.isSettingPetUse(app));
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay settings intent targets this app through a "package:" URI.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        activity.findViewById(R.id.set_btnUseNotification).performClick();
        clickPositive();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void requestByteOpensTheMatchingPermissionDialog() {
        Bundle extras = new Bundle();
        // With request byte 101, the screen opens a dialog at once, and its positive button leads
        // to the usage access settings.
        extras.putByte("kr.co.talravo.intent.bundle.request", (byte) 101);
        SettingActivity activity = open(extras);
        clickPositive();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void resumingSettingsRefreshesThePetListPermissionNote() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("kr.co.talravo.intent.bundle.module", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Alternates 100 ms of looper time with real sleeps, thirty times (about 3 s of looper
        // time), so work from other threads can post its results.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
        View petList = main.getContentFragment().getFragmentAt(0).getView();
        TextView note = petList.findViewById(R.id.txtPermissions);
        String overlay = app.getString(R.string.common_display_over_other_apps);
        assertTrue(note.getText().toString().contains(overlay));

        ShadowSettings.setCanDrawOverlays(true);
        // Opens SettingActivity with permission now granted; the check passes if the banner hides
        // or the note no longer names overlay permission.
        open(null);
        assertTrue(petList.findViewById(R.id.layoutPermissions).getVisibility() == View.GONE
                || !note.getText().toString().contains(overlay));
    }
}
