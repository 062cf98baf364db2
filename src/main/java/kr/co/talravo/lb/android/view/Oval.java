/*
 * Draws an ellipse that fills the view, either outlined or solid. The setters record values and
 * set dirty, and onDraw also sets dirty when the view size changes. When dirty is set, onDraw
 * recomputes the stroke width and the inset bounds before drawing the oval with the shared paint.
 */
package kr.co.talravo.lb.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class Oval extends View {

    private RectF bounds = null;
    private Paint paint;
    /**
     * With scaledStroke set, this is a fraction of the view's smaller side; otherwise it is a
     * width in pixels. A value of zero or less draws nothing.
     */
    private float stroke = 1;
    private float strokeWidth = 1;
    private boolean scaledStroke = false;
    private float width = -1;
    private float height = -1;
    private int color = 0;
    private float strokeInset = 1.f / 2f;

    private boolean dirty = true;
    private boolean filled = false;

    public Oval(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeInset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (width != getWidth()) {
            width = getWidth();
            dirty = true;
        }

        if (height != getHeight()) {
            height = getHeight();
            dirty = true;
        }

        // Nothing is drawn before layout gives the view a non-zero size.
        if (width <= 0 || height <= 0) {
            return;
        }

        if (stroke <= 0) {
            return;
        }

        if (dirty) {
            // For example, stroke 0.1 on a 200x100 view gives 0.1 * 100 = 10 px; without scaling
            // it stays 0.1 px.
            strokeWidth = scaledStroke ? stroke * (width < height ? width : height) : stroke;
            // A stroke is centred on its path, so insetting by half its width keeps the outline
            // inside the view: a 10 px stroke gives bounds 5..195 by 5..95. A filled oval uses no
            // inset.
            strokeInset = filled ? 0 : strokeWidth / 2;

            if (bounds == null) {
                bounds = new RectF(strokeInset, strokeInset, width - strokeInset, height - strokeInset);
            } else {
                bounds.left = strokeInset;
                bounds.top = strokeInset;
                bounds.right = width - strokeInset;
                bounds.bottom = height - strokeInset;
            }

            paint.setStrokeWidth(strokeWidth);
        }

        canvas.drawOval(bounds, paint);
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        try {
            invalidate();
        } catch (Exception e) {
        }
    }

    /**
     * Changing the style also changes the inset, hence dirty. Unlike setColor, these setters do
     * not call invalidate, so the change shows at the next redraw.
     */
    public void setFilled(boolean filled) {
        if (this.filled != filled) {
            this.filled = filled;
            paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            dirty = true;
        }
    }

    public void setScaledStroke(boolean scaledStroke) {
        if (this.scaledStroke != scaledStroke) {
            this.scaledStroke = scaledStroke;
            dirty = true;
        }
    }

    public void setStroke(float stroke) {
        if (this.stroke != stroke) {
            this.stroke = stroke;
            dirty = true;
        }
    }
}
