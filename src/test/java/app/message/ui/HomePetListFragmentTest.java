/*
 * Exercises the pet list that MainActivity shows first. Tapping a row toggles that pet on the
 * overlay, and the name area renames it. A banner and its buttons appear when overlay permission
 * is missing, a help dialog pages through nine screens, and premium pets lead to billing until a
 * subscription is recorded. setUp turns the tutorial off, turns pet use on, grants overlay
 * permission and creates MainService. open launches MainActivity with module 0, waits with settle
 * and keeps the first fragment's view. Every launched screen is kept so that stop can tear them
 * down together with the service.
 */
package app.message.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static kr.co.talravo.buddypet.TestSupport.settle;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.actor.scene.ActorScene;

import app.data.AppPreferences;
import app.message.data.PetCache;
import app.message.data.PetRepository;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.activity.MessageActivity;
import kr.co.talravo.buddypet.activity.SettingActivity;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.buddypet.service.MainService;
import kr.co.talravo.common.activity.BillingActivity;
import kr.co.talravo.common.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HomePetListFragmentTest {
    private App app;
    private MainActivity activity;
    private View list;
    private ServiceController<MainService> service;
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Preferences are written before any screen opens, so every open reads the tutorial as off
        // and pet use as on.
        app = (App) RuntimeEnvironment.getApplication();
        AppPreferences.setAppTutorial(app, false);
        AppPreferences.setSettingPetUse(app, true);
        // Overlay permission is granted by default; the permission test revokes it before it opens
        // a screen.
        ShadowSettings.setCanDrawOverlays(true);
        // The service is created but not started; scene() reads its overlay state by reflection.
        service = Robolectric.buildService(MainService.class).create();
    }

    /** Ends the screens and the render thread, which would outlive the test. */
    @After
    public void stop() {
        // Each screen is walked back through pause, stop and destroy, in launch order, before the
        // service is destroyed.
        for (ActivityController<MainActivity> screen : screens) screen.pause().stop().destroy();
        service.destroy();
    }

    /**
     * Reads MainService's private petController field as an ActorScene, so the tests can check
     * which pets are on the overlay.
     */
    private ActorScene scene() throws Exception {
        Field field = MainService.class.getDeclaredField("petController");
        field.setAccessible(true);
        return (ActorScene) field.get(service.get());
    }

    private void open() {
        // Starts from the app's launcher intent and adds the module extra set to 0.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("kr.co.talravo.intent.bundle.module", 0);
        screens.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        // The newest controller becomes current, so later helpers always act on the most recent
        // open.
        activity = screens.get(screens.size() - 1).get();
        settle();
        // list is the root view of the first content fragment, not the RecyclerView; row() finds
        // R.id.view inside it.
        list = activity.getContentFragment().getFragmentAt(0).getView();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so an
        // off-screen position throws a NullPointerException here.
        return ((RecyclerView) list.findViewById(R.id.view)).findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent clickAndNext(View view) {
        view.performClick();
        // Returns the intent that Robolectric recorded for the next started activity, or null if
        // the click started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tappingAPetTurnsItOnAndOffAndItsNameCanBeChanged() throws Exception {
        open();
        PetRepository.PetEntry pet = PetRepository.getInstance(app).getPets().get(1);
        // The adapter has exactly one row per catalogue pet.
        assertEquals(PetRepository.getInstance(app).getPets().size(), ((RecyclerView) list.findViewById(R.id.view)).getAdapter().getItemCount());
        assertEquals(pet.defaultName, ((TextView) row(1).findViewById(R.id.txtName)).getText().toString());

        // The starting state is read instead of assumed, so the test holds whether the pet begins
        // on or off.
        boolean on = AppPreferences.isUserFlag(app, pet.code);
        row(1).findViewById(R.id.imageFrame).performClick();
        // The preference and the checkbox flip at once on click, while the overlay scene only
        // changes after settle.
        assertEquals(!on, AppPreferences.isUserFlag(app, pet.code));
        assertEquals(!on, ((CheckBox) row(1).findViewById(R.id.check)).isChecked());
        settle();
        assertEquals(!on, scene().containsActorInfo(pet.code));
        row(1).findViewById(R.id.imageFrame).performClick();
        assertEquals(on, AppPreferences.isUserFlag(app, pet.code));
        settle();
        // a pet turned off leaves the overlay
        assertEquals(on, scene().containsActorInfo(pet.code));

        // Tapping the name area opens a text dialog prefilled with the current name.
        row(1).findViewById(R.id.nameLayout).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.edtTxt);
        assertEquals(pet.defaultName, input.getText().toString());
        input.setText("Mochi");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The new name shows in the row and is also persisted to PetCache under the pet's code.
        assertEquals("Mochi", ((TextView) row(1).findViewById(R.id.txtName)).getText().toString());
        PetCache cache = new PetCache(app);
        cache.load();
        assertEquals("Mochi", cache.getEntry(pet.code).name);
    }

    @Test
    public void missingPermissionShowsTheBannerAndItsButtonsOpenSettingsAndPhrases() {
        // Revoked before open, so the list is built with the permission banner visible.
        ShadowSettings.setCanDrawOverlays(false);
        open();
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutPermissions).getVisibility());
        assertTrue(((TextView) list.findViewById(R.id.txtPermissions)).getText().toString()
                .contains(app.getString(R.string.common_display_over_other_apps)));
        // Row 0 also marks itself blocked while the permission is missing.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.blocked).getVisibility());

        assertEquals(SettingActivity.class.getName(), clickAndNext(list.findViewById(R.id.btnPermissions)).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), clickAndNext(list.findViewById(R.id.btnSetting)).getComponent().getClassName());
        assertEquals(MessageActivity.class.getName(), clickAndNext(list.findViewById(R.id.btnText)).getComponent().getClassName());
        // The row's own permission link also opens SettingActivity, and it adds a request byte of
        // 100 under the request extra key.
        Intent request = clickAndNext(row(0).findViewById(R.id.txtPermissions));
        assertEquals(SettingActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(100, request.getByteExtra("kr.co.talravo.intent.bundle.request", (byte) 0));
    }

    @Test
    public void helpDialogShowsNinePagesThatFollowTheirButtons() {
        open();
        list.findViewById(R.id.btnHelp).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewPager pages = dialog.findViewById(R.id.pageContents);
        RadioGroup buttons = dialog.findViewById(R.id.pageListGroup);
        // Radio button pgN maps to page index N-1, for example pg3 to index 2 and pg6 to index 5.
        assertEquals(9, pages.getAdapter().getCount());

        // Checking a radio button moves the pager, and moving the pager checks the button, so the
        // two stay in step both ways.
        buttons.check(R.id.pg3);
        assertEquals(2, pages.getCurrentItem());
        pages.setCurrentItem(5);
        assertEquals(R.id.pg6, buttons.getCheckedRadioButtonId());
        settle();
        // All attached pages are scanned, because a child's position need not match its page
        // index.
        boolean shown = false;
        for (int i = 0; i < pages.getChildCount(); i++)
            shown |= ((TextView) pages.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(app.getString(R.string.help_description6));
        assertTrue(shown);

        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void premiumPetStaysBehindTheSubscription() {
        PetRepository.PetEntry pet = PetRepository.getInstance(app).getPets().get(1);
        // This mutates the shared repository's entry, so the finally block restores it for later
        // tests.
        pet.premium = true;
        try {
            open();
            assertEquals(View.VISIBLE, row(1).findViewById(R.id.purchase).getVisibility());
            assertEquals(View.GONE, row(0).findViewById(R.id.purchase).getVisibility());
            assertEquals(BillingActivity.class.getName(), clickAndNext(row(1).findViewById(R.id.purchase)).getComponent().getClassName());

            // Records an active subscription; the second open builds a fresh list that reads it
            // and hides the purchase mark.
            AppPreferences.setSubscriptionSku(app, "subscribe1m2");
            AppPreferences.setSubscribePaymentState(app, 1);
            open();
            assertEquals(View.GONE, row(1).findViewById(R.id.purchase).getVisibility());
        } finally {
            pet.premium = false;
        }
    }
}
