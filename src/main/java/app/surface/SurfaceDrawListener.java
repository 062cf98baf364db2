/*
 * Hooks that SurfaceRenderer calls before, during and after each frame.
 */
package app.surface;

import android.graphics.Canvas;

public interface SurfaceDrawListener {
	void onPreDraw();
	void onPostDraw();
	void draw(SurfaceRenderer renderer, Canvas canvas);
}
