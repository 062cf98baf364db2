/*
 * Holds the mutable state of one running effect: its frame counters, accumulated movement,
 * per-tick deltas, scale and alpha. It also keeps three tick-keyed schedules of keyframes, scale
 * ramps and fades. Callers change the public fields directly, and scaleAt is the one helper that
 * creates ramps on demand.
 */
package app.scene.node;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An effect hook started by an actor's "effect" command: it plays animation animId of the owner
 * named name (or of "common/default"), moves by dx/dy/dz each tick and scales by its ramps.
 * The maps are keyed by tick; they are concurrent because the update removes entries while it
 * walks them.
 */
public class ActionHook {
    public int id;
    public int animId;
    public String name = null;
    public boolean useDefault = false;
    public boolean fixed = false;
    public boolean fixDirection = false;
    public boolean restartOnEnd = false;
    public short edgeMode = 0;
    public int frameIndex = 0;
    public int frameStep = 0;
    public int frameCount = 0;
    public long elapsed = 0;
    public long loopLimit = 0;
    public float baseX = 0;
    public float baseY = 0;
    public float offsetX = 0;
    public float offsetY = 0;
    public float startX = 0;
    public float startY = 0;
    public float sumX = 0;
    public float sumY = 0;
    public float sumZ = 0;
    public float dx = 0;
    public float dy = 0;
    public float dz = 0;
    /**
     * Scale starts at 1 on both axes and alpha at 255, so a new hook starts with no scaling until
     * a ramp changes it.
     */
    public float scaleX = 1;
    public float scaleY = 1;
    public float alpha = 255;
    /**
     * These three maps share the same tick keys, and a tick can have at most one entry of each
     * kind.
     */
    public ConcurrentHashMap<Long, Keyframe> keyframes = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Long, Ramp> ramps = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Long, Fade> fades = new ConcurrentHashMap<>();

    /**
     * The effect source passed in is stored as animId.
     */
    public ActionHook(int id, int effectSource) {
        this.id = id;
        this.animId = effectSource;
    }

    /**
     * The scale ramp of the given start tick, created on first use.
     */
    public Ramp scaleAt(long time) {
        // This is a lookup followed by a put, so repeated calls for the same tick return the same
        // Ramp, and settings made through it accumulate.
        Ramp ramp = ramps.get(time);
        if (ramp == null) {
            ramp = new Ramp();
            // The ramp's time is set to its map key, replacing the default of 1, so Ramp.time
            // always matches the tick it is stored under.
            ramp.time = time;
            ramps.put(time, ramp);
        }
        return ramp;
    }

    /**
     * Size and start size default to 1, steps to 0 and loopEnd to -1, so a fresh ramp makes no
     * change until its fields are set.
     */
    public static class Ramp {
        public long time = 1;
        public long interval = 1;
        public long loopEnd = -1;
        public long endX = 0;
        public boolean loop = false;
        public boolean duration = false;
        public float width = 1;
        public float height = 1;
        public float startWidth = 1;
        public float startHeight = 1;
        public float widthStep = 0;
        public float heightStep = 0;
    }

    public static class Keyframe {
        public long start;
        public long length;
        public long count;
        public float x;
        public float y;
        public float z;
        public float nextZ;
        public float rotation;
        public float nextRotation;
    }

    public static class Fade {
        public long start;
        public long length;
        public long count;
    }
}
