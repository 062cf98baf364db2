/*
 * Draws a crop preview and extracts the cropped image. `render` applies the pending rotation and
 * flips to the source, giving `rotatedBitmap`, and fits that into the parent view as
 * `scaledBitmap` at `imageRect`. It then paints a translucent overlay with a hole cut for
 * `cropRect` and advances a marching-dash outline. `draw` layers these onto the view's canvas,
 * `drag` shifts the crop rect or the image, and `cropBitmap` maps `cropRect` back to
 * `rotatedBitmap` pixels, capped at `frame`. `setSource` and `setSize` must precede `render`, and
 * `render` must produce a `cropRect` before `cropBitmap` is called.
 */
package kr.co.talravo.engine.art;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import geometry.GeometryUtils;

public class ArtPreviewRenderer {
	// drag moves the crop frame inside the image
	private static final int MODE_HOLD = 0;
	// drag moves the image itself
	private static final int MODE_MOVE = 1;

	private int mode = MODE_HOLD;
	private float baseWidth = 1;
	/**
	 * View pixels per `rotatedBitmap` pixel. `cropBitmap` divides by this value to convert view
	 * coordinates back to bitmap coordinates.
	 */
	private float cropScale = 1;
	private float fitScale = 1;
	private float outputScale = 1;
	
	private Point size = null;
	private Rect frame = null;
	/**
	 * Where `scaledBitmap` sits, in view coordinates. A null value forces `render` to rebuild the
	 * bitmaps.
	 */
	private Rect imageRect = null;
	private Bitmap source = null;
	/**
	 * View-sized overlay layer. `canvas` draws into it.
	 */
	private Bitmap canvasBitmap = null;
	private Bitmap rotatedBitmap = null;
	private Bitmap scaledBitmap = null;
	private Canvas canvas = null;
	private Paint maskPaint = null;
	private Paint imagePaint = null;
	private Paint borderPaint = null;
	private Paint dashPaint = null;
	private Path dashPath = null;
	private RectF cropRect = null;
	private Matrix matrix = null;
	
	private int backgroundColor = 0;
	private PointF center = null;
	private int rotation = 0;
	/**
	 * The setters only record pending values. `render` copies them into `rotation`, `flipH` and
	 * `flipV` when it rebuilds.
	 */
	private int pendingRotation = 0;
	private boolean flipH = false;
	private boolean flipV = false;
	private boolean pendingFlipH = false;
	private boolean pendingFlipV = false;
	
	private int dashOffset;
	private float dashWidth;
	private PathDashPathEffect.Style dashStyle;
	
	/**
	 * `scale` is the base stroke unit. For example, a scale of 3 gives a 3 px white border and a 6
	 * px black dash stroke, stamped with 18×3 pieces every 36 px.
	 */
	public ArtPreviewRenderer(float scale) {
		baseWidth = scale;
		center = new PointF();
		PointF position = new PointF();
		
		backgroundColor = Color.parseColor("#7f242424");
		
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xFFFFFFFF);
		borderPaint.setStrokeWidth(baseWidth);
		borderPaint.setAntiAlias(true);
		borderPaint.setDither(true);
		
		dashPath = new Path();
		dashPath.addRect(0, 0, baseWidth * 6, baseWidth * 1, Path.Direction.CCW);
		dashOffset = 0;
		dashWidth = baseWidth * 12;
		dashStyle = PathDashPathEffect.Style.MORPH;
		
		dashPaint = new Paint();
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setColor(0xFF000000);
		dashPaint.setStrokeWidth(baseWidth * 2);
		dashPaint.setAntiAlias(true);
		dashPaint.setDither(true);
		
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		maskPaint.setDither(true);
		maskPaint.setColor(0xFFFFFFFF);
		// DST_OUT erases the destination wherever this paint draws. Drawing `cropRect` with it
		// cuts a clear window in the overlay.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		imagePaint = new Paint();
		imagePaint.setAntiAlias(true);
		imagePaint.setDither(true);
		
