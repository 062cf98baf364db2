/*
 * Runs a drawing editor where the user draws strokes, places stickers, text and shapes, picks a
 * background and saves the result as an encrypted document file. Committed content lives in
 * drawArt and is painted by canvasView. The item being edited lives in overlayArt and is painted
 * by editView until applyEdit copies it into drawArt. onCreateView picks the module from the
 * arguments. onViewCreated then builds the renderer and loads or creates the document, and only
 * after that calls setupPanels to bind views and setupDialogs, which uses those views. SaveTask
 * writes the file off the main thread.
 */
package app.account;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import d.a.a.d.a.ads.AdHelper;
import app.base.AdFragment;
import app.base.AppApplication;
import app.data.AppPreferences;
import app.data.UserConfig;
import app.dialog.CustomDialogFragment;
import app.dialog.DialogManager;
import app.image.BitmapUtils;
import app.image.DpUtils;
import d.a.a.d.a.storage.StorageUtils;
import app.store.ui.BillingManager;
import app.store.ui.StickerPanel;
import app.store.ui.StickerTabs;
import app.ui.animation.AnimationHelper;
import app.ui.color.ColorAdapter;
import crypto.CipherUtils;
import io.FileUtils;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.common.activity.BillingActivity;
import kr.co.talravo.common.activity.DoodleViewActivity;
import kr.co.talravo.common.activity.ImageEditActivity;
import kr.co.talravo.common.activity.MainActivity;
import kr.co.talravo.common.activity.PhotoViewActivity;
import kr.co.talravo.engine.art.ArtAssetRegistry;
import kr.co.talravo.engine.art.ArtCodec;
import kr.co.talravo.engine.art.ArtDocument;
import kr.co.talravo.engine.art.ArtRenderer;
import kr.co.talravo.engine.art.ArtTagNames;
import kr.co.talravo.engine.art.ArtView;
import kr.co.talravo.engine.art.CanvasPreview;
import kr.co.talravo.lb.android.view.RecyclerItemClickListener;
import protocol.HeaderBuilder;

/**
 * Positions handed to artEngine are mostly view pixels divided by density, and view margins
 * multiply document values back by density. Committed settings (brush, text, background) live in
 * fields. The dialogs edit widget state or working copies, which are copied back only on OK or
 * Done, so cancelling leaves the committed values untouched.
 */
public class CanvasFragment extends AdFragment {
    // Ads
    private InterstitialAd adInterstitial;
    /**
     * Sticker the user picked from a locked slot. It is set just before dgUnlock is shown and
     * cleared when that dialog is declined. The interstitial's close listener reads it to record
     * the unlock, so it must still be set when the ad closes.
     */
    private String unlockStickerName = null;

    // Fragment State
    private String moduleName = "doodle";
    /**
     * Holds one of the EditMode constants. It decides which dialog setEditMode opens, how
     * applyEdit copies the overlay item into drawArt, and whether onOverlayTouch treats a drag as
     * move, scale or rotate.
     */
    private byte editMode = EditMode.NONE;
    /**
     * Display density read in onViewCreated. Dividing pixels by it gives document units: 900 px at
     * density 3 is 300 units. It stays 1.0 until onViewCreated runs.
     */
    private float density = 1.0f;
    /**
     * Stays true until canvasView's first draw. That draw looks in the document's first layer for
     * a stored background bitmap and then clears this flag, so the check runs once.
     */
    private boolean pendingInit = true;

    /**
     * Output URI given to the camera app by openCamera. onActivityResult falls back to it when the
     * camera result carries no data URI, and clears it once the image editor has been started.
     */
    private Uri pendingCameraUri = null;
    // Brush Defaults
    private byte brushType = 0;
    /**
     * Colour string handed to the renderer and to Color.parseColor. The brush dialog's OK sets it
     * from the palette adapter's selected colour name.
     */
    private String brushColor = "#000000";
    private int brushColorPosition = 0;
    /**
     * Seek bar position, 0..29, that brushWidth is derived from. It is pushed back into the bar
     * when the brush dialog opens or is cancelled, so the bar always reopens at the committed
     * width.
     */
    private int brushSizeProgress = 0;
    /**
     * Stroke width passed to addStroke, computed wherever it is set here as (progress + 1) + 1.
     * Progress 0 gives 2 and progress 29 gives 31.
     */
    private int brushWidth = 1;

    // Background Defaults
    private String backgroundColor = "#ffffff";
    /**
     * Palette index committed by the background dialog's OK. The dialog resets its colour adapter
     * to this index when it opens and when it is cancelled.
     */
    private int backgroundColorPosition = 24;
    /**
     * Committed background alpha, computed as (progress + 1) * 32 - 1 from the 0..7 bar. Progress
     * 3 gives 127 and the default progress 7 gives 255, matching this default.
     */
    private int backgroundAlpha = 255;
    /**
     * Alpha bar position. When a document is loaded it is rebuilt from the stored alpha as (alpha
     * + 1) / 32 - 1 with integer division, so 255 maps back to 7 and 127 to 3.
     */
    private int backgroundAlphaProgress = 7;
    /**
     * Full-size bitmap of a user photo background. The fragment owns it and recycles it in
     * onDestroy. The background dialog's OK nulls it when no image background is chosen.
     */
    private Bitmap photoBitmap = null;
    /**
     * Drawable of the committed background image, shown in the background dialog's preview. For
     * photos it wraps the result of createScaledBitmap at the bitmap's own width and height.
     */
    private Drawable photoDrawable = null;
    /**
     * True when the committed image background is a built-in wallpaper rather than a user photo. A
     * loaded document takes it from its first layer's common flag.
     */
    private boolean useDefaultBackground = true;
    /**
     * Committed wallpaper position in WallpaperAdapter. -1 means none. Together with wallpaperName
     * it must be set for the OK handler to call setBackgroundFile.
     */
    private int wallpaperIndex = -1;
    private String wallpaperName = null;
    /**
     * Working copy of useDefaultBackground. It is seeded when the background dialog opens and
     * copied back on OK. Wallpaper picks and resets set it, and loaded photos clear it.
     */
    private boolean wallpaperIsDefault = true;
    /**
     * Committed switch for whether any image background is used. When it is false, the OK handler
     * clears the document background and drops photoBitmap and photoDrawable.
     */
    private boolean photoBackgroundUsed = false;
    /**
     * Working copy of photoBackgroundUsed while the background dialog is open. Picking a wallpaper
     * or loading a photo sets it, and resetBackground clears it.
     */
    private boolean bgCustom = false;
    /**
     * Set by the background dialog's OK only when resetBackground ran during that dialog session,
     * as pendingBgUpdate records.
     */
    private boolean bgPhotoApplied;
    /**
     * Raised by resetBackground. It is cleared when the background dialog shows, when it is
     * dismissed and after its button handling, so it only ever reflects the current dialog
     * session.
     */
    private boolean pendingBgUpdate = false;

    // Text Defaults
    private int textSizeProgress = 0;
    /**
     * Text size passed to addText and updateText, computed as (progress + 1) * 6 + 12 from the
     * 0..11 bar. Progress 0 gives 18, progress 2 gives 30 and progress 11 gives 84.
     */
    private int textSizeValue = 1;
    private String textColor = "#000000";
    private int textColorPosition = 0;
    /**
     * Bold and italic flags committed by the text dialog's Done button and passed to the
     * renderer's text calls. The dialog's check boxes are reset to them each time it opens.
     */
    private boolean textBold = false;
    private boolean textItalic = false;

    // Transform Settings
    private boolean aspectLock = true;
    /**
     * Mirror flags shown on the flip switches. setMirrorH and setMirrorV keep each flag, its
     * switch and the selected item's flip in step, and addSticker copies them onto a new or
     * reloaded sticker.
     */
    private boolean mirrorH = false;
    private boolean mirrorV = false;
    /**
     * Drives the save button through updateButtons and makes isActive ask about saving. Strokes,
     * undo, redo, applied edits, background commits and loaded photos set it.
     */
    private boolean dirty = false;

    // Edit Layer State
    private ArtDocument.Sequence selectedItem = null;
    /**
     * Document the user is editing and that SaveTask writes. onViewCreated parses it from the file
     * argument or creates it with a single layer.
     */
    private ArtDocument drawArt;
    /**
     * Scratch document for the item being edited. Its first layer is given a transparent colour so
     * canvasView stays visible beneath editView.
     */
    private ArtDocument overlayArt;

    private ArtView canvasView = null;
    /**
     * Stroke points in canvasView pixels. onDoodleTouch clears the list on each ACTION_DOWN and
     * appends every event's point.
     */
    private ArrayList<PointF> touchPoints = null;

    /**
     * Overlay drag points in raw screen pixels minus the status bar height. The last two entries
     * give the per-event move delta, and the list is cleared on each ACTION_DOWN and ACTION_UP.
     */
    private ArrayList<PointF> overlayTouchPoints = null;
    /**
     * File reader and writer that passes streams through the cipher filter set in onViewCreated.
     * SaveTask receives the same instance, so saved files use the same filter as loaded ones.
     */
    private FileUtils imageLoader;
    private View saveButton;
    private View undoButton;
    private View redoButton;
    /**
     * Apply and clear act on the overlay item. updateSelection enables them once an item exists,
     * and applyEdit and discardEdit disable them again.
     */
    private View applyButton;
    private View clearButton;
    private View imageListButton;
    private View shapeListButton;
    private View flipHButton;
    private View flipVButton;
    /**
     * Icon in the edit panel showing which sticker kind is being edited. setEditMode swaps it for
     * the sticker and pet modes.
     */
    private ImageView imgEditImage;
    /**
     * Indicator drawn under the finger during an overlay drag. onOverlayTouch picks its icon on
     * ACTION_DOWN and centres it on the item's anchor after every event.
     */
    private ImageView imgEditInput;

    private View textPanel;
    private View btnComMove;
    /**
     * The scale and rotate handles share the overlay touch listener. onOverlayTouch tells them
     * apart by view id.
     */
    private View btnComScale;
    private View btnComRotate;

    /**
     * Preview image inside the background dialog. It is bound in setupDialogs, so it is null
     * before that, which is why loadImage and the first-draw code check it.
     */
    private ImageView backgroundPhoto = null;
    /**
     * Badge over the background preview, shown when a premium wallpaper is picked without a
     * subscription.
     */
    private ImageView vipBadge = null;
    // Panels
    private FrameLayout layoutPanel;
    /**
     * The start and end tool panels are visible only outside edit mode. isActive uses their
     * visibility to decide whether the user is on the main screen.
     */
    private View panelStart;
    private View panelEnd;
    private View editBottomPanel;
    private View imagePanel;
    /**
     * Renderer shared by both documents. It is created in onViewCreated before either document is
     * built or parsed, because rebuildPath and the later setup both depend on it.
     */
    private ArtRenderer artEngine;
    private InputMethodManager inputMethodManager;
    /**
     * Registry of every dialog, keyed by the tag strings used throughout this class. setupDialogs
     * creates the entries and the rest of the class looks them up by tag.
     */
    private DialogManager dialogManager = new DialogManager();
    /**
     * Single click handler for the toolbar and edit panel. It dispatches on view id and is built
     * in setupDialogs.
     */
    private View.OnClickListener editClickListener;

    // Plugin State
    private HashMap<String, StickerPanel> pluginPanels;
    /**
     * Decode settings for user photos, set up in onViewCreated and used by loadImage. RGB_565
     * stores two bytes per pixel instead of four.
     */
    private BitmapFactory.Options decodeOptions;
    // Wallpaper
    private SwitchCompat swAspectLock;
    private SwitchCompat swMirrorH;
    private SwitchCompat swMirrorV;
    private View resetButton;
    /**
     * Progress overlay shown while an interstitial is being displayed for a sticker unlock and
     * hidden when the ad closes.
     */
    private View progress;
    /**
     * Working copies of the wallpaper position, name and drawable for the background dialog. The
     * OK handler copies them into wallpaperIndex, wallpaperName and photoDrawable.
     */
    private int wallpaperPosition = -1;
    private String wallpaperKey = null;

    private Drawable wallpaperDrawable = null;
    /**
     * Modal progress dialog handed to every SaveTask. It is not cancelable, so it is dismissed
     * only from the task's own callbacks.
     */
    private ProgressDialog savingDialog;
    /**
     * Transparent view above canvasView that paints overlayArt. It is shown only in edit modes and
     * receives the drags that move the selected item.
     */
    private ArtView editView;
    /**
     * Frame holding the move, scale and rotate handles. layoutStickerControls repositions it after
     * every overlay change.
     */
    private FrameLayout layoutComEdit;

    // Places the move/scale/rotate controls on the side of the item facing away from the canvas centre.
    private void layoutStickerControls(ArtDocument.Sequence item) {
        // Half the canvas size in the document's density-independent units, so it can be compared
        // with item.anchor, which is stored in the same units.
        int halfW = (int) (editView.getWidth() / density / 2.0F);
        // Example: an editView 1080 px wide at density 3 gives halfW (int)(1080 / 3 / 2) = 180.
        int halfH = (int) (editView.getHeight() / density / 2.0F);
        // Before the control frame has been laid out its size reads 0. In that case the
        // icon_size_17 dimension is used instead, so clampMargin still keeps the frame inside the
        // canvas.
        float ctrlW = layoutComEdit.getWidth();
        float ctrlH = layoutComEdit.getHeight();
        if (ctrlW <= 0.0F)
            ctrlW = getResources().getDimension(R.dimen.icon_size_17);
        if (ctrlH <= 0.0F)
            ctrlH = getResources().getDimension(R.dimen.icon_size_17);

        // The anchor, in document units, decides which quadrant the item is in. An anchor.x of 200
        // against halfW 180 counts as the right half, so nearGravity becomes LEFT and the scale
        // and rotate handles sit on the item's left side, toward the centre.
        PointF pos = item.anchor;
        boolean rightHalf = pos.x > halfW;
        boolean bottomHalf = pos.y > halfH;

        int nearGravity = rightHalf ? Gravity.LEFT : Gravity.RIGHT;
        int farGravity = rightHalf ? Gravity.RIGHT : Gravity.LEFT;
        int topGravity = bottomHalf ? Gravity.TOP : Gravity.BOTTOM;
        int bottomGravity = bottomHalf ? Gravity.BOTTOM : Gravity.TOP;

        FrameLayout.LayoutParams params;
        int moveGravity;
        float pad;
        // Image-type items are placed from their first path point converted to pixels, plus their
        // width and height. Text items are placed from their bounds rectangle as stored, with the
        // smaller icon_size_05 padding. The move handle goes to the far side for images and the
        // near side for text.
        String tag = ArtTagNames.getInstance().getTagName(item.type);
        if (!tag.equals("text")) {
            pad = getResources().getDimension(R.dimen.icon_size_06);
            FrameLayout.LayoutParams editParams = (FrameLayout.LayoutParams) layoutComEdit.getLayoutParams();
            editParams.leftMargin = clampMargin(rightHalf, item.pathPoints.get(0).x * density, editView.getWidth(), ctrlW, item.width, pad);
            editParams.topMargin = clampMargin(bottomHalf, item.pathPoints.get(0).y * density, editView.getHeight(), ctrlH, item.height, pad);
            layoutPanel.updateViewLayout(layoutComEdit, editParams);
            params = (FrameLayout.LayoutParams) btnComMove.getLayoutParams();
            moveGravity = farGravity | topGravity;
        } else {
            pad = getResources().getDimension(R.dimen.icon_size_05);
            FrameLayout.LayoutParams editParams = (FrameLayout.LayoutParams) layoutComEdit.getLayoutParams();
            editParams.leftMargin = clampMargin(rightHalf, item.bounds.left, editView.getWidth(), ctrlW, item.bounds.width(), pad);
            editParams.topMargin = clampMargin(bottomHalf, item.bounds.top, editView.getHeight(), ctrlH, item.bounds.height(), pad);
            layoutPanel.updateViewLayout(layoutComEdit, editParams);
            params = (FrameLayout.LayoutParams) btnComMove.getLayoutParams();
            moveGravity = nearGravity | topGravity;
        }
        // The move handle's gravity is applied only after the branch, because the two branches
        // choose different horizontal sides for it.
        params.gravity = moveGravity;
        layoutComEdit.updateViewLayout(btnComMove, params);

        // Scale and rotate both sit on the near side, scale toward the vertical centre and rotate
        // toward the opposite vertical edge. In text mode updateText hides both.
        params = (FrameLayout.LayoutParams) btnComScale.getLayoutParams();
        params.gravity = nearGravity | topGravity;
        layoutComEdit.updateViewLayout(btnComScale, params);

        params = (FrameLayout.LayoutParams) btnComRotate.getLayoutParams();
        params.gravity = nearGravity | bottomGravity;
        layoutComEdit.updateViewLayout(btnComRotate, params);
    }

