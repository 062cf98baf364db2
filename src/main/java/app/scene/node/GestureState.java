/*
 * Snapshot of one touch: an id, a map and a list that are stored as the caller's own objects, a
 * MotionEvent and a time.
 */
package app.scene.node;

import android.view.MotionEvent;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GestureState {
    public String touchId;
    public HashMap<String, AnimInfo> pointerStates;
    /**
     * CopyOnWriteArrayList lets readers iterate while another thread adds keys.
     */
    public CopyOnWriteArrayList<String> pendingKeys;
    public MotionEvent lastEvent;
    public long timestamp;

    public GestureState(String id, HashMap<String, AnimInfo> pointers, CopyOnWriteArrayList<String> keys, MotionEvent last, MotionEvent current, long time) {
        this.touchId = id;
        this.pointerStates = pointers;
        this.pendingKeys = keys;
        this.lastEvent = last;
        this.timestamp = time;
    }
}
