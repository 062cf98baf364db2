/*
 * A View that previews a brush by stroking a fixed sample curve. The curve is built on the first
 * draw from seven points given as percentages of the view size. The setters update the paint and
 * then reapply `PaintStyles.applyBrushStyle` for the current brush type. Only the attribute
 * constructor calls `initPaint`, and in edit mode `initPaint` and `onDraw` both return early.
 */
package kr.co.talravo.engine.art;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CanvasPreview extends View {
	private byte brushType = 0;
	private Paint paint = null;
	private Path path = null;
	
	private int alpha = 255;
	private int brushColor = Color.BLACK;
	private float strokeWidth = 4;
	
	private float density = 1.0f;
	private boolean antiAlias = true;
	private boolean dither = true;
	
	private boolean visible = true;
	
	public CanvasPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(isInEditMode()) return;
		initPaint();
	}

	/**
	 * Draws a smooth curve: each `quadTo` uses the previous point as its control and ends at the
	 * midpoint toward the next point. As a result, the curve stops at the midpoint of the last two
	 * points, not at the seventh point.
	 */
	private void buildPath() {
		path = new Path();
		path.reset();
		
		int[] left = new int[] {12, 17, 30, 45, 60, 78, 87};
		int[] top  = new int[] {30, 49, 68, 43, 18, 42, 66};
		int lastX  = toPixels(left[0], getWidth());
		int lastY  = toPixels(top[0], getHeight());
		int currX  = 0;
		int currY  = 0;
		
		path.moveTo(lastX, lastY);
		for(int i=1; i<7; i++) {
			currX = toPixels(left[i], getWidth());
			currY = toPixels(top[i], getHeight());
			path.quadTo(lastX, lastY, (lastX + currX) / 2, (lastY + currY) / 2);
			lastX = currX;
			lastY = currY;
		}
	}
	
	/**
	 * Rounds up. For example, 45 percent of 333 is 149.85, which gives 150.
	 */
	private int toPixels(int percent, int value) {
		return (int) Math.ceil(percent / 100f * value);
	}
	
	private void initPaint() {
		Resources res = getContext().getResources();
		density = res.getDisplayMetrics().density;
		
		// the preview path itself is built on the first draw, once the view size is known
		new Path();
		paint = new Paint();
		
		paint.setAlpha(alpha);
		paint.setColor(brushColor);
		paint.setStyle(Style.STROKE);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeWidth(strokeWidth * density);
		paint.setAntiAlias(antiAlias);
		paint.setDither(dither);
	}
	
	private void applyBrushEffect() {
		// The brush style resets alpha and stroke cap for each type, overriding the values set in
		// `initPaint`.
		PaintStyles.applyBrushStyle(paint, strokeWidth * density, brushType);
	}

	public byte getBrushType() {
		return brushType;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(isInEditMode()) return;
		// The path is built only once, using the view size at the first draw.
		if(path == null) {
			buildPath();
		}
		if(visible) {
			canvas.drawPath(path, paint);
		}
	}
	
	public void setBrushColor(int color) {
		brushColor = color;
		// `setColor` also replaces the paint's alpha. Reapplying the brush style afterward
		// restores the alpha for types 0, 1 and 2, for example 96 for type 2.
		paint.setColor(color);
		this.applyBrushEffect();
	}

	public void setBrushType(byte type) {
		brushType = type;
		this.applyBrushEffect();
	}
	
	public void setStrokeWidth(int width) {
		// None of these setters invalidates the view, so the change shows on the next redraw.
		strokeWidth = width;
		paint.setStrokeWidth(strokeWidth * density);
		this.applyBrushEffect();
	}
}
