/*
 * Robolectric tests that drive the phrase screen of MessageActivity through its dialogs and check
 * what UserDataStore holds afterwards. open() builds a new activity, idles the main looper and
 * dismisses the character picker, then returns the phrase list. The other helpers act on whichever
 * dialog was shown last, so every step idles the looper before the next dialog is read. stored()
 * reads the entries back through a new store after load(), rather than through the screen, and
 * renders each one as "user:value".
 */
package app.message.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.message.data.PetRepository;
import app.userdata.UserDataStore;
import d.a.a.d.a.storage.StorageUtils;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.activity.MessageActivity;
import kr.co.talravo.common.activity.BillingActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    /**
     * Runs every pending main-looper task, so dialogs and list updates posted by a click exist
     * before the next step looks for them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call builds a new activity, so calling it again in a test reopens the screen over
     * whatever the earlier steps stored.
     */
    private static RecyclerView open() {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        idle();
        // the character picker opens first
        ShadowDialog.getLatestDialog().dismiss();
        // Lets the dismissal's callbacks run before the list view is fetched.
        idle();
        return activity.findViewById(R.id.list);
    }

    /**
     * The cast holds only while the latest dialog is an AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void type(String text) {
        ((EditText) dialog().findViewById(R.id.edtTxt)).setText(text);
    }

    /**
     * A RecyclerView creates no child views until it is measured and laid out; the 1000 by 1000
     * box leaves room for the first row before getChildAt(0).
     */
    private static void tapFirstRow(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).findViewById(R.id.contentView).performClick();
        idle();
    }

    /**
     * Entries come back in the store's order, e.g. "_common:Hello" for a phrase added from this
     * screen.
     */
    private static List<String> stored() {
        UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
        store.load();
        List<String> values = new ArrayList<>();
        for (UserDataStore.UserEntry entry : store.getEntries()) values.add(entry.user + ":" + entry.value);
        return values;
    }

    @Test
    public void phraseAddedModifiedAndDeletedIsSavedAndShownAfterReopening() {
        RecyclerView list = open();
        // The floating button opens the input dialog; type() fills its edtTxt and the positive
        // button saves it.
        list.getRootView().findViewById(R.id.fab).performClick();
        idle();
        type("Hello");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("_common:Hello"), stored());

        list = open();
        assertEquals(1, list.getAdapter().getItemCount());
        tapFirstRow(list);
        // On a row's dialog, the positive button opens the editor that the following type() and
        // positive click act on.
        click(DialogInterface.BUTTON_POSITIVE);
        type("Bye");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("_common:Bye"), stored());

        list = open();
        tapFirstRow(list);
        // The neutral button starts a delete, and the positive click after it confirms it.
        click(DialogInterface.BUTTON_NEUTRAL);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), stored());
        assertEquals(0, open().getAdapter().getItemCount());
    }

    @Test
    public void phrasesKeepTheirNewestFirstOrderWhenReadBack() {
        RecyclerView list = open();
        // "Hi" is added after "Hello", so the newest-first order expected below is the reverse of
        // insertion.
        for (String text : new String[]{"Hello", "Hi"}) {
            list.getRootView().findViewById(R.id.fab).performClick();
            idle();
            type(text);
            click(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(List.of("_common:Hi", "_common:Hello"), stored());
    }

    @Test
    public void aPhraseFileCutShortOpensEmptyAndTakesTheNextPhrase() throws Exception {
        // Three bytes are written to the phrase file before the activity opens; the screen must
        // still start empty and accept a new phrase.
        Files.write(StorageUtils.getFileInStorage(RuntimeEnvironment.getApplication(), "data", "user.dat", false).toPath(), new byte[]{1, 2, 3});
        RecyclerView list = open();
        assertEquals(0, list.getAdapter().getItemCount());
        list.getRootView().findViewById(R.id.fab).performClick();
        idle();
        type("Hello");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("_common:Hello"), stored());
    }

    @Test
    public void modifyingToEmptyTextAsksAndDeletes() {
        RecyclerView list = open();
        list.getRootView().findViewById(R.id.fab).performClick();
        idle();
        type("Hi");
        click(DialogInterface.BUTTON_POSITIVE);
        tapFirstRow(list);
        click(DialogInterface.BUTTON_POSITIVE);
        // Saving empty text does not store it: the first positive click leaves "Hi" in place, and
        // only the second positive click deletes it.
        type("");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("_common:Hi"), stored());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), stored());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void pickerListsCommonAndPetsFiltersPhrasesAndSendsLockedPetsToBilling() {
        // The store is seeded before the activity is built: one common phrase and one for cat0.
        UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
        store.addEntry("_common", "Hi");
        store.addEntry("cat0", "Meow");
        store.save();
        // Pet index 1 is marked premium so that its picker cell shows the blocked overlay; the
        // finally block resets the flag for later tests.
        PetRepository.PetEntry dog = PetRepository.getInstance(RuntimeEnvironment.getApplication()).getPets().get(1);
        dog.premium = true;
        try {
            MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
            idle();
            RecyclerView grid = dialog().findViewById(R.id.list);
            grid.measure(0, 0);
            grid.layout(0, 0, 1000, 1000);
            assertEquals(6, grid.getAdapter().getItemCount());
            // Cell 0 of the grid is the common entry, so pet index 1 sits in cell 2; tapping its
            // blocked overlay starts BillingActivity.
            assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.blocked).getVisibility());
            grid.getChildAt(2).findViewById(R.id.blocked).performClick();
            assertEquals(BillingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            RecyclerView list = activity.findViewById(R.id.list);
            assertEquals(1, list.getAdapter().getItemCount());
            // Cell 1 holds pet index 0 and is unlocked, so a tap on its content picks it.
            assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.blocked).getVisibility());
            grid.getChildAt(1).findViewById(R.id.contentsView).performClick();
            idle();
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            // After cat0 is picked, the list holds only cat0's phrase, not the common one.
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("Meow", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        } finally {
            dog.premium = false;
        }
    }
}
