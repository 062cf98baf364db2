/*
 * Draws a segmented ring into an offscreen ARGB bitmap and then copies that bitmap onto the view
 * canvas at partial opacity. The bitmap first gets a white disc, then equal colored wedges taken
 * in order from the accent palette. Clear-mode strokes then cut gaps across it, and a clear-mode
 * inset oval hollows out the centre. init converts the stroke width and the inset from dp to
 * pixels using the display density, and loads the palette once. onDraw keeps the bitmap, canvas
 * and bounds until the view size changes. Subclasses can add setup through onInit.
 */
package kr.co.talravo.lb.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import app.ui.color.ColorAdapter;

public class Arc extends View {

    protected Paint paint;

    private Path path;
    private PorterDuffXfermode clearXfermode;
    private PorterDuffXfermode srcOverXfermode;

    private float density;
    private float strokeWidth;
    private float ovalInset;
    private RectF arcBounds;
    private RectF ovalBounds;
    private byte segmentCount;
    /**
     * A value of 2 cuts one horizontal line and 4 cuts both diagonals; any other value makes no
     * cut.
     */
    private byte decorationMode;
    private ArrayList<Integer> segmentColors;
    /**
     * When true, the color index returns to 0 after the last palette entry; when false, the last
     * color repeats for the remaining wedges.
     */
    private boolean cycleColors;

    private Canvas offscreenCanvas;
    private Bitmap offscreenBitmap;

    public Arc(Context context, AttributeSet attributes) {
        super(context, attributes);

        density = 1.0f;
        strokeWidth = 6.0f;
        ovalInset = 60.0f;
        arcBounds = null;
        ovalBounds = null;
        segmentCount = 1;
        decorationMode = 4;
        segmentColors = null;
        cycleColors = true;

        offscreenCanvas = null;
        offscreenBitmap = null;

        init(context);
    }

    private void init(Context context) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // If the lookup throws, density stays 1 and every size below stays in raw pixels.
            density = metrics.density;
        } catch (Exception exception) {
        }

        path = new Path();
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        srcOverXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        // Converts dp to pixels, e.g. 6 at density 2 gives a 12 px cut width.
        strokeWidth *= density;
        ovalInset *= density;

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeCap(Paint.Cap.BUTT);

        segmentColors = new ArrayList<>();
        for (ColorAdapter.AccentColor accentColor : ColorAdapter.AccentColor.values()) {
            segmentColors.add(Color.parseColor(accentColor.getHex()));
        }

        // Runs from the constructor, so a subclass override executes before that subclass's own
        // field initializers.
        onInit(context);
    }

    protected void onInit(Context context) {
        // Hook for subclasses
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Bitmap, canvas and bounds are created from the current size and rebuilt whenever the
        // view size changes.
        if (offscreenBitmap == null || offscreenBitmap.getWidth() != width || offscreenBitmap.getHeight() != height) {
            offscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            offscreenCanvas = null;
            arcBounds = null;
            ovalBounds = null;
        }
        if (offscreenCanvas == null) {
            offscreenCanvas = new Canvas(offscreenBitmap);
        }

        // Wipes the previous frame so no old pixels show through the areas cut later.
        offscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (arcBounds == null) {
            arcBounds = new RectF(0, 0, width, height);
        }
        paint.setXfermode(srcOverXfermode);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        offscreenCanvas.drawArc(arcBounds, 0, 360, true, paint);

        // With segmentCount 4 each wedge spans 90° and drawing starts at 225°, so the first wedge
        // is centred on 270°, the top of the view.
        float degreePerSegment = 360f / (float)segmentCount;
        float startDegree = 270f - degreePerSegment / 2f;
        int colorIndex = 0;
        for (int index = 0; index < segmentCount; index++) {
            paint.setColor(segmentColors.get(colorIndex));
            offscreenCanvas.drawArc(arcBounds, startDegree, degreePerSegment, true, paint);
            startDegree += degreePerSegment;
            // Keeps the start angle within [0, 360), e.g. 315 + 90 = 405 becomes 45.
            if (startDegree >= 360) {
                startDegree -= 360;
            }
            if (colorIndex < (segmentColors.size()-1)) {
                colorIndex++;
            } else if (cycleColors) {
                colorIndex = 0;
            }
        }

        // CLEAR turns every pixel under the following strokes and fills transparent, so the cuts
        // and the oval become holes rather than painted shapes.
        paint.setXfermode(clearXfermode);
        paint.setStyle(Paint.Style.STROKE);
        switch (decorationMode) {
            case 2: {
                path.reset();
                path.moveTo(0, height / 2);
                path.lineTo(width, height / 2);
                offscreenCanvas.drawPath(path, paint);
            }
            break;

            case 4: {
                path.reset();
                path.moveTo(0, 0);
                path.lineTo(width, height);
                path.moveTo(width, 0);
                path.lineTo(0, height);
                offscreenCanvas.drawPath(path, paint);
            }
            break;
        }

        if (ovalBounds == null) {
            // At density 2 the 60 dp inset is 120 px per side, so a 400 px view keeps a 160 px
            // hole.
            ovalBounds = new RectF(ovalInset, ovalInset, width - ovalInset, height - ovalInset);
        }
        paint.setStyle(Paint.Style.FILL);
        offscreenCanvas.drawOval(ovalBounds, paint);

        paint.setXfermode(srcOverXfermode);
        // 191 of 255 composites the whole ring at about 75% opacity.
        paint.setAlpha(191);
        canvas.drawBitmap(offscreenBitmap, 0, 0, paint);
    }

}