		matrix = new Matrix();
	}
	
	/**
	 * Each recycle has its own try, so a null field or a failure does not stop the others. The
	 * fields keep their references, and `source` is not recycled.
	 */
	public void recycleBitmaps() {
		try {
			canvasBitmap.recycle();
		} catch(Exception e) { e.printStackTrace();
		}
		
		try {
			rotatedBitmap.recycle();
		} catch(Exception e) { e.printStackTrace();
		}

		try {
			scaledBitmap.recycle();
		} catch(Exception e) { e.printStackTrace();
		}
	}
	
	/**
	 * The image is drawn first, then the overlay with its hole, then the white border, and the
	 * black dashes on top. The image appears only once a crop rect exists.
	 */
	public void draw(Canvas canvas) {
		if(scaledBitmap != null && cropRect != null && imagePaint != null) {
			canvas.drawBitmap(scaledBitmap, imageRect.left, imageRect.top, imagePaint);
		}
		if(canvasBitmap != null) {
			canvas.drawBitmap(canvasBitmap, 0, 0, null);
		}
		if(cropRect != null && borderPaint != null) {
			canvas.drawRect(this.cropRect, borderPaint);
		}
		if(cropRect != null && dashPaint != null) {
			canvas.drawRect(this.cropRect, dashPaint);
		}
	}
	
	/**
	 * `canvasBitmap` is sized from the view on the first call only.
	 */
	public void render(View parentView) {
		if(canvasBitmap == null) {
			canvasBitmap = Bitmap.createBitmap(parentView.getWidth(), parentView.getHeight(), Bitmap.Config.ARGB_8888);
		}
		if(this.canvas == null) {
			this.canvas = new Canvas(canvasBitmap);
		}
		if(source != null) {
			// Rebuilds the bitmaps when none exist yet or when a pending rotation or flip differs
			// from the applied one.
			if((imageRect == null || scaledBitmap == null) || rotation != pendingRotation || flipH != pendingFlipH || flipV != pendingFlipV) {
				rotation = pendingRotation;
				flipH = pendingFlipH;
				flipV = pendingFlipV;
				
				center.x = source.getWidth() / 2f;
				center.y = source.getHeight() / 2f;
				
				matrix.reset();
				// Because `preRotate` comes after `postScale`, points are rotated about the bitmap
				// center first and flipped second. `createBitmap` shifts the result so its bounds
				// start at zero.
				matrix.postScale(flipH ? -1 : 1, !flipV ? 1 : -1);
				matrix.preRotate(rotation, center.x, center.y);
				rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
				// `createBitmap` can return the source itself when nothing changes. Copying it
				// keeps `setSource` from recycling the caller's bitmap.
				if(rotatedBitmap == source) {
					rotatedBitmap = source.copy(source.getConfig(), true);
				}
				
				float widthScale = parentView.getWidth() / (float)rotatedBitmap.getWidth();
				float heightScale = parentView.getHeight() / (float)rotatedBitmap.getHeight();
				// The smaller ratio makes the whole image fit. For example, a 1080×1920 view and a
				// 2000×1000 bitmap give ratios of 0.54 and 1.92, so 0.54 is used: `imageRect` is
				// 1080×540, moved down by 690 px to center it.
				cropScale = widthScale <= heightScale ? widthScale : heightScale;
				
				imageRect = new Rect(
					0, 
					0,
					(int)(rotatedBitmap.getWidth() * cropScale), 
					(int)(rotatedBitmap.getHeight() * cropScale)
					);
				imageRect.offset(
					(int)((parentView.getWidth() - imageRect.width()) / 2f), 
					(int)((parentView.getHeight() - imageRect.height()) / 2f));
				
				scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, imageRect.width(), imageRect.height(), true);
				// Clearing `cropRect` makes the code below recompute it for the new image shape.
				cropRect = null;
				matrix.reset();
			}
			
			// The overlay is cleared to transparent and then tinted on every call, so the hole cut
			// last time does not remain.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			canvas.drawColor(backgroundColor);
			
			if(size != null) {
				// The requested size is first fitted to the view, then shrunk to fit the image.
				// For example, size 100×100 in a 1080×1920 view gives 1080×1080. Against the
				// 1080×540 image, the ratios are 1 and 0.5, so 0.5 applies and the crop rect is
				// 540×540, centered.
				if(cropRect == null) {
					float widthScale = parentView.getWidth() / (float)size.x;
					float heightScale = parentView.getHeight() / (float)size.y;
					fitScale = widthScale <= heightScale ? widthScale : heightScale;
					float fitWidth = size.x * fitScale;
					float fitHeight = size.y * fitScale;
					
					widthScale = imageRect.width() / fitWidth;
					heightScale = imageRect.height() / fitHeight;
					float imageScale = widthScale <= heightScale ? widthScale : heightScale;
					
					cropRect = new RectF(0, 0, fitWidth * imageScale, fitHeight * imageScale);
					cropRect.offset(
						(int)((parentView.getWidth() / 2f) - (cropRect.width() / 2f)), 
						(int)((parentView.getHeight() / 2f) - (cropRect.height() / 2f)));
				}
				
				this.canvas.drawRect(this.cropRect, this.maskPaint);
				
				// The offset advances one base unit per `render` call and wraps after 12 units,
				// which matches the dash advance. Repeated renders therefore make the dashes
				// march.
				dashOffset = (int)(dashOffset + baseWidth);
				if(dashOffset > baseWidth * 12) {
					dashOffset = 0;
				}
				dashPaint.setPathEffect(new PathDashPathEffect(dashPath, dashWidth, dashOffset, dashStyle));
			}
		}
	}

	/**
	 * Sets pending flip h.
	 *
	 * @param flip the flip
	 */
	public void setPendingFlipH(boolean flip) {
		pendingFlipH = flip;
	}

	/**
	 * Sets pending flip v.
	 *
	 * @param flip the flip
	 */
	public void setPendingFlipV(boolean flip) {
		pendingFlipV = flip;
	}
	
	/**
	 * Gets rotation.
	 *
	 * @return the rotation
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * Is flip h.
	 *
	 * @return the boolean
	 */
	public boolean isFlipH() {
		return flipH;
	}

	/**
	 * Is flip v.
	 *
	 * @return the boolean
	 */
	public boolean isFlipV() {
		return flipV;
	}
	
	public void drag(float x, float y) {
		switch(mode) {
			case MODE_HOLD: {
				// In hold mode, both deltas pass through `GeometryUtils.clampDelta` with the crop
				// rect's edges and the image's edges before the crop rect moves.
				if(imageRect != null && cropRect != null) {
					x = GeometryUtils.clampDelta(cropRect.left, cropRect.right, imageRect.left, imageRect.right, x);
					y = GeometryUtils.clampDelta(cropRect.top, cropRect.bottom, imageRect.top, imageRect.bottom, y);
					cropRect.offset(x, y);
				}
				break;
			}
			case MODE_MOVE: {
				if(imageRect != null) {
					// In move mode, the deltas are truncated to int and only `imageRect` moves;
					// `cropRect` stays where it is.
					imageRect.offset((int)x, (int)y);
				}
				break;
			}
		}
	}

	/**
	 * Crop bitmap bitmap.
	 *
	 * @return the bitmap
	 */
	public Bitmap cropBitmap() {
		// Converts view coordinates to bitmap coordinates. For example, a crop rect left of 270
		// with `imageRect.left` at 0 and a `cropScale` of 0.54 gives 500.
		int left = (int)((cropRect.left - imageRect.left) / cropScale);
		int top = (int)((cropRect.top - imageRect.top) / cropScale);
		int w = (int)(cropRect.width() / cropScale);
		int h = (int)(cropRect.height() / cropScale);
		
		// These checks pull the origin back so that w by h fits inside `rotatedBitmap` when it
		// would start before its edge or run past it.
		if(left < 0) left = 0;
		else if(left + w > rotatedBitmap.getWidth()) left = rotatedBitmap.getWidth() - w;
		
		if(top < 0) top = 0;
		else if(top + h > rotatedBitmap.getHeight()) top = rotatedBitmap.getHeight() - h;
		
		Bitmap scaled = rotatedBitmap;
		scaled = Bitmap.createBitmap(scaled, left, top, (int)(w * outputScale), (int)(h * outputScale));
		
		// A crop larger than `frame` in either dimension is rescaled to the frame size. For
		// example, a 1000×1000 crop with `setSize(100, 100)` gives 100×100.
		if(scaled.getWidth() > frame.width() || scaled.getHeight() > frame.height()) {
			scaled = Bitmap.createScaledBitmap(scaled, (int)(frame.width() * outputScale), (int)(frame.height() * outputScale), true);
		}
		
		return scaled;
	}

	/**
	 * Sets pending rotation.
	 *
	 * @param angle the angle
	 */
	public void setPendingRotation(int angle) {
		this.pendingRotation = (int)GeometryUtils.normalizeAngle(angle);
	}
	
	/**
	 * Discards the derived bitmaps and resets the pending transform to identity. With `imageRect`
	 * null, the next `render` rebuilds from the new source. `render` resets the matrix before it
	 * uses it.
	 */
	public void setSource(Bitmap bitmap) {
		source = bitmap;

		imageRect = null;
		cropRect = null;
		if(rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
			rotatedBitmap.recycle();
		}
		rotatedBitmap = null;
		
		if(scaledBitmap != null && !scaledBitmap.isRecycled()) {
			scaledBitmap.recycle();
		}
		scaledBitmap = null;
		
		center.x = 0;
		center.y = 0;
		pendingFlipH = false;
		pendingFlipV = false;
		pendingRotation = 0;
		
		matrix.reset();
		matrix.postScale(flipH ? -1 : 1, !flipV ? 1 : -1);
		matrix.preRotate(rotation);
	}
	
	/**
	 * The same width and height set two things: the crop rect's aspect ratio in `render`, and the
	 * size cap in `cropBitmap`.
	 */
	public void setSize(int width, int height) {
		// 원본 크기
		size = new Point(width, height);
		// 최대 크기
		frame = new Rect(0, 0, width, height);
	}
}
