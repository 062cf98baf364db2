/*
 * A View whose drawing is handed to an `OnDrawListener`, along with itself and an argument object
 * set by the caller.
 */
package kr.co.talravo.engine.art;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ArtView extends View {
	private Object argument = null;
	private OnDrawListener drawListener = null;
	
	public ArtView(Context context, AttributeSet attrs) { super(context, attrs); }
	public ArtView(Context context) { super(context); }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(drawListener != null) {
			// If no listener is set, only the default View drawing happens.
			drawListener.draw(canvas, this, argument);
		}
	}
	
	public void setArgument(Object argument) {
		this.argument = argument;
	}
	
	public void setOnDrawListener(OnDrawListener l){
		drawListener = l;
	}
	
	public interface OnDrawListener {
		void draw(Canvas canvas, View view, Object argument);
	}
}
