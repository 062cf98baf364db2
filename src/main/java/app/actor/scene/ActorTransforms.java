/*
 * Static helpers for a depth-scaled projection between scene and screen coordinates, plus a
 * factory for touch listeners that queue copies of touch events together with snapshots of actor
 * view boxes. The projection functions write into a caller-supplied out vector and return it, so
 * one Vec3 can be reused. ratio drives both directions and equals 1 whenever position.z equals
 * origin.z.
 */
package app.actor.scene;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.scene.geom.Vec3;
import app.scene.node.AnimInfo;
import app.scene.resolve.AttributeKeys;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActorTransforms {

    // Maps a 3D position to 2D coordinates, scaled by its depth ratio to the origin.
    static Vec3 applyForward(Vec3 out, Vec3 position, Vec3 origin, float t, float scale, Vec3 size) {
        // Example: position.z twice origin.z with t 0.5 gives 2 * 0.5 + 0.5 = 1.5.
        float ratioValue = ratio(position.z, origin.z, t);
        float scaledRatio = ratioValue * scale;
        // Example: x 10, origin.x 0, ratio 1, scale 1, size.x 100 gives 10 + 50 = 60.
        out.x = position.x * scaledRatio + (size.x - origin.x * scaledRatio) / 2;
        out.y = (-position.y * ratioValue + position.z * t) * scale + (size.y / 2 - origin.z * t * scale);
        return out;
    }

    static Vec3 applyForwardOffset(Vec3 out, Vec3 position, Vec3 origin, float t, float scale, Vec3 size, Vec3 offset) {
        applyForward(out, position, origin, t, scale, size);
        out.x += offset.x;
        out.y += offset.y;
        return out;
    }

    // Reverses applyForward for a 2D point.
    static Vec3 applyInverse(Vec3 out, Vec3 position, Vec3 origin, float t, float scale, Vec3 size) {
        // Uses the input's z as depth; t must be nonzero for out.z.
        float scaledRatio = ratio(position.z, origin.z, t) * scale;
        out.x = (position.x - (size.x - origin.x * scaledRatio) / 2) / scaledRatio;
        out.y = -((position.y - (size.y / 2 - origin.z * t * scale)) / scale - position.z * t);
        out.z = (position.y - (size.y / 2 - origin.z * t * scale)) / scale / t;
        return out;
    }

    static Vec3 applyInverseOffset(Vec3 out, Vec3 position, Vec3 origin, float t, float scale, Vec3 size, Vec3 offset) {
        applyInverse(out, position, origin, t, scale, size);
        out.x += offset.x;
        out.y += offset.y;
        return out;
    }

    static float product(float f, float f2, float f3) {
        return f * f2 * f3;
    }

    static float productScaled(float f, float position, float depth, float t, float scale) {
        return product(f, ratio(position, depth, t), scale);
    }

    /**
     * Blends position/depth toward 1 by t: t = 0 gives the pure quotient, t = 1 gives 1. depth
     * must be nonzero.
     */
    static float ratio(float position, float depth, float t) {
        return (position / depth) * (1.0f - t) + t;
    }

    /**
     * Angles 90 through 269 inclusive pick the left key: 180 gives "src.left", 270 gives
     * "src.right".
     */
    static short pickSide(short angle, AttributeKeys controller) {
        return controller.indexOfKey(
                angle >= 90 && angle <= 269
                        ? "src.left"
                        : "src.right");
    }

    public static View.OnTouchListener createTouchListener(final ActorScene scene, final String layoutId) {
        return new View.OnTouchListener() {
            @Override
            @SuppressLint({"ClickableViewAccessibility"})
            public boolean onTouch(View view, MotionEvent ve) {
                // The copy is queued, so it outlives the dispatched event.
                MotionEvent copy = MotionEvent.obtain(ve);
                boolean consumed;
                if (scene.getTouchListener() != null) {
                    consumed = scene.getTouchListener().onTouch(view, copy);
                } else {
                    consumed = false;
                }
                // Only events the scene's touch listener consumed are queued.
                if (consumed) {
                    CopyOnWriteArrayList<String> names = new CopyOnWriteArrayList<>(scene.getActorInfos().keySet());
                    HashMap<String, AnimInfo> boxes = new HashMap<>();
                    for (String name : names) {
                        // Names are rechecked because the key snapshot can go stale while the maps
                        // change.
                        if (scene.containsActorInfo(name) && scene.getViewMap().containsKey(name)) {
                            WindowManager.LayoutParams params = (WindowManager.LayoutParams) scene.getView(name).getLayoutParams();
                            if (params != null) {
                                // Each box spans params.x to x + width and params.y to y + height,
                                // plus the actor's posZ.
                                boxes.put(name, new AnimInfo(name, scene.findActorInfo(name).posZ,
                                        params.x, params.x + params.width,
                                        params.y, params.y + params.height));
                            }
                        }
                    }
                    scene.addInputEvent(layoutId, boxes, names, copy, ve, ve.getEventTime());
                }
                // Always false, so the view never reports the touch as consumed.
                return false;
            }
        };
    }
}
