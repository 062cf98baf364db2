/*
 * Drives the canvas editor end to end under Robolectric with native graphics. Each test starts
 * CanvasActivity with a module byte extra and works its buttons, dialogs and raw touch events.
 * Most tests then save and parse the written .drw file back into an ArtDocument to check what was
 * stored. All helpers share the activity field, so start must run before view, click, fragment or
 * save. settle and waitFor idle the main looper and sleep in turns so background work can finish.
 * Some tests call draw only to run a draw pass on the canvas before checking its state.
 */
package kr.co.talravo.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static kr.co.talravo.buddypet.TestSupport.MEMO_KEY;
import static kr.co.talravo.buddypet.TestSupport.documentStore;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.account.CanvasFragment;
import app.ui.color.ColorAdapter;
import crypto.CipherUtils;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.engine.art.ArtCodec;
import kr.co.talravo.engine.art.ArtDocument;
import kr.co.talravo.engine.art.ArtTagNames;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasActivityTest {
    /**
     * Shared tag table, used both to parse saved files and to turn a sequence's type index back
     * into a name such as "line".
     */
    private final ArtTagNames tags = ArtTagNames.getInstance();
    private CanvasActivity activity;

    /**
     * The module is put as a byte, so the activity must read it as a byte extra. setup runs
     * create, start and resume, and the wait for btnSave keeps tests from touching views before
     * they can be found.
     */
    private void start(int module) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CanvasActivity.class);
        intent.putExtra("kr.co.talravo.intent.bundle.module", (byte) module);
        activity = Robolectric.buildActivity(CanvasActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.btnSave) != null);
    }

    private CanvasFragment fragment() {
        return (CanvasFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    /**
     * Polls up to 300 times, each round an idle plus a 40 ms sleep, so about 300 × 40 = 12000 ms
     * at most. The final assert turns a timeout into a test failure instead of letting the test go
     * on with missing views.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) settle(1);
        settle(1);
        assertTrue(done.getAsBoolean());
    }

    /** Lets the app's background threads and the main looper run. */
    private static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // The last idle runs work posted during the final sleep; with rounds 0 this is the only
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Idling after the click lets posted handlers run and dialogs appear before the caller looks
     * for them.
     */
    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same and meta state is 0. The event is recycled after
        // dispatch, so it must not be kept.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A horizontal line at height y from x 20 to 140, two moves long; tests use y to tell strokes
     * apart.
     */
    private static void stroke(View v, float y) {
        touch(v, MotionEvent.ACTION_DOWN, 20, y);
        touch(v, MotionEvent.ACTION_MOVE, 80, y);
        touch(v, MotionEvent.ACTION_MOVE, 140, y);
        touch(v, MotionEvent.ACTION_UP, 140, y);
    }

    private static Bitmap draw(View v) {
        // createBitmap throws on a zero width or height, so a view not yet laid out still gets a
        // 1×1 bitmap.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * Idles first so a dialog posted by the last action is already the latest one.
     */
    private static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Throws ClassCastException if the latest dialog is not an androidx AlertDialog.
     */
    private static void button(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a grid item as a finger does, through the list's item touch listener. */
    private static void tap(RecyclerView list, int position) {
        // Coordinates are the item's centre relative to the list. Dispatching to the list, not
        // clicking the item, makes the list's item touch listener see the tap.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saving finishes the activity, so the wait is on isFinishing. Exactly one .drw file must
     * exist in the folder, so each test can save only once per folder.
     */
    private ArtDocument save(String folder) {
        click(R.id.btnSave);
        waitFor(() -> activity.isFinishing());
        File[] files = RuntimeEnvironment.getApplication().getExternalFilesDir(folder).listFiles((d, n) -> n.endsWith(".drw"));
        assertEquals(1, files.length);
        return ArtCodec.parse(tags, documentStore().readFileAsString(files[0], true));
    }

    /**
     * Fails on a second sequence of the type through assertNull inside the loop, and on none
     * through assertNotNull.
     */
    private ArtDocument.Sequence only(ArtDocument doc, String type) {
        ArtDocument.Sequence found = null;
        for (ArtDocument.Sequence s : doc.sequences)
            if (tags.getTagName(s.type).equals(type)) { assertNull(found); found = s; }
        assertNotNull(found);
        return found;
    }

    @Test
    public void strokeWithTheBrushDialogIsDrawnSavedAndReadBack() {
        // Module 1 is the doodle editor; its saved document type is checked as 2 below.
        start(1);
        click(R.id.btnBrush);
        Dialog brush = dialog();
        ((RadioGroup) brush.findViewById(R.id.rdoBrushType)).check(R.id.r2);
        // Checking r2 must switch the preview to brush type 2 at once, before the dialog is
        // confirmed.
        assertEquals(2, ((kr.co.talravo.engine.art.CanvasPreview) brush.findViewById(R.id.previewBrush)).getBrushType());
        ((SeekBar) brush.findViewById(R.id.seekThickness)).setProgress(9);
        RecyclerView palette = brush.findViewById(R.id.listColor);
        waitFor(() -> palette.findViewHolderForAdapterPosition(5) != null);
        palette.findViewHolderForAdapterPosition(5).itemView.performClick();
        // Settings take effect only through the positive button; the stroke after it uses them.
        button(brush, DialogInterface.BUTTON_POSITIVE);

        stroke(view(R.id.canvasView), 60);
        ArtDocument doc = save("document");

        ArtDocument.Sequence line = only(doc, "line");
        // Thickness progress 9 is expected to be saved as size 11.
        assertEquals(11, line.size);
        // The brush type is stored as text, so r2 reads back as "2".
        assertEquals("2", line.text);
        // Hex case may differ between palette and file, so both sides are lowercased.
        assertEquals(ColorAdapter.FullColorPalette.values()[5].getHex().toLowerCase(), line.color.toLowerCase());
        // Four touch events must leave at least two path points.
        assertTrue(line.pathPoints.size() >= 2);
        assertEquals(2, doc.type);
    }

    @Test
    public void stickerIsPlacedMovedMirroredAndApplied() {
        start(1);
        click(R.id.btnSticker);
        RecyclerView list = dialog().findViewById(R.id.listView);
        // Picking the first sticker opens the edit overlay, checked through layoutComEdit.
        tap(list, 0);
        View edit = view(R.id.editView);
        assertEquals(View.VISIBLE, view(R.id.layoutComEdit).getVisibility());
        // The sticker is found by colour in a rendering of the edit view, so its position can be
        // compared after the drag.
        float before = amberCentre(draw(edit));
        touch(edit, MotionEvent.ACTION_DOWN, 100, 100);
        touch(edit, MotionEvent.ACTION_MOVE, 130, 100);
        touch(edit, MotionEvent.ACTION_UP, 130, 100);
        // A 30 px drag from x 100 to 130 must shift the coloured centre by 30, within 2 px.
        assertEquals(before + 30, amberCentre(draw(edit)), 2);
        click(R.id.layoutEditFlipH);
        click(R.id.btnEditApply);

        ArtDocument.Sequence image = only(save("document"), "image");
        // Grid item 0 is saved under the name ending in 001.
        assertEquals("image_common_00_001", image.text);
        assertTrue(image.flipH);
    }

    private static float amberCentre(Bitmap b) {
        // Returns the mean x of matching pixels, sampling every fourth row; matches at x 10 and x
        // 20 give 15. A pixel matches when red is above 240, green is within 8 of 0xC1 and blue is
        // below 24.
        long sum = 0, n = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y += 4)
                if (Color.red(b.getPixel(x, y)) > 240 && Math.abs(Color.green(b.getPixel(x, y)) - 0xC1) < 8 && Color.blue(b.getPixel(x, y)) < 24) { sum += x; n++; }
        // No match means the sticker was not drawn, which fails here rather than dividing by zero.
        assertTrue(n > 0);
        return (float) sum / n;
    }

    @Test
    public void textIsPlacedWithItsStyleAndApplied() {
        start(1);
        click(R.id.btnText);
        Dialog text = dialog();
        ((EditText) text.findViewById(R.id.edtTxt)).setText("Hi");
        // The bold checkbox is toggled by click so its listener runs.
        text.findViewById(R.id.chkBold).performClick();
        text.findViewById(R.id.btnDone).performClick();
        // Done places the text for editing; apply commits it to the canvas.
        click(R.id.btnEditApply);

        ArtDocument.Sequence saved = only(save("document"), "text");
        assertEquals("Hi", saved.text);
        // Style flags are kept as tag indexes in the attribute list, so bold is found by its index
        // and italic must be absent.
        assertTrue(saved.attributes.contains(tags.getTagIndex("bold")));
        assertFalse(saved.attributes.contains(tags.getTagIndex("italic")));
    }

    @Test
    public void backgroundColourWallpaperAndAlphaAreApplied() {
        start(1);
        click(R.id.btnBackground);
        Dialog bg = dialog();
        RecyclerView colours = bg.findViewById(R.id.listColor);
        waitFor(() -> colours.findViewHolderForAdapterPosition(3) != null);
        // Palette entry 3 becomes the canvas colour; the hex is read back from the same palette
        // below.
        colours.findViewHolderForAdapterPosition(3).itemView.performClick();
        ((SeekBar) bg.findViewById(R.id.seekBgPhotoAlpha)).setProgress(3);
        // The second tab shows the common wallpaper list.
        bg.findViewById(R.id.tabWidget2).performClick();
        // Wallpaper item 1 is saved as wallpaper_common_00_001.
        tap(bg.findViewById(R.id.bgCommonList), 1);
        button(bg, DialogInterface.BUTTON_POSITIVE);

        String hex = ColorAdapter.FullColorPalette.values()[3].getHex();
        // The colour is applied to the canvas view's background at once, before any save.
        assertEquals(Color.parseColor(hex), ((ColorDrawable) view(R.id.canvasView).getBackground()).getColor());
        stroke(view(R.id.canvasView), 40);
        // Only the first layer is read from the layers map; this test draws on one layer.
        ArtDocument.Layer layer = save("document").layers.values().iterator().next();
        assertEquals(hex.toLowerCase(), layer.color.toLowerCase());
        assertEquals("wallpaper_common_00_001", layer.contents);
        // common is true for a bundled wallpaper, unlike the cropped photo test where it is false.
        assertTrue(layer.common);
        assertEquals(127, layer.contentAlpha);
    }

    @Test
    public void savedDoodleReopenedInTheEditorOpensItsBackgroundPicker() {
        start(1);
        click(R.id.btnBackground);
        Dialog bg = dialog();
        bg.findViewById(R.id.tabWidget2).performClick();
        tap(bg.findViewById(R.id.bgCommonList), 1);
        button(bg, DialogInterface.BUTTON_POSITIVE);
        stroke(view(R.id.canvasView), 40);
        save("document");

        // Index 0 is the only file, since save already asserted there is exactly one.
        File saved = RuntimeEnvironment.getApplication().getExternalFilesDir("document").listFiles((d, n) -> n.endsWith(".drw"))[0];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CanvasActivity.class)
                .putExtra("kr.co.talravo.intent.bundle.module", (byte) 1).putExtra("kr.co.talravo.intent.bundle.file", saved);
        // Replaces the activity field, so later helpers act on the reopened editor.
        activity = Robolectric.buildActivity(CanvasActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.btnSave) != null);
        // A draw pass runs before the picker opens.
        draw(view(R.id.canvasView));
        click(R.id.btnBackground);
        assertTrue(dialog().isShowing());
        // The picker's photo preview must already hold the saved wallpaper.
        assertNotNull(((android.widget.ImageView) dialog().findViewById(R.id.previewBgPhoto)).getDrawable());
    }

    @Test
    public void croppedPhotoBecomesThePhotoDiaryBackground() throws Exception {
        // A 400×200 red PNG in internal storage plays the picked photo.
        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "source.png");
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(source)) { photo.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // Module 2 is the photo diary; its saved document type is checked as 1.
        start(2);
        // Request code 1 with the photo's file URI makes the fragment start the crop screen, sized
        // to the canvas.
        fragment().onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), crop.getComponent().getClassName());
        View canvas = view(R.id.canvasView);
        assertEquals(canvas.getWidth(), crop.getIntExtra(ImageEditActivity.widthKey, -1));
        assertEquals(canvas.getHeight(), crop.getIntExtra(ImageEditActivity.heightKey, -1));
        // The editor is built from the captured intent, so it gets exactly the width and height
        // the fragment asked for.
        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class, crop).setup().get();
        waitFor(() -> editor.findViewById(R.id.btnDone) != null);
        // 20 rounds give about 800 ms of sleeps for the editor to load the photo.
        settle(20);
        editor.findViewById(R.id.btnRotate).performClick();
        settle(20);
        editor.findViewById(R.id.btnDone).performClick();
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // The result URI's path names the cropped image file.
        Bitmap cropped = BitmapFactory.decodeStream(new FileInputStream(result.getData().getPath()));
        // the crop keeps the canvas's proportions
        assertEquals((float) canvas.getWidth() / canvas.getHeight(), (float) cropped.getWidth() / cropped.getHeight(), 0.03f);

        // Request code 2 hands the crop result back as the background.
        fragment().onActivityResult(2, Activity.RESULT_OK, result);
        ArtDocument doc = save("photo");
        assertEquals(1, doc.type);
        ArtDocument.Layer layer = doc.layers.values().iterator().next();
        // A user photo is not common, so it is stored with the document.
        assertFalse(layer.common);
        // Drops the first 3 and last 4 characters of the file name: a 12-character name gives
        // substring(3, 8), five characters, used as the resource folder name.
        String title = layer.contents.substring(3, layer.contents.length() - 4);
        File bg = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("photo/res/" + title), layer.contents);
        // The stored background is encrypted with MEMO_KEY and must decrypt to a decodable bitmap.
        // Rotating a uniform red image keeps the centre red.
        Bitmap stored = BitmapFactory.decodeStream(CipherUtils.decryptStream(MEMO_KEY, new FileInputStream(bg)));
        assertEquals(Color.RED, stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2));
    }

    @Test
    public void undoAndRedoFollowTheButtons() {
        start(1);
        View canvas = view(R.id.canvasView);
        // Two strokes at y 40 and y 90 give two undo steps.
        stroke(canvas, 40);
        stroke(canvas, 90);
        draw(canvas);
        // After strokes undo is enabled, and redo stays disabled until something is undone.
        assertTrue(view(R.id.btnUndo).isEnabled());
        assertFalse(view(R.id.btnRedo).isEnabled());
        click(R.id.btnUndo);
        draw(canvas);
        assertTrue(view(R.id.btnRedo).isEnabled());
        // Redo then undo returns to a single stroke, with redo still available.
        click(R.id.btnRedo);
        click(R.id.btnUndo);
        draw(canvas);
        // Saved path points are divided by density, so multiplying back must give the first
        // stroke's y of 40 px within 1.
        assertTrue(view(R.id.btnUndo).isEnabled());
        // what is undone when saving is dropped: one stroke is left
        assertEquals(40f, only(save("document"), "line").pathPoints.get(0).y * canvas.getResources().getDisplayMetrics().density, 1);
    }

    @Test
    public void editorRules() {
        start(1);
        // back with unsaved changes asks to save; "no" closes without a file
        stroke(view(R.id.canvasView), 40);
        draw(view(R.id.canvasView));
        // Back with an unsaved stroke must show the save question instead of finishing.
        activity.onBackPressed();
        Dialog ask = dialog();
        assertTrue(ask.isShowing());
        assertFalse(activity.isFinishing());
        // The negative answer finishes without saving; no file is checked here.
        button(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // a locked pet sticker stays locked: the ad stand-in never shows, nothing is placed
        start(1);
        // Each section calls start again, replacing the activity field; earlier editors are left
        // as they were.
        click(R.id.btnStickerAdv);
        RecyclerView pets = dialog().findViewById(R.id.listView);
        // Item 1 of the pet sticker list is locked and asks to unlock.
        tap(pets, 1);
        Dialog unlock = dialog();
        button(unlock, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> pets.findViewHolderForAdapterPosition(1) != null);
        // The locked marker stays visible, and apply stays disabled because nothing was placed.
        assertEquals(View.VISIBLE, pets.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.blockedView).getVisibility());
        assertFalse(view(R.id.btnEditApply).isEnabled());

        // a VIP wallpaper without the subscription opens the store and keeps the background
        start(1);
        click(R.id.btnBackground);
        Dialog bg = dialog();
        bg.findViewById(R.id.tabWidget2).performClick();
        RecyclerView walls = bg.findViewById(R.id.bgCommonList);
        // The last wallpaper is taken as a VIP one.
        tap(walls, walls.getAdapter().getItemCount() - 1);
        button(bg, DialogInterface.BUTTON_POSITIVE);
        // Without a subscription, confirming opens BillingActivity instead of applying the
        // wallpaper.
        assertEquals(BillingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The canvas keeps its white background.
        assertEquals(Color.WHITE, ((ColorDrawable) view(R.id.canvasView).getBackground()).getColor());

        // the shape mode opens its dialog; a refused camera permission (SDK 35 never grants the
        // storage one) says why
        click(R.id.btnShape);
        assertTrue(dialog().isShowing());
        // Request code 103 with the camera denied is sent straight to the fragment's handler.
        fragment().onRequestPermissionsResult(103, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.app_permission_storage_message), ShadowToast.getTextOfLatestToast());
    }
}
