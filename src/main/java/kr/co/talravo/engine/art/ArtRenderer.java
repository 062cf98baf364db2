/*
 * Renders a layered drawing document onto an Android Canvas and edits its elements: freehand
 * strokes, multi-line text, bitmap images and oval shapes. The drawPage, drawVisible and
 * drawUpToIndex methods each paint the first layer's background through drawBackground and then
 * pass sequences to drawElement. drawElement branches on the tag name from ArtTagNames and then
 * recomputes the element's pixel frame with clampBounds. Positions are kept in document units and
 * multiplied by scale only when drawn. Undo and redo move doc.offset, which hides sequences at the
 * end of the list, and every add calls trimHidden first. The renderer keeps a bitmap cache and a
 * set of "last*" fields across calls, so that an element being edited in doc.modified mode is
 * regenerated only when its key, angle, size or flip changes.
 */
package kr.co.talravo.engine.art;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import geometry.GeometryUtils;

/**
 * Draws ART documents and composes strokes, text, and image sequences.
 */
public class ArtRenderer {
    /**
     * Minimum movement, compared against raw document coordinates in addStroke, that a new stroke
     * point needs before it is recorded. The constructor overwrites the 4.0 initial value with 1 *
     * scale.
     */
    private float minDelta = 4.0f;
    /**
     * Read only in the constructor, to derive refScale.
     */
    private int densityDpi;
    private Context context = null;
    private Paint strokePaint = null;
    private Paint textPaint = null;
    private Paint bitmapPaint = null;
    private Paint linePaint = null;
    /**
     * Multiplier from document units to canvas pixels. For example, a point at x = 10 with scale 3
     * is drawn at pixel 30, and a pixel size of 60 stored back into scaleX becomes 20 units.
     */
    private float scale = 1.0f;
    private float refScale = 1.0f;
    private DrawListener drawListener = null;
    /**
     * Decode settings for background wallpapers. drawBackground changes inSampleSize for a single
     * decode and then sets it back to 1.
     */
    private BitmapFactory.Options wallpaperOptions = null;
    private BitmapFactory.Options imageOptions = null;
    /**
     * Used with inJustDecodeBounds, so a decode through it only fills outWidth and outHeight,
     * which loadImageSize and drawBackground read right after the call.
     */
    private BitmapFactory.Options boundsOptions = null;
    private Paint outlinePaint = null;
    private Paint selectionPaint = null;
    /**
     * Dash stamp, advance, phase and style for the animated selection frame drawn around elements
     * while doc.modified is set.
     */
    private Path dashPath = null;
    private int dashOffset;
    private float dashAdvance;
    private PathDashPathEffect.Style dashStyle;
    /**
     * Scratch transform shared by the modified-mode image and shape paths. It is reset after each
     * use so that the next element starts from identity.
     */
    private Matrix matrix = null;
    /**
     * Maps an image sequence's text, which is its resource name, to a group. The first item's
     * value is the file name under art/image/. Set it through setResourceGroups before any image
     * is added or drawn.
     */
    private HashMap<String, ArtDocument.Group> resourceGroups = null;
    /**
     * Decoded source images keyed by file name, shared by all image sequences. An entry is decoded
     * again if its bitmap has been recycled.
     */
    private HashMap<String, Bitmap> bitmapCache = null;
    /**
     * These last* fields record the transform of the last element drawn in modified mode. They are
     * shared by every image and shape sequence, so each comparison is made against whichever
     * element went through that branch most recently.
     */
    private String lastImageKey = null;
    private float lastRotation = 0.0f;
    private PointF lastTranslate = null;
    private PointF lastPosition = null;
    private PointF scaledPosition = null;
    private boolean lastFlipX = false;
    private boolean lastFlipY = false;
    /**
     * Screen point at which the current drag began. beginDrag writes it and resizeElement reads
     * it.
     */
    private PointF touchPoint = null;
    private ArtRenderer.ResourceOpener resourceOpener = null;

    /**
     * Hooks that receive the canvas after a draw pass. The renderer always passes null for the
     * View argument.
     */
    public interface DrawListener {
        void onPreDraw(Canvas c, View v, ArtDocument d, String resRoot);

        void onPostDraw(Canvas c, View v, ArtDocument d, String resRoot);
    }

    /**
     * Supplies streams when the renderer needs to load image/background resources.
     */
    public interface ResourceOpener {
        /**
         * The asset flag is true for bundled paths under "art/" and false for document files under
         * "res/<title>/".
         */
        InputStream open(String resRoot, String path, boolean asset);
    }

    public ArtRenderer(Context context, float scale, int densityDpi) {
        this.context = context;
        this.scale = scale;
        this.densityDpi = densityDpi;
        // This maps the screen density to a reference of 480 dpi. For example, 1080 dpi gives
        // refScale 0.444, and loadImageSize divides decoded pixel sizes by it.
        this.refScale = 480.0f / densityDpi;
        // A stroke point must move at least one scaled unit on either axis to be kept. With scale
        // 2, a move of 1.5 units on both axes is dropped.
        this.minDelta = 1 * scale;
        this.matrix = new Matrix();
        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setDither(true);
        this.textPaint = new Paint();
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setDither(true);
        this.bitmapPaint = new Paint();
        this.bitmapPaint.setAntiAlias(true);
        this.bitmapPaint.setDither(true);
        this.linePaint = new Paint();
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        this.linePaint.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint.setAntiAlias(true);
        this.linePaint.setDither(true);
        this.outlinePaint = new Paint();
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setColor(Color.BLACK);
        this.outlinePaint.setStrokeWidth(2 * scale);
        this.outlinePaint.setAntiAlias(true);
        this.outlinePaint.setDither(true);
        this.dashPath = new Path();
        // The dash stamp is a 6*scale by 2*scale rectangle repeated every 12*scale pixels. With
        // scale 2, that is a 12 by 4 pixel dash every 24 pixels along the frame.
        this.dashPath.addRect(0, 0, 3 * 2 * scale, 0 + 2 * scale, Path.Direction.CCW);
        this.dashOffset = 0;
        this.dashAdvance = 3 * 4 * scale;
        this.dashStyle = PathDashPathEffect.Style.MORPH;
        this.selectionPaint = new Paint();
        this.selectionPaint.setStyle(Paint.Style.STROKE);
        this.selectionPaint.setColor(Color.WHITE);
        this.selectionPaint.setStrokeWidth(2 * scale);
        this.selectionPaint.setAntiAlias(true);
        this.selectionPaint.setDither(true);
        this.boundsOptions = new BitmapFactory.Options();
        // With this flag set, decodeStream returns no bitmap and only reports the image size in
        // outWidth and outHeight, which is cheap for large files.
        this.boundsOptions.inJustDecodeBounds = true;
        this.boundsOptions.inPurgeable = true;
        this.boundsOptions.inDither = false;
        this.boundsOptions.inSampleSize = 1;
        // RGB_565 stores 2 bytes per pixel and has no alpha channel, so transparent areas of
        // decoded images are not kept.
        this.boundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        this.imageOptions = new BitmapFactory.Options();
        this.imageOptions.inPurgeable = true;
        this.imageOptions.inDither = false;
        this.imageOptions.inSampleSize = 1;
        this.imageOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        this.wallpaperOptions = new BitmapFactory.Options();
        this.wallpaperOptions.inPurgeable = true;
        this.wallpaperOptions.inDither = false;
        this.wallpaperOptions.inSampleSize = 1;
        this.wallpaperOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        this.resourceGroups = new HashMap<String, ArtDocument.Group>();
        this.bitmapCache = new HashMap<String, Bitmap>();
        this.touchPoint = new PointF();
    }