    /**
     * Puts the control frame just before the item (fromStart) or just after it, then clamps it to
     * the canvas. Example: pos 100 and padding 10 give 90 from the start. From the end, with item
     * 50 and control 200, 100 + 50 + 10 - 200 = -40, which clamps to 0. A margin of 950 with a 200
     * control on a 1080 canvas clamps to 880.
     */
    private int clampMargin(boolean fromStart, float pos, int canvasSize, float ctrlSize, float itemSize,
            float padding) {
        float margin = fromStart
                ? pos - padding
                : pos + itemSize + padding - ctrlSize;
        // A control frame larger than the canvas takes the first branch only if the margin is
        // negative. Otherwise it gets canvasSize - ctrlSize, which can itself be negative.
        if (margin < 0)
            margin = 0;
        else if (margin + ctrlSize > canvasSize)
            margin = canvasSize - ctrlSize;
        return (int) margin;
    }

    /**
     * Resets the background dialog's working copies to "no wallpaper" and shows the generic
     * wallpaper icon. drawArt is not touched until the dialog's OK copies these values into the
     * committed fields.
     */
    private void resetBackground() {
        this.wallpaperIsDefault = true;
        this.wallpaperPosition = -1;
        this.wallpaperKey = null;
        this.wallpaperDrawable = null;
        this.bgCustom = false;
        vipBadge.setVisibility(View.GONE);
        backgroundPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backgroundPhoto.setImageDrawable(getDrawableCompat(R.drawable.ic_wallpaper_black_48dp));
        // Marks that a reset happened in this dialog session. The OK handler turns this into
        // bgPhotoApplied.
        pendingBgUpdate = true;
    }

    /**
     * Commits the overlay item by adding a fresh element to drawArt and copying the item's
     * transform onto it, then clears the overlay and returns to EditMode.NONE. Any mode other than
     * the four edit modes, or a missing item, just leaves edit mode.
     */
    private void applyEdit(byte mode) {
        ArtDocument.Sequence target;
        ArtDocument.Sequence added;
        switch (mode) {
        case EditMode.STICKER:
        case EditMode.STICKER_ADV:
        case EditMode.SHAPE:
            if (overlayArt == null || selectedItem == null) {
                setEditMode(EditMode.NONE);
                return;
            }
            target = selectedItem;
            // addImage builds the committed element from the sticker name (held in text) at the
            // first path point. The flips, path, anchor, angle and scales are copied afterwards so
            // it matches the overlay exactly. Only the path list is cloned: ArrayList.clone is
            // shallow, so both elements share the PointF objects.
            added = artEngine.addImage(drawArt, target.text, 12, target.pathPoints.get(0).x, target.pathPoints.get(0).y, moduleName);
            added.flipH = target.flipH;
            added.flipV = target.flipV;
            added.pathPoints = (ArrayList<PointF>) target.pathPoints.clone();
            added.anchor.set(target.anchor.x, target.anchor.y);
            added.angle = target.angle;
            added.scaleX = target.scaleX;
            added.scaleY = target.scaleY;
            // The overlay item's bitmap is recycled here because clearPage below discards the
            // overlay item anyway, and the committed element is built separately by addImage.
            if (selectedItem.image != null) {
                if (!selectedItem.image.isRecycled())
                    selectedItem.image.recycle();
                selectedItem.image = null;
            }
            break;

        case EditMode.TEXT:
            if (overlayArt == null || selectedItem == null) {
                setEditMode(EditMode.NONE);
                return;
            }
            target = selectedItem;
            ArtTagNames tags = ArtTagNames.getInstance();
            // Bold and italic are read back from the item's attribute set by looking up the tag
            // indexes for "bold" and "italic", so the committed text keeps the overlay's styling.
            added = artEngine.addText(drawArt, target.text, 12, target.pathPoints.get(0).x, target.pathPoints.get(0).y, target.size, target.color,
                    target.attributes.contains(tags.getTagIndex("bold")),
                    target.attributes.contains(tags.getTagIndex("italic")));
            added.flipH = target.flipH;
            added.flipV = target.flipV;
            added.pathPoints = (ArrayList<PointF>) target.pathPoints.clone();
            added.anchor.set(target.anchor.x, target.anchor.y);
            added.angle = target.angle;
            added.scaleX = target.scaleX;
            added.scaleY = target.scaleY;
            if (selectedItem.image != null) {
                if (!selectedItem.image.isRecycled())
                    selectedItem.image.recycle();
                selectedItem.image = null;
            }
            break;

        default:
            setEditMode(EditMode.NONE);
            return;
        }
        // From here on the order matters. selectedItem is dropped before the overlay page is
        // cleared, both views repaint, and dirty is raised so updateButtons enables saving.
        selectedItem = null;
        artEngine.clearPage(overlayArt);
        editView.invalidate();
        canvasView.invalidate();
        applyButton.setEnabled(false);
        clearButton.setEnabled(false);
        dirty = true;
        setEditMode(EditMode.NONE);
    }

    /**
     * Shows the "discard changes" confirmation for the current mode. STICKER and SHAPE share one
     * dialog. Its Yes, handled in the dialog listener, discards the overlay item and leaves edit
     * mode.
     */
    private void showApplyDialog(byte mode) {
        String tag;

        switch (mode) {
        case EditMode.TEXT:
            tag = "dgEditStickerTextApply";
            break;
        case EditMode.STICKER_ADV:
            tag = "dgEditStickerAdvApply";
            break;
        case EditMode.STICKER:
            tag = "dgEditStickerApply";
            break;
        case EditMode.SHAPE:
            tag = "dgEditStickerApply";
            break;
        case EditMode.NONE:
        default:
            return;
        }
        dialogManager.getEntry(tag).show();
    }

    /**
     * Shows the delete confirmation for the current mode. Its Yes discards the overlay item but
     * stays in edit mode, so the user can pick another item.
     */
    private void showClearDialog(byte mode) {
        String tag;

        switch (mode) {
        case EditMode.TEXT:
            tag = "dgEditStickerTextClear";
            break;
        case EditMode.STICKER_ADV:
            tag = "dgEditStickerAdvClear";
            break;
        case EditMode.STICKER:
            tag = "dgEditStickerClear";
            break;
        case EditMode.SHAPE:
            tag = "dgEditStickerClear";
            break;
        case EditMode.NONE:
        default:
            return;
        }
        dialogManager.getEntry(tag).show();
    }

    /**
     * Reopens the picker dialog of the current mode. The layoutEditImageList, layoutEditShapeList
     * and layoutEditTextOption buttons call this.
     */
    private void showEditDialog(byte mode) {
        String tag;

        switch (mode) {
        case EditMode.TEXT:
            tag = "dgEditStickerText";
            break;
        case EditMode.SHAPE:
            tag = "dgEditStickerShape";
            break;
        case EditMode.STICKER_ADV:
            tag = "dgEditStickerAdv";
            break;
        case EditMode.STICKER:
            tag = "dgEditSticker";
            break;
        case EditMode.NONE:
        default:
            return;
        }
        dialogManager.getEntry(tag).show();
    }

    /**
     * Drops the overlay item without committing it. Its bitmap is recycled, the overlay page is
     * cleared, the handles are hidden and both mirror switches are reset.
     */
    private void discardEdit() {
        if (selectedItem != null) {
            if (selectedItem.image != null) {
                if (!selectedItem.image.isRecycled())
                    selectedItem.image.recycle();
                selectedItem.image = null;
            }
        }
        selectedItem = null;
        artEngine.clearPage(overlayArt);
        if (selectedItem == null)
            layoutComEdit.setVisibility(View.GONE);
        // With a null target, setMirrorH and setMirrorV only reset the flags and switches, since
        // there is no item left to flip.
        setMirrorH(null, false);
        setMirrorV(null, false);
        editView.invalidate();
        applyButton.setEnabled(false);
        clearButton.setEnabled(false);
    }

    /**
     * Records one canvas touch event and forwards it to artEngine as stroke data in document
     * units, marking the drawing dirty on down and move events.
     */
    private void onDoodleTouch(View v, MotionEvent me, ArtDocument art) {
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            touchPoints.clear();
        }
        touchPoints.add(new PointF(me.getX(), me.getY()));
        int last = touchPoints.size() - 1;
        int prev = touchPoints.size() - 2;
        float curX = touchPoints.get(last).x;
        float curY = touchPoints.get(last).y;
        if (touchPoints.size() > 1) {
            float prevX = touchPoints.get(prev).x;
        }
        if (touchPoints.size() > 1) {
            float prevY = touchPoints.get(prev).y;
        }
        // Example: a touch at (600, 900) px at density 3 becomes (200, 300) in document units.
        float scaledX = (curX / density);
        float scaledY = (curY / density);
        artEngine.setPageSize(drawArt, true, scaledX, scaledY);

