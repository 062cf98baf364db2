/*
 * Forces a SurfaceView's drawing buffer to a fixed pixel size through its holder, and does nothing
 * when the view or the holder is null.
 */
package app.layout;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceSizer {

    public static void applyFixedSize(SurfaceView surfaceView, int width, int height) {
        if (surfaceView == null) {
            return;
        }
        SurfaceHolder holder = surfaceView.getHolder();
        if (holder != null) {
            holder.setFixedSize(width, height);
        }
    }
}