    /**
     * Recomputes seq.clipBounds in canvas pixels. The origin is the first path point times scale,
     * and the size comes from skewX and skewY, which hold the element's pixel width and height.
     * Text is padded by 12*scale on each side. Any edge outside the page snaps to one scaled unit
     * beyond it. For example, with doc.width 100, scale 2 and a right edge at 250, the right edge
     * becomes 202. pathPoints must not be empty.
     */
    private void clampBounds(ArtDocument doc, ArtDocument.Sequence seq) {
        float seqOriginY = seq.pathPoints.get(0).y;
        seqOriginY = seqOriginY * scale;
        // For text the first point is the baseline that drawText uses, so the glyph height is
        // subtracted to move the top edge up to the top of the glyphs.
        if (ArtTagNames.getInstance().getTagName(seq.type).equals("text")) {
            seqOriginY = seqOriginY - seq.bounds.height();
        }
        float seqOriginX = seq.pathPoints.get(0).x;
        seqOriginX = seqOriginX * scale;
        float seqFarX = seqOriginX + seq.skewX;
        float seqFarY = seqOriginY + seq.skewY;

        // An existing RectF is reused so that repeated draws do not allocate.
        if (seq.clipBounds != null) {
            seq.clipBounds.left = seqOriginX;
            seq.clipBounds.top = seqOriginY;
            seq.clipBounds.right = seqFarX;
            seq.clipBounds.bottom = seqFarY;
        } else {
            seq.clipBounds = new RectF(seqOriginX, seqOriginY, seqFarX, seqFarY);
        }

        if (ArtTagNames.getInstance().getTagName(seq.type).equals("text")) {
            seq.clipBounds.left = seq.clipBounds.left - (12 * scale);
            seq.clipBounds.top = seq.clipBounds.top - (12 * scale);
            seq.clipBounds.right = seq.clipBounds.right + (12 * scale);
            seq.clipBounds.bottom = seq.clipBounds.bottom + (12 * scale);
        }

        if (seq.clipBounds.left < 0) {
            seq.clipBounds.left = -1 * scale;
        }
        if (seq.clipBounds.top < 0) {
            seq.clipBounds.top = -1 * scale;
        }
        if (seq.clipBounds.right > doc.width * scale) {
            seq.clipBounds.right = (1 + doc.width) * scale;
        }
        if (seq.clipBounds.bottom > doc.height * scale) {
            seq.clipBounds.bottom = (1 + doc.height) * scale;
        }
    }

