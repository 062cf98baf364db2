/*
 * Checks the home screen, MainActivity: the start tab from the launch intent or a new intent, the
 * month's cover, the floating action menu, toolbar and drawer navigation, back handling, rotation
 * and first-run help. setUp creates MainService and clears the tutorial flag, so the help dialog
 * shows only where a test sets it again. launch builds and sets up the activity, then runs
 * TestSupport.settle so posted work is done before assertions. Screens opened by taps are read
 * from the activity shadow's queue of started intents.
 */
package kr.co.talravo.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static kr.co.talravo.buddypet.TestSupport.settle;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.data.AppPreferences;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.buddypet.service.MainService;

@RunWith(RobolectricTestRunner.class)
public class HomeMainActivityTest {
    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // Only onCreate of the service is run, once per test, before any activity starts.
        Robolectric.buildService(MainService.class).create();
        // With the tutorial off, no help dialog covers the screen or becomes the latest dialog.
        AppPreferences.setAppTutorial(app, false);
    }

    /**
     * Package-private and static so it can be called without a test instance.
     */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    private Intent launcher() {
        // The launcher intent comes from the package manager; null would mean no launcher
        // activity, which is asserted.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(intent);
        return intent;
    }

    private ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.viewPager);
    }

    /**
     * Each call takes one intent off the started-activity queue and returns null if nothing was
     * started.
     */
    private Intent clickAndNext(MainActivity activity, View view) {
        view.performClick();
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Drawer rows are matched to menu items by title text, so two items with the same title would
     * give the first row. A missing row throws AssertionError instead of returning null.
     */
    private View menuRow(MainActivity activity, int itemId) {
        ViewGroup nav = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getChildCount(); i++) {
            View row = nav.getChildAt(i);
            if (row instanceof android.widget.TextView && ((android.widget.TextView) row).getText().toString()
                    .equals(((com.google.android.material.navigation.NavigationView) nav).getMenu().findItem(itemId).getTitle().toString()))
                return row;
        }
        throw new AssertionError("no row " + itemId);
    }

    @Test
    public void launcherOpensTheCoverOfTheMonthAndSwitchesTabs() {
        MainActivity activity = launch(launcher()).get();

        int month = new GregorianCalendar().get(Calendar.MONTH);
        // Months map to covers: December to xmas, January to newyear, February and March to
        // valentine, any other to the plain cover; March gives valentine.
        int cover = month == Calendar.DECEMBER ? R.id.container_cover_xmas : month == Calendar.JANUARY ? R.id.container_cover_newyear
                : month == Calendar.FEBRUARY || month == Calendar.MARCH ? R.id.container_cover_valentine : R.id.container_cover;
        assertNotNull(activity.findViewById(cover));
        // The cover exists but is GONE once the home screen is up.
        assertEquals(View.GONE, activity.findViewById(cover).getVisibility());

        ViewPager pager = pager(activity);
        // Three pages, and a plain launch starts on page 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabAdd).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAdv).getVisibility());

        // swipe target, tab tap and drawer item
        pager.setCurrentItem(2);
        // After the page change, the photo button replaces the add button.
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabPhoto).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fabAdd).getVisibility());
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(0).performClick();
        // Tapping the first tab's first child selects page 0.
        settle();
        assertEquals(0, pager.getCurrentItem());
        // The doodle drawer item switches the pager, and page 1 must follow.
        menuRow(activity, R.id.nav_doodle).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void moduleExtraSelectsTheStartTabAndANewIntentSwitchesIt() {
        // The start tab is put as an int here, while the intents the home screen sends carry it as
        // a byte.
        Intent intent = launcher().putExtra("kr.co.talravo.intent.bundle.module", 0);
        ActivityController<MainActivity> controller = launch(intent);
        assertEquals(0, pager(controller.get()).getCurrentItem());

        // A new intent to the running activity switches the tab without recreating it.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("kr.co.talravo.intent.bundle.module", 2));
        settle();
        assertEquals(2, pager(controller.get()).getCurrentItem());

        // Module 7 has no page, so the pager falls back to page 1.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("kr.co.talravo.intent.bundle.module", 7));
        settle();
        assertEquals(1, pager(controller.get()).getCurrentItem());
    }

    @Test
    public void fabsToolbarAndDrawerOpenTheirScreensWithExtras() {
        MainActivity activity = launch(launcher()).get();

        // The add button opens the floating menu and shows fabDoc.
        activity.findViewById(R.id.fabAdd).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabDoc).getVisibility());
        // Tapping fabDoc opens TextActivity with module byte 1 and hides the menu again.
        Intent memo = clickAndNext(activity, activity.findViewById(R.id.fabDoc));
        assertEquals(TextActivity.class.getName(), memo.getComponent().getClassName());
        assertEquals(1, memo.getByteExtra("kr.co.talravo.intent.bundle.module", (byte) 0));
        assertEquals(View.GONE, activity.findViewById(R.id.fabDoc).getVisibility());

        activity.findViewById(R.id.fabAdd).performClick();
        Intent doodle = clickAndNext(activity, activity.findViewById(R.id.fabDraw));
        assertEquals(CanvasActivity.class.getName(), doodle.getComponent().getClassName());
        assertEquals(1, doodle.getByteExtra("kr.co.talravo.intent.bundle.module", (byte) 0));

        // On page 2 the photo button opens the canvas with module 2.
        pager(activity).setCurrentItem(2);
        settle();
        Intent photo = clickAndNext(activity, activity.findViewById(R.id.fabPhoto));
        assertEquals(CanvasActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(2, photo.getByteExtra("kr.co.talravo.intent.bundle.module", (byte) 0));

        assertEquals(AccountActivity.class.getName(), clickAndNext(activity, activity.findViewById(R.id.btnAccountInfo)).getComponent().getClassName());
        // unpaid: the membership badge and the card item lead to the subscription screen
        assertEquals(BillingActivity.class.getName(), clickAndNext(activity, activity.findViewById(R.id.btnMember)).getComponent().getClassName());
        // Unpaid, the card item opens billing; after these clicks the pager is on page 0.
        assertEquals(BillingActivity.class.getName(), clickAndNext(activity, menuRow(activity, R.id.nav_card)).getComponent().getClassName());
        assertEquals(0, pager(activity).getCurrentItem());
        assertEquals(AccountActivity.class.getName(), clickAndNext(activity, menuRow(activity, R.id.nav_profile)).getComponent().getClassName());
        assertEquals(CloudActivity.class.getName(), clickAndNext(activity, menuRow(activity, R.id.nav_backup)).getComponent().getClassName());
        // The privacy item fires a plain ACTION_VIEW intent, not an app screen.
        assertEquals(Intent.ACTION_VIEW, clickAndNext(activity, menuRow(activity, R.id.nav_privacy)).getAction());
        menuRow(activity, R.id.nav_info).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backClosesTheDrawerThenTheFabMenuThenAsksBeforeLeaving() {
        MainActivity activity = launch(launcher()).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);

        // Opened without animation, so only the close needs computeScroll and settling below.
        drawer.openDrawer(android.view.Gravity.START, false);
        activity.onBackPressed();
        settle();
        // computeScroll runs the drawer's close animation to its end.
        drawer.computeScroll();
        settle();
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
        // Closing the drawer must not also bring up the leave dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.fabAdd).performClick();
        // Back with the menu open closes the menu and keeps the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.fabDoc).getVisibility());
        assertFalse(activity.isFinishing());

        // The third back press asks before leaving.
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer finishes the activity.
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotatingKeepsTheHomeScreenAndItsTabs() {
        ActivityController<MainActivity> controller = launch(launcher());
        MainActivity activity = controller.get();
        // Copies the current configuration so only the orientation changes.
        android.content.res.Configuration landscape = new android.content.res.Configuration(app.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        settle();
        // The same instance means the activity is not recreated on rotation, and its pager keeps
        // three pages on page 1.
        assertTrue(activity == controller.get());
        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals(1, pager(activity).getCurrentItem());
    }

    @Test
    public void firstRunOpensThePetHelp() {
        // Turning the tutorial on again makes this launch show the help.
        AppPreferences.setAppTutorial(app, true);
        launch(launcher());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.pageListGroup));
        // The flag is cleared once the help has been shown.
        assertFalse(AppPreferences.isAppTutorial(app));
    }
}
