/*
 * Robolectric tests that drive the photo and doodle viewers and the memo editor through their real
 * layouts. Pages are written straight into app storage by save, using the same renderer, codec and
 * header the editors use, and their modification times fix the order the viewers list them in,
 * newest first. Each screen is started by open with an intent carrying the file extra, and every
 * click is followed by settle so that looper work and background threads finish before the
 * asserts. click returns the intent the screen then started, which can open the next screen, and
 * answer presses a button on the latest dialog.
 */
package kr.co.talravo.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static kr.co.talravo.buddypet.TestSupport.documentStore;
import static kr.co.talravo.buddypet.TestSupport.forgetFileProviderRoots;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

import d.a.a.d.a.storage.StorageUtils;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.engine.art.ArtCodec;
import kr.co.talravo.engine.art.ArtDocument;
import kr.co.talravo.engine.art.ArtRenderer;
import kr.co.talravo.engine.art.ArtTagNames;
import protocol.HeaderBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActivitiesTest {
    /**
     * Extra keys the screens read and also put on the intents they start; the edit asserts check
     * both on those intents.
     */
    private static final String FILE = "kr.co.talravo.intent.bundle.file";
    private static final String MODULE = "kr.co.talravo.intent.bundle.module";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
    }

    /** Saves a page as the editors do: a memo (type 0) or a red stroke over a blue one. */
    private File save(String folder, String title, int type, long modified) {
        ArtRenderer renderer = new ArtRenderer(app, 1f, 160);
        ArtDocument doc = new ArtDocument();
        // Every page gets a layer before text or strokes are added to it, as in the engine tests.
        doc.addUniqueLayer();
        doc.type = (byte) type;
        // Type 0 is the memo: one text sequence whose text is "memo " plus the title, so the memo
        // saved as "memo" reads "memo memo".
        if (type == 0) {
            renderer.addText(doc, "memo " + title, 12, 0, 0, 18, "#000000", false, false);
        }
        // Any other type gets eight points, and i % 4 == 0 passes true at i = 0 and i = 4, where
        // the two strokes begin. x runs 10, 50, 90, 130 in both; the first four points are red at
        // y = 20, the last four blue at y = 60. Eight points is why the viewer's seek bar ends at
        // 7, and why (50, 20) is red and (50, 60) blue once all are drawn.
        for (int i = 0; type != 0 && i < 8; i++) {
            renderer.addStroke(doc, i % 4 == 0, 10 + i % 4 * 40, i < 4 ? 20 : 60, 10, i < 4 ? "#ff0000" : "#0000ff", (byte) 0, true);
        }
        // The viewer shows the name without its extension as the page title, which the title
        // asserts rely on.
        File file = new File(StorageUtils.getFilesDir(app, folder), title + ".drw");
        // The encoded document is wrapped with a header naming the folder before documentStore
        // writes it to the absolute path.
        documentStore().writeString(HeaderBuilder.buildHeader(ArtCodec.encode(ArtTagNames.getInstance(), doc), folder), file.getAbsolutePath(), true);
        // These times order the viewer's pages: 2000000 lists before 1000000, so the later file is
        // page 0. It must follow the write, which would otherwise leave the current time.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Reads back what a screen saved, with the same tag names and true flag that save wrote with.
     */
    private static ArtDocument read(File file) {
        return ArtCodec.parse(ArtTagNames.getInstance(), documentStore().readFileAsString(file, true));
    }

    /** Runs the main looper while the playback loop and the save task work in the background. */
    private static void settle() {
        // Twenty rounds each move the main looper's clock 50 ms, about one second in all, and
        // sleep 40 ms of real time between them; idleFor moves only the looper's clock, so the
        // sleeps give the background work real time to run and post its results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(40);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible; setClass points the
        // intent at the given screen, so an intent returned by click can open the screen it names.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        settle();
        return controller;
    }

    private static Intent file(File file) {
        // The File itself is the serializable extra that the edit asserts compare with
        // getSerializableExtra.
        return new Intent().putExtra(FILE, file);
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
        // Returns and removes the next intent the activity started, or null if it started none;
        // callers that only need the click ignore it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Settling after the press lets the delete or reset the button confirms finish before the
        // caller asserts.
        settle();
    }

    /** Shares the page shown and reads the PNG back through the FileProvider. */
    private Bitmap share(Activity activity) throws Exception {
        // The share button starts a chooser; the send intent it wraps is read from EXTRA_INTENT.
        Intent send = click(activity, R.id.btnShare).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("kr.co.talravo.buddypet.fileprovider", uri.getAuthority());
        // Without the read grant the app receiving the URI could not open it.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Decoding through the app's own content resolver opens the same URI a receiver would,
        // giving the pixels of the shared PNG.
        return BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri));
    }

    @Test
    public void photoPageIsOpenedReplayedSharedAndDeleted() throws Exception {
        File older = save("photo", "older", 1, 1000000L);
        File newer = save("photo", "newer", 1, 2000000L);
        PhotoViewActivity activity = open(PhotoViewActivity.class, file(older)).get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        SeekBar bar = activity.findViewById(R.id.seekBar);
        CheckBox play = activity.findViewById(R.id.btnPlay);

        // newest first, opened at the given file, showing the finished drawing
        assertEquals(2, pager.getAdapter().getCount());
        // Opened at older, which is page 1 of 2, since newer, with the later time, is page 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("older", activity.getSupportActionBar().getTitle().toString());
        // 7 is the last index of the eight points save writes, so progress 7 shows all of them.
        assertEquals(7, bar.getMax());
        assertEquals(7, bar.getProgress());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnNext).getVisibility());

        // the seek bar replays up to a point of the red stroke: the blue one is not drawn yet
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
        Bitmap shot = share(activity);
        // Progress 2 draws points 0 to 2, the red stroke from x = 10 to 90, which covers (50, 20);
        // (50, 60) lies on the blue stroke, which starts at point 4, so it is still white.
        assertEquals(Color.RED, shot.getPixel(50, 20));
        assertEquals(Color.WHITE, shot.getPixel(50, 60));

        // play runs to the end and stops there
        activity.findViewById(R.id.layoutPlay).performClick();
        assertTrue(play.isChecked());
        settle();
        // After settling, the play box is cleared again, the bar is at its end and the blue stroke
        // is drawn.
        assertFalse(play.isChecked());
        assertEquals(7, bar.getProgress());
        assertEquals(Color.BLUE, share(activity).getPixel(50, 60));

        // Prev moves from page 1 to page 0, the newer file, and the title follows.
        click(activity, R.id.btnPrev);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("newer", activity.getSupportActionBar().getTitle().toString());

        // edit opens the canvas on the photo module
        Intent edit = click(activity, R.id.btnEdit);
        assertEquals(CanvasActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(newer, edit.getSerializableExtra(FILE));
        // Module 2 is what the photo viewer passes on; the doodle viewer below passes 1.
        assertEquals(2, edit.getByteExtra(MODULE, (byte) 0));

        click(activity, R.id.btnDelete);
        // Confirming deletes only the page shown, newer, and closes the viewer though older is
        // still listed.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doodleIsSentToTheCanvasAndAMemoToTheTextEditorWhichClosesTheViewer() {
        // The doodle has the later time, so it is page 0 and the memo page 1.
        File doodle = save("document", "doodle", 2, 2000000L);
        File memo = save("document", "memo", 0, 1000000L);
        DoodleViewActivity viewer = open(DoodleViewActivity.class, file(doodle)).get();

        Intent edit = click(viewer, R.id.btnEdit);
        assertEquals(CanvasActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(doodle, edit.getSerializableExtra(FILE));
        assertEquals(1, edit.getByteExtra(MODULE, (byte) 0));

        // Next moves to the memo, whose edit goes to the text editor, not the canvas.
        click(viewer, R.id.btnNext);
        edit = click(viewer, R.id.btnEdit);
        assertEquals(TextActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(memo, edit.getSerializableExtra(FILE));

        TextActivity text = open(TextActivity.class, edit).get();
        EditText editText = text.findViewById(R.id.edtTxt);
        assertEquals("memo memo", editText.getText().toString());
        editText.append(" changed");
        click(text, R.id.btnSave);
        assertTrue(text.isFinishing());
        // Saving the memo also finishes the viewer it was opened from.
        assertTrue(viewer.isFinishing());
        assertEquals("memo memo changed", read(memo).sequences.get(0).text);
    }

    @Test
    public void memoIsWrittenWithItsBackgroundSavedAndReadBack() {
        // Opened with a module and no file, the editor starts an empty memo.
        TextActivity activity = open(TextActivity.class, new Intent().putExtra(MODULE, (byte) 1)).get();
        EditText editText = activity.findViewById(R.id.edtTxt);
        editText.setText("hello memo");
        // The counter shows the ten characters of "hello memo" against the limit of 1,000.
        assertEquals("10 / 1,000", ((TextView) activity.findViewById(R.id.txtLength)).getText().toString());
        // The date stays empty until the memo has been saved.
        assertEquals("", ((TextView) activity.findViewById(R.id.txtDate)).getText().toString());

        activity.findViewById(R.id.btnBackground).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView colors = dialog.findViewById(R.id.listColor);
        assertEquals(20, colors.getAdapter().getItemCount());
        // Clicking the colour at position 3 picks it and closes the dialog.
        colors.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertFalse(dialog.isShowing());

        click(activity, R.id.btnSave);
        assertTrue(activity.isFinishing());
        File[] saved = StorageUtils.getFilesDir(app, "document").listFiles();
        // The editor named the file itself, so it is found as the only file in the folder.
        assertEquals(1, saved.length);
        ArtDocument doc = read(saved[0]);
        assertEquals(0, doc.type);
        assertEquals("hello memo", doc.sequences.get(0).text);
        // The picked colour is saved on the first layer as "#FFCC80".
        assertEquals("#FFCC80", doc.getLayer(doc.getLayerCodes().get(0)).color);

        TextActivity again = open(TextActivity.class, file(saved[0])).get();
        assertEquals("hello memo", ((EditText) again.findViewById(R.id.edtTxt)).getText().toString());
        // Reopened from its file, the editor fills in a date.
        assertNotEquals("", ((TextView) again.findViewById(R.id.txtDate)).getText().toString());
    }

    @Test
    public void memoRulesLimitResetAndBack() {
        // The fixed time 1000000 makes any rewrite show as a changed modification time.
        File memo = save("document", "kept", 0, 1000000L);
        TextActivity unchanged = open(TextActivity.class, file(memo)).get();
        unchanged.onBackPressed();
        settle();
        assertTrue(unchanged.isFinishing());
        // Back with no change closes without writing: the time is still the one save set.
        assertEquals(1000000L, memo.lastModified());

        TextActivity activity = open(TextActivity.class, file(memo)).get();
        EditText editText = activity.findViewById(R.id.edtTxt);
        // 1,200 characters are set, and the field keeps only 1,000.
        editText.setText(new String(new char[1200]).replace('\0', 'x'));
        assertEquals(1000, editText.length());

        activity.findViewById(R.id.btnReset).performClick();
        // Declining the reset prompt keeps all 1,000 characters.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1000, editText.length());
        activity.findViewById(R.id.btnReset).performClick();
        // Confirming it empties the field.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, editText.length());

        // back saves a changed memo
        editText.setText("after reset");
        activity.onBackPressed();
        settle();
        // Back with changed text saved before closing, so the file holds the new text.
        assertEquals("after reset", read(memo).sequences.get(0).text);

        // a memo that can't be written keeps its screen open, editable
        TextActivity failing = open(TextActivity.class, file(memo)).get();
        ((EditText) failing.findViewById(R.id.edtTxt)).append(" again");
        // Replacing the file with a directory of the same name makes the next save fail.
        assertTrue(memo.delete() && memo.mkdir());
        click(failing, R.id.btnSave);
        assertFalse(failing.isFinishing());
        // After the failed save the editor stays open with its text field enabled.
        assertTrue(failing.findViewById(R.id.edtTxt).isEnabled());
    }

    @Test
    public void photoViewerRules() {
        File older = save("photo", "older", 1, 1000000L);
        save("photo", "newer", 1, 2000000L);
        ActivityController<PhotoViewActivity> controller = open(PhotoViewActivity.class, file(older));
        PhotoViewActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.viewPager);

        // a pause and resume (the share sheet) keeps the pages, the page shown and playback
        click(activity, R.id.btnPrev);
        // Page 0, picked by Prev before the pause, is still the one shown after resume.
        controller.pause().resume();
        settle();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Play started after the resume still runs to the end and stops.
        activity.findViewById(R.id.layoutPlay).performClick();
        settle();
        assertFalse(((CheckBox) activity.findViewById(R.id.btnPlay)).isChecked());
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());

        // save to the gallery writes a PNG without the storage permission, which SDK 35 never
        // grants, and has the media scanner index that file
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Public directories resolve under the shadow's external storage root, so the saved file
        // can be found there.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        click(activity, R.id.btnDownload);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // One PNG for the page shown is written under BuddyPet/PhotoDiary in the public pictures
        // directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BuddyPet/PhotoDiary");
        assertEquals(1, dir.listFiles().length);
        assertTrue(dir.listFiles()[0].getName().endsWith(".png"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent names the saved file by its file URI.
        assertEquals(Uri.fromFile(dir.listFiles()[0]), broadcasts.get(broadcasts.size() - 1).getData());
    }
}
