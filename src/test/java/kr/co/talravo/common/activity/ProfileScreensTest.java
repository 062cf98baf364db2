/*
 * Tests the account, billing and backup screens: the nickname and profile image persist across
 * reopening, VIP items wait for a subscription set in preferences, album and camera requests go
 * out, the store list is empty and backup is unavailable. setUp clears the billing and character
 * view singletons through their static instance fields, so each test builds them against its own
 * Application. start and open build an activity from a plain intent, and content returns the root
 * view of its container fragment. tap clicks and returns the latest dialog, and grid lays out a
 * dialog's list so its item holders can be found.
 */
package kr.co.talravo.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static kr.co.talravo.buddypet.TestSupport.forgetFileProviderRoots;
import static kr.co.talravo.buddypet.TestSupport.settle;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.data.AppPreferences;
import d.a.a.d.a.storage.StorageUtils;
import app.store.ui.BillingManager;
import app.store.ui.CharacterViewManager;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileScreensTest {
    private App app;

    /**
     * BillingManager and CharacterViewManager are process singletons; each test has a new
     * Application, so the last test's ones are dropped.
     */
    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        forgetFileProviderRoots();
        // Each class needs a static field named instance; NoSuchFieldException fails setUp.
        for (Class<?> c : new Class<?>[]{BillingManager.class, CharacterViewManager.class}) {
            java.lang.reflect.Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * setup runs create, start and resume, and settle lets posted work finish.
     */
    private <T extends FragmentActivity> ActivityController<T> start(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(app, type)).setup();
        settle();
        return controller;
    }

    private <T extends FragmentActivity> T open(Class<T> type) {
        return start(type).get();
    }

    private static View content(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        // A missing fragment gives a NullPointerException here.
        return fragment.getView();
    }

    private static AlertDialog tap(View view) {
        view.performClick();
        settle();
        // Returns null if the click showed no dialog, and throws ClassCastException if the dialog
        // is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static RecyclerView grid(AlertDialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.list);
        // findViewHolderForAdapterPosition only finds holders made during layout, so the list is
        // measured and laid out at exactly 600×600 first.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        settle();
        return list;
    }

    /**
     * The centre pixel of the shown image, within the rounding of a 16-bit decode.
     */
    private static void assertCentre(String colour, ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int expected = Color.parseColor(colour), pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Shifts 0, 8 and 16 check blue, green and red; alpha is not checked. Expected 0x0277BD
        // against 0x0479B8 passes, with differences 2, 2 and 5.
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(colour, Math.abs(((expected >> shift) & 0xFF) - ((pixel >> shift) & 0xFF)) <= 8);
    }

    @Test
    public void nicknameAndProfileImageAreSavedAndShownAfterReopening() {
        ActivityController<AccountActivity> first = start(AccountActivity.class);
        View view = content(first.get());

        AlertDialog nameDialog = tap(view.findViewById(R.id.panelProfileName));
        ((EditText) nameDialog.findViewById(R.id.edtTxt)).setText("Momo");
        // Positive saves the name, and the panel's text must update at once.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Momo", ((TextView) view.findViewById(R.id.txtName)).getText().toString());

        // common_00/002 is a blue square, 001 an orange circle
        AlertDialog imageDialog = tap(view.findViewById(R.id.panelProfileImage));
        // An unpaid account sees two profile images.
        assertEquals(2, grid(imageDialog).getAdapter().getItemCount());
        grid(imageDialog).findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertCentre("#0277BD", view.findViewById(R.id.imgProfile));
        // The dialog from this tap is not kept; the next line lays out and clicks the list of the
        // first imageDialog.
        tap(view.findViewById(R.id.panelProfileImage));
        grid(imageDialog).findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        assertCentre("#EF6C00", view.findViewById(R.id.imgProfile));
        // The first activity is destroyed before reopening, so the checks below read saved values.
        first.pause().stop().destroy();
        settle();

        View reopened = content(open(AccountActivity.class));
        assertEquals("Momo", ((TextView) reopened.findViewById(R.id.txtName)).getText().toString());
        assertCentre("#EF6C00", reopened.findViewById(R.id.imgProfile));
    }

    @Test
    public void vipImagesAndTheBadgeEditorWaitForASubscription() {
        ActivityController<AccountActivity> unpaid = start(AccountActivity.class);
        View view = content(unpaid.get());
        // Unpaid, the grid again has two images.
        assertEquals(2, grid(tap(view.findViewById(R.id.panelProfileImage))).getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().dismiss();
        // The badge panel sends an unpaid account to billing, read from the app's started-activity
        // queue.
        view.findViewById(R.id.panelBadge).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());

        // the test's own call stands for a paid subscription
        AppPreferences.setSubscriptionSku(app, "subscribe1m2");
        // Payment state 1, with the SKU and member character above and below, marks the account as
        // paid.
        AppPreferences.setSubscribePaymentState(app, 1);
        AppPreferences.setMemberChar(app, "cat0");
        // Destroying and reopening makes the screen read the new preferences.
        unpaid.pause().stop().destroy();
        view = content(open(AccountActivity.class));
        // With the subscription a third, VIP image appears.
        assertEquals(3, grid(tap(view.findViewById(R.id.panelProfileImage))).getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().dismiss();
        AlertDialog badgeDialog = tap(view.findViewById(R.id.panelBadge));
        assertTrue(badgeDialog.isShowing());
        // The badge list is the second child of the dialog's pager.
        RecyclerView badges = (RecyclerView) ((ViewGroup) badgeDialog.findViewById(R.id.viewPager)).getChildAt(1);
        // Badge 4 is expected to be fliz0, saved as the member character on confirm.
        badges.findViewHolderForAdapterPosition(4).itemView.performClick();
        badgeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("fliz0", AppPreferences.getMemberChar(app));
        ImageView badge = view.findViewById(R.id.panelBadge).findViewById(R.id.badgeImage);
        assertEquals(R.drawable.char_badge_fliz0, shadowOf(badge.getDrawable()).getCreatedFromResId());
        // Paid, the badge editor opens in place and billing is not started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void albumAndCameraUseTheirRequestCodes() throws Exception {
        AccountActivity activity = open(AccountActivity.class);
        View view = content(activity);
        AlertDialog wallpaperDialog = tap(view.findViewById(R.id.btnWallpaperImage));
        // The album button sends an ACTION_PICK request.
        wallpaperDialog.findViewById(R.id.btnAlbum).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // A 40×40 magenta PNG in the cache plays the picked image.
        Bitmap picked = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.MAGENTA);
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is routed by the captured request intent, so it reaches the code that asked
        // for it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        assertCentre("#FF00FF", view.findViewById(R.id.imgWallpaper));
        // The picked wallpaper is stored under profile as img_wallpaper.img.
        assertTrue(StorageUtils.getFile(app, "profile", "img_wallpaper.img").exists());

        AlertDialog imageDialog = tap(view.findViewById(R.id.panelProfileImage));
        // Without the camera permission the button gives a request with code 103 whose action is
        // not image capture.
        imageDialog.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(103, request.requestCode);
        assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction()));

        // with the camera permission granted the camera starts: SDK 35 never grants the storage one
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Mounted external storage and a public directory are set up before the camera request is
        // tried again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        tap(view.findViewById(R.id.panelProfileImage)).findViewById(R.id.btnCamera).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        // Now the capture intent itself goes out.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
    }

    @Test
    public void subscriptionScreenAsksTheStoreAndStaysUnpaid() {
        BillingActivity activity = open(BillingActivity.class);
        RecyclerView list = content(activity).findViewById(R.id.recyclerView);
        // Without products from the store the list is empty, and no SKU is saved.
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(AppPreferences.getSubscriptionSku(app));
        // Back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backupScreenOpensAndCloses() {
        CloudActivity activity = open(CloudActivity.class);
        android.view.ViewGroup contents = content(activity).findViewById(R.id.container_contents);
        // The first child of the contents shows the cloud_unavailable text.
        assertEquals(app.getString(R.string.cloud_unavailable), ((TextView) contents.getChildAt(0)).getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
