/*
 * Runs Robolectric tests of the home screen's file lists. Each test writes encoded documents into
 * the app's storage folders, launches MainActivity on a given module tab, and waits on background
 * loads with settle. It then checks the rows, their order, thumbnails, the viewer each row opens,
 * selection and deletion, back handling, and the layout style button.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static kr.co.talravo.buddypet.TestSupport.documentStore;
import static kr.co.talravo.buddypet.TestSupport.settle;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.data.AppPreferences;
import d.a.a.d.a.storage.StorageUtils;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.buddypet.service.MainService;
import kr.co.talravo.common.activity.DoodleViewActivity;
import kr.co.talravo.common.activity.MainActivity;
import kr.co.talravo.common.activity.PhotoViewActivity;
import kr.co.talravo.engine.art.ArtCodec;
import kr.co.talravo.engine.art.ArtDocument;
import kr.co.talravo.engine.art.ArtRenderer;
import kr.co.talravo.engine.art.ArtTagNames;
import protocol.HeaderBuilder;

@RunWith(RobolectricTestRunner.class)
public class HomeDocumentListFragmentTest {
    private App app;
    private MainActivity activity;
    private View list;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        Robolectric.buildService(MainService.class).create();
        // The tutorial preference is cleared before any activity opens, so every test starts from
        // the same stored state.
        AppPreferences.setAppTutorial(app, false);
    }

    /** Settles until the background loads have shown what the test checks, or gives up. */
    private static void settleUntil(BooleanSupplier shown) {
        // This stops after 20 settle rounds without failing, so a load that never finishes shows
        // up as a failed assertion after the call.
        for (int i = 0; i < 20 && !shown.getAsBoolean(); i++) settle();
    }

    /** Saves a document as the canvas and memo screens do: encoded, headed, encrypted. */
    private File save(String folder, String name, byte type, long modified) {
        ArtRenderer renderer = new ArtRenderer(app, 1f, 480);
        ArtDocument doc = new ArtDocument();
        doc.addUniqueLayer();
        doc.type = type;
        doc.width = 90;
        doc.height = 120;
        // Type 0 is saved as a text memo whose text is "memo " plus the name, and any other type
        // gets two addStroke calls.
        if (type == 0) {
            renderer.addText(doc, "memo " + name, 0, 5, 5, 18, "#000000", true, false);
        } else {
            renderer.addStroke(doc, true, 10, 10, 4, "#ff0000", (byte) 0, true);
            renderer.addStroke(doc, false, 60, 60, 4, "#ff0000", (byte) 0, true);
        }
        // The file is named after the document with a .drw extension, inside the folder's files
        // directory.
        File file = new File(StorageUtils.getFilesDir(app, folder), name + ".drw");
        // The output of ArtCodec.encode is wrapped by HeaderBuilder for the folder and written
        // through the shared document store, as the app's own screens save it.
        documentStore().writeString(HeaderBuilder.buildHeader(ArtCodec.encode(ArtTagNames.getInstance(), doc), folder), file.getAbsolutePath(), true);
        // The list sorts by this time, so the modified argument decides each row's position.
        file.setLastModified(modified);
        return file;
    }

    private void open(int module) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("kr.co.talravo.intent.bundle.module", module);
        // setup runs the activity through create, start and resume, and the module extra picks
        // which tab's fragment is checked.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        // Tab 1 holds the documents and tab 2 the photos, as the tests below use them.
        list = activity.getContentFragment().getFragmentAt(module).getView();
    }

    private RecyclerView recycler() {
        return list.findViewById(R.id.view);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row the recycler has not laid out,
        // so positions must be visible ones.
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void savedDocumentsAreListedNewestFirstWithThumbnailsAndOpen() {
        File memo = save("document", "older", (byte) 0, 1_000_000L);
        File doodle = save("document", "newer", (byte) 2, 2_000_000L);
        // This file is written to the doodle folder, and opening the list moves it into the
        // document folder.
        File old = save("doodle", "legacy", (byte) 2, 500_000L);
        open(1);

        assertFalse(old.exists());
        assertTrue(new File(StorageUtils.getFilesDir(app, "document"), "legacy.drw").exists());
        // All three files are listed: the moved legacy file at 0, "newer" (2,000,000) at 1 and
        // "older" (1,000,000) at 2.
        assertEquals(3, recycler().getAdapter().getItemCount());
        // the moved legacy file was rewritten just now, so it is the newest
        settleUntil(() -> ((TextView) row(2).findViewById(R.id.textView)).length() > 0
                && ((ImageView) row(1).findViewById(R.id.imageView)).getDrawable() != null);
        // The memo's row shows its text, which comes from the text saved in save.
        assertEquals("memo older", ((TextView) row(2).findViewById(R.id.textView)).getText().toString());
        ImageView thumbnail = row(1).findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());

        // Row 1 is the type 2 document, so it opens DoodleViewActivity with that file as its
        // extra.
        row(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(DoodleViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(doodle.getAbsoluteFile(), view.getSerializableExtra("kr.co.talravo.intent.bundle.file"));
        row(2).performClick();
        // The memo row sends its own file as the extra.
        assertEquals(memo.getAbsoluteFile(), shadowOf(activity).getNextStartedActivity().getSerializableExtra("kr.co.talravo.intent.bundle.file"));
    }

    @Test
    public void aPreviewThatFailsLeavesTheFollowingOnesLoading() {
        save("document", "older", (byte) 0, 1_000_000L);
        // The broken document has a layer and a type but no content or size, so building its
        // preview fails.
        ArtDocument empty = new ArtDocument();
        empty.addUniqueLayer();
        empty.type = 2;
        // No modified time is set, so the broken file is newest and sits at row 0 above the memo.
        File broken = new File(StorageUtils.getFilesDir(app, "document"), "broken.drw");
        documentStore().writeString(HeaderBuilder.buildHeader(ArtCodec.encode(ArtTagNames.getInstance(), empty), "document"), broken.getAbsolutePath(), true);
        open(1);
        // The memo at row 1 still gets its text, which shows that a failed preview does not stop
        // the rows after it from loading.
        settleUntil(() -> ((TextView) row(1).findViewById(R.id.textView)).length() > 0);
        assertEquals("memo older", ((TextView) row(1).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheFileAndItsResources() throws Exception {
        File keep = save("document", "keep", (byte) 0, 1_000_000L);
        // "gone" is newer, so it is row 0 and "keep" is row 1.
        File gone = save("document", "gone", (byte) 2, 2_000_000L);
        // The resource folder is named after the document, so deleting "gone" should remove it
        // too.
        File res = new File(StorageUtils.getFilesDir(app, "document"), "res/gone");
        res.mkdirs();
        java.nio.file.Files.write(new File(res, "bg_gone.img").toPath(), new byte[] { 1 });
        open(1);

        // A long press enters selection mode with row 0 checked, and the counter reads the select
        // label followed by ": 1".
        row(0).performLongClick();
        assertTrue(((CheckBox) row(0).findViewById(R.id.checkBox)).isChecked());
        assertEquals(app.getString(R.string.common_select) + ": 1", ((TextView) list.findViewById(R.id.txtSelected)).getText().toString());
        // a tap in selection mode selects instead of opening
        row(1).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // A second tap clears row 1 again, so only "gone" is left selected when delete is pressed.
        row(1).performClick();

        list.findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deletion runs only after the dialog's positive button is pressed, and settle lets the
        // removal and the list reload finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(gone.exists());
        assertFalse(res.exists());
        assertTrue(keep.exists());
        // Only "keep" is still listed, and its file is untouched.
        assertEquals(1, recycler().getAdapter().getItemCount());
    }

    @Test
    public void backLeavesSelectionModeBeforeTheHomeScreen() {
        save("document", "one", (byte) 0, 1_000_000L);
        open(1);
        row(0).performLongClick();
        // The first back press only leaves selection mode, which hides the checkboxes and keeps
        // the activity open.
        activity.onBackPressed();
        assertEquals(View.GONE, row(0).findViewById(R.id.checkBox).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void photoTabListsPhotosAndOpensThePhotoViewer() {
        File photo = save("photo", "trip", (byte) 1, 1_000_000L);
        // The memo is in the document folder, so the photo tab must not list it.
        save("document", "memo", (byte) 0, 1_000_000L);
        open(2);
        // Only the photo is listed, because tab 2 reads the photo folder alone.
        assertEquals(1, recycler().getAdapter().getItemCount());
        settleUntil(() -> row(0).findViewById(R.id.imageView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imageView).getVisibility());
        row(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
        // A photo row opens PhotoViewActivity with the photo file as its extra.
        assertEquals(photo.getAbsoluteFile(), view.getSerializableExtra("kr.co.talravo.intent.bundle.file"));
    }

    @Test
    public void listStyleButtonCyclesGridStaggeredAndLinear() {
        save("document", "one", (byte) 0, 1_000_000L);
        open(1);
        // The list starts in grid style.
        assertTrue(recycler().getLayoutManager() instanceof GridLayoutManager);
        list.findViewById(R.id.btnListStyle).performClick();
        assertTrue(recycler().getLayoutManager() instanceof StaggeredGridLayoutManager);
        list.findViewById(R.id.btnListStyle).performClick();
        RecyclerView.LayoutManager linear = recycler().getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so the plain linear style is checked as
        // linear but not grid.
        assertTrue(linear instanceof LinearLayoutManager && !(linear instanceof GridLayoutManager));
        list.findViewById(R.id.btnListStyle).performClick();
        // The third press wraps the cycle back to the grid.
        assertTrue(recycler().getLayoutManager() instanceof GridLayoutManager);
    }
}
