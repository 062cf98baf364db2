/*
 * Drives DialogManager, which keeps dialog entries keyed by tag and passes show and button events
 * to a single listener along with that tag. The first test builds an entry from DialogOptions,
 * fetches it back by tag, shows it and presses its positive button, then checks that the listener
 * heard show before click. The second test checks that a repeated tag replaces the stored entry,
 * and that a dialog built with no listener hides its buttons. The main looper is idled after each
 * show or click so queued callbacks run before the assertions.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kr.co.talravo.buddypet.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PartsDialogManagerTest {

    @Test
    public void showsDialogByTagAndHandsTheTagToTheListener() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Sets the app theme on the activity before any dialog is created from it.
        activity.setTheme(R.style.AppTheme);
        // Collects listener calls in arrival order, so the assertions can check that show comes
        // before click.
        final List<String> events = new ArrayList<>();
        DialogManager manager = new DialogManager();
        manager.setListener(new DialogManager.DialogListener() {
            @Override
            public void onShow(String tag, DialogManager.DialogEntry entry, DialogInterface dialog) {
                events.add("show " + tag);
            }

            @Override
            public void onClick(String tag, DialogManager.DialogEntry entry, DialogInterface dialog, int which) {
                events.add("click " + tag + " " + which);
            }
        });
        DialogManager.DialogOptions options = new DialogManager.DialogOptions(activity)
                .setTag("dlNames").setTitle("Name").setPositiveText("OK");
        // The returned entry is ignored here; it is fetched back by tag below to prove that it was
        // registered under that tag.
        manager.createEntry(options);

        DialogManager.DialogEntry entry = manager.getEntry("dlNames");
        entry.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isShowing());
        // Clicks the real dialog button, so the listener receives which as
        // DialogInterface.BUTTON_POSITIVE.
        entry.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("show dlNames", events.get(0));
        assertEquals("click dlNames " + DialogInterface.BUTTON_POSITIVE, events.get(1));
        // An unknown tag yields null instead of creating a new entry.
        assertNull(manager.getEntry("other"));
    }

    @Test
    public void aRepeatedTagReplacesTheEarlierEntryAndNoListenerMeansNoButtons() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DialogManager manager = new DialogManager();
        DialogManager.DialogEntry first = manager.createEntry(new DialogManager.DialogOptions(activity).setTag("dl"));
        DialogManager.DialogEntry second = manager.createEntry(new DialogManager.DialogOptions(activity).setTag("dl"));
        // The second createEntry with tag "dl" takes over the lookup, though both entries remain
        // distinct objects.
        assertSame(second, manager.getEntry("dl"));
        assertTrue(first != second);

        DialogManager.DialogOptions options = new DialogManager.DialogOptions(activity).setPositiveText("OK");
        // Passes a null listener straight to the static builder; even with positive text set, the
        // button ends up GONE.
        androidx.appcompat.app.AlertDialog dialog = DialogManager.createAlertDialog(null, options);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