        // ACTION_UP and any other action only append the point to touchPoints. No stroke call is
        // made for them.
        switch (me.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // a touch-down starts a stroke and then records its first point like a move
            artEngine.addStroke(art, true, scaledX, scaledY, brushWidth, brushColor, brushType, true);
            dirty = true;
            v.invalidate();
        case MotionEvent.ACTION_MOVE:
            artEngine.addStroke(art, false, scaledX, scaledY, brushWidth, brushColor, brushType, true);
            dirty = true;
            v.invalidate();
            break;
        default:
            break;
        }
    }

    /**
     * Keeps mirrorH, its switch and, when a target is given, the target's horizontal flip in step,
     * then repaints the overlay.
     */
    private void setMirrorH(ArtDocument.Sequence target, boolean value) {
        mirrorH = value;
        swMirrorH.setChecked(value);
        if (target != null) {
            artEngine.setFlipX(target, value);
            editView.invalidate();
        }
    }

    /**
     * Same as setMirrorH for the vertical flip.
     */
    private void setMirrorV(ArtDocument.Sequence target, boolean value) {
        mirrorV = value;
        swMirrorV.setChecked(value);
        if (target != null) {
            artEngine.setFlipY(target, value);
            editView.invalidate();
        }
    }

    /**
     * Builds every dialog, adapter and listener of the editor. It must run after setupPanels,
     * because it dereferences the buttons and views bound there, and after artEngine, drawArt and
     * overlayArt exist, because the draw and touch listeners use them. The mode string decides
     * which background options are shown.
     */
    private void setupDialogs(String mode, View view, Bundle savedInstanceState) {
        this.saveButton.setEnabled(false);
        this.undoButton.setEnabled(false);
        this.redoButton.setEnabled(false);
        this.applyButton.setEnabled(false);
        this.clearButton.setEnabled(false);
        this.resetButton.setEnabled(false);
        // editView starts transparent so the committed canvas shows beneath the overlay.
        editView.setBackgroundColor(Color.TRANSPARENT);

        // The dialog content views and widgets are final locals, because the anonymous dialog,
        // seek bar and adapter listeners below capture them.
        final View brushView = View.inflate(this.getContext(), R.layout.part_draw_edit_brush, null);
        final View textView = View.inflate(this.getContext(), R.layout.dialog_doodle_edit_text, null);
        final CanvasPreview brushPreview = (CanvasPreview) brushView.findViewById(R.id.previewBrush);
        final RadioGroup brushTypeGroup = (RadioGroup) brushView.findViewById(R.id.rdoBrushType);
        final SeekBar thicknessBar = (SeekBar) brushView.findViewById(R.id.seekThickness);
        final ColorAdapter brushAdapter = new ColorAdapter(0, R.layout.item_list_color);
        final View brushColorView = findViewByIdSafe(R.id.imgBrushColor);
        final ColorAdapter textColorAdapter = new ColorAdapter(0, R.layout.item_list_color);
        final AppCompatSeekBar textSizeBar = (AppCompatSeekBar) textView.findViewById(R.id.seekSize);
        final AppCompatCheckBox chkBold = (AppCompatCheckBox) textView.findViewById(R.id.chkBold);
        final AppCompatCheckBox chkItalic = (AppCompatCheckBox) textView.findViewById(R.id.chkItalic);
        final TextInputEditText edtTxt = (TextInputEditText) textView.findViewById(R.id.edtTxt);
        // Posting showKeyboard 50 ms after the text dialog shows lets the request for focus and
        // the soft keyboard arrive after the dialog window is up.
        final Handler handler = new Handler();
        final Runnable showKeyboard = new Runnable() {
            @Override
            public void run() {
                edtTxt.requestFocus();
                CanvasFragment.this.inputMethodManager.showSoftInput(edtTxt, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        final ColorAdapter bgColorAdapter = new ColorAdapter(0, R.layout.item_list_color);
        final View bgColorView = findViewByIdSafe(R.id.imgBackgroundColor);
        final View bgView = View.inflate(this.getContext(), R.layout.part_draw_edit_background, null);
        final SeekBar bgAlphaBar = (SeekBar) bgView.findViewById(R.id.seekBgPhotoAlpha);
        final BitmapFactory.Options bgOptions = new BitmapFactory.Options();
        final WallpaperAdapter wallpaperAdapter = new WallpaperAdapter(R.layout.item_list_bg);
        final CanvasPreview bgPreview = (CanvasPreview) bgView.findViewById(R.id.previewBackground);

        // Shared by both sticker tab sets. A locked sticker is remembered and sent to the unlock
        // dialog. Any other sticker is added or swapped in, the handles are placed and the picker
        // closes.
        StickerPanel.OnStickerSelectedListener stickerListener = new StickerPanel.OnStickerSelectedListener() {
            @Override
            public void onStickerSelected(String dialogTag, String stickerName, boolean locked) {
                if (locked) {
                    CanvasFragment.this.unlockStickerName = stickerName;
                    dialogManager.getEntry("dgUnlock").show();
                } else {
                    addSticker(stickerName);
                    layoutStickerControls(selectedItem);
                    dialogManager.getEntry(dialogTag).dismiss();
                }
            }
        };
        // Each loaded tab's panel is stored by category. The unlock path later finds the panel
        // here to clear the blocked mark on a sticker.
        StickerTabs.OnTabLoadListener tabLoadListener = new StickerTabs.OnTabLoadListener() {
            @Override
            public void onTabLoaded(String category, StickerPanel panel) {
                pluginPanels.put(category, panel);
            }
        };
        // Categories and their tab icons for the everyday sticker picker. Each category name must
        // have an entry in commonCatIcons.
        ArrayList<String> commonCategories = new ArrayList<>();
        commonCategories.add("common_00");
        commonCategories.add("common_01");
        commonCategories.add("common_02");
        commonCategories.add("common_03");
        HashMap<String, Integer> commonCatIcons = new HashMap<>();
        commonCatIcons.put("common_00", R.drawable.ic_em_com_face);
        commonCatIcons.put("common_01", R.drawable.ic_em_com_symbol);
        commonCatIcons.put("common_02", R.drawable.ic_em_com_food);
        commonCatIcons.put("common_03", R.drawable.ic_em_com_object);
        final ArtAssetRegistry registry = ArtAssetRegistry.getInstance(this.getContext());

        // One-element arrays give the anonymous listeners below, such as onShow and the billing
        // callback, a final reference to each tab set.
        final StickerTabs[] commonTabs = new StickerTabs[1];
        final StickerTabs[] advTabs = new StickerTabs[1];
        commonTabs[0] = new StickerTabs(this.getContext(), registry, "dgEditSticker",
                R.layout.item_stk_category_common,
                R.id.tabCommon,
                R.id.viewPagerCommon,
                R.layout.item_icon_middle_list,
                R.dimen.icon_size_05);
        commonTabs[0].setCategories(commonCategories);
        commonTabs[0].setTabIcons(commonCatIcons);
        commonTabs[0].setTabListener(tabLoadListener);
        commonTabs[0].setStickerListener(stickerListener);
        commonTabs[0].build();

        ArrayList<String> advCategories = new ArrayList<>();
        advCategories.add("cat_000");
        advCategories.add("dog_000");
        advCategories.add("chick_000");
        advCategories.add("rabbit_000");
        advCategories.add("flizard_000");
        HashMap<String, Integer> advCatIcons = new HashMap<>();
        advCatIcons.put("cat_000", R.drawable.ic_em_pet_cat000);
        advCatIcons.put("dog_000", R.drawable.ic_em_pet_dog000);
        advCatIcons.put("chick_000", R.drawable.ic_em_pet_chick000);
        advCatIcons.put("rabbit_000", R.drawable.ic_em_pet_rabbit000);
        advCatIcons.put("flizard_000", R.drawable.ic_em_pet_flizard000);
        advTabs[0] = new StickerTabs(this.getContext(), registry, "dgEditStickerAdv",
                R.layout.item_stk_category_common,
                R.id.tabCommon,
                R.id.viewPagerCommon,
                R.layout.item_icon_large_list,
                R.dimen.icon_size_09);
        advTabs[0].setCategories(advCategories);
        advTabs[0].setTabIcons(advCatIcons);
        advTabs[0].setTabListener(tabLoadListener);
        advTabs[0].setStickerListener(stickerListener);
        advTabs[0].build();

        // One listener serves every dialog and dispatches on the tag string. The tags here must
        // match those given to DialogOptions.setTag further down.
        this.dialogManager.setListener(new DialogManager.DialogListener() {
            @Override
            public void onClick(String tag, DialogManager.DialogEntry entry, DialogInterface dialog, int which) {
                super.onClick(tag, entry, dialog, which);
                switch (tag) {
                // Yes saves and No closes the activity without saving. The neutral Cancel button
                // falls through and just closes the dialog.
                case "dgSave":
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        saveDrawing();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        CanvasFragment.this.requireActivity().finish();
                    }
                    break;
                // Cancel restores the colour adapter. OK either sends a non-subscriber who picked
                // a premium wallpaper to the store, or commits the working copies and applies them
                // to drawArt.
                case "dgEditStickerBackground":
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        bgColorAdapter.setSelectedPosition(backgroundColorPosition);
                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Choosing a premium wallpaper without an active subscription keeps the
                        // old background and opens the store. The working copies set in onShow
                        // are then discarded when the dialog next opens.
                        if (AppPreferences.getSubscriptionSku(getAppContext()) == null && wallpaperAdapter.isVip(wallpaperPosition)) {
                            // premium wallpaper without subscription: restore the colour and open the store
                            bgColorAdapter.setSelectedPosition(backgroundColorPosition);
                            Intent intent = new Intent(CanvasFragment.this.getActivity(), BillingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            CanvasFragment.this.startActivity(intent);
                        } else {
                            // Commit step: the working copies become the committed fields before
                            // drawArt is changed, because the branches below read the committed
                            // names.
                            photoBackgroundUsed = bgCustom;
                            useDefaultBackground = wallpaperIsDefault;
                            wallpaperIndex = wallpaperPosition;
                            wallpaperName = wallpaperKey;
                            photoDrawable = wallpaperDrawable;
                            backgroundColorPosition = bgColorAdapter.getSelectedPosition();
                            backgroundColor = bgColorAdapter.getSelectedColorName();
                            bgColorView.setBackgroundColor(Color.parseColor(backgroundColor));
                            backgroundAlphaProgress = bgAlphaBar.getProgress();
                            // Example: bar progress 3 gives (3 + 1) * 32 - 1 = 127, and progress 7
                            // gives 255.
                            backgroundAlpha = (bgAlphaBar.getProgress() + 1) * 32 - 1;
                            // With an image background, the old background is cleared first. A
                            // wallpaper is set only when both its position and name are valid;
                            // otherwise photoBitmap is used. Without one, the photo references are
                            // dropped.
                            if (photoBackgroundUsed) {
                                artEngine.clearBackground(drawArt);
                                if (useDefaultBackground) {
                                    if (wallpaperIndex >= 0 && wallpaperName != null) {
                                        artEngine.setBackgroundFile(drawArt, wallpaperName, true);
                                    }
                                } else {
                                    artEngine.setBackgroundBitmap(drawArt, photoBitmap, false);
                                }
                            } else {
                                artEngine.clearBackground(drawArt);
                                photoBitmap = null;
                                photoDrawable = null;
                            }
                            // Colour and alpha are applied in every OK path, whether or not an
                            // image background is used.
                            artEngine.setBackgroundColor(drawArt, backgroundColor);
                            artEngine.setBackgroundAlpha(drawArt, backgroundAlpha);
                            canvasView.setBackgroundColor(Color.parseColor(backgroundColor));
                            canvasView.invalidate();
                            if (pendingBgUpdate) {
                                bgPhotoApplied = true;
                            }
                            dirty = true;
                        }
                    }
                    // Cleared after any button, so a reset made in this session does not carry
                    // into the next one.
                    pendingBgUpdate = false;
                    break;
                // The three "discard changes" dialogs share handling. Yes drops the overlay item
                // and leaves edit mode.
                case "dgEditStickerTextApply":
                case "dgEditStickerAdvApply":
                case "dgEditStickerApply":
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        discardEdit();
                        setEditMode(EditMode.NONE);
                    }
                    break;
                // The three delete dialogs share handling. Yes drops the overlay item while
                // staying in the current edit mode.
                case "dgEditStickerTextClear":
                case "dgEditStickerAdvClear":
                case "dgEditStickerClear":
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        discardEdit();
                    }
                    break;
                // Yes clears every element from drawArt. dirty is not raised here.
                case "dgClear":
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        artEngine.clearPage(drawArt);
                        canvasView.invalidate();
                    }
                    break;
                // No and the neutral button forget the pending sticker. Yes goes ahead only if a
                // sticker is pending.
                case "dgUnlock":
                    if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_NEGATIVE) {
                        unlockStickerName = null;
                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (unlockStickerName == null)
                            break;
                        // If no interstitial is loaded yet, a load is requested first. The ad is
                        // shown only if it is already available, and the unlock itself happens in
                        // the ad listener set up in onViewCreated.
                        if (!adInterstitial.isLoaded()) {
                            adInterstitial.loadAd(AdHelper.getAdRequest());
                        }
                        if (adInterstitial.isLoaded()) {
                            showProgress(true);
                            adInterstitial.show();
                        }
                    }
                    break;
                // Cancel pushes the committed colour and width back into the widgets. OK copies
                // the widgets into the committed brush fields.
                case "dgEditBrush":
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        brushAdapter.setSelectedPosition(brushColorPosition);
                        thicknessBar.setProgress(brushSizeProgress);
                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                        brushColorPosition = brushAdapter.getSelectedPosition();
                        brushColor = brushAdapter.getSelectedColorName();
                        brushSizeProgress = thicknessBar.getProgress();
                        // Example: thickness progress 4 gives (4 + 1) * 1 + 1 = 6.
                        brushWidth = ((brushSizeProgress + 1) * 1) + 1;
                        brushType = brushPreview.getBrushType();
                        brushColorView.setBackgroundColor(Color.parseColor(brushColor));
                    }
                    break;
                default:
                    break;
                }
            }

            // Closing a picker without an item selected leaves edit mode. The background dialog's
            // reset flag is dropped. Each dialog's banner is paused. When ads are off the stored
            // AdView is null, and the resulting exception is caught and printed.
            @Override
            public void onDismiss(String tag, DialogManager.DialogEntry entry, DialogInterface dialog) {
                super.onDismiss(tag, entry, dialog);
                switch (tag) {
                case "dgEditSticker":
                case "dgEditStickerText":
                case "dgEditStickerAdv":
                    if (selectedItem == null) {
                        setEditMode(EditMode.NONE);
                    }
                    break;
                case "dgEditStickerBackground":
                    pendingBgUpdate = false;
                    break;
                default:
                    break;
                }
                try {
                    CanvasFragment.this.getAd(tag).adView.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Most editor dialogs are built non-cancelable, so releasing the back key dismisses
            // the entry explicitly.
            @Override
            public boolean onKey(String tag, DialogManager.DialogEntry entry, DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    entry.dismiss();
                }
                return super.onKey(tag, entry, dialog, keyCode, event);
            }

            // Loads the committed state into each dialog's widgets as it opens, so a dialog always
            // starts from what was last confirmed, then resumes that dialog's banner.
            @Override
            public void onShow(String tag, DialogManager.DialogEntry entry, DialogInterface dialog) {
                super.onShow(tag, entry, dialog);
                switch (tag) {
                case "dgEditSticker": {
                    // Column count is the dialog's window width divided by the icon_size_07
                    // dimension, raised to at least 1 so a window not yet measured cannot give
                    // zero columns.
                    int spanCount = DpUtils.floorDivide(
                            dialogManager.getEntry("dgEditSticker").getDialog().getWindow().getDecorView().getWidth(),
                            (int) getResources().getDimension(R.dimen.icon_size_07));
                    if (spanCount < 1)
                        spanCount = 1;
                    commonTabs[0].updateSpacing(spanCount);
                    break;
                }
                // Fills the text dialog from the committed text settings and the selected item's
                // current text, if any, then asks for the keyboard after a short delay.
                case "dgEditStickerText":
                    textColorAdapter.setSelectedPosition(textColorPosition);
                    textSizeBar.setProgress(textSizeProgress);
                    chkBold.setChecked(textBold);
                    chkItalic.setChecked(textItalic);
                    edtTxt.setText(selectedItem != null ? selectedItem.text : null);
                    handler.postDelayed(showKeyboard, 50L);
                    break;
                case "dgEditStickerAdv": {
                    int spanCount = DpUtils.floorDivide(
                            dialogManager.getEntry("dgEditStickerAdv").getDialog().getWindow().getDecorView().getWidth(),
                            (int) getResources().getDimension(R.dimen.icon_size_11));
                    if (spanCount < 1)
                        spanCount = 1;
                    advTabs[0].updateSpacing(spanCount);
                    break;
                }
                // Seeds the working copies from the committed fields, so the wallpaper and photo
                // actions made inside the dialog can be thrown away by Cancel.
                case "dgEditStickerBackground": {
                    pendingBgUpdate = false;
                    bgOptions.inSampleSize = 3;
                    bgOptions.inJustDecodeBounds = false;
                    // work on copies so that cancel keeps the current background
                    wallpaperIsDefault = useDefaultBackground;
                    bgCustom = photoBackgroundUsed;
                    wallpaperPosition = wallpaperIndex;
                    wallpaperKey = wallpaperName;
                    wallpaperDrawable = photoDrawable;
                    Drawable previewDrawable;
                    // The preview is chosen in order: the committed photo drawable if the preview
                    // is not already showing it, then the committed wallpaper, then a fresh
                    // drawable from photoBitmap, and otherwise the generic wallpaper icon.
                    if (photoBackgroundUsed && photoBitmap != null && photoDrawable != null
                            && !backgroundPhoto.getDrawable().equals(photoDrawable)) {
                        previewDrawable = photoDrawable;
                    } else if (photoBackgroundUsed && wallpaperIsDefault && wallpaperIndex > -1 && wallpaperName != null) {
                        previewDrawable = wallpaperAdapter.getDrawable(wallpaperIndex);
                    } else if (photoBackgroundUsed && photoBitmap != null && !photoBitmap.isRecycled()) {
                        previewDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(photoBitmap,
                                photoBitmap.getWidth(), photoBitmap.getHeight(), true));
                    } else {
                        vipBadge.setVisibility(View.GONE);
                        backgroundPhoto.setScaleType(ImageView.ScaleType.CENTER);
                        previewDrawable = getDrawableCompat(R.drawable.ic_wallpaper_black_48dp);
                    }
                    backgroundPhoto.setImageDrawable(previewDrawable);
                    bgAlphaBar.setProgress(backgroundAlphaProgress);
                    backgroundPhoto.setBackgroundColor(Color.parseColor(backgroundColor));
                    bgPreview.setStrokeWidth(brushWidth);
                    bgPreview.setBrushColor(Color.parseColor(brushColor));
                    bgPreview.setBrushType(brushType);
                    bgColorAdapter.setSelectedPosition(backgroundColorPosition);
                    break;
                }
                // The brush type doubles as the index of its radio button, so the child at
                // position brushType is checked.
                case "dgEditBrush":
                    brushPreview.setBackgroundColor(Color.parseColor(backgroundColor));
                    brushTypeGroup.check(brushTypeGroup.getChildAt(brushType).getId());
                    thicknessBar.setProgress(brushSizeProgress);
                    brushAdapter.setSelectedPosition(brushColorPosition);
                    break;
                default:
                    break;
                }
                try {
                    CanvasFragment.this.getAd(tag).adView.resume();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AdHelper.getAdRequest();
        // Each dialog below repeats one pattern. When ads are on, an ad layout is built, its
        // banner and button are found by ids 1 and 2, and the dialog's content is added to it. The
        // options are then built, and the banner is registered under the dialog's tag with putAd.
        App app = (App) getAppInstance();

        // Each dialog gets an ad layout (banner id 1, button id 2) unless ads are turned off.
        // Brush
        LinearLayout messageBrush = null;
        com.google.android.gms.ads.AdView brushAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                messageBrush = app.createAdBannerDialog(this.getActivity(), true, false).build();
                brushAdView = (com.google.android.gms.ads.AdView) messageBrush.findViewById(1);
                addAdView(messageBrush.findViewById(2));
                messageBrush.addView(brushView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions brushOpts = new DialogManager.DialogOptions(this.getContext());
        brushOpts.setTag("dgEditBrush");
        brushOpts.setCancelable(false);
        brushOpts.setCustomView(messageBrush);
        brushOpts.setView(brushView);
        brushOpts.setPositiveRes(R.string.common_ok);
        brushOpts.setNegativeRes(R.string.common_cancel);
        String brushTag = brushOpts.tag;
        AlertDialog brushDialog = dialogManager.createEntry(brushOpts).getDialog();
        // putAd keys the dialog and its banner by tag. getAd in onShow and onDismiss uses the same
        // tag to resume and pause it.
        putAd(brushTag, new AdHelper.AdContainer(brushDialog, brushAdView));

        // Sticker
        LinearLayout messageStickerCommon = null;
        com.google.android.gms.ads.AdView commonAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                messageStickerCommon = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false).build();
                commonAdView = (com.google.android.gms.ads.AdView) messageStickerCommon.findViewById(1);
                addAdView(messageStickerCommon.findViewById(2));
                messageStickerCommon.addView(commonTabs[0].getView());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions stickerCommonOpts = new DialogManager.DialogOptions(this.getContext());
        stickerCommonOpts.setTag("dgEditSticker");
        stickerCommonOpts.setCancelable(false);
        stickerCommonOpts.setView(commonTabs[0].getView());
        stickerCommonOpts.setCustomView(messageStickerCommon);
        String commonTag = stickerCommonOpts.tag;
        // The sticker pickers are built as dialog fragments (getFragment), while the confirmations
        // and the brush, text and background dialogs are AlertDialogs.
        CustomDialogFragment commonDialog = dialogManager.createEntry(stickerCommonOpts).getFragment();
        putAd(commonTag, new AdHelper.AdContainer(commonDialog, commonAdView));

        // Sticker Adv
        LinearLayout messageStickerAdv = null;
        com.google.android.gms.ads.AdView advAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                messageStickerAdv = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false).build();
                advAdView = (com.google.android.gms.ads.AdView) messageStickerAdv.findViewById(1);
                addAdView(messageStickerAdv.findViewById(2));
                messageStickerAdv.addView(advTabs[0].getView());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions stickerAdvOpts = new DialogManager.DialogOptions(this.getContext());
        stickerAdvOpts.setTag("dgEditStickerAdv");
        stickerAdvOpts.setCancelable(false);
        stickerAdvOpts.setView(advTabs[0].getView());
        stickerAdvOpts.setCustomView(messageStickerAdv);
        String advTag = stickerAdvOpts.tag;
        CustomDialogFragment advDialog = dialogManager.createEntry(stickerAdvOpts).getFragment();
        putAd(advTag, new AdHelper.AdContainer(advDialog, advAdView));

        // Unlock
        LinearLayout messageUnlockSticker = null;
        com.google.android.gms.ads.AdView unlockAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                AdHelper.AdDialogBuilder builder = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                builder.setMessageRes(R.string.canvas_unlock_this_by_watching_ads);
                messageUnlockSticker = builder.build();
                unlockAdView = (com.google.android.gms.ads.AdView) messageUnlockSticker.findViewById(1);
                addAdView(messageUnlockSticker.findViewById(2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This dialog is the only one of the Yes/No confirmations whose Yes triggers an ad. Its
        // positive branch in onClick loads or shows the interstitial.
        DialogManager.DialogOptions unlockStickerOpts = new DialogManager.DialogOptions(this.getContext());
        unlockStickerOpts.setTag("dgUnlock");
        unlockStickerOpts.setMessageRes(R.string.canvas_unlock_this_by_watching_ads);
        unlockStickerOpts.setCustomView(messageUnlockSticker);
        unlockStickerOpts.setPositiveRes(R.string.common_yes);
        unlockStickerOpts.setNegativeRes(R.string.common_no);
        String unlockTag = unlockStickerOpts.tag;
        AlertDialog unlockDialog = dialogManager.createEntry(unlockStickerOpts).getDialog();
        putAd(unlockTag, new AdHelper.AdContainer(unlockDialog, unlockAdView));

        // Sticker Apply
        LinearLayout messageStickerApply = null;
        com.google.android.gms.ads.AdView applyAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                AdHelper.AdDialogBuilder builder = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                builder.setMessageRes(R.string.common_discard_changes);
                messageStickerApply = builder.build();
                applyAdView = (com.google.android.gms.ads.AdView) messageStickerApply.findViewById(1);
                addAdView(messageStickerApply.findViewById(2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions stickerApplyOpts = new DialogManager.DialogOptions(this.getContext());
        stickerApplyOpts.setTag("dgEditStickerApply");
        stickerApplyOpts.setMessageRes(R.string.common_discard_changes);
        stickerApplyOpts.setCustomView(messageStickerApply);
        stickerApplyOpts.setPositiveRes(R.string.common_yes);
        stickerApplyOpts.setNegativeRes(R.string.common_no);
        String applyTag = stickerApplyOpts.tag;
        AlertDialog applyDialog = dialogManager.createEntry(stickerApplyOpts).getDialog();
        putAd(applyTag, new AdHelper.AdContainer(applyDialog, applyAdView));

        // Sticker Adv Apply
        LinearLayout messageStickerAdvApply = null;
        com.google.android.gms.ads.AdView advApplyAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                AdHelper.AdDialogBuilder builder = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                builder.setMessageRes(R.string.common_discard_changes);
                messageStickerAdvApply = builder.build();
                advApplyAdView = (com.google.android.gms.ads.AdView) messageStickerAdvApply.findViewById(1);
                addAdView(messageStickerAdvApply.findViewById(2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions stickerAdvApplyOpts = new DialogManager.DialogOptions(this.getContext());
        stickerAdvApplyOpts.setTag("dgEditStickerAdvApply");
        stickerAdvApplyOpts.setMessageRes(R.string.common_discard_changes);
        stickerAdvApplyOpts.setCustomView(messageStickerAdvApply);
        stickerAdvApplyOpts.setPositiveRes(R.string.common_yes);
        stickerAdvApplyOpts.setNegativeRes(R.string.common_no);
        String advApplyTag = stickerAdvApplyOpts.tag;
        AlertDialog advApplyDialog = dialogManager.createEntry(stickerAdvApplyOpts).getDialog();
        putAd(advApplyTag, new AdHelper.AdContainer(advApplyDialog, advApplyAdView));

        // Sticker Clear
        LinearLayout messageStickerClear = null;
        com.google.android.gms.ads.AdView clearAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                AdHelper.AdDialogBuilder builder = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                builder.setMessageRes(R.string.common_delete_answer);
                messageStickerClear = builder.build();
                clearAdView = (com.google.android.gms.ads.AdView) messageStickerClear.findViewById(1);
                addAdView(messageStickerClear.findViewById(2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions stickerClearOpts = new DialogManager.DialogOptions(this.getContext());
        stickerClearOpts.setTag("dgEditStickerClear");
        stickerClearOpts.setMessageRes(R.string.common_delete_answer);
        stickerClearOpts.setCustomView(messageStickerClear);
        stickerClearOpts.setPositiveRes(R.string.common_yes);
        stickerClearOpts.setNegativeRes(R.string.common_no);
        String clearTag = stickerClearOpts.tag;
        AlertDialog clearDialog = dialogManager.createEntry(stickerClearOpts).getDialog();
        putAd(clearTag, new AdHelper.AdContainer(clearDialog, clearAdView));

        // Sticker Adv Clear
        LinearLayout messageStickerAdvClear = null;
        com.google.android.gms.ads.AdView advClearAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                AdHelper.AdDialogBuilder builder = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                builder.setMessageRes(R.string.common_delete_answer);
                messageStickerAdvClear = builder.build();
                advClearAdView = (com.google.android.gms.ads.AdView) messageStickerAdvClear.findViewById(1);
                addAdView(messageStickerAdvClear.findViewById(2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions stickerAdvClearOpts = new DialogManager.DialogOptions(this.getContext());
        stickerAdvClearOpts.setTag("dgEditStickerAdvClear");
        stickerAdvClearOpts.setMessageRes(R.string.common_delete_answer);
        stickerAdvClearOpts.setCustomView(messageStickerAdvClear);
        stickerAdvClearOpts.setPositiveRes(R.string.common_yes);
        stickerAdvClearOpts.setNegativeRes(R.string.common_no);
        String advClearTag = stickerAdvClearOpts.tag;
        AlertDialog advClearDialog = dialogManager.createEntry(stickerAdvClearOpts).getDialog();
        putAd(advClearTag, new AdHelper.AdContainer(advClearDialog, advClearAdView));

        // Sticker Text
        LinearLayout messageStickerText = null;
        com.google.android.gms.ads.AdView textAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                messageStickerText = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false).build();
                textAdView = (com.google.android.gms.ads.AdView) messageStickerText.findViewById(1);
                addAdView(messageStickerText.findViewById(2));
                messageStickerText.addView(textView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions stickerTextOpts = new DialogManager.DialogOptions(this.getContext());
        stickerTextOpts.setTag("dgEditStickerText");
        stickerTextOpts.setCancelable(false);
        stickerTextOpts.setView(textView);
        stickerTextOpts.setCustomView(messageStickerText);
        String textTag = stickerTextOpts.tag;
        AlertDialog textDialog = dialogManager.createEntry(stickerTextOpts).getDialog();
        putAd(textTag, new AdHelper.AdContainer(textDialog, textAdView));

        // Sticker Text Apply
        LinearLayout messageStickerTextApply = null;
        com.google.android.gms.ads.AdView textApplyAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                AdHelper.AdDialogBuilder builder = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                builder.setMessageRes(R.string.common_discard_changes);
                messageStickerTextApply = builder.build();
                textApplyAdView = (com.google.android.gms.ads.AdView) messageStickerTextApply.findViewById(1);
                addAdView(messageStickerTextApply.findViewById(2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions stickerTextApplyOpts = new DialogManager.DialogOptions(this.getContext());
        stickerTextApplyOpts.setTag("dgEditStickerTextApply");
        stickerTextApplyOpts.setMessageRes(R.string.common_discard_changes);
        stickerTextApplyOpts.setCustomView(messageStickerTextApply);
        stickerTextApplyOpts.setPositiveRes(R.string.common_yes);
        stickerTextApplyOpts.setNegativeRes(R.string.common_no);
        String textApplyTag = stickerTextApplyOpts.tag;
        AlertDialog textApplyDialog = dialogManager.createEntry(stickerTextApplyOpts).getDialog();
        putAd(textApplyTag, new AdHelper.AdContainer(textApplyDialog, textApplyAdView));

        // Sticker Text Clear
        LinearLayout messageStickerTextClear = null;
        com.google.android.gms.ads.AdView textClearAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                AdHelper.AdDialogBuilder builder = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                builder.setMessageRes(R.string.common_delete_answer);
                messageStickerTextClear = builder.build();
                textClearAdView = (com.google.android.gms.ads.AdView) messageStickerTextClear.findViewById(1);
                addAdView(messageStickerTextClear.findViewById(2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions stickerTextClearOpts = new DialogManager.DialogOptions(this.getContext());
        stickerTextClearOpts.setTag("dgEditStickerTextClear");
        stickerTextClearOpts.setMessageRes(R.string.common_delete_answer);
        stickerTextClearOpts.setCustomView(messageStickerTextClear);
        stickerTextClearOpts.setPositiveRes(R.string.common_yes);
        stickerTextClearOpts.setNegativeRes(R.string.common_no);
        String textClearTag = stickerTextClearOpts.tag;
        AlertDialog textClearDialog = dialogManager.createEntry(stickerTextClearOpts).getDialog();
        putAd(textClearTag, new AdHelper.AdContainer(textClearDialog, textClearAdView));

        // Background
        LinearLayout messageEditStickerBackground = null;
        com.google.android.gms.ads.AdView bgAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                messageEditStickerBackground = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false).build();
                bgAdView = (com.google.android.gms.ads.AdView) messageEditStickerBackground.findViewById(1);
                addAdView(messageEditStickerBackground.findViewById(2));
                messageEditStickerBackground.addView(bgView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions bgPhotoOpts = new DialogManager.DialogOptions(this.getContext());
        bgPhotoOpts.setTag("dgEditStickerBackground");
        bgPhotoOpts.setCancelable(false);
        bgPhotoOpts.setThemeRes(R.style.AppThemeDark_Dialog);
        bgPhotoOpts.setView(bgView);
        bgPhotoOpts.setCustomView(messageEditStickerBackground);
        bgPhotoOpts.setPositiveRes(R.string.common_ok);
        bgPhotoOpts.setNegativeRes(R.string.common_cancel);
        String bgTag = bgPhotoOpts.tag;
        AlertDialog bgDialog = dialogManager.createEntry(bgPhotoOpts).getDialog();
        putAd(bgTag, new AdHelper.AdContainer(bgDialog, bgAdView));

        // Clear
        LinearLayout messageDraw = null;
        com.google.android.gms.ads.AdView drawAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                AdHelper.AdDialogBuilder builder = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                builder.setMessageRes(R.string.common_delete_answer);
                messageDraw = builder.build();
                drawAdView = (com.google.android.gms.ads.AdView) messageDraw.findViewById(1);
                addAdView(messageDraw.findViewById(2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions drawClearOpts = new DialogManager.DialogOptions(this.getContext());
        drawClearOpts.setTag("dgClear");
        drawClearOpts.setMessageRes(R.string.common_delete_answer);
        drawClearOpts.setCustomView(messageDraw);
        drawClearOpts.setPositiveRes(R.string.common_yes);
        drawClearOpts.setNegativeRes(R.string.common_no);
        String drawClearTag = drawClearOpts.tag;
        AlertDialog drawClearDialog = dialogManager.createEntry(drawClearOpts).getDialog();
        putAd(drawClearTag, new AdHelper.AdContainer(drawClearDialog, drawAdView));

        // Save
        LinearLayout messageSave = null;
        com.google.android.gms.ads.AdView saveAdView = null;
        if (!app.getStateHolder().adFree) {
            try {
                AdHelper.AdDialogBuilder builder = ((App) getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                builder.setMessageRes(R.string.common_save_changes);
                messageSave = builder.build();
                saveAdView = (com.google.android.gms.ads.AdView) messageSave.findViewById(1);
                addAdView(messageSave.findViewById(2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogManager.DialogOptions saveOpts = new DialogManager.DialogOptions(this.getContext());
        saveOpts.setTag("dgSave");
        saveOpts.setMessageRes(R.string.common_save_changes);
        saveOpts.setCustomView(messageSave);
        saveOpts.setPositiveRes(R.string.common_yes);
        saveOpts.setNeutralRes(R.string.common_cancel);
        saveOpts.setNegativeRes(R.string.common_no);
        String saveTag = saveOpts.tag;
        AlertDialog saveDialog = dialogManager.createEntry(saveOpts).getDialog();
        putAd(saveTag, new AdHelper.AdContainer(saveDialog, saveAdView));

        // Brings the brush widgets in line with the committed brush before the dialog is ever
        // shown. brushWidth is recomputed with the same formula the OK handler uses.
        brushColorView.setBackgroundColor(Color.parseColor(this.brushColor));
        this.brushWidth = ((this.brushSizeProgress + 1) * 1) + 1;
        brushPreview.setBrushColor(Color.parseColor(this.brushColor));
        brushPreview.setStrokeWidth(this.brushWidth);
        brushPreview.setBackgroundColor(Color.parseColor(this.backgroundColor));
        brushPreview.invalidate();
        // Max 29 gives 30 positions, so the preview width ranges over 2..31 exactly like
        // brushWidth.
        thicknessBar.setMax(29);
        thicknessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // The preview follows the bar live, but the committed brushWidth changes only on
                // OK.
                brushPreview.setStrokeWidth(((value + 1) * 1) + 1);
                brushPreview.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        thicknessBar.setProgress(0);
        // Radio button ids are resolved to their resource entry names, and the last character is
        // parsed as the type. An entry name "r3" gives type 3. Only single-digit types can be
        // expressed this way.
        brushTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // the brush type is the last digit of the radio button's resource name
                String typeName = CanvasFragment.this.getResources().getResourceEntryName(checkedId);
                brushPreview.setBrushType((byte) Integer.parseInt(String.valueOf(typeName.charAt(typeName.length() - 1))));
                brushPreview.invalidate();
            }
        });
        // Starts with the first brush type checked. The dialog's onShow later checks the committed
        // type instead.
        brushTypeGroup.check(R.id.r0);
        RecyclerView brushList = (RecyclerView) brushView.findViewById(R.id.listColor);
        // Eight colour swatches per row. The text and background palettes use the same grid.
        GridLayoutManager brushManager = new GridLayoutManager(this.getContext(), 8);
        brushList.setHasFixedSize(true);
        brushList.setLayoutManager(brushManager);
        brushAdapter.setColorListener(new ColorAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(ColorAdapter adapter, int position) {
                brushPreview.setBrushColor(Color.parseColor(adapter.getSelectedColorName()));
                brushPreview.invalidate();
            }
        });
        brushList.setAdapter(brushAdapter);

        // The shape picker has no ad layout and no buttons. Only its content view is set.
        DialogManager.DialogOptions shapeOpts = new DialogManager.DialogOptions(this.getContext());
        shapeOpts.setTag("dgEditStickerShape");
        shapeOpts.setView(View.inflate(this.getContext(), R.layout.part_draw_edit_shape, null));
        dialogManager.createEntry(shapeOpts);
        // Max 11 gives textSizeValue 18..84 in steps of 6.
        textSizeBar.setMax(11);
        textSizeBar.setProgress(0);
        RecyclerView textPaletteView = (RecyclerView) textView.findViewById(R.id.listColor);
        GridLayoutManager textManager = new GridLayoutManager(this.getContext(), 8);
        textPaletteView.setHasFixedSize(true);
        textPaletteView.setLayoutManager(textManager);
        textPaletteView.setAdapter(textColorAdapter);
        // Close only dismisses. Done commits the size, colour and style, and applies the text only
        // if something other than whitespace remains after stripWhitespace. Either way the
        // dismissal reaches onDismiss, which leaves TEXT mode if no item exists.
        View.OnClickListener textButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                int id = button.getId();
                if (id != R.id.btnClose) {
                    if (id != R.id.btnDone) {
                        return;
                    }
                    textSizeProgress = textSizeBar.getProgress();
                    // Example: size progress 2 gives (2 + 1) * 6 + 12 = 30.
                    textSizeValue = ((textSizeProgress + 1) * 6) + 12;
                    textColorPosition = textColorAdapter.getSelectedPosition();
                    textColor = textColorAdapter.getSelectedColorName();
                    textBold = chkBold.isChecked();
                    textItalic = chkItalic.isChecked();
                    if (!stripWhitespace(edtTxt.getText().toString()).isEmpty()) {
                        updateText(edtTxt.getText().toString());
                    }
                }
                dialogManager.getEntry("dgEditStickerText").dismiss();
            }
        };
        final View doneButton = textView.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(textButtonListener);
        textView.findViewById(R.id.btnClose).setOnClickListener(textButtonListener);
        // Done is enabled only while the field holds at least one character. Whitespace-only text
        // still passes here and is filtered on Done.
        edtTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                doneButton.setEnabled(charSequence.length() > 0);
            }
        });
        bgColorView.setBackgroundColor(Color.parseColor(this.backgroundColor));
        // Doodle mode shows the colour control and the wallpaper tabs. Photo mode hides them and
        // shows only the import buttons.
        switch (mode) {
        case "doodle":
            view.findViewById(R.id.layoutBackgroundColor).setVisibility(View.VISIBLE);
            bgView.findViewById(R.id.tabs).setVisibility(View.VISIBLE);
            bgView.findViewById(R.id.bgImport).setVisibility(View.GONE);
            bgView.findViewById(R.id.bgCommonList).setVisibility(View.VISIBLE);
            break;
        case "photo":
            view.findViewById(R.id.layoutBackgroundColor).setVisibility(View.GONE);
            bgView.findViewById(R.id.tabs).setVisibility(View.GONE);
            bgView.findViewById(R.id.bgImport).setVisibility(View.VISIBLE);
            bgView.findViewById(R.id.bgCommonList).setVisibility(View.GONE);
            break;
        default:
            break;
        }
        final ArrayList<View> tabWidgets = new ArrayList<>();
        final View tab1 = bgView.findViewById(R.id.tab1);
        final View tab2 = bgView.findViewById(R.id.tab2);
        backgroundPhoto = (ImageView) bgView.findViewById(R.id.previewBgPhoto);
        vipBadge = (ImageView) bgView.findViewById(R.id.imgVipView);
        bgPreview.setBrushColor(Color.parseColor(this.brushColor));
        bgPreview.setStrokeWidth(this.brushWidth);
        bgPreview.setBackgroundColor(Color.parseColor(this.backgroundColor));
        bgPreview.invalidate();
        RecyclerView bgColorList = (RecyclerView) bgView.findViewById(R.id.listColor);
        GridLayoutManager bgGridManager = new GridLayoutManager(this.getContext(), 8);
        bgColorList.setHasFixedSize(true);
        bgColorList.setLayoutManager(bgGridManager);
        bgColorAdapter.setColorListener(new ColorAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(ColorAdapter adapter, int position) {
                bgPreview.setBackgroundColor(Color.parseColor(adapter.getSelectedColorName()));
                bgPreview.invalidate();
            }
        });
        bgColorList.setAdapter(bgColorAdapter);
        final View tabWidget1 = bgView.findViewById(R.id.tabWidget1);
        final View tabWidget2 = bgView.findViewById(R.id.tabWidget2);
        tabWidgets.add(tabWidget1);
        tabWidgets.add(tabWidget2);
        // The first tab starts selected and visible.
        this.selectTab(tabWidgets, tabWidget1);
        tab1.setVisibility(View.VISIBLE);
        tab2.setVisibility(View.GONE);
        RecyclerView bgCommonGrid = (RecyclerView) bgView.findViewById(R.id.bgCommonList);
        // Five wallpapers per row, with prefetch enabled for smoother scrolling.
        RecyclerView.LayoutManager wallpaperLayout = new GridLayoutManager(this.getContext(), 5);
        bgCommonGrid.setHasFixedSize(true);
        wallpaperLayout.setItemPrefetchEnabled(true);
        bgCommonGrid.setLayoutManager(wallpaperLayout);
        // Wallpapers are decoded with sample size 3 and RGB_565 to keep the thumbnails small. The
        // same options object is reset to these values when the background dialog opens.
        bgOptions.inPurgeable = true;
        bgOptions.inDither = true;
        bgOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bgOptions.inSampleSize = 3;
        bgOptions.inJustDecodeBounds = false;
        // Position 0 is the "no wallpaper" entry with a null name. The click handler and
        // WallpaperHolder both treat position 0 specially, so it must be added first.
        Drawable emptyWallpaper = getDrawableCompat(R.drawable.ic_wallpaper_black_24dp);
        wallpaperAdapter.addItem(null, emptyWallpaper, false, false);
        // Each wallpaper asset is decrypted and decoded into the adapter. A wallpaper that fails
        // to load is skipped, which shifts the positions of those after it.
        for (String name : registry.wallpaperIds.get("common_00")) {
            try {
                Resources resources = getContext().getResources();
                InputStream is = getContext().getAssets().open("art/wallpaper/" + registry.entries.get(name).items.get(0).value);
                Bitmap bitmap = BitmapFactory.decodeStream(
                        CipherUtils.decryptStream("buddy/memo/drw/x", new BufferedInputStream(is)), null, bgOptions);
                wallpaperAdapter.addItem(name, new BitmapDrawable(resources, bitmap), false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Premium wallpapers are added after the common ones with vip set, so isVip can flag them
        // at selection and bind time.
        for (String name : registry.vipWallpaperIds.get("vip_00")) {
            try {
                Resources resources = getContext().getResources();
                InputStream is = getContext().getAssets().open("art/wallpaper/" + registry.entries.get(name).items.get(0).value);
                Bitmap bitmap = BitmapFactory.decodeStream(
                        CipherUtils.decryptStream("buddy/memo/drw/x", new BufferedInputStream(is)), null, bgOptions);
                wallpaperAdapter.addItem(name, new BitmapDrawable(resources, bitmap), false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bgCustom = false;
        // A tap is routed to the long-press handler, so both gestures select the same way:
        // position 0 resets the background and any other position selects that wallpaper.
        RecyclerItemClickListener wallpaperClickListener = new RecyclerItemClickListener(this.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public boolean onItemClick(View itemView, int position) {
                onItemLongClick(itemView, position);
                return false;
            }

            @Override
            public void onItemLongClick(View itemView, int position) {
                // the first item is the empty background
                if (position == 0) {
                    resetBackground();
                } else {
                    selectWallpaper(wallpaperAdapter, position);
                }
            }
        });
        bgCommonGrid.setAdapter(wallpaperAdapter);
        bgCommonGrid.addOnItemTouchListener(wallpaperClickListener);
        float spacing = this.density;
        // Every wallpaper cell gets a margin of density pixels on each side, for example 3 px at
        // density 3.
        bgCommonGrid.addItemDecoration(new MarginDecoration((int) spacing, (int) spacing, (int) spacing, (int) spacing));
        // Delete, camera and gallery actions return right after acting. Only the two tab cases
        // fall through to repaint the preview in the currently selected colour.
        View.OnClickListener bgClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                switch (clicked.getId()) {
                case R.id.btnBgDelete:
                    resetBackground();
                    return;
                case R.id.btnCamera:
                    openCamera();
                    return;
                // Gallery picks use request code 1, camera captures code 0, and onActivityResult
                // sends both to the image editor.
                case R.id.btnImage: {
                    Intent imageIntent = new Intent();
                    imageIntent.setAction(Intent.ACTION_PICK);
                    imageIntent.setType("image/*");
                    CanvasFragment.this.startActivityForResult(imageIntent, 1);
                    return;
                }
                case R.id.tabWidget1:
                    selectTab(tabWidgets, clicked);
                    tabWidget1.setBackgroundColor(getColorCompat(R.color.primary));
                    tabWidget2.setBackgroundColor(Color.TRANSPARENT);
                    ((ImageView) tabWidget1.findViewById(R.id.imgWidget1)).setColorFilter(getColorCompat(R.color.accent));
                    ((ImageView) tabWidget2.findViewById(R.id.imgWidget2)).setColorFilter(getColorCompat(R.color.iconColorSecondary));
                    tab1.setVisibility(View.VISIBLE);
                    tab2.setVisibility(View.GONE);
                    break;
                case R.id.tabWidget2:
                    selectTab(tabWidgets, clicked);
                    tabWidget1.setBackgroundColor(Color.TRANSPARENT);
                    tabWidget2.setBackgroundColor(getColorCompat(R.color.primary));
                    ((ImageView) tabWidget1.findViewById(R.id.imgWidget1)).setColorFilter(getColorCompat(R.color.iconColorSecondary));
                    ((ImageView) tabWidget2.findViewById(R.id.imgWidget2)).setColorFilter(getColorCompat(R.color.accent));
                    tab1.setVisibility(View.GONE);
                    tab2.setVisibility(View.VISIBLE);
                    break;
                default:
                    return;
                }
                backgroundPhoto.setBackgroundColor(Color.parseColor(bgColorAdapter.getSelectedColorName()));
            }
        };

        // Max 7 gives eight alpha steps of 31, 63, …, 255, matching the formula used on OK.
        bgAlphaBar.setMax(7);
        bgAlphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // The preview alpha follows the bar live. The document alpha changes only on OK.
                backgroundPhoto.setImageAlpha((value + 1) * 32 - 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bgAlphaBar.setProgress(-1);
        tabWidget1.setOnClickListener(bgClickListener);
        tabWidget2.setOnClickListener(bgClickListener);
        bgView.findViewById(R.id.btnBgDelete).setOnClickListener(bgClickListener);
        bgView.findViewById(R.id.btnImage).setOnClickListener(bgClickListener);
        bgView.findViewById(R.id.btnCamera).setOnClickListener(bgClickListener);
        bgView.findViewById(R.id.btnScreenshot).setOnClickListener(bgClickListener);

        // The undo, redo, save and reset buttons are refreshed before and after every render, so
        // they always reflect the element count and undo offset.
        artEngine.setDrawListener(new ArtRenderer.DrawListener() {
            @Override
            public void onPreDraw(Canvas canvas, View v, ArtDocument page, String mimeType) {
                CanvasFragment.this.updateButtons();
            }

            @Override
            public void onPostDraw(Canvas canvas, View v, ArtDocument page, String mimeType) {
                CanvasFragment.this.updateButtons();
            }
        });
        canvasView.setBackgroundColor(Color.parseColor(backgroundColor));
        // canvasView paints drawArt in full, then on its first draw only, inspects the first layer
        // for a background image stored with the document.
        canvasView.setOnDrawListener(new ArtView.OnDrawListener() {
            @Override
            public void draw(Canvas canvas, View v, Object obj) {
                artEngine.drawVisible(drawArt, canvas, moduleName);
                if (pendingInit) {
                    // on the first draw, pick up a background image stored with the document
                    Bitmap layerBitmap = drawArt.getLayer((String) drawArt.getLayerCodes().get(0)).thumbnail;
                    // A stored background is adopted as a committed photo background, and the
                    // dialog preview is refreshed if the background dialog happens to be open.
                    if (layerBitmap != null && !layerBitmap.isRecycled()) {
                        photoBitmap = drawArt.getLayer((String) drawArt.getLayerCodes().get(0)).thumbnail;
                        photoDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(photoBitmap, photoBitmap.getWidth(), photoBitmap.getHeight(), true));
                        useDefaultBackground = false;
                        wallpaperIsDefault = false;
                        photoBackgroundUsed = true;
                        if (dialogManager.getEntry("dgEditStickerBackground").isShowing() && backgroundPhoto != null) {
                            if (photoDrawable != null && !backgroundPhoto.getDrawable().equals(photoDrawable)) {
                                backgroundPhoto.setImageDrawable(photoDrawable);
                            } else if (photoBitmap != null && !photoBitmap.isRecycled()) {
                                backgroundPhoto.setImageDrawable(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(photoBitmap, photoBitmap.getWidth(), photoBitmap.getHeight(), true)));
                            }
                        }
                    } else {
                        // In photo mode with no stored background, the background dialog opens on
                        // the first draw so the user starts by choosing a photo.
                        photoBackgroundUsed = false;
                        if (moduleName.equals("photo") && !dialogManager.getEntry("dgEditStickerBackground").isShowing()) {
                            dialogManager.getEntry("dgEditStickerBackground").show();
                        }
                    }
                    pendingInit = false;
                }
            }
        });
        // Every canvas touch is consumed, so the canvas receives the full gesture from down to up.
        canvasView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onDoodleTouch(v, event, drawArt);
                return true;
            }
        });
        editView.setOnDrawListener(new ArtView.OnDrawListener() {
            @Override
            public void draw(Canvas canvas, View v, Object obj) {
                artEngine.drawVisible(overlayArt, canvas, moduleName);
            }
        });
        // One listener serves editView and both handles. onOverlayTouch reads v.getId() to decide
        // between move, scale and rotate.
        View.OnTouchListener overlayTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onOverlayTouch(v, event, overlayArt, selectedItem);
                return true;
            }
        };
        editView.setOnTouchListener(overlayTouchListener);
        btnComScale.setOnTouchListener(overlayTouchListener);
        btnComRotate.setOnTouchListener(overlayTouchListener);

        this.editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View widgetView) {
                switch (widgetView.getId()) {
                case R.id.btnBackground:
                    CanvasFragment.this.dialogManager.getEntry("dgEditStickerBackground").show();
                    break;
                case R.id.btnBrush:
                    CanvasFragment.this.dialogManager.getEntry("dgEditBrush").show();
                    break;
                // The toolbar's apply button commits directly, with no confirmation. Only the back
                // key goes through showApplyDialog.
                case R.id.btnEditApply:
                    CanvasFragment.this.applyEdit(CanvasFragment.this.editMode);
                    break;
                case R.id.btnEditClear:
                    CanvasFragment.this.showClearDialog(CanvasFragment.this.editMode);
                    break;
                // Undo and redo change the page's offset inside artEngine and raise dirty.
                // updateButtons recomputes the button states on the next draw.
                case R.id.btnRedo:
                    CanvasFragment.this.artEngine.redoPage(CanvasFragment.this.drawArt);
                    CanvasFragment.this.dirty = true;
                    CanvasFragment.this.canvasView.invalidate();
                    break;
                case R.id.btnReset:
                    CanvasFragment.this.dialogManager.getEntry("dgClear").show();
                    break;
                case R.id.btnSave:
                    CanvasFragment.this.saveDrawing();
                    break;
                case R.id.btnShape:
                    CanvasFragment.this.setEditMode(EditMode.SHAPE);
                    break;
                case R.id.btnSticker:
                    CanvasFragment.this.setEditMode(EditMode.STICKER);
                    break;
                case R.id.btnStickerAdv:
                    CanvasFragment.this.setEditMode(EditMode.STICKER_ADV);
                    break;
                case R.id.btnText:
                    CanvasFragment.this.setEditMode(EditMode.TEXT);
                    break;
                case R.id.btnUndo:
                    CanvasFragment.this.artEngine.undoPage(CanvasFragment.this.drawArt);
                    CanvasFragment.this.dirty = true;
                    CanvasFragment.this.canvasView.invalidate();
                    break;
                // The aspect lock toggles independently of the selected item. It is read only when
                // the scale handle is dragged.
                case R.id.layoutEditAspectLock:
                    CanvasFragment.this.aspectLock = !CanvasFragment.this.aspectLock;
                    CanvasFragment.this.swAspectLock.setChecked(CanvasFragment.this.aspectLock);
                    break;
                case R.id.layoutEditFlipH:
                    CanvasFragment.this.setMirrorH(CanvasFragment.this.selectedItem, !CanvasFragment.this.mirrorH);
                    break;
                case R.id.layoutEditFlipV:
                    CanvasFragment.this.setMirrorV(CanvasFragment.this.selectedItem, !CanvasFragment.this.mirrorV);
                    break;
                case R.id.layoutEditImageList:
                case R.id.layoutEditShapeList:
                case R.id.layoutEditTextOption:
                    CanvasFragment.this.showEditDialog(CanvasFragment.this.editMode);
                    break;
                default:
                    break;
                }
            }
        };
        this.resetButton.setOnClickListener(this.editClickListener);
        view.findViewById(R.id.btnBrush).setOnClickListener(this.editClickListener);
        view.findViewById(R.id.btnSticker).setOnClickListener(this.editClickListener);
        view.findViewById(R.id.btnText).setOnClickListener(this.editClickListener);
        view.findViewById(R.id.btnShape).setOnClickListener(this.editClickListener);
        view.findViewById(R.id.btnStickerAdv).setOnClickListener(this.editClickListener);
        view.findViewById(R.id.btnBackground).setOnClickListener(this.editClickListener);
        this.undoButton.setOnClickListener(this.editClickListener);
        this.redoButton.setOnClickListener(this.editClickListener);
        this.saveButton.setOnClickListener(this.editClickListener);
        this.applyButton.setOnClickListener(this.editClickListener);
        this.clearButton.setOnClickListener(this.editClickListener);
        this.imageListButton.setOnClickListener(this.editClickListener);
        this.shapeListButton.setOnClickListener(this.editClickListener);
        this.flipHButton.setOnClickListener(this.editClickListener);
        this.flipVButton.setOnClickListener(this.editClickListener);
        view.findViewById(R.id.layoutEditAspectLock).setOnClickListener(this.editClickListener);
        view.findViewById(R.id.layoutEditTextOption).setOnClickListener(this.editClickListener);
        // Final setup: the editor starts outside edit mode with the handles hidden, and both views
        // repaint once so the first-draw check runs.
        setEditMode(EditMode.NONE);
        canvasView.invalidate();
        editView.invalidate();
        updateButtons();
        layoutComEdit.setVisibility(View.GONE);
        swAspectLock.setChecked(aspectLock);
        // When purchases update, an active subscription pauses ads and unlocks both sticker tab
        // sets, and no subscription resumes ads and locks them again.
        BillingManager.getInstance(getAppContext(), "CanvasFragment", new BillingManager.PurchaseListener() {
            @Override
            public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
                if (AppPreferences.getSubscriptionSku(CanvasFragment.this.getAppContext()) != null) {
                    CanvasFragment.this.pauseAds();
                    commonTabs[0].setUnlocked(true);
                    advTabs[0].setUnlocked(true);
                } else {
                    CanvasFragment.this.resumeAds();
                    commonTabs[0].setUnlocked(false);
                    advTabs[0].setUnlocked(false);
                }
            }

            @Override
            public void onBeforeQuery() {
            }
        }).queryPurchases();
    }

    /**
     * Inflates the start and end panels for the module, then binds the view fields. setupDialogs
     * relies on every field bound here.
     */
    private void setupPanels(String mode, View view, Bundle savedInstanceState) {
        switch (mode) {
        case "doodle":
            ((FrameLayout) view.findViewById(R.id.layoutPanelStart))
                    .addView(View.inflate(this.getContext(), R.layout.part_memo_panel_start, this.getContainer()));
            ((FrameLayout) view.findViewById(R.id.layoutPanelEnd))
                    .addView(View.inflate(this.getContext(), R.layout.part_memo_panel_end, this.getContainer()));
            break;
        case "photo":
            ((FrameLayout) view.findViewById(R.id.layoutPanelStart))
                    .addView(View.inflate(this.getContext(), R.layout.part_photo_panel_start, this.getContainer()));
            ((FrameLayout) view.findViewById(R.id.layoutPanelEnd))
                    .addView(View.inflate(this.getContext(), R.layout.part_photo_panel_end, this.getContainer()));
            break;
        default:
            break;
        }

        layoutPanel = (FrameLayout) view.findViewById(R.id.layoutPanel);
        imgEditImage = (ImageView) view.findViewById(R.id.imgEditImage);
        layoutComEdit = (FrameLayout) view.findViewById(R.id.layoutComEdit);
        btnComMove = view.findViewById(R.id.btnComMove);
        btnComScale = view.findViewById(R.id.btnComScale);
        btnComRotate = view.findViewById(R.id.btnComRotate);

        editView = (ArtView) view.findViewById(R.id.editView);
        canvasView = (ArtView) view.findViewById(R.id.canvasView);
        panelStart = view.findViewById(R.id.layoutPanelStart);
        panelEnd = view.findViewById(R.id.layoutPanelEnd);
        editBottomPanel = view.findViewById(R.id.panelEditBottom);
        imagePanel = view.findViewById(R.id.panelEditImage);
        textPanel = view.findViewById(R.id.panelEditText);
        saveButton = view.findViewById(R.id.btnSave);
        undoButton = view.findViewById(R.id.btnUndo);
        redoButton = view.findViewById(R.id.btnRedo);
        applyButton = view.findViewById(R.id.btnEditApply);
        clearButton = view.findViewById(R.id.btnEditClear);
        imageListButton = view.findViewById(R.id.layoutEditImageList);
        shapeListButton = view.findViewById(R.id.layoutEditShapeList);
        flipHButton = view.findViewById(R.id.layoutEditFlipH);
        flipVButton = view.findViewById(R.id.layoutEditFlipV);

        imgEditInput = (ImageView) view.findViewById(R.id.imgEditInput);

        this.swAspectLock = (SwitchCompat) view.findViewById(R.id.swEditImageAspectLock);
        this.swMirrorH = (SwitchCompat) view.findViewById(R.id.swEditImageRevH);
        this.swMirrorV = (SwitchCompat) view.findViewById(R.id.swEditImageRevV);
        this.resetButton = view.findViewById(R.id.btnReset);
        this.progress = view.findViewById(R.id.progress);
    }

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Switches the editor mode. The mirror and aspect settings are reset, each panel is animated
     * to show or hide, and the mode's picker dialog opens. Both documents' sizes are then synced
     * to the canvas.
     */
    private void setEditMode(byte mode) {
        editMode = mode;
        // The flips are reset on the current selectedItem too, so an item still selected when the
        // mode changes loses its mirroring.
        setMirrorH(selectedItem, false);
        setMirrorV(selectedItem, false);
        aspectLock = true;
        swAspectLock.setChecked(true);
        AnimationHelper ah = AnimationHelper.getInstance();
        switch (mode) {
        // Returning to NONE shows the tool panels and hides the overlay, handles and edit panel.
        // It does not touch selectedItem.
        case EditMode.NONE:
            ah.animateView(panelStart, (byte) 2, true);
            ah.animateView(panelEnd, (byte) 3, true);
            ah.animateView(layoutComEdit, (byte) -1, false);
            ah.animateView(editBottomPanel, (byte) 3, false);
            ah.animateView(editView, (byte) -1, false);
            break;

        case EditMode.STICKER:
            imgEditImage.setImageDrawable(getDrawableCompat(R.drawable.ic_face_black_24dp));
            ah.animateView(flipHButton, (byte) -1, true);
            ah.animateView(flipVButton, (byte) -1, true);
            ah.animateView(shapeListButton, (byte) -1, false);
            ah.animateView(imageListButton, (byte) -1, true);
            ah.animateView(textPanel, (byte) -1, false);
            ah.animateView(imagePanel, (byte) -1, true);
            ah.animateView(editView, (byte) -1, true);
            ah.animateView(editBottomPanel, (byte) 3, true);
            ah.animateView(panelStart, (byte) 2, false);
            ah.animateView(panelEnd, (byte) 3, false);
            dialogManager.getEntry("dgEditSticker").show();
            break;

        case EditMode.STICKER_ADV:
            imgEditImage.setImageDrawable(getDrawableCompat(R.drawable.ic_em_pets_black_24dp));
            ah.animateView(flipHButton, (byte) -1, true);
            ah.animateView(flipVButton, (byte) -1, true);
            ah.animateView(shapeListButton, (byte) -1, false);
            ah.animateView(imageListButton, (byte) -1, true);
            ah.animateView(textPanel, (byte) -1, false);
            ah.animateView(imagePanel, (byte) -1, true);
            ah.animateView(editView, (byte) -1, true);
            ah.animateView(editBottomPanel, (byte) 3, true);
            ah.animateView(panelStart, (byte) 2, false);
            ah.animateView(panelEnd, (byte) 3, false);
            dialogManager.getEntry("dgEditStickerAdv").show();
            break;

        // Text mode leaves the flip and list buttons as they were and shows only the text panel.
        case EditMode.TEXT:
            ah.animateView(imagePanel, (byte) -1, false);
            ah.animateView(textPanel, (byte) -1, true);
            ah.animateView(panelStart, (byte) 2, false);
            ah.animateView(panelEnd, (byte) 3, false);
            ah.animateView(editView, (byte) -1, true);
            ah.animateView(editBottomPanel, (byte) 3, true);
            dialogManager.getEntry("dgEditStickerText").show();
            break;

        // Shapes hide the flip buttons and the image list, and show the shape list instead.
        case EditMode.SHAPE:
            ah.animateView(flipHButton, (byte) -1, false);
            ah.animateView(flipVButton, (byte) -1, false);
            ah.animateView(imageListButton, (byte) -1, false);
            ah.animateView(shapeListButton, (byte) -1, true);
            ah.animateView(textPanel, (byte) -1, false);
            ah.animateView(imagePanel, (byte) -1, true);
            ah.animateView(editView, (byte) -1, true);
            ah.animateView(editBottomPanel, (byte) 3, true);
            ah.animateView(panelStart, (byte) 2, false);
            ah.animateView(panelEnd, (byte) 3, false);
            dialogManager.getEntry("dgEditStickerShape").show();
            break;

        default:
            break;
        }
        // Example: a 1080×1920 px canvas at density 3 gives a 360×640 document. Both documents
        // share this size, so overlay coordinates match the canvas.
        drawArt.width = (int) (canvasView.getWidth() / density);
        drawArt.height = (int) (canvasView.getHeight() / density);
        overlayArt.width = drawArt.width;
        overlayArt.height = drawArt.height;
    }

    public static CanvasFragment newInstance(Bundle bundle) {
        CanvasFragment fragment = new CanvasFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * When an item is already selected its image is swapped and its transform kept. Otherwise a
     * new sticker is created at the centre of editView. The current mirror flags are copied onto
     * it either way.
     */
    private void addSticker(String stickerName) {
        if (selectedItem != null) {
            artEngine.reloadImage(overlayArt, selectedItem, stickerName, moduleName);
        } else {
            // getWidth() / 2 is integer division before the density divide: 1081 px gives 540,
            // then 180.0 at density 3.
            float x = (editView.getWidth() / 2) / density;
            float y = (editView.getHeight() / 2) / density;
            selectedItem = artEngine.addImage(overlayArt, stickerName, -1, x, y, moduleName);
        }
        selectedItem.flipH = mirrorH;
        selectedItem.flipV = mirrorV;
        updateSelection();
        editView.invalidate();
        // Images get the scale and rotate handles. updateText hides them for text.
        if (selectedItem != null) {
            btnComRotate.setVisibility(View.VISIBLE);
            btnComScale.setVisibility(View.VISIBLE);
            layoutComEdit.setVisibility(View.VISIBLE);
            artEngine.refreshBounds(selectedItem);
            layoutStickerControls(selectedItem);
        }
        editView.invalidate();
    }

    /**
     * Updates the selected item's text and style, or creates a text item at the centre of
     * editView. Text items show only the move handle.
     */
    private void updateText(String text) {
        if (selectedItem != null) {
            artEngine.updateText(overlayArt, selectedItem, text, textSizeValue, textColor, textBold, textItalic);
        } else {
            float x = (editView.getWidth() / 2) / density;
            float y = (editView.getHeight() / 2) / density;
            selectedItem = artEngine.addText(overlayArt, text, -1, x, y, textSizeValue, textColor, textBold, textItalic);
        }
        updateSelection();
        editView.invalidate();
        if (selectedItem != null) {
            btnComRotate.setVisibility(View.GONE);
            btnComScale.setVisibility(View.GONE);
            layoutComEdit.setVisibility(View.VISIBLE);
            artEngine.refreshBounds(selectedItem);
            layoutStickerControls(selectedItem);
        }
        editView.invalidate();
    }

    /**
     * Starts a SaveTask with the current document and views. The task's success path finishes the
     * activity.
     */
    private void saveDrawing() {
        new SaveTask(this.getContext(), this.moduleName, this.getBaseActivity(), this.savingDialog, this.artEngine, this.imageLoader, this.canvasView, this.drawArt, this.density).execute(new String[0]);
    }

    /**
     * Selecting the item in overlayArt enables apply and clear. With no item, nothing changes.
     */
    private void updateSelection() {
        if (selectedItem != null) {
            artEngine.selectElement(overlayArt, selectedItem);
            applyButton.setEnabled(true);
            clearButton.setEnabled(true);
        }
    }

    private void selectTab(ArrayList<View> tabs, View current) {
        for (View tab : tabs) {
            tab.setSelected(tab == current);
        }
    }

    /**
     * Decodes the edited photo, applies it to drawArt at once and marks it as a custom background
     * in both the committed fields and the working copies. It then refreshes the dialog preview if
     * the background dialog is open.
     */
    private void loadImage(Uri fileUri) {
        photoBitmap = BitmapUtils.decodeSampled(getContext(), decodeOptions, fileUri);
        artEngine.setBackgroundBitmap(drawArt, photoBitmap, false);
        dirty = true;
        photoBackgroundUsed = true;
        canvasView.invalidate();

        photoDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(photoBitmap, photoBitmap.getWidth(), photoBitmap.getHeight(), true));
        useDefaultBackground = false;
        wallpaperIsDefault = false;
        bgCustom = true;

        if (dialogManager.getEntry("dgEditStickerBackground").isShowing()) {
            if (backgroundPhoto != null) {
                backgroundPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (photoDrawable != null && !backgroundPhoto.getDrawable().equals(photoDrawable)) {
                    backgroundPhoto.setImageDrawable(photoDrawable);
                } else if (photoBitmap != null && !photoBitmap.isRecycled()) {
                    backgroundPhoto.setImageDrawable(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(photoBitmap, photoBitmap.getWidth(), photoBitmap.getHeight(), true)));
                }
            }
        }
    }

    /**
     * Updates only the working copies and the preview. The premium badge shows when the picked
     * wallpaper is premium and no subscription is active.
     */
    private void selectWallpaper(WallpaperAdapter adapter, int position) {
        wallpaperIsDefault = true;
        bgCustom = true;
        wallpaperPosition = position;
        wallpaperKey = adapter.getName(position);
        wallpaperDrawable = adapter.getDrawable(position);
        backgroundPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backgroundPhoto.setImageDrawable(wallpaperDrawable);
        vipBadge.setVisibility((AppPreferences.getSubscriptionSku(getAppContext()) == null && adapter.isVip(position)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns raw touches into moves, scales and rotations of the overlay item, then repositions the
     * drag indicator and handles. Without a page or item the event is ignored.
     */
    private void onOverlayTouch(View v, MotionEvent me, ArtDocument page, ArtDocument.Sequence item) {
        if (page == null || item == null) {
            return;
        }
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            overlayTouchPoints.clear();
        }
        AppApplication application = (App) this.getAppInstance();
        // raw coordinates, shifted by the status bar height
        overlayTouchPoints.add(new PointF(me.getRawX(), me.getRawY() - application.getStatusBarHeight()));

        int currentPoint = overlayTouchPoints.size() - 1;
        int prevPoint = overlayTouchPoints.size() - 2;

        float curX = overlayTouchPoints.get(currentPoint).x;
        float curY = overlayTouchPoints.get(currentPoint).y;
        float preX;
        float preY;
        // The first point of a gesture has no predecessor, so its delta is zero.
        if (overlayTouchPoints.size() > 1) {
            preX = overlayTouchPoints.get(prevPoint).x;
            preY = overlayTouchPoints.get(prevPoint).y;
        } else {
            preY = curY;
            preX = curX;
        }
        // Example: a move from raw x 270 to 300 at density 3 gives offsetX 10 and scaledX 100.
        float scaledX = (curX / density);
        float scaledY = (curY / density);
        float offsetX = ((curX - preX) / density);
        float offsetY = ((curY - preY) / density);
        artEngine.setPageSize(overlayArt, true, offsetX, offsetY);

        // Moves act only while the page has a selection. Sticker-type modes branch on the touched
        // view, and text mode always moves the item.
        switch (me.getAction()) {
        case MotionEvent.ACTION_MOVE:
            switch (this.editMode) {
            case EditMode.STICKER:
            case EditMode.STICKER_ADV:
            case EditMode.SHAPE:
                switch (v.getId()) {
                case R.id.btnComRotate:
                    if (artEngine.hasSelection(page)) {
                        artEngine.rotateElement(page, item, scaledX, scaledY, offsetX, offsetY);
                        editView.invalidate();
                    }
                    break;
                case R.id.btnComScale:
                    if (artEngine.hasSelection(page)) {
                        artEngine.resizeElement(page, item, offsetX, offsetY, aspectLock);
                        editView.invalidate();
                    }
                    break;
                case R.id.editView:
                    if (artEngine.hasSelection(page)) {
                        artEngine.nudgeElement(page, item, offsetX, offsetY);
                        editView.invalidate();
                    }
                    break;
                default:
                    break;
                }
                break;
            case EditMode.TEXT:
                if (artEngine.hasSelection(page)) {
                    artEngine.nudgeElement(page, item, offsetX, offsetY);
                    editView.invalidate();
                }
                break;
            default:
                break;
            }
            break;

        // On ACTION_DOWN the handles hide, the indicator shows an icon for the gesture, and the
        // engine records the drag start point.
        case MotionEvent.ACTION_DOWN:
            this.imgEditInput.setVisibility(View.VISIBLE);
            layoutComEdit.setVisibility(View.GONE);
            switch (this.editMode) {
            case EditMode.STICKER:
            case EditMode.STICKER_ADV:
            case EditMode.SHAPE:
                switch (v.getId()) {
                case R.id.btnComRotate:
                    this.imgEditInput.setImageDrawable(getDrawableCompat(R.drawable.ic_crop_rotate_black_outline_trans_48dp));
                    break;
                case R.id.btnComScale:
                    this.imgEditInput.setImageDrawable(getDrawableCompat(R.drawable.ic_zoom_out_map_black_outline_trans_48dp));
                    break;
                case R.id.editView:
                    this.imgEditInput.setImageDrawable(getDrawableCompat(R.drawable.ic_move_black_outline_trans_48dp));
                    break;
                default:
                    break;
                }
                break;
            case EditMode.TEXT:
                this.imgEditInput.setImageDrawable(getDrawableCompat(R.drawable.ic_move_black_outline_trans_48dp));
                break;
            default:
                break;
            }
            artEngine.beginDrag(item, scaledX, scaledY);
            break;

        // On ACTION_UP the bounds are refreshed before layoutStickerControls runs below, so the
        // handles land around the item's final position.
        case MotionEvent.ACTION_UP:
            overlayTouchPoints.clear();
            this.imgEditInput.setVisibility(View.INVISIBLE);
            layoutComEdit.setVisibility(View.VISIBLE);
            artEngine.refreshBounds(item);
            break;

        default:
            break;
        }

        // The indicator is centred on the anchor: the anchor converted to pixels minus half the
        // indicator's width and height.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.imgEditInput.getLayoutParams();
        params.leftMargin = (int) (item.anchor.x * density - this.imgEditInput.getWidth() / 2);
        params.topMargin = (int) (item.anchor.y * density - this.imgEditInput.getHeight() / 2);
        layoutPanel.updateViewLayout(this.imgEditInput, params);
        layoutStickerControls(item);
    }

    /**
     * Removes line breaks, spaces, tabs and every Unicode space separator, so the text dialog can
     * tell whether the input has any visible characters.
     */
    private String stripWhitespace(String text) {
        return text.replace(System.getProperty("line.separator"), "").replace("\r\n", "").replace("\r", "")
                .replace("\n", "").replace(" ", "").replace(" ", "").replace("\t", "").replaceAll("\\p{Z}", "").trim();
    }

    /**
     * Undo needs elements beyond the current offset, and redo needs a positive offset. Example: 5
     * elements with offset 2 enable both, while offset 5 disables undo. Reset needs any sequence
     * in drawArt.
     */
    private void updateButtons() {
        int count = artEngine.getElementCount(drawArt);
        int offset = drawArt.offset;
        undoButton.setEnabled(count > 0 && count > offset);
        redoButton.setEnabled(count > 0 && offset > 0);
        saveButton.setEnabled(dirty);
        resetButton.setEnabled(!drawArt.sequences.isEmpty());
    }

    /**
     * The order matters here: config and ads first, then density, decoding, the renderer and its
     * stream hooks, then the document and overlay, and finally panels and dialogs, which use all
     * of the above.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ArtAssetRegistry artRes = ArtAssetRegistry.getInstance(this.getContext());
        this.pluginPanels = new HashMap<>();

        // The config is loaded afresh and reset again if it reports itself expired.
        final UserConfig config = UserConfig.getInstance(this.getContext());
        // The unlocked stickers are read afresh from user.cfg.
        config.reset();
        config.load();
        if (config.isExpired()) {
            config.reset();
        }

        // An interstitial is loaded up front so the unlock dialog can show it at once. Its close
        // listener performs the unlock and loads the next ad.
        this.adInterstitial = new InterstitialAd(this.getContext());
        adInterstitial.setAdUnitId(getString(R.string.admob_front_full_unit_id));
        adInterstitial.loadAd(AdHelper.getAdRequest());
        adInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                // the ad was watched: unlock the chosen sticker
                config.addUnlockedImage(unlockStickerName);
                config.save();
                // The sticker's registry entry name is used as the key for both the pending list
                // and pluginPanels. If no panel has loaded for that name, the lookup yields null.
                artRes.pendingImages.get(artRes.entries.get(unlockStickerName).name).remove(unlockStickerName);
                pluginPanels.get(artRes.entries.get(unlockStickerName).name).setBlocked(unlockStickerName, false);
                adInterstitial.loadAd(AdHelper.getAdRequest());
                showProgress(false);
            }
        });
        this.density = getResources().getDisplayMetrics().density;

        // One non-cancelable progress dialog is created here and reused by every SaveTask.
        this.savingDialog = new ProgressDialog(this.getContext());
        savingDialog.setMessage(getString(R.string.common_saving));
        savingDialog.setCancelable(false);

        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inDither = true;
        decodeOptions.inPurgeable = true;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        this.inputMethodManager = (InputMethodManager) getSystemServiceByName(Context.INPUT_METHOD_SERVICE);

        this.imageLoader = new FileUtils();

        // The renderer takes both the density factor and the density dpi, so it can convert
        // between units on its own.
        this.artEngine = new ArtRenderer(this.getContext(), this.density, getResources().getDisplayMetrics().densityDpi);

        // The same cipher routine and key string wrap both directions, so every file the loader
        // writes can be read back by it.
        this.imageLoader.setFilter(new FileUtils.StreamFilter() {
            @Override
            public InputStream decode(InputStream in) {
                return CipherUtils.decryptStream("buddy/memo/drw/x", in);
            }

            @Override
            public InputStream encode(InputStream out) {
                return CipherUtils.encryptStream("buddy/memo/drw/x", out);
            }
        });
        this.artEngine.setResourceGroups(artRes.entries);
        final Context context = this.getContext();
        // Asset paths are opened from the app's assets, and other paths from the files directory
        // through imageLoader. A failure returns null after printing the stack trace.
        this.artEngine.setResourceOpener(new ArtRenderer.ResourceOpener() {
            @Override
            public InputStream open(String path, String file, boolean assets) {
                if (assets) {
                    try {
                        return CipherUtils.decryptStream("buddy/memo/drw/x", new BufferedInputStream(getAppContext().getAssets().open(file)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                try {
                    return imageLoader.openPath(StorageUtils.getFilesDir(context, path).getAbsolutePath() + "/" + file, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });
        // With no file argument a blank one-layer document is created. Otherwise the file is
        // decrypted, parsed and its path rebuilt.
        File drawFile = null;
        if (this.getArguments() != null && this.getArguments().containsKey("kr.co.talravo.intent.bundle.file")) {
            drawFile = (File) this.getArguments().getSerializable("kr.co.talravo.intent.bundle.file");
        }
        if (drawFile == null) {
            drawArt = new ArtDocument();
            drawArt.addUniqueLayer();
        } else {
            String drawTitle = drawFile.getName();
            drawArt = ArtCodec.parse(ArtTagNames.getInstance(), imageLoader.readFileAsString(drawFile, true));
            // Example: "sketch.drw" becomes "sketch". Any name containing ".drw" loses its last
            // four characters.
            drawArt.title = (drawTitle.contains(".drw")) ? drawTitle.substring(0, drawTitle.length() - 4) : drawTitle;
            // A negative focus index gets the last point index and a sequence index of 0, so the
            // renderer has a valid position to continue from.
            if (drawArt.focusIndex < 0) {
                drawArt.focusIndex = drawArt.points.size() - 1;
                drawArt.lastSequenceIndex = 0;
            }
            artEngine.rebuildPath(drawArt);

            // The first layer holds the background: whether it is a built-in wallpaper, its name
            // and its alpha.
            ArtDocument.Layer layer = drawArt.getLayer((String) drawArt.getLayerCodes().get(0));
            useDefaultBackground = layer.common;
            wallpaperName = layer.contents;
            backgroundAlpha = layer.contentAlpha;
            backgroundAlphaProgress = (backgroundAlpha + 1) / 32 - 1;
        }
        // The overlay gets one transparent layer at full alpha and is marked modified.
        this.overlayArt = new ArtDocument();
        overlayArt.addUniqueLayer();
        overlayArt.getLayer((String) overlayArt.getLayerCodes().get(0)).color = "#00000000";
        overlayArt.getLayer((String) overlayArt.getLayerCodes().get(0)).alpha = 255;
        this.overlayArt.modified = true;

        this.touchPoints = new ArrayList<>();
        this.overlayTouchPoints = new ArrayList<>();

        // setupPanels must come before setupDialogs, which uses the views it binds.
        this.setupPanels(this.moduleName, view, savedInstanceState);
        this.setupDialogs(this.moduleName, view, savedInstanceState);
    }

    /**
     * Back-key gate. On the main screen with unsaved changes it shows dgSave and returns false,
     * and without changes it defers to super. In an edit mode it asks about discarding the
     * selected item, or simply leaves the mode, and returns false.
     */
    @Override
    public boolean isActive() {
        if (this.isVisible(this.panelStart) && this.isVisible(this.panelEnd) && !this.isVisible(this.editBottomPanel) && !this.isVisible(this.editView) && this.editMode == EditMode.NONE) {
            if (this.saveButton.isEnabled()) {
                this.dialogManager.getEntry("dgSave").show();
                return false;
            }
            return super.isActive();
        }
        if (this.selectedItem != null) {
            this.showApplyDialog(this.editMode);
        } else {
            this.setEditMode(EditMode.NONE);
        }
        return false;
    }

    /**
     * Non-OK results are ignored. Camera (0) and gallery (1) results go to the image editor with
     * the canvas size, and the editor's result (2) becomes the background.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 0:
            case 1: {
                // camera or gallery result goes to the image editor first
                Uri fileUri = null;
                if (data != null && data.getData() != null) {
                    fileUri = data.getData();
                }
                // Camera captures written to EXTRA_OUTPUT may return no data URI, so the URI saved
                // in openCamera is used instead.
                if (fileUri == null) {
                    fileUri = this.pendingCameraUri;
                }
                if (fileUri != null) {
                    Intent intent = new Intent(this.getActivity(), ImageEditActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putInt(ImageEditActivity.widthKey, this.canvasView.getWidth());
                    bundle.putInt(ImageEditActivity.heightKey, this.canvasView.getHeight());
                    intent.setData(fileUri);
                    intent.putExtras(bundle);
                    // pendingCameraUri is cleared only here, so a cancelled capture leaves it set
                    // until the next capture replaces it.
                    this.startActivityForResult(intent, 2);
                    this.pendingCameraUri = null;
                }
                break;
            }
            case 2:
                if (data != null) {
                    Uri fileUri = null;
                    if (data.getData() != null) {
                        fileUri = data.getData();
                    }
                    if (fileUri != null) {
                        this.loadImage(fileUri);
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Starts a camera capture written to a new output URI in external storage once the capture
     * permission is granted. It shows a toast if storage is not mounted, and requests permissions
     * otherwise.
     */
    public void openCamera() {
        // Storage permission is required before capture, because the camera writes to an external
        // output URI. From Android Q on, which never grants it, the camera permission is checked.
        if (ContextCompat.checkSelfPermission(this.requireContext(), BitmapUtils.getCapturePermission()) == PackageManager.PERMISSION_GRANTED) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                // The output URI is kept so that onActivityResult can find the photo when the
                // camera returns no data.
                this.pendingCameraUri = BitmapUtils.getOutputUri(getContext(), 0, 1, "BuddyPet/PhotoDiary");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, this.pendingCameraUri);
                this.startActivityForResult(intent, 0);
            } else {
                Toast.makeText(this.getContext(), R.string.common_mount_external_storage, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Request code 103 is handled in onRequestPermissionsResult. A grant of the permission
            // checked above retries openCamera.
            ActivityCompat.requestPermissions(this.requireActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 103);
        }
    }

    public void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Module byte 1 selects doodle and 2 selects photo. Any other value, or a missing argument,
     * keeps the default "doodle".
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.getArguments() != null && this.getArguments().containsKey("kr.co.talravo.intent.bundle.module")) {
            byte mod = this.getArguments().getByte("kr.co.talravo.intent.bundle.module", (byte) 1);
            switch (mod) {
            case 1:
                this.moduleName = "doodle";
                break;
            case 2:
                this.moduleName = "photo";
                break;
            default:
                break;
            }
        }
        return inflater.inflate(R.layout.contents_editor_draw, container, false);
    }

    /**
     * Both pages are cleared and the photo bitmap recycled before the base class tears down.
     */
    @Override
    public void onDestroy() {
        this.artEngine.clearPage(this.drawArt);
        this.artEngine.clearPage(this.overlayArt);
        if (photoBitmap != null) {
            if (!photoBitmap.isRecycled()) {
                photoBitmap.recycle();
            }
            photoBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 103) {
            // Only the entry for the capture permission is acted on. A grant retries openCamera,
            // and a denial shows a toast.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(BitmapUtils.getCapturePermission())) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        this.openCamera();
                    } else {
                        Toast.makeText(this.getContext(), R.string.app_permission_storage_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Gives every item the same fixed margins. The grid above passes density pixels on each side.
     */
    private class MarginDecoration extends RecyclerView.ItemDecoration {
        private int top = 0;
        private int left = 0;
        private int right = 0;
        private int bottom = 0;

        public MarginDecoration(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.left = this.left;
            outRect.top = this.top;
            outRect.right = this.right;
            outRect.bottom = this.bottom;
        }
    }

    /**
     * Wallpapers are keyed by name in items, and their order is kept in names. Positions index
     * names, so getDrawable, getName and isVip all resolve a position through the name.
     */
    class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperHolder> {
        private int layoutResId = -1;
        private HashMap<String, WallpaperItem> items = null;
        private ArrayList<String> names = null;

        public WallpaperAdapter(int resId) {
            this.layoutResId = resId;
            this.items = new HashMap<>();
            this.names = new ArrayList<>();
        }

        Drawable getDrawable(int index) {
            return this.items.get(this.names.get(index)).drawable;
        }

        String getName(int index) {
            return this.names.get(index);
        }

        /**
         * Returns false for -1, which is the working position when no wallpaper is chosen.
         */
        public boolean isVip(int index) {
            return (index != -1) ? this.items.get(this.names.get(index)).vip : false;
        }

        @Override
        public void onBindViewHolder(WallpaperHolder holder, int position) {
            holder.bind();
        }

        @Override
        public WallpaperHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutResId, parent, false);
            return new WallpaperHolder(view);
        }

        @Override
        public int getItemCount() {
            return this.names.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * A repeated name replaces the stored item but keeps its original position. The null-named
         * "no wallpaper" entry is stored under a null key, which HashMap accepts.
         */
        public void addItem(String name, Drawable drawable, boolean blocked, boolean vip) {
            this.items.put(name, new WallpaperItem(name, drawable, blocked, vip));
            if (!names.contains(name)) {
                names.add(name);
            }
        }

        public class WallpaperItem {
            public Drawable drawable = null;
            public boolean blocked = false;
            public boolean vip = false;

            public WallpaperItem(String name, Drawable drawable, boolean blocked, boolean vip) {
                this.drawable = drawable;
                this.blocked = blocked;
                this.vip = vip;
            }
        }

        class WallpaperHolder extends RecyclerView.ViewHolder {
            private CardView contentBox = null;
            private ImageView contentView = null;
            private ImageView blockedView = null;
            private ImageView vipView = null;

            WallpaperHolder(View itemView) {
                super(itemView);
                this.contentBox = (CardView) itemView.findViewById(R.id.contentBox);
                this.contentView = (ImageView) itemView.findViewById(R.id.contentView);
                this.blockedView = (ImageView) itemView.findViewById(R.id.blockedView);
                this.vipView = (ImageView) itemView.findViewById(R.id.imgVipView);
            }

            /**
             * Position 0 shows the card for the empty wallpaper. Other positions show the image.
             * The premium badge appears only without a subscription.
             */
            public void bind() {
                int position = getAdapterPosition();
                WallpaperItem item = items.get(names.get(position));
                // the first item is the "no wallpaper" card
                if (position == 0) {
                    this.contentBox.setVisibility(View.VISIBLE);
                    this.contentView.setVisibility(View.GONE);
                } else {
                    this.contentBox.setVisibility(View.GONE);
                    this.contentView.setVisibility(View.VISIBLE);
                    this.contentView.setAlpha(255);
                }
                contentView.setImageDrawable(item.drawable);
                if (AppPreferences.getSubscriptionSku(getAppContext()) == null && item.vip) {
                    vipView.setVisibility(View.VISIBLE);
                } else {
                    vipView.setVisibility(View.GONE);
                }
                if (item.blocked) {
                    blockedView.setVisibility(View.VISIBLE);
                } else {
                    blockedView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Saves the document off the main thread: a title if none is set, the background photo if any,
     * then the encoded document. On success it finishes the viewer and editor activities.
     */
    private class SaveTask extends AsyncTask<String, Integer, Boolean> {
        private String module = null;
        private androidx.appcompat.app.AppCompatActivity activity = null;
        private ProgressDialog progressDialog = null;
        private ArtDocument artDocument = null;
        private ArtRenderer artEngine = null;
        private FileUtils fileUtils = null;
        private ArtView artView = null;
        private float density = 1.0F;
        private Context context;

        public SaveTask(Context context, String module, androidx.appcompat.app.AppCompatActivity activity, ProgressDialog progressDialog,
                ArtRenderer artEngine, FileUtils fileUtils, ArtView artView, ArtDocument artDocument, float density) {
            this.context = context;
            this.module = module;
            this.activity = activity;
            this.progressDialog = progressDialog;
            this.artDocument = artDocument;
            this.artEngine = artEngine;
            this.fileUtils = fileUtils;
            this.artView = artView;
            this.density = density;
            // Dismissing the shared progress dialog cancels this task. Each new SaveTask replaces
            // the listener, so only the latest task is linked to the dialog.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SaveTask.this.cancel(true);
                }
            });
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                if (this.artDocument != null) {
                    if (!isCancelled()) {
                        String title = artDocument.title;
                        if (title == null || title.isEmpty()) {
                            // A missing title becomes the millisecond clock joined with the
                            // nanosecond clock, which names both the .drw file and the background
                            // folder.
                            artDocument.title = Long.toString(System.currentTimeMillis()) + Long.toString(System.nanoTime());
                        }
                    }
                    if (!isCancelled()) {
                        this.artEngine.trimHidden(artDocument);
                        String folder = "photo";
                        // Photo documents go to the "photo" folder with type 1, and everything
                        // else to "document" with type 2.
                        if (module.equals("photo")) {
                            artDocument.type = 1;
                        } else {
                            folder = "document";
                            artDocument.type = 2;
                        }

                        if (artDocument.getLayerCodes() != null && !artDocument.getLayerCodes().isEmpty()) {
                            ArtDocument.Layer layer = artDocument.getLayer((String) artDocument.getLayerCodes().get(0));
                            // a custom (non-wallpaper) background image is stored beside the document
                            if (!layer.common) {
                                Bitmap bg = layer.thumbnail;
                                if (bg != null && !bg.isRecycled()) {
                                    String contents = layer.contents;
                                    if (contents == null || contents.isEmpty()) {
                                        layer.contents = "bg_" + artDocument.title + ".img";
                                    }
                                    OutputStream bgImg = BitmapUtils.toPngStream(layer.thumbnail);
                                    if (bgImg != null) {
                                        fileUtils.writeBuffer(bgImg,
                                                StorageUtils.getFilesDir(context, folder + "/res/" + artDocument.title).getAbsolutePath() + "/bg_"
                                                + artDocument.title + ".img", true);
                                    }
                                }
                            }
                        }
                        // The document is encoded, wrapped with a header naming the folder, and
                        // written to <folder>/<title>.drw through the cipher filter. The page is
                        // cleared only after a successful write.
                        fileUtils.writeString(HeaderBuilder.buildHeader(ArtCodec.encode(ArtTagNames.getInstance(), artDocument), folder),
                                StorageUtils.getFilesDir(context, folder).getAbsolutePath() + "/" + artDocument.title + ".drw", true);
                        this.artEngine.clearPage(artDocument);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
            // Reports success unless an exception was thrown while saving.
            return Boolean.TRUE;
        }

        /**
         * On cancellation the progress dialog closes and nothing else happens.
         */
        @Override
        protected void onCancelled(Boolean result) {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        }

        /**
         * A false result leaves the editor open. On success the matching viewer activity is
         * finished, the main screen is told which list to refresh, and this activity is finished
         * before the toast shows.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (!result) {
                    // The drawing was not written, so the screen stays open with it intact.
                    if (this.progressDialog != null) {
                        this.progressDialog.dismiss();
                    }
                    return;
                }
                switch (module) {
                case "doodle":
                    if (DoodleViewActivity.getInstance() != null) {
                        DoodleViewActivity.getInstance().finish();
                    }
                    try {
                        MainActivity.getInstance().sendToFragment("draw");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "photo":
                    if (PhotoViewActivity.getInstance() != null) {
                        PhotoViewActivity.getInstance().finish();
                    }
                    try {
                        MainActivity.getInstance().sendToFragment("photo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
                }
                this.activity.finish();
                this.artView.invalidate();
                Toast.makeText(this.activity, R.string.common_done, Toast.LENGTH_SHORT).show();
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The document size is set from the canvas just before the background work starts, using
         * the same pixel-to-unit conversion as setEditMode.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (this.progressDialog != null) {
                    this.progressDialog.show();
                }
                if (this.artDocument != null) {
                    this.artDocument.width = (int) (this.artView.getWidth() / this.density);
                    this.artDocument.height = (int) (this.artView.getHeight() / this.density);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Values for editMode.
     */
    private static class EditMode {
        public static final byte NONE = 0;
        public static final byte STICKER = 1;
        public static final byte STICKER_ADV = 2;
        public static final byte TEXT = 3;
        public static final byte SHAPE = 4;
    }

}
