/*
 * Draws frames onto a SurfaceView through its holder, or asks a plain View to redraw. drawFrame
 * locks the holder's canvas, lets the surface view draw itself, then lets the listener draw, and
 * posts the result. onPreDraw and onPostDraw bracket every frame even when no surface is set, so
 * setSurfaceView must come first for anything to be drawn.
 */
package app.surface;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.layout.SurfaceSizer;

public class SurfaceRenderer {
	
	private Canvas canvas = null;
	private SurfaceDrawListener listener = null;
	private int viewWidth, viewHeight;
	private View view = null;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	
	public SurfaceRenderer() {
		super();
		this.viewWidth = 0;
		this.viewHeight = 0;
	}
	
	public void setListener(SurfaceDrawListener listener) {
		this.listener = listener;
	}
	public void drawFrame(){
		if(listener!=null){
			listener.onPreDraw();
		}
		if((surfaceView!=null)&&(surfaceHolder!=null)){
			try{
				canvas = surfaceHolder.lockCanvas(null);
				if(canvas!=null){
					synchronized(surfaceHolder){
						surfaceView.draw(canvas);
						if(listener!=null){
							listener.draw(this, canvas);
						}
					}
				}
			}catch(Exception e){
				// drawing errors are ignored; the canvas is still posted below
			}finally{
				// Posting in finally releases the lock even when drawing throws.
				if((surfaceHolder!=null)&&(canvas!=null)){
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
		if(listener!=null){
			listener.onPostDraw();
		}
	}
	public void refresh() {
		if(listener!=null){
			listener.onPreDraw();
		}
		if(view!=null){
			view.invalidate();
		}
		if(listener!=null){
			listener.onPostDraw();
		}
	}
	public void setSurfaceView(SurfaceView surfaceView, SurfaceHolder.Callback listener) {
		this.surfaceView = surfaceView;
		this.surfaceHolder = this.surfaceView.getHolder();
		// Removing before adding keeps a single registration when the same callback is set again.
		surfaceHolder.removeCallback(listener);
		surfaceHolder.addCallback(listener);
	}
	public void setSize(SurfaceView surfaceView, int viewWidth, int viewHeight) {
		// The stored sizes change only when a view is passed, and that view need not be the one
		// set for drawing.
		if(surfaceView!=null){
			SurfaceSizer.applyFixedSize(surfaceView, viewWidth, viewHeight);
			this.viewWidth = viewWidth;
			this.viewHeight = viewHeight;
		}
	}
	
	public void setView(View view){
		this.view = view;
	}
	
	public int getViewHeight() {
		return viewHeight;
	}

	public View getView(){
		return view;
	}

	public int getViewWidth() {
		return viewWidth;
	}
}