    /**
     * Draws one sequence according to its tag name and then, for images and shapes, refreshes
     * clipBounds. In doc.modified mode it also draws the animated selection frame. For images and
     * shapes it may write back image, skewX/skewY, scaleX/scaleY and the first point, so drawing
     * also updates the element's geometry.
     */
    private void drawElement(Canvas c, ArtDocument doc, ArtDocument.Sequence seq, String resRoot) {
        float draw_size = seq.size * scale;
        boolean angleChanged = false;
        boolean keyChanged = false;
        boolean sizeChanged = false;
        boolean flipped_x = false;
        boolean flipped_y = false;
        ArtTagNames tagNames = ArtTagNames.getInstance();
        String tagName = tagNames.getTagName(seq.type);
        switch (tagName) {
            case "line":
                strokePaint.setColor(Color.parseColor(seq.color));
                strokePaint.setStrokeWidth(draw_size);
                // For a stroke, seq.text holds the byte key that addStroke stored, and that key
                // selects the brush style applied to the shared paint.
                PaintStyles.applyBrushStyleFromString(strokePaint, draw_size, seq.text);
                // A stroke with one recorded point has a path holding only a moveTo, which has no
                // segment to stroke, so it is drawn as a round dot instead.
                if (seq.pathPoints.size() > 1) {
                    c.drawPath(seq.path, strokePaint);
                } else {
                    c.drawPoint(seq.pathPoints.get(0).x * scale, seq.pathPoints.get(0).y * scale, strokePaint);
                }
                break;
            case "text":
                if (seq.text != null) {
                    textPaint.setTextSize(draw_size);
                    textPaint.setColor(Color.parseColor(seq.color));
                    // The shared textPaint is reconfigured for every text element, because
                    // applyTextStyle and earlier draws leave their own size, colour and typeface
                    // on it.
                    if (seq.attributes.contains(tagNames.getTagIndex("bold"))
                            && seq.attributes.contains(tagNames.getTagIndex("italic"))) {
                        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                    } else if (seq.attributes.contains(tagNames.getTagIndex("bold"))) {
                        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    } else if (seq.attributes.contains(tagNames.getTagIndex("italic"))) {
                        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                    } else {
                        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    }

                    // Each line is placed one text size lower than the previous one. With size 20
                    // and scale 2, lines go at baselines y, y+40 and y+80.
                    for (int i = 0; i < seq.lines.length; i++) {
                        c.drawText(seq.lines[i], seq.pathPoints.get(0).x * scale, seq.pathPoints.get(0).y * scale + (draw_size * i), textPaint);
                    }
                }
                break;
            case "image":
                if (seq.text != null) {
                    try {
                        // Only common images are loaded and drawn here. The sequence's resource
                        // name is looked up in resourceGroups, and the first item of that group
                        // names the file.
                        if (seq.common) {
                            ArtDocument.Group grp = resourceGroups.get(seq.text);
                            ArtDocument.Group.Item item = grp.items.get(0);
                            // Decodes when the file is not cached or when its cached bitmap has
                            // been recycled.
                            if (!bitmapCache.containsKey(item.value)
                                    || bitmapCache.containsKey(item.value)
                                    && bitmapCache.get(item.value).isRecycled()) {
                                BitmapFactory.decodeStream(openResource(resRoot, "art/image/" + item.value, true), null, boundsOptions);
                                // A second stream is opened because the bounds pass above has
                                // already read the first one.
                                bitmapCache.put(item.value, BitmapFactory.decodeStream(openResource(resRoot, "art/image/" + item.value, true), null, imageOptions));
                            }
                            // In modified mode the scaled image is rebuilt only when the key,
                            // angle, target size or flip differs from the values stored after the
                            // previous rebuild. Unchanged frames reuse seq.image.
                            if (doc.modified) {
                                if (lastImageKey == null || !lastImageKey.equals(item.value)) {
                                    keyChanged = true;
                                    lastImageKey = item.value;
                                }
                                // A changed angle or resource key forces the bitmap to be
                                // regenerated.
                                if (lastRotation != seq.angle) {
                                    angleChanged = true;
                                    lastRotation = seq.angle;
                                }
                                // This also fires on the first edited draw, when lastTranslate
                                // does not exist yet.
                                if (lastTranslate == null
                                        || (lastTranslate != null
                                        && (lastTranslate.x != seq.width
                                        || lastTranslate.y != seq.height))) {
                                    sizeChanged = true;
                                    if (lastTranslate == null) {
                                        lastTranslate = new PointF();
                                    }
                                    lastTranslate.x = seq.width;
                                    lastTranslate.y = seq.height;
                                }
                                if (lastFlipX != seq.flipH) {
                                    flipped_x = true;
                                }
                                if (lastFlipY != seq.flipV) {
                                    flipped_y = true;
                                }
                                // Scale factors map the source pixels to width*scale by
                                // height*scale pixels. For example, a 200 px wide bitmap with
                                // width 50 and scale 2 gives 100/200 = 0.5, and flipping negates
                                // the factor. After preRotate the matrix rotates first and then
                                // scales. The output bitmap is the bounding box of the result. Its
                                // pixel size goes into skewX/skewY and its unit size into
                                // scaleX/scaleY, and the first point is set so that the box stays
                                // centred on anchor.
                                if (sizeChanged || angleChanged
                                        || keyChanged || flipped_x || flipped_y) {
                                    lastFlipX = seq.flipH;
                                    lastFlipY = seq.flipV;
                                    Bitmap src = bitmapCache.get(item.value);
                                    int bitmap_width = src.getWidth();
                                    int bitmap_height = src.getHeight();
                                    float scale_width = 1.0f, scale_height = 1.0f;
                                    if (lastTranslate.x != 0) {
                                        scale_width = (lastTranslate.x * scale) / bitmap_width;
                                    }
                                    if (lastTranslate.y != 0) {
                                        scale_height = (lastTranslate.y * scale) / bitmap_height;
                                    }
                                    if (seq.flipH) {
                                        scale_width = -scale_width;
                                    }
                                    if (seq.flipV) {
                                        scale_height = -scale_height;
                                    }
                                    matrix.postScale(scale_width, scale_height);
                                    matrix.preRotate(lastRotation);
                                    seq.image = Bitmap.createBitmap(src, 0, 0,
                                            bitmap_width, bitmap_height,
                                            matrix, true);
                                    seq.skewX = seq.image.getWidth();
                                    seq.skewY = seq.image.getHeight();
                                    seq.scaleX = seq.skewX / scale;
                                    seq.scaleY = seq.skewY / scale;
                                    // Keeps the centre fixed while the bounding box changes. With
                                    // anchor (100,100) and a result of 60 by 40 units, the
                                    // top-left becomes (70,80).
                                    seq.pathPoints.get(0).x = seq.anchor.x - (seq.scaleX / 2);
                                    seq.pathPoints.get(0).y = seq.anchor.y - (seq.scaleY / 2);
                                    matrix.reset();
                                }
                                // The pixel position is recomputed only when the first point has
                                // moved since the last edited draw.
                                if (lastPosition == null
                                        || scaledPosition == null
                                        || (lastPosition != null
                                        && (lastPosition.x != seq.pathPoints.get(0).x
                                        || lastPosition.y != seq.pathPoints.get(0).y))) {
                                    if (lastPosition == null) {
                                        lastPosition = new PointF();
                                    }
                                    if (scaledPosition == null) {
                                        scaledPosition = new PointF();
                                    }
                                    lastPosition.x = seq.pathPoints.get(0).x;
                                    lastPosition.y = seq.pathPoints.get(0).y;
                                    scaledPosition.x = lastPosition.x * scale;
                                    scaledPosition.y = lastPosition.y * scale;
                                }
                                if (seq.image != null) {
                                    bitmapPaint.setAlpha(seq.alpha);
                                    c.drawBitmap(seq.image, scaledPosition.x,
                                            scaledPosition.y, bitmapPaint);
                                }
                            } else {
                                // Outside edit mode the transformed bitmap is built once, the
                                // first time seq.image is null, using the sequence's own matrix.
                                // updateCenter first sets anchor from the current top-left and the
                                // new half size. The two lines after it then give back that same
                                // top-left, so the corner stays put and anchor moves to the new
                                // centre.
                                if (seq.image == null) {
                                    Bitmap src = bitmapCache.get(item.value);
                                    int bitmap_width = src.getWidth();
                                    int bitmap_height = src.getHeight();
                                    float scale_width = 1.0f, scale_height = 1.0f;
                                    if (seq.width != 0) {
                                        scale_width = (seq.width * scale) / bitmap_width;
                                    }
                                    if (seq.height != 0) {
                                        scale_height = (seq.height * scale) / bitmap_height;
                                    }
                                    if (seq.flipH) {
                                        scale_width = -scale_width;
                                    }
                                    if (seq.flipV) {
                                        scale_height = -scale_height;
                                    }
                                    seq.matrix.postScale(scale_width, scale_height);
                                    seq.matrix.preRotate(seq.angle);
                                    seq.image = Bitmap.createBitmap(src, 0, 0,
                                            bitmap_width, bitmap_height,
                                            seq.matrix, true);
                                    seq.matrix.reset();
                                    seq.skewX = seq.image.getWidth();
                                    seq.skewY = seq.image.getHeight();
                                    seq.scaleX = seq.skewX / scale;
                                    seq.scaleY = seq.skewY / scale;
                                    updateCenter(seq);
                                    seq.pathPoints.get(0).x = seq.anchor.x - (seq.scaleX / 2);
                                    seq.pathPoints.get(0).y = seq.anchor.y - (seq.scaleY / 2);
                                }
                                if (seq.image != null) {
                                    bitmapPaint.setAlpha(seq.alpha);
                                    c.drawBitmap(seq.image, seq.pathPoints.get(0).x * scale,
                                            seq.pathPoints.get(0).y * scale, bitmapPaint);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs after the image branch so that the frame uses the skewX/skewY just
                    // derived from the regenerated bitmap.
                    clampBounds(doc, seq);
                }
                break;
            // A shape's text is a numeric code that Byte.parseByte reads. A non-numeric code
            // throws, and the exception is caught below. The outline is an oval in document units,
            // scaled to pixels by the matrix and drawn with linePaint.
            case "shape":
                if (seq.text != null) {
                    try {
                        if (doc.modified) {
                            if (lastImageKey == null || !lastImageKey.equals(seq.text)) {
                                keyChanged = true;
                                lastImageKey = seq.text;
                            }
                            if (lastRotation != seq.angle) {
                                angleChanged = true;
                                lastRotation = seq.angle;
                            }
                            if (lastTranslate == null
                                    || (lastTranslate != null
                                    && (lastTranslate.x != seq.width
                                    || lastTranslate.y != seq.height))) {
                                sizeChanged = true;
                                if (lastTranslate == null) {
                                    lastTranslate = new PointF();
                                }
                                lastTranslate.x = seq.width;
                                lastTranslate.y = seq.height;
                            }
                            if (lastFlipX != seq.flipH) {
                                flipped_x = true;
                            }
                            if (lastFlipY != seq.flipV) {
                                flipped_y = true;
                            }
                            // Rebuilds the outline only on a change. Each of codes 0 to 2 adds an
                            // oval in the box from anchor spanning scaleX by scaleY. Any other
                            // code leaves the path empty.
                            if (sizeChanged || angleChanged
                                    || keyChanged || flipped_x || flipped_y) {
                                lastFlipX = seq.flipH;
                                lastFlipY = seq.flipV;
                                seq.path.reset();
                                float bitmapWidth = seq.scaleX;
                                float bitmapHeight = seq.scaleY;
                                byte shape = Byte.parseByte(seq.text);
                                float scale_width = 1.0f, scale_height = 1.0f;
                                switch (shape) {
                                    case 0:
                                        seq.path.addOval(new RectF(seq.anchor.x, seq.anchor.y, (seq.anchor.x + seq.scaleX), (seq.anchor.y + seq.scaleY)), Path.Direction.CW);
                                        break;
                                    case 1:
                                        seq.path.addOval(new RectF(seq.anchor.x, seq.anchor.y, (seq.anchor.x + seq.scaleX), (seq.anchor.y + seq.scaleY)), Path.Direction.CW);
                                        break;
                                    case 2:
                                        seq.path.addOval(new RectF(seq.anchor.x, seq.anchor.y, (seq.anchor.x + seq.scaleX), (seq.anchor.y + seq.scaleY)), Path.Direction.CW);
                                        break;
                                }
                                // Scaling is about the canvas origin, so the oval's position is
                                // scaled too. With anchor (50,50), scaleX 20, width 20 and scale
                                // 2, the factor is 2 and the oval spans x 100 to 140 px.
                                if (lastTranslate.x != 0) {
                                    scale_width = (lastTranslate.x * scale) / bitmapWidth;
                                }
                                if (lastTranslate.y != 0) {
                                    scale_height = (lastTranslate.y * scale) / bitmapHeight;
                                }
                                if (seq.flipH) {
                                    scale_width = -scale_width;
                                }
                                if (seq.flipV) {
                                    scale_height = -scale_height;
                                }
                                matrix.postScale(scale_width, scale_height);
                                matrix.preRotate(lastRotation);
                                seq.path.transform(matrix);
                                // Writes the transformed bounds straight into clipBounds, so
                                // clipBounds must already exist. skewX/skewY then hold the pixel
                                // extent and scaleX/scaleY the unit extent.
                                seq.path.computeBounds(seq.clipBounds, true);
                                seq.skewX = seq.clipBounds.width();
                                seq.skewY = seq.clipBounds.height();
                                seq.scaleX = seq.skewX / scale;
                                seq.scaleY = seq.skewY / scale;
                                seq.pathPoints.get(0).x = seq.anchor.x - (seq.scaleX / 2);
                                seq.pathPoints.get(0).y = seq.anchor.y - (seq.scaleY / 2);
                                matrix.reset();
                            }
                            if (lastPosition == null
                                    || scaledPosition == null
                                    || (lastPosition != null
                                    && (lastPosition.x != seq.pathPoints.get(0).x
                                    || lastPosition.y != seq.pathPoints.get(0).y))) {
                                if (lastPosition == null) {
                                    lastPosition = new PointF();
                                }
                                if (scaledPosition == null) {
                                    scaledPosition = new PointF();
                                }
                                lastPosition.x = seq.pathPoints.get(0).x;
                                lastPosition.y = seq.pathPoints.get(0).y;
                                scaledPosition.x = lastPosition.x * scale;
                                scaledPosition.y = lastPosition.y * scale;
                            }
                            c.drawPath(seq.path, linePaint);
                        } else {
                            // Outside edit mode the outline is rebuilt on every draw from the
                            // current scaleX/scaleY, using the sequence's own matrix. updateCenter
                            // then keeps the top-left and moves anchor to the new centre, as in
                            // the image branch.
                            seq.path.reset();
                            float bitmapWidth = seq.scaleX;
                            float bitmapHeight = seq.scaleY;
                            byte shape = Byte.parseByte(seq.text);
                            float scale_width = 1.0f, scale_height = 1.0f;
                            switch (shape) {
                                case 0:
                                    seq.path.addOval(new RectF(seq.anchor.x, seq.anchor.y, (seq.anchor.x + seq.scaleX), (seq.anchor.y + seq.scaleY)), Path.Direction.CW);
                                    break;
                                case 1:
                                    seq.path.addOval(new RectF(seq.anchor.x, seq.anchor.y, (seq.anchor.x + seq.scaleX), (seq.anchor.y + seq.scaleY)), Path.Direction.CW);
                                    break;
                                case 2:
                                    seq.path.addOval(new RectF(seq.anchor.x, seq.anchor.y, (seq.anchor.x + seq.scaleX), (seq.anchor.y + seq.scaleY)), Path.Direction.CW);
                                    break;
                            }
                            if (seq.width != 0) {
                                scale_width = (seq.width * scale) / bitmapWidth;
                            }
                            if (seq.height != 0) {
                                scale_height = (seq.height * scale) / bitmapHeight;
                            }
                            if (seq.flipH) {
                                scale_width = -scale_width;
                            }
                            if (seq.flipV) {
                                scale_height = -scale_height;
                            }
                            seq.matrix.postScale(scale_width, scale_height);
                            seq.matrix.preRotate(seq.angle);
                            seq.path.transform(seq.matrix);
                            seq.matrix.reset();
                            seq.path.computeBounds(seq.clipBounds, true);
                            seq.skewX = seq.clipBounds.width();
                            seq.skewY = seq.clipBounds.height();
                            seq.scaleX = seq.skewX / scale;
                            seq.scaleY = seq.skewY / scale;
                            updateCenter(seq);
                            seq.pathPoints.get(0).x = seq.anchor.x - (seq.scaleX / 2);
                            seq.pathPoints.get(0).y = seq.anchor.y - (seq.scaleY / 2);
                            c.drawPath(seq.path, linePaint);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    clampBounds(doc, seq);
                }
                break;
            default:
                break;
        }
        // Every sequence drawn in modified mode gets a black frame with a white dashed frame over
        // it.
        if (doc.modified) {
            // selection frame with an animated dash pattern
            c.drawRect(seq.clipBounds, outlinePaint);
            // The compound assignment truncates to int. With scale 2 the phase steps 0, 2, ... 24
            // and then wraps to 0 once it passes one dash advance. With scale 1.5 the steps are 1,
            // 2, 3, and so on.
            dashOffset += 1 * scale;
            if (dashOffset > 3 * 4 * scale) {
                dashOffset = 0;
            }
            // A new effect is built on every draw because a PathDashPathEffect fixes its phase
            // when it is created.
            selectionPaint.setPathEffect(new PathDashPathEffect(dashPath, dashAdvance, dashOffset, dashStyle));
            c.drawRect(seq.clipBounds, selectionPaint);
        }
    }

    /**
     * Sets the first point to the top-left returned by GeometryUtils.computeOrigin for the given
     * position code, origin and size in document units. It then sets anchor from that corner: half
     * the width across, and half the height down for most types. For text the y offset is half of
     * what is left after subtracting the glyph height, because the first point is a baseline. It
     * needs scaleX, scaleY, skewX, skewY and, for text, bounds to be set beforehand.
     */
    private void placeElement(ArtDocument.Sequence seq, int position, float originX, float originY) {
        GeometryUtils.Point2 pt = GeometryUtils.computeOrigin(position, originX, originY, seq.skewX / scale, seq.skewY / scale);
        if (seq.pathPoints.size() > 0) {
            seq.pathPoints.get(0).x = pt.coordX;
            seq.pathPoints.get(0).y = pt.coordY;
        } else {
            seq.pathPoints.add(new PointF(pt.coordX, pt.coordY));
        }
        String tagName = ArtTagNames.getInstance().getTagName(seq.type);
        float anchorX = seq.scaleX / 2;
        float anchorY = 0;
        switch (tagName) {
            case "text":
                anchorY = (seq.scaleY - ((seq.bounds.height()) / scale)) / 2;
                break;
            case "shape":
                anchorY = seq.scaleY / 2;
                break;
            case "image":
                anchorY = seq.scaleY / 2;
                break;
            case "line":
                anchorY = seq.scaleY / 2;
                break;
            default:
                anchorY = seq.scaleY / 2;
                break;
        }
        seq.anchor.x = pt.coordX + anchorX;
        seq.anchor.y = pt.coordY + anchorY;
    }

    /**
     * Adds the average of the two offset components from GeometryUtils.computeOffset to the angle,
     * then normalises the sum through GeometryUtils.normalizeAngle. The flip flags are passed
     * along so that the offset is computed with the element's mirroring.
     */
    public void rotateElement(ArtDocument doc, ArtDocument.Sequence sel, float downX,
                              float downY, float moveX, float moveY) {
        if (doc != null && sel != null) {
            GeometryUtils.Point2 offset = GeometryUtils.computeOffset(downX, downY, sel.anchor.x,
                    sel.anchor.y, moveX, moveY, sel.flipH, sel.flipV);
            sel.angle = GeometryUtils.normalizeAngle(sel.angle + (offset.coordX + offset.coordY) / 2);
        }
    }

    /**
     * Keeps a single selection. The list is cleared first, so the result is true only when the
     * sequence belongs to the document, and a foreign sequence leaves nothing selected.
     */
    public boolean selectElement(ArtDocument doc, ArtDocument.Sequence sequence) {
        boolean result = false;
        if(doc != null && sequence != null) {
            doc.elements.clear();
            if (doc.sequences.contains(sequence) && !doc.elements.contains(sequence)) {
                result = doc.elements.add(sequence);
            }
        }
        return result;
    }

    /**
     * Makes a supplied bitmap the background of the first layer. Clearing hidden makes the next
     * drawBackground process the layer again. When internal is true, common is set and contents is
     * null, so drawBackground loads nothing and simply draws this thumbnail.
     */
    public void setBackgroundBitmap(ArtDocument doc, Bitmap bitmap, boolean internal) {
        if (doc != null && bitmap != null) {
            List<String> codes = doc.getLayerCodes();
            if (codes != null && !codes.isEmpty()) {
                ArtTagNames tagNames = ArtTagNames.getInstance();
                ArtDocument.Layer layer = doc.getLayer(codes.get(0));
                layer.hidden = false;
                layer.thumbnail = bitmap;
                layer.contents = null;
                layer.type = tagNames.getTagIndex("background");
                layer.contentType = tagNames.getTagIndex("file");
                layer.common = internal;
            }
        }
    }

    /**
     * Points the first layer at a file. The thumbnail is dropped, so the next drawBackground
     * decodes it from the bundled wallpaper registry (internal true) or from res/<title>/
     * (internal false).
     */
    public void setBackgroundFile(ArtDocument document, String filename, boolean internal) {
        if (document != null && filename != null) {
            List<String> layerCodes = document.getLayerCodes();
            if (layerCodes != null && !layerCodes.isEmpty()) {
                ArtTagNames tagNames = ArtTagNames.getInstance();
                ArtDocument.Layer layer = document.getLayer(layerCodes.get(0));
                layer.hidden = false;
                layer.thumbnail = null;
                layer.contents = filename;
                layer.type = tagNames.getTagIndex("background");
                layer.contentType = tagNames.getTagIndex("file");
                layer.common = internal;
            }
        }
    }

    /**
     * Applied through bitmapPaint when the background thumbnail is drawn, so the value follows
     * Paint alpha, 0 to 255.
     */
    public void setBackgroundAlpha(ArtDocument doc, int alpha) {
        if (doc != null) {
            List<String> codes = doc.getLayerCodes();
            if (codes != null && !codes.isEmpty()) {
                ArtDocument.Layer layer = doc.getLayer(codes.get(0));
                layer.contentAlpha = alpha;
            }
        }
    }

    /**
     * drawBackground passes this string to Color.parseColor on every draw, so it must be a colour
     * that method accepts.
     */
    public void setBackgroundColor(ArtDocument doc, String color) {
        if (doc != null && color != null) {
            List<String> codes = doc.getLayerCodes();
            if (codes.size() > 0) {
                ArtDocument.Layer layer = doc.getLayer(codes.get(0));
                layer.color = color;
            }
        }
    }

    /**
     * Replaces the map reference that loadImageSize and drawElement read.
     */
    public void setResourceGroups(HashMap<String, ArtDocument.Group> groups) {
        this.resourceGroups = groups;
    }

    public void setDrawListener(DrawListener listener) {
        this.drawListener = listener;
    }

    public void setResourceOpener(ResourceOpener opener) {
        this.resourceOpener = opener;
    }

    /**
     * Moves the replay focus and saves the previous one in lastSequenceIndex for rebuildPath. Both
     * are clamped to the points list. With 5 points, an index of 9 becomes 4 and an index of -2
     * becomes 0. With no points both become -1, because the size check is made first.
     */
    public void setCurrentIndex(ArtDocument doc, int index) {
        if (doc != null) {
            doc.lastSequenceIndex = doc.focusIndex;
            doc.focusIndex = index;
            if (doc.points.size() <= doc.focusIndex) {
                doc.focusIndex = (doc.points.size() - 1);
            } else if (doc.focusIndex < 0) {
                doc.focusIndex = 0;
            }
            if (doc.points.size() <= doc.lastSequenceIndex) {
                doc.lastSequenceIndex = (doc.points.size() - 1);
            } else if (doc.lastSequenceIndex < 0) {
                doc.lastSequenceIndex = 0;
            }
        }
    }

    /**
     * Resizes against the size recorded by beginDrag, so beginDrag must run first. A drag that
     * starts at or left of the anchor negates moveX, and one at or above it negates moveY. The new
     * size goes through GeometryUtils.clampToBounds with a minimum of 12 and a maximum of 0.75 of
     * the page's shorter side. An 800 by 600 page allows up to 450.
     */
    public void resizeElement(ArtDocument doc, ArtDocument.Sequence seq, float moveX,
                            float moveY, boolean flipAxis) {
        if (doc != null && seq != null) {
            float deltaX = touchPoint.x <= seq.anchor.x ? -moveX : moveX;
            float deltaY = touchPoint.y <= seq.anchor.y ? -moveY : moveY;
            int core = doc.width > doc.height ? doc.height : doc.width;
            float maxExtent = 0.75f * core;
            GeometryUtils.Point2 next = GeometryUtils.clampToBounds(seq.width, seq.height, seq.originX, seq.originY,
                    deltaX, deltaY, 12f, 12f, maxExtent, maxExtent, flipAxis);
            seq.width = next.coordX;
            seq.height = next.coordY;
        }
    }

    /**
     * Captures the state that resizeElement builds on: the centre, the touch point and the
     * starting size with both aspect ratios. A zero width or height makes a ratio infinite or NaN
     * under float division.
     */
    public void beginDrag(ArtDocument.Sequence seq, float startX, float startY) {
        if (seq != null) {
            updateCenter(seq);
            touchPoint.x = startX;
            touchPoint.y = startY;
            seq.originX = seq.width;
            seq.originY = seq.height;
            seq.heightRatio = seq.originY / seq.originX;
            seq.widthRatio = seq.originX / seq.originY;
        }
    }

    /**
     * Appends a new text element to the first layer. Note that the size argument is passed to
     * placeElement as its position code, while sizeClass becomes the font size. Hidden sequences
     * are trimmed first so that the new element follows the visible ones. Styling must come before
     * placement because placement reads the measured size. Throws if the document has no layer
     * codes.
     */
    public ArtDocument.Sequence addText(ArtDocument doc, String content, int size,
                                        float x, float y, int sizeClass, String hex,
                                        boolean allowBold, boolean allowItalic) {
        ArtDocument.Sequence result = null;
        if (doc != null) {
            trimHidden(doc);
            ArtTagNames tagNames = ArtTagNames.getInstance();
            result = new ArtDocument.Sequence();
            result.layer = doc.getLayerCodes().get(0);
            result.type = tagNames.getTagIndex("text");
            result.contentType = tagNames.getTagIndex("inline");
            applyTextStyle(result, content, sizeClass, hex, allowBold, allowItalic);
            placeElement(result, size, x, y);
            doc.sequences.add(result);
            // Records a replay point for the element's only point. For a document that already has
            // 3 sequences, the reference is (3, 0).
            doc.points.add(new ArtDocument.PointRef(doc.sequences.size() - 1,
                    result.pathPoints.size() - 1));
            if (result.firstPointIndex < 0) {
                result.firstPointIndex = doc.points.size() - 1;
            }
            // Text gets its frame here and not through an image build. updateCenter then replaces
            // the anchor that placeElement set, using its own text offset.
            clampBounds(doc, result);
            updateCenter(result);
        }
        return result;
    }

    /**
     * Sets content, colour, size and bold/italic on a sequence, then measures the text with the
     * shared textPaint. Width is the widest line. Height is the first line's glyph height plus one
     * text size for each further line. For example, with 3 lines, pt 20, scale 2 and a first-line
     * height of 30 px, the height is 30 + 80 = 110 px, which stores scaleY = 55 units. The size
     * fields are reset to these measured values, which also drops any earlier resize.
     */
    public void applyTextStyle(ArtDocument.Sequence sequence, String copy, int pt,
                               String color, boolean bold, boolean italic) {
        ArtTagNames tagNames = ArtTagNames.getInstance();
        sequence.text = copy;
        sequence.color = color;
        sequence.size = pt;
        String tagName = tagNames.getTagName(sequence.type);
        switch (tagName) {
            case "text":
                // Only text elements are split into lines. The measuring loop below iterates lines
                // for every type.
                sequence.lines = sequence.text.split(ArtConstants.lineSeparator);
                break;
            default:
                break;
        }
        // The attribute is added only when it is absent, so it never appears twice. It is removed
        // by its position in the list.
        if (bold) {
            if (!sequence.attributes.contains(tagNames.getTagIndex("bold"))) {
                sequence.attributes.add(tagNames.getTagIndex("bold"));
            }
        } else {
            if (sequence.attributes.contains(tagNames.getTagIndex("bold"))) {
                sequence.attributes.remove(sequence.attributes.indexOf(tagNames.getTagIndex("bold")));
            }
        }
        if (italic) {
            if (!sequence.attributes.contains(tagNames.getTagIndex("italic"))) {
                sequence.attributes.add(tagNames.getTagIndex("italic"));
            }
        } else {
            if (sequence.attributes.contains(tagNames.getTagIndex("italic"))) {
                sequence.attributes.remove(sequence.attributes.indexOf(tagNames.getTagIndex("italic")));
            }
        }
        textPaint.setTextSize(sequence.size * scale);
        if (sequence.attributes.contains(tagNames.getTagIndex("bold"))
                && sequence.attributes.contains(tagNames.getTagIndex("italic"))) {
            textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        } else if (sequence.attributes.contains(tagNames.getTagIndex("bold"))) {
            textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else if (sequence.attributes.contains(tagNames.getTagIndex("italic"))) {
            textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        } else {
            textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        Rect largest = null;
        Rect current = new Rect();
        for (String line : sequence.lines) {
            if (largest == null) {
                largest = new Rect();
                textPaint.getTextBounds(line, 0, line.length(), largest);
                // bounds keeps the first line's box relative to its baseline. clampBounds,
                // nudgeElement, placeElement and updateCenter use its height to move between
                // baseline and top.
                sequence.bounds.set(largest);
            } else {
                textPaint.getTextBounds(line, 0, line.length(), current);
                if (current.width() > largest.width()) {
                    largest.right = largest.left + current.width();
                }
            }
        }
        // largest stays null only when lines is empty, and then the size fields keep their
        // previous values.
        if (largest != null) {
            largest.bottom += pt * scale * (sequence.lines.length - 1);
            sequence.originalWidth = largest.width() / scale;
            sequence.originalHeight = largest.height() / scale;
            sequence.width = sequence.originalWidth;
            sequence.height = sequence.originalHeight;
            sequence.scaleX = sequence.width;
            sequence.scaleY = sequence.height;
            sequence.skewX = largest.width();
            sequence.skewY = largest.height();
        }
    }

    /**
     * Restyles an existing text element, then recomputes its frame and centre from the new
     * measurement, keeping its top-left point.
     */
    public void updateText(ArtDocument doc, ArtDocument.Sequence seq, String text,
                           int size, String color, boolean bold, boolean italic) {
        if (doc != null && seq != null) {
            applyTextStyle(seq, text, size, color, bold, italic);
            clampBounds(doc, seq);
            updateCenter(seq);
        }
    }

    /**
     * offset counts the sequences hidden from the end of the list. This shows one hidden sequence
     * again (redo).
     */
    public void redoPage(ArtDocument doc) {
        if (doc != null && doc.offset > 0) {
            doc.offset--;
        }
    }

    /**
     * Sets anchor from the top-left point: half the width across, and for most types half the
     * height down. For text the y offset is (scaleY - 2 * glyph height in units) / 2. With scaleY
     * 55, a 30 px glyph height and scale 2, that gives (55 - 30) / 2 = 12.5 units below the
     * baseline. pathPoints must not be empty.
     */
    public void updateCenter(ArtDocument.Sequence seq) {
        if (seq != null) {
            String tagName = ArtTagNames.getInstance().getTagName(seq.type);
            float anchorX = seq.scaleX / 2;
            float anchorY = 0;
            switch (tagName) {
                case "text":
                    anchorY = (seq.scaleY - (seq.bounds.height() / scale * 2)) / 2;
                    break;
                default:
                    anchorY = seq.scaleY / 2;
                    break;
            }
            seq.anchor.x = seq.pathPoints.get(0).x + anchorX;
            seq.anchor.y = seq.pathPoints.get(0).y + anchorY;
        }
    }

    /**
     * Recycles each element's own bitmap before dropping the sequences, and empties points, the
     * selection and the undo offset. The renderer's bitmapCache and last* fields are not touched.
     */
    public void clearPage(ArtDocument doc) {
        if (doc != null) {
            for (ArtDocument.Sequence seq : doc.sequences) {
                if (seq.image != null) {
                    if (!seq.image.isRecycled()) {
                        seq.image.recycle();
                    }
                    seq.image = null;
                }
            }
            doc.sequences.clear();
            doc.points.clear();
            doc.elements.clear();
            doc.offset = 0;
        }
    }

    /**
     * Drops the first layer's file and bitmap. With common set and contents null, drawBackground
     * draws only the layer colour.
     */
    public void clearBackground(ArtDocument doc) {
        if (doc != null && doc.getLayerCodes().size() > 0) {
            ArtDocument.Layer layer = doc.getLayer(doc.getLayerCodes().get(0));
            layer.contents = null;
            layer.thumbnail = null;
            layer.common = true;
        }
    }

    /**
     * Removes, for good, the sequences that undo has hidden, so that a new element cannot be
     * redone over. doc must not be null.
     */
    public void trimHidden(ArtDocument doc) {
        while (doc.offset > 0) {
            doc.sequences.remove(doc.sequences.size() - 1);
            doc.offset--;
        }
    }

    /**
     * Draws the background and every sequence, including those hidden by undo, then calls
     * onPostDraw.
     */
    public Canvas drawPage(Canvas c, ArtDocument doc, String resRoot) {
        if (doc != null) {
            drawBackground(c, doc, resRoot);

            for (int i = 0; i < doc.sequences.size(); i++) {
                if (doc.sequences.size() > 0 && i >= 0 && i < doc.sequences.size()) {
                    drawElement(c, doc, doc.sequences.get(i), resRoot);
                }
            }
        }
        if (drawListener != null) {
            drawListener.onPostDraw(c, null, doc, resRoot);
        }
        return c;
    }

    /**
     * Paints the first layer: first its colour, then its bitmap. While hidden is false, the bitmap
     * is loaded and scaled to the canvas. After that hidden is set to true, so later frames only
     * redraw the stored thumbnail. The thumbnail is centred horizontally and aligned to the bottom
     * edge. A 2880 px wide thumbnail on a 1080 px canvas is drawn at left -900.
     */
    public void drawBackground(Canvas c, ArtDocument doc, String resRoot) {
        List<String> codes = doc.getLayerCodes();
        if (codes != null && !codes.isEmpty()) {
            ArtTagNames tagNames = ArtTagNames.getInstance();
            ArtDocument.Layer layer = doc.getLayer(codes.get(0));

            c.drawColor(Color.parseColor(layer.color));

            // Negative type codes are replaced with the "background" and "file" tags.
            if (layer.type < 0) {
                layer.type = tagNames.getTagIndex("background");
            }
            if (layer.contentType < 0) {
                layer.contentType = tagNames.getTagIndex("file");
            }

            int cw = c.getWidth();
            int ch = c.getHeight();
            if (!layer.hidden) {
                if (layer.common) {
                    if (layer.contents != null) {
                        layer.thumbnail = null;
                        try {
                            ArtAssetRegistry artAssets = ArtAssetRegistry.getInstance(context);
                            ArtDocument.Group group = artAssets.entries.get(layer.contents);
                            ArtDocument.Group.Item item = group.items.get(0);

                            BitmapFactory.decodeStream(openResource(resRoot, "art/wallpaper/" + item.value, true), null, boundsOptions);

                            int bw = boundsOptions.outWidth;
                            int bh = boundsOptions.outHeight;
                            float sf = 1.0f;
                            // The sample factor compares the image's short side with the matching
                            // canvas side. A 4000 by 3000 image on a canvas 1000 px high gives 3,
                            // which decodes at roughly a third of the size. A factor below 1 keeps
                            // full size.
                            if (bw > bh) {
                                sf = bh / (float) ch;
                            } else {
                                sf = bw / (float) cw;
                            }

                            wallpaperOptions.inSampleSize = (sf >= 1.0f) ? (int) sf : 1;
                            layer.thumbnail = BitmapFactory.decodeStream(openResource(resRoot, "art/wallpaper/" + item.value, true), null, wallpaperOptions);
                            float scale = 1.0f;
                            // Landscape images are scaled to the canvas height and others to the
                            // canvas width. For example, 1500 by 1000 on a canvas 1920 px high
                            // scales by 1.92 to 2880 by 1920.
                            if (layer.thumbnail.getWidth() > layer.thumbnail.getHeight()) {
                                scale = ch / (float) layer.thumbnail.getHeight();
                            } else {
                                scale = cw / (float) layer.thumbnail.getWidth();
                            }

                            layer.thumbnail = Bitmap.createScaledBitmap(layer.thumbnail, (int) (layer.thumbnail.getWidth() * scale), (int) (layer.thumbnail.getHeight() * scale), true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Set back after the decode so that the document-file path below, which
                        // uses the same options, decodes at full size.
                        wallpaperOptions.inSampleSize = 1;
                    }
                } else {
                    // Document files are decoded only when no usable thumbnail exists. A bitmap
                    // supplied through setBackgroundBitmap is kept and only rescaled.
                    if (layer.thumbnail == null || (layer.thumbnail != null && layer.thumbnail.isRecycled())) {
                        layer.thumbnail = null;
                        try {
                            BitmapFactory.decodeStream(openResource(resRoot, "res/" + doc.title + "/" + layer.contents, false), null, boundsOptions);
                            layer.thumbnail = BitmapFactory.decodeStream(openResource(resRoot, "res/" + doc.title + "/" + layer.contents, false), null, wallpaperOptions);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (layer.thumbnail != null && !layer.thumbnail.isRecycled()) {
                        try {
                            float scale = 1.0f;

                            if (layer.thumbnail.getWidth() > layer.thumbnail.getHeight()) {
                                scale = ch / (float) layer.thumbnail.getHeight();
                            } else {
                                scale = cw / (float) layer.thumbnail.getWidth();
                            }

                            layer.thumbnail = Bitmap.createScaledBitmap(layer.thumbnail, (int) (layer.thumbnail.getWidth() * scale), (int) (layer.thumbnail.getHeight() * scale), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Marks the layer as processed. The setBackground methods clear this flag to force
                // another load.
                layer.hidden = true;
            }
            if (layer.thumbnail != null && !layer.thumbnail.isRecycled()) {
                bitmapPaint.setAlpha(layer.contentAlpha);
                int left = (int) ((float) (cw - layer.thumbnail.getWidth()) / 2.0f);
                int top = (int) ((float) ch - layer.thumbnail.getHeight());
                c.drawBitmap(layer.thumbnail, left, top, bitmapPaint);
            }
        }
    }

    /**
     * Draws the background and only the sequences not hidden by undo. With 10 sequences and offset
     * 3, indices 0 to 6 are drawn. onPreDraw is then called after these are drawn.
     */
    public Canvas drawVisible(ArtDocument doc, Canvas c, String resRoot) {
        if (doc != null) {
            drawBackground(c, doc, resRoot);
            for (int i = 0; i < doc.sequences.size() - doc.offset; i++) {
                if (doc.sequences.size() > 0 && i >= 0 && i < doc.sequences.size()) {
                    drawElement(c, doc, doc.sequences.get(i), resRoot);
                }
            }
        }
        if (drawListener != null) {
            drawListener.onPreDraw(c, null, doc, resRoot);
        }
        return c;
    }

    /**
     * Replay view: draws every sequence up to and including the one that owns the focused point.
     * If points[focusIndex] refers to sequence 3, sequences 0 to 3 are drawn, in whatever path
     * state rebuildPath left them. Nothing but the background is drawn when there are no points or
     * the reference is out of range.
     */
    public Canvas drawUpToIndex(Canvas c, ArtDocument doc, String resRoot) {
        if (doc != null) {
            drawBackground(c, doc, resRoot);
            int focusIndex = (doc.points.size() <= doc.focusIndex) ? (doc.points.size() - 1) : doc.focusIndex;
            if (doc.points.size() > 0 && focusIndex >= 0 && focusIndex < doc.points.size()) {
                if (doc.sequences.size() > 0 && doc.points.get(focusIndex).sequenceIndex >= 0 && doc.points.get(focusIndex).sequenceIndex < doc.sequences.size()) {
                    int seqs = (doc.sequences.size() <= doc.points.get(focusIndex).sequenceIndex) ? (doc.sequences.size() - 1) : doc.points.get(focusIndex).sequenceIndex;

                    for (int j = 0; j <= seqs; j++) {
                        drawElement(c, doc, doc.sequences.get(j), resRoot);
                    }
                }
            }
        }
        if (drawListener != null) {
            drawListener.onPostDraw(c, null, doc, resRoot);
        }
        return c;
    }

    /**
     * Converts a pixel size to document units, rounded up, and stores it in doc.origin. With scale
     * 2, 1081 by 1920 px becomes 541 by 960.
     */
    public void setPageSize(ArtDocument doc, boolean fit, float width, float height) {
        int drawWidth = (int) Math.ceil(width / scale);
        int drawHeight = (int) Math.ceil(height / scale);
        doc.origin.set(drawWidth, drawHeight);
    }

    /**
     * Brings sequence paths in line with the replay focus. Moving forward appends segments for the
     * points passed since lastSequenceIndex, and a point with index 0 restarts its sequence's
     * path. Otherwise the focused sequence is rebuilt from its first point up to the focused one.
     * Segments use the same smoothing as addStroke, with the previous point as control and the
     * midpoint as end. With scale 1 and points (0,0), (10,0), (10,10) the result is moveTo(0,0),
     * quadTo(0,0,5,0), quadTo(10,0,10,5).
     */
    public void rebuildPath(ArtDocument doc) {
        if (doc != null) {
            if (doc.lastSequenceIndex < doc.focusIndex) {
                int size = doc.focusIndex - doc.lastSequenceIndex;

                // When the previous focus is above 0, the loop starts one past it, so the point
                // already in the path is not appended again. From 0, point 0 itself is replayed
                // too.
                for (int i = (doc.lastSequenceIndex > 0) ? 1 : 0; i <= size; i++) {
                    int focusIndex = (doc.points.size() <= (doc.lastSequenceIndex + i)) ? (doc.points.size() - 1) : (doc.lastSequenceIndex + i);

                    if (doc.points.size() > 0 && focusIndex >= 0 && focusIndex < doc.points.size()) {
                        ArtDocument.PointRef ref = doc.points.get(focusIndex);
                        ArtDocument.Sequence seq = doc.sequences.get(ref.sequenceIndex);
                        PointF p1 = seq.pathPoints.get(ref.pointIndex);
                        float x1 = p1.x * scale;
                        float y1 = p1.y * scale;
                        if (ref.pointIndex <= 0) {
                            seq.path.reset();
                            seq.path.moveTo(x1, y1);
                        } else {
                            float x0 = seq.pathPoints.get(ref.pointIndex - 1).x * scale;
                            float y0 = seq.pathPoints.get(ref.pointIndex - 1).y * scale;
                            seq.path.quadTo(x0, y0, (x1 + x0) / 2, (y1 + y0) / 2);
                        }
                    }
                }
            } else {
                // Stepping back or staying put cannot remove segments from a Path, so the focused
                // sequence is rebuilt from scratch.
                int focusIndex = (doc.points.size() <= doc.focusIndex) ? (doc.points.size() - 1) : doc.focusIndex;

                if (doc.points.size() > 0 && focusIndex >= 0 && focusIndex < doc.points.size()) {
                    ArtDocument.PointRef ref = doc.points.get(focusIndex);
                    ArtDocument.Sequence seq = doc.sequences.get(ref.sequenceIndex);
                    seq.path.reset();

                    for (int i = 0; i <= ref.pointIndex; i++) {
                        PointF p1 = seq.pathPoints.get(i);
                        float x1 = p1.x * scale;
                        float y1 = p1.y * scale;

                        if (i <= 0) {
                            seq.path.moveTo(x1, y1);
                        } else {
                            float x0 = seq.pathPoints.get(i - 1).x * scale;
                            float y0 = seq.pathPoints.get(i - 1).y * scale;
                            seq.path.quadTo(x0, y0, (x1 + x0) / 2, (y1 + y0) / 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * drawElement picks up a flip change through lastFlipX in modified mode. Outside it, a change
     * shows only once seq.image is rebuilt.
     */
    public void setFlipX(ArtDocument.Sequence sequence, boolean flip) {
        sequence.flipH = flip;
    }

    public void setFlipY(ArtDocument.Sequence sequence, boolean flip) {
        sequence.flipV = flip;
    }

    /**
     * Counts every sequence, including those hidden by undo.
     */
    public int getElementCount(ArtDocument doc) {
        return doc.sequences.size();
    }

    /**
     * Returns null when no ResourceOpener has been set.
     */
    public InputStream openResource(String path, String content, boolean asset) {
        return resourceOpener != null ? resourceOpener.open(path, content, asset) : null;
    }

    /**
     * Appends a new common image element to the first layer. Clearing lastImageKey makes the next
     * modified-mode draw rebuild the bitmap even if the same file was shown before. Only the size
     * is read here. The bitmap and clipBounds are created on the first draw.
     */
    public ArtDocument.Sequence addImage(ArtDocument doc, String filename, int size,
                                         float x, float y, String resRoot) {
        lastImageKey = null;
        ArtDocument.Sequence result = null;
        if (doc != null) {
            trimHidden(doc);
            ArtTagNames tagNames = ArtTagNames.getInstance();
            result = new ArtDocument.Sequence();
            result.layer = doc.getLayerCodes().get(0);
            result.type = tagNames.getTagIndex("image");
            result.contentType = tagNames.getTagIndex("resource");
            result.common = true;
            loadImageSize(result, filename, resRoot);
            placeElement(result, size, x, y);
            doc.sequences.add(result);
            doc.points.add(new ArtDocument.PointRef(doc.sequences.size() - 1,
                    result.pathPoints.size() - 1));
            if (result.firstPointIndex < 0) {
                result.firstPointIndex = doc.points.size() - 1;
            }
        }
        return result;
    }

    /**
     * Reads the resource's pixel size without decoding it, normalises it to the 480 dpi reference
     * and stores it as the element's size. For example, a 960 px wide file with densityDpi 320
     * gives refScale 1.5 and 640 px, which with scale 2 is a width of 320 units and skewX 640.
     * Only common sequences are measured, and failures are printed while the old size stays.
     */
    public void loadImageSize(ArtDocument.Sequence sequence, String filename, String resRoot) {
        sequence.text = filename;
        if (sequence.text != null && sequence.common) {
            try {
                ArtDocument.Group grp = resourceGroups.get(sequence.text);
                ArtDocument.Group.Item item = grp.items.get(0);
                BitmapFactory.decodeStream(openResource(resRoot, "art/image/" + item.value, true), null, boundsOptions);
                float bw = boundsOptions.outWidth / refScale;
                float bh = boundsOptions.outHeight / refScale;
                sequence.originalWidth = bw / scale;
                sequence.originalHeight = bh / scale;
                sequence.width = sequence.originalWidth;
                sequence.height = sequence.originalHeight;
                sequence.scaleX = sequence.width;
                sequence.scaleY = sequence.height;
                sequence.skewX = bw;
                sequence.skewY = bh;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lastImageKey = null;
    }

    /**
     * Swaps the resource name and size. drawElement decodes the new file on the next draw.
     */
    public void reloadImage(ArtDocument doc, ArtDocument.Sequence sequence, String filename,
                            String resRoot) {
        if (doc != null && sequence != null) {
            loadImageSize(sequence, filename, resRoot);
        }
    }

    /**
     * doc must not be null.
     */
    public boolean hasSelection(ArtDocument doc) {
        return !doc.elements.isEmpty();
    }

    /**
     * Records one stroke point. With newSequence set, a new line sequence is started at (x, y).
     * Otherwise the point is appended to the last sequence. Coordinates come in document units.
     * The path itself is built in pixels, so anchor is the centre of the path bounds in pixels.
     * Each call adds a replay point, even when the move is too small to keep.
     */
    public void addStroke(ArtDocument doc, boolean newSequence, float x, float y, int size,
                          String colour, byte imageKey, boolean common) {
        if (doc != null) {
            trimHidden(doc);
            float scaledX = x * scale;
            float scaledY = y * scale;
            RectF box = new RectF();
            ArtDocument.Sequence current = null;

            if (newSequence) {
                ArtTagNames tagNames = ArtTagNames.getInstance();
                current = new ArtDocument.Sequence();
                current.layer = doc.getLayerCodes().get(0);
                current.type = tagNames.getTagIndex("line");
                // The byte key is stored as text, and drawElement later turns it into a brush
                // style.
                current.text = Byte.toString(imageKey);
                current.contentType = tagNames.getTagIndex("resource");
                current.common = common;
                current.path.reset();
                current.path.moveTo(scaledX, scaledY);
                current.path.computeBounds(box, true);
                current.anchor.x = box.left + (box.width() / 2);
                current.anchor.y = box.top + (box.height() / 2);
                current.pathPoints.add(new PointF(x, y));
                current.color = colour;
                current.size = size;
                doc.sequences.add(current);
            } else {
                // Appends to the last sequence in the list, which must exist and hold at least one
                // point.
                current = doc.sequences.get(doc.sequences.size() - 1);
                float lastX = current.pathPoints.get(current.pathPoints.size() - 1).x;
                float lastY = current.pathPoints.get(current.pathPoints.size() - 1).y;
                float diffX = Math.abs(x - lastX);
                float diffY = Math.abs(y - lastY);

                // Movements below minDelta on both axes are dropped. With minDelta 2, a move from
                // (10,10) to (11,11.5) is ignored. The replay entry below then repeats the last
                // kept point's index.
                if (diffX >= this.minDelta || diffY >= this.minDelta) {
                    // Smooths the stroke by curving toward the midpoint with the previous point as
                    // control. With scale 1, from (10,10) to (20,10) this is quadTo(10,10,15,10).
                    // The next segment then starts from that midpoint.
                    current.path.quadTo(lastX * scale, lastY * scale, (scaledX + lastX * scale) / 2, (scaledY + lastY * scale) / 2);
                    current.path.computeBounds(box, true);
                    current.pathPoints.add(new PointF(x, y));
                    current.anchor.x = box.left + (box.width() / 2);
                    current.anchor.y = box.top + (box.height() / 2);
                    current.color = colour;
                    current.size = size;
                }
            }
            doc.points.add(new ArtDocument.PointRef(doc.sequences.size() - 1,
                    current.pathPoints.size() - 1));
            if (current.firstPointIndex < 0) {
                current.firstPointIndex = doc.points.size() - 1;
            }
        }
    }

    /**
     * Moves an element by the given offsets in document units. GeometryUtils.clampDelta limits the
     * move to an extended page box. Text uses its glyph top rather than its baseline as the upper
     * edge. Afterwards the frame and centre are recomputed from the new top-left.
     */
    public void nudgeElement(ArtDocument doc, ArtDocument.Sequence seq, float offsetX, float offsetY) {
        if (doc != null && seq != null) {
            float seqOriginX = seq.pathPoints.get(0).x;
            float seqOriginY;
            String tagName = ArtTagNames.getInstance().getTagName(seq.type);
            switch (tagName) {
                case "text":
                    seqOriginY = seq.pathPoints.get(0).y - (seq.bounds.height() / scale);
                    break;
                default:
                    seqOriginY = seq.pathPoints.get(0).y;
                    break;
            }

            float seqFarX = seqOriginX + seq.scaleX;
            float seqFarY = seqOriginY + seq.scaleY;

            // keep at least half of the element (at most 48 units) inside the page
            float limitLeft = -(seq.scaleX - (seq.scaleX / 2 < 48 ? seq.scaleX / 2 : 48));
            float limitTop = -(seq.scaleY - (seq.scaleY / 2 < 48 ? seq.scaleY / 2 : 48));
            float limitRight = doc.width + (seq.scaleX - (seq.scaleX / 2 < 48 ? seq.scaleX / 2 : 48));
            float limitBottom = doc.height + (seq.scaleY - (seq.scaleY / 2 < 48 ? seq.scaleY / 2 : 48));
            float adjustedDeltaX = GeometryUtils.clampDelta(seqOriginX, seqFarX, limitLeft,
                    limitRight, offsetX);
            float adjustedDeltaY = GeometryUtils.clampDelta(seqOriginY, seqFarY, limitTop,
                    limitBottom, offsetY);

            seq.pathPoints.get(0).x += adjustedDeltaX;
            seq.pathPoints.get(0).y += adjustedDeltaY;

            clampBounds(doc, seq);

            updateCenter(seq);
        }
    }

    /**
     * Advances the replay focus by one point, stopping at the last point, and saves the previous
     * focus for rebuildPath.
     */
    public void stepForward(ArtDocument doc) {
        if (doc != null) {
            doc.lastSequenceIndex = doc.focusIndex;
            if (doc.points.size() - 1 > doc.focusIndex) {
                doc.focusIndex += 1;
            }
        }
    }

    /**
     * Hides one more sequence (undo), but never more than there are sequences.
     */
    public void undoPage(ArtDocument doc) {
        // Only drawVisible leaves hidden sequences out. drawPage still draws them, and the next
        // add removes them through trimHidden.
        if (doc != null && doc.sequences.size() > doc.offset) {
            doc.offset++;
        }
    }

    /**
     * Recomputes only the anchor from the current top-left and size. The frame is left unchanged.
     */
    public void refreshBounds(ArtDocument.Sequence seq) {
        if (seq != null) {
            updateCenter(seq);
        }
    }
}
