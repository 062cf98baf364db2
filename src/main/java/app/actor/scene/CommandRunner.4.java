package app.actor.scene;

import android.view.View;
import app.scene.geom.ActionTable;
import app.scene.geom.Animation2;
import app.scene.geom.Box;
import app.scene.geom.ObjectDefinition;
import app.scene.geom.ObjectLoader;
import app.scene.geom.Vec3;
import app.scene.node.BoundsSet;
import app.scene.node.DockBounds;
import app.scene.node.FloatConfig;
import app.scene.node.FloatParams;
import app.scene.node.FloatRect;
import app.scene.resolve.AttributeKeys;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-frame driver for one actor: drains at most one queued sample per queue each call, steps the
 * zoom animation, syncs actor infos with pending definitions, then resolves each actor's position
 * against its bounds and rebuilds hit boxes.
 */
class CommandRunner {
    /**
     * Shared scratch state; every method here reuses these statics, so calls must not run
     * concurrently or re-enter.
     */
    private static Matrix3 limits = new Matrix3();
    private static long startTime = System.currentTimeMillis();
    private static Vec3 minCorner = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 maxCorner = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 projectedMin = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 projectedMax = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 tempPosition = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 tempOffset = new Vec3(0.0f, 0.0f, 0.0f);
    private static FloatRect clipRect = new FloatRect(0.0f, 0.0f, 0.0f, 0.0f);
    private static ArrayList<String> addedNames = new ArrayList<>();
    private static ArrayList<String> pendingKeysB = new ArrayList<>();
    private static ArrayList<String> candidateIds = new ArrayList<>();
    private static ArrayList<ArrayList<ActionTable.ActionRow>> actionGroups = new ArrayList<>();
    private static float[] floatBuffer = new float[2];
    private static String[] operandStrings = new String[2];
    private static ArrayList<String>[] anchorGroups = new ArrayList[2];

    /**
     * Edge data for one axis: m00 current position, m01 movement, m02/m10 current low/high edge,
     * m11 target position, m12/m20 target low/high edge, m21/m22 low/high extent.
     */
    private static class Matrix3 {
        float m00 = 0.0f;
        float m01 = 0.0f;
        float m02 = 0.0f;
        float m10 = 0.0f;
        float m11 = 0.0f;
        float m12 = 0.0f;
        float m20 = 0.0f;
        float m21 = 0.0f;
        float m22 = 0.0f;
    }

    /**
     * Applies one step of every pending change to the actor; queues are consumed head-first, one
     * entry per call, so a burst of samples plays out over several frames.
     */
    private static void advanceAnimations(ActorScene actor) {
        ObjectLoader loader = actor.getActorLoader();
        // A paused actor drops all pending definitions and tears down every registered info, then
        // clears the dirty flag.
        if (actor.isPaused()) {
            actor.getActorDefs().clear();
            for (String entry : actor.getActorInfos().keySet()) {
                FloatConfig info = actor.findActorInfo(entry);
                actor.notifyInfoChanged(info.packageName, info);
                actor.getActionGroup(info.appName).remove(info.packageName);
                if (!actor.containsActionGroup(info.appName)) {
                    actor.removeActionGroup(info.appName);
                }
                actor.removeActorInfo(info.packageName);
            }
            actor.setDirty(false);
        }
        DockBounds holder = actor.getLayoutRegistry();
        if (actor.getByteKeys().size() > 0) {
            CopyOnWriteArrayList<ActorScene.ValueSample> keys = actor.getByteKeys();
            ActorScene.ValueSample sample = keys.get(0);
            float clamped = 1.0f;
            float res;
            // Type 1 means a relative change; any other type is an absolute value.
            if (sample.type == 1) {
                float current = holder.fraction;
                res = sample.value;
                // A relative step is ignored when it would cancel the current fraction exactly or
                // push further past an end already reached, e.g. fraction 1.0 with +0.2 stays put.
                if (current + res == 0.0f || current <= 0.0f && res < 0.0f || current >= 1.0f && res > 0.0f) {
                    res = 0.0f;
                }
            } else {
                res = sample.value;
                // An absolute value outside 0..1, including NaN, is rejected and the current
                // fraction is kept.
                if (!(res >= 0.0f) || !(res <= 1.0f)) {
                    res = holder.fraction;
                }
            }
            holder.fraction = res;
            // Final clamp into 0..1; the intermediate write above is overwritten here.
            if (res < 0.0f) {
                clamped = 0.0f;
            } else if (!(res > 1.0f)) {
                clamped = res;
            }
            holder.fraction = clamped;
            keys.remove(0);
        }
        if (!actor.getFloatKeys().isEmpty()) {
            CopyOnWriteArrayList<ActorScene.ValueSample> floatQueue = actor.getFloatKeys();
            ActorScene.ValueSample sample2 = floatQueue.get(0);
            float target;
            if (sample2.type == 1) {
                target = holder.zoom + sample2.value;
            } else {
                target = sample2.value;
            }
            holder.targetZoom = target;
            float current = holder.zoom;
            // A zoom change is spread over 10 frames, e.g. 1.0 to 1.5 gives a step of 0.05 per
            // frame.
            if (current != target) {
                holder.zoomFrames = 10;
                holder.zoomStep = (target - current) / 10;
            }
            // Only the current zoom is clamped to 0.25..1.5; the target itself is not clamped, so
            // the animation can still step past that range.
            holder.zoom = !(current < 0.25f) ? Math.min(current, 1.5f) : 0.25f;
            floatQueue.remove(0);
        }
        // While frames remain the zoom advances by one step; once they run out it snaps to the
        // target so rounding error from the steps never lingers.
        int framesLeft = holder.zoomFrames;
        if (framesLeft > 0) {
            float zoom = holder.zoom;
            float step = holder.zoomStep;
            holder.zoom = zoom + step;
            holder.zoomFrames = framesLeft - 1;
            // Direction becomes 1 when zooming in and was not already 1, otherwise keeps its
            // previous value or falls to -1 when zooming out.
            byte direction = -1;
            if (step > 0.0f && holder.zoomDirection != 1) {
                direction = 1;
            } else if (!(step <= 0.0f) || holder.zoomDirection == -1) {
                direction = holder.zoomDirection;
            }
            holder.zoomDirection = direction;
        } else {
            holder.zoom = holder.targetZoom;
            holder.zoomDirection = 0;
        }
        if (!actor.getPointKeys().isEmpty()) {
            CopyOnWriteArrayList<ActorScene.VectorSample> pointQueue = actor.getPointKeys();
            ActorScene.VectorSample vector = pointQueue.get(0);
            ActorScene.ValueSample value = vector.a;
            if (value != null) {
                byte type = value.type;
                // Sample values are truncated to whole units before being applied.
                int amount = (int) value.value;
                if (type != 1) {
                    holder.setOffsetX(amount);
                } else {
                    holder.shiftOffsetX(amount);
                }
            }
            ActorScene.ValueSample value2 = vector.c;
            if (value2 != null) {
                byte type = value2.type;
                int amount = (int) value2.value;
                if (type != 1) {
                    holder.setOffsetZ(amount);
                } else {
                    holder.shiftOffsetZ(amount);
                }
            }
            pointQueue.remove(0);
        }
        if (!actor.getVectorKeys().isEmpty()) {
            CopyOnWriteArrayList<ActorScene.VectorSample> vectorQueue = actor.getVectorKeys();
            ActorScene.VectorSample vec = vectorQueue.get(0);
            ActorScene.ValueSample value3 = vec.a;
            if (value3 != null) {
                byte type = value3.type;
                int amount = (int) value3.value;
                if (type != 1) {
                    holder.setPositionX(amount);
                } else {
                    holder.movePositionX(amount);
                }
                // After moving, the x position is clamped to 0..limitX; the check reads the bounds
                // written by the setter just above.
                float position = holder.getBounds().xSpan.a;
                if (position < 0.0f) {
                    holder.setPositionX(0);
                } else {
                    int limit = holder.limitX;
                    if (position > limit) {
                        holder.setPositionX(limit);
                    }
                }
            }
            ActorScene.ValueSample value4 = vec.b;
            if (value4 != null) {
                byte type = value4.type;
                int amount = (int) value4.value;
                if (type != 1) {
                    holder.setPositionY(amount);
                } else {
                    holder.movePositionY(amount);
                }
                float position = holder.getBounds().ySpan.a;
                if (position < 0.0f) {
                    holder.setPositionY(0);
                } else {
                    int limit = holder.limitY;
                    if (position > limit) {
                        holder.setPositionY(limit);
                    }
                }
            }
            ActorScene.ValueSample value5 = vec.c;
            if (value5 != null) {
                if (value5.type != 1) {
                    holder.setPositionZ((int) value5.value);
                } else {
                    holder.movePositionZ((int) value5.value);
                }
                float position = holder.getBounds().zSpan.a;
                if (position < 0.0f) {
                    holder.setPositionZ(0);
                } else {
                    int limit = holder.limitZ;
                    if (position > limit) {
                        holder.setPositionZ(limit);
                    }
                }
            }
            vectorQueue.remove(0);
        }
        FloatConfig fi = actor.getCommonInfo();
        ObjectDefinition definition = actor.getActorLoader().getDefinition();
        short primary = fi.primaryValue;
        // Negative values mean unset and are replaced by the definition defaults.
        fi.primaryValue = primary < 0 ? definition.defaultPrimaryValue : primary;
        short secondary = fi.secondaryValue;
        fi.secondaryValue = secondary < 0 ? definition.defaultSecondaryValue : secondary;
        // The action count acts as a cooldown: pending definitions are applied only once it has
        // reached zero, and each applied one resets it, so definitions are admitted one per
        // cooldown period.
        if (actor.getActionCount() > 0) {
            actor.decrementActionCount();
        }
        if (!actor.getActorDefs().isEmpty()) {
            ConcurrentHashMap<String, FloatParams> defs = actor.getActorDefs();
            if (actor.getActionCount() <= 0) {
                // Only the first key in iteration order is processed; ConcurrentHashMap gives no
                // insertion ordering.
                String firstKey = defs.keySet().iterator().next();
                FloatParams p = defs.get(firstKey);
                Objects.requireNonNull(p);
                if (p.active) {
                    if (!actor.containsActorInfo(p.packageName)) {
                        FloatConfig newInfo = new FloatConfig(p);
                        if (!actor.containsActionGroup(newInfo.appName)) {
                            actor.putActionGroup(newInfo.appName, new ArrayList<>());
                        }
                        actor.getActionGroup(newInfo.appName).add(newInfo.packageName);
                        actor.putActorInfo(newInfo.packageName, newInfo);
                        // Registers this info as a user of its model; removal below unloads the
                        // model only when no users remain.
                        if (!loader.hasModel(newInfo.iconPath)) {
                            loader.addModelUser(newInfo.iconPath, newInfo.packageName);
                        }
                        if (newInfo.autoHide) {
                            // Auto-hide actors get a view created on first sight; an existing view
                            // is re-bound to the current click and touch listeners.
                            if (!actor.getViewMap().containsKey(newInfo.packageName)) {
                                actor.getViewMap().put(newInfo.packageName, actor.createView());
                            } else {
                                Object obj = actor.getViewMap().get(newInfo.packageName);
                                Objects.requireNonNull(obj);
                                ((View) obj).setOnClickListener(actor.getClickListener());
                                Object obj2 = actor.getViewMap().get(newInfo.packageName);
                                Objects.requireNonNull(obj2);
                                ((View) obj2).setOnTouchListener(ActorTransforms.createTouchListener(actor, newInfo.packageName));
                            }
                        }
                    }
                } else if (actor.containsActorInfo(p.packageName)) {
                    // The icon path is read before the info is removed, since it is needed
                    // afterwards to decide whether to unload the model.
                    String iconName = actor.findActorInfo(p.packageName).iconPath;
                    actor.notifyInfoChanged(p.packageName, new FloatConfig(p));
                    actor.getActionGroup(p.appName).remove(p.packageName);
                    if (!actor.containsActionGroup(p.appName)) {
                        actor.removeActionGroup(p.appName);
                    }
                    actor.removeActorInfo(p.packageName);
                    if (loader.hasModel(iconName) && loader.getModelUsers(iconName).isEmpty()) {
                        loader.unloadModel(iconName);
                    }
                }
                actor.resetActionCount();
                defs.remove(firstKey);
            }
            // Snapshot of the current info keys, refreshed whenever definitions were pending.
            ArrayList<String> names = actor.getPendingNames();
            names.clear();
            names.addAll(actor.getActorInfos().keySet());
        }
        // Both loops repeat until empty so entries added while draining are also removed.
        while (actor.getStringVariables().size() > 0) {
            ConcurrentHashMap<String, String> vars = actor.getStringVariables();
            for (String entry2 : vars.keySet()) {
                vars.remove(entry2);
            }
        }
        while (actor.getQueuedNames().size() > 0) {
            CopyOnWriteArrayList<String> queuedNames = actor.getQueuedNames();
            for (String entry3 : queuedNames) {
                queuedNames.remove(entry3);
            }
        }
        for (String entry4 : actor.getActorInfos().keySet()) {
            FloatConfig info2 = actor.findActorInfo(entry4);
            // Infos that are not auto-hide, or any info while the actor is not touchable, are only
            // notified; the rest keep their view bound.
            if (!info2.autoHide || !actor.isTouchable()) {
                actor.notifyInfoChanged(entry4, info2);
            } else if (!actor.getViewMap().containsKey(info2.packageName)) {
                actor.getViewMap().put(info2.packageName, actor.createView());
            } else {
                Object obj3 = actor.getViewMap().get(info2.packageName);
                Objects.requireNonNull(obj3);
                ((View) obj3).setOnClickListener(actor.getClickListener());
                Object obj4 = actor.getViewMap().get(info2.packageName);
                Objects.requireNonNull(obj4);
                ((View) obj4).setOnTouchListener(ActorTransforms.createTouchListener(actor, info2.packageName));
            }
        }
        // Views whose info no longer exists are notified with the lookup result for the stale key.
        for (String entry5 : actor.getViewMap().keySet()) {
            if (!actor.containsActorInfo(entry5)) {
                actor.notifyInfoChanged(entry5, actor.findActorInfo(entry5));
            }
        }
    }

    /** Picks the resulting position on one axis for the move described by {@code m} inside {@code bounds}. */
    private static float solveEdge(Matrix3 m, FloatRect bounds) {
        float min = bounds.min;
        float targetLow = m.m12;
        if (!(min <= targetLow) || !(bounds.max >= m.m20)) {
            float currentLow = m.m02;
            if (min > currentLow) {
                if (!(m.m01 >= 0.0f)) {
                    return m.m00;
                }
            } else {
                float max = bounds.max;
                float currentHigh = m.m10;
                if (max < currentHigh) {
                    if (!(m.m01 < 0.0f)) {
                        return m.m00;
                    }
                } else if (min > targetLow) {
                    if (!(m.m01 >= 0.0f)) {
                        if (min <= currentLow) {
                            // Stops so the low edge lies exactly on bounds.min.
                            return m.m21 + min;
                        }
                        return m.m00;
                    }
                } else {
                    if (!(max < m.m20)) {
                        return m.m00;
                    }
                    if (!(m.m01 < 0.0f)) {
                        if (max >= currentHigh) {
                            // Stops so the high edge lies exactly on bounds.max.
                            return max - m.m22;
                        }
                        return m.m00;
                    }
                }
            }
        }
        return m.m11;
    }

    /**
     * For each actor info, records previous coordinates, resolves movement on each axis against
     * the selected bounds, then rebuilds hit boxes from the current animation frame; buf and the
     * static vectors are overwritten per axis.
     */
    private static void computeChildLayout(ActorScene actor, ObjectLoader loader, DockBounds dock, AttributeKeys keys, BoundsSet wallBounds, Vec3 childPos, Vec3 childSize, Vec3 childScale, Matrix3 buf) {
        Vec3 localMin = minCorner;
        Vec3 localMax = maxCorner;
        Vec3 localSize = projectedMin;
        Vec3 scale = projectedMax;
        localMin.a = 0.0f;
        localMin.b = 0.0f;
        localMax.a = childSize.a;
        localMax.b = childSize.b;
        for (String key : actor.getActorInfos().keySet()) {
            FloatConfig info = actor.findActorInfo(key);
            String cached = info.iconPath;
            info.prevX = info.x;
            info.prevY = info.y;
            float z = info.z;
            info.prevZ = z;
            localMin.c = z;
            localMax.c = z;
            // Projects the child's local corners at this depth so the visible span on each axis
            // can be derived from their difference.
            ActorTransforms.applyInverseOffset(localSize, localMin, childPos, dock.fraction, dock.zoom, childSize, childScale);
            ActorTransforms.applyInverseOffset(scale, localMax, childPos, dock.fraction, dock.zoom, childSize, childScale);
            FloatRect bounds = clipRect;
            if (info.deltaX != 0.0f) {
                // Visible span minus both margins; right and left are the visible edges around the
                // wall center, inset by the margins.
                float visibleMax = (scale.a - localSize.a) - dock.maxMarginX - dock.minMarginX;
                float halfWidth = (scale.a - localSize.a) / 2.0f;
                float right = wallBounds.xSpan.a - halfWidth + dock.minMarginX;
                float left = wallBounds.xSpan.a + halfWidth - dock.maxMarginX;
                buf.m21 = info.lowExtentX;
                buf.m22 = info.highExtentX;
                // A "src.left" anchor swaps the low and high extents so a mirrored actor collides
                // on the correct side; x and z are mirrored, y never is.
                String anchor = keys.keyAt(ActorTransforms.pickSide(info.side, keys));
                if (anchor.equals("src.right")) {
                    buf.m21 = info.lowExtentX;
                    buf.m22 = info.highExtentX;
                } else if (anchor.equals("src.left")) {
                    buf.m21 = info.highExtentX;
                    buf.m22 = info.lowExtentX;
                }
                buf.m00 = info.x;
                buf.m01 = info.deltaX;
                // Fills the Matrix3 layout documented above: current edges, target position and
                // target edges.
                buf.m02 = buf.m00 - buf.m21;
                buf.m10 = buf.m00 + buf.m22;
                buf.m11 = buf.m00 + buf.m01;
                buf.m12 = buf.m11 - buf.m21;
                buf.m20 = buf.m11 + buf.m22;
                // With both clamps set, the view bounds decide first and the area bounds then pull
                // the result back inside by the extent.
                if (info.clampToViewX && info.clampToAreaX) {
                    bounds.center = wallBounds.xSpan.a;
                    bounds.size = visibleMax;
                    bounds.min = right;
                    bounds.max = left;
                    buf.m00 = solveEdge(buf, bounds);
                    if (buf.m00 < dock.areaMinX) {
                        buf.m00 = dock.areaMinX + buf.m21;
                    } else if (buf.m00 > dock.areaMaxX) {
                        buf.m00 = dock.areaMaxX - buf.m22;
                    }
                } else {
                    if (info.clampToViewX) {
                        bounds.center = wallBounds.xSpan.a;
                        bounds.size = visibleMax;
                        bounds.min = right;
                        bounds.max = left;
                    } else if (info.clampToAreaX) {
                        bounds.center = wallBounds.xSpan.a;
                        bounds.size = (float) dock.areaSizeX;
                        bounds.min = (float) dock.areaMinX;
                        bounds.max = (float) dock.areaMaxX;
                    } else {
                        bounds.center = wallBounds.xSpan.a;
                        bounds.size = (float) dock.worldSizeX;
                        bounds.min = (float) dock.worldMinX;
                        bounds.max = (float) dock.worldMaxX;
                    }
                    buf.m00 = solveEdge(buf, bounds);
                }
                info.x = buf.m00;
            }
            if (info.deltaY != 0.0f) {
                float visibleMax = (scale.b - localSize.b) - dock.maxMarginY - dock.minMarginY;
                float halfWidth2 = (scale.b - localSize.b) / 2.0f;
                float right2 = wallBounds.ySpan.a - halfWidth2 + dock.minMarginY;
                float left2 = halfWidth2 + wallBounds.ySpan.a - dock.maxMarginY;
                buf.m21 = info.lowExtentY;
                buf.m22 = info.highExtentY;
                buf.m00 = info.y;
                buf.m01 = info.deltaY;
                buf.m02 = buf.m00 - buf.m21;
                buf.m10 = buf.m00 + buf.m22;
                buf.m11 = buf.m00 + buf.m01;
                buf.m12 = buf.m11 - buf.m21;
                buf.m20 = buf.m11 + buf.m22;
                if (info.clampToViewY && info.clampToAreaY) {
                    bounds.center = wallBounds.ySpan.a;
                    bounds.size = visibleMax;
                    bounds.min = right2;
                    bounds.max = left2;
                    buf.m00 = solveEdge(buf, bounds);
                    if (buf.m00 < dock.areaMinY) {
                        buf.m00 = dock.areaMinY + buf.m21;
                    } else if (buf.m00 > dock.areaMaxY) {
                        buf.m00 = dock.areaMaxY - buf.m22;
                    }
                } else {
                    if (info.clampToViewY) {
                        bounds.center = wallBounds.ySpan.a;
                        bounds.size = visibleMax;
                        bounds.min = right2;
                        bounds.max = left2;
                    } else if (info.clampToAreaY) {
                        bounds.center = wallBounds.ySpan.a;
                        bounds.size = (float) dock.areaSizeY;
                        bounds.min = (float) dock.areaMinY;
                        bounds.max = (float) dock.areaMaxY;
                    } else {
                        bounds.center = wallBounds.ySpan.a;
                        bounds.size = (float) dock.worldSizeY;
                        bounds.min = (float) dock.worldMinY;
                        bounds.max = (float) dock.worldMaxY;
                    }
                    buf.m00 = solveEdge(buf, bounds);
                }
                info.y = buf.m00;
            }
            if (info.deltaZ != 0.0f) {
                float visibleMax2 = (scale.c - localSize.c) - dock.maxMarginZ - dock.minMarginZ;
                float halfWidth3 = (scale.c - localSize.c) / 2.0f;
                float right3 = wallBounds.zSpan.a - halfWidth3 + dock.minMarginZ;
                float left3 = wallBounds.zSpan.a + halfWidth3 - dock.maxMarginZ;
                buf.m21 = info.lowExtentZ;
                buf.m22 = info.highExtentZ;
                String anchor2 = keys.keyAt(ActorTransforms.pickSide(info.side, keys));
                if (anchor2.equals("src.right")) {
                    buf.m21 = info.lowExtentZ;
                    buf.m22 = info.highExtentZ;
                } else if (anchor2.equals("src.left")) {
                    buf.m21 = info.highExtentZ;
                    buf.m22 = info.lowExtentZ;
                }
                buf.m00 = info.z;
                buf.m01 = info.deltaZ;
                buf.m02 = buf.m00 - buf.m21;
                buf.m10 = buf.m00 + buf.m22;
                buf.m11 = buf.m00 + buf.m01;
                buf.m12 = buf.m11 - buf.m21;
                buf.m20 = buf.m11 + buf.m22;
                if (info.clampToViewZ && info.clampToAreaZ) {
                    bounds.center = wallBounds.zSpan.a;
                    bounds.size = visibleMax2;
                    bounds.min = right3;
                    bounds.max = left3;
                    buf.m00 = solveEdge(buf, bounds);
                    if (buf.m00 < dock.areaMinZ) {
                        buf.m00 = dock.areaMinZ + buf.m21;
                    } else if (buf.m00 > dock.areaMaxZ) {
                        buf.m00 = dock.areaMaxZ - buf.m22;
                    }
                } else {
                    if (info.clampToViewZ) {
                        bounds.center = wallBounds.zSpan.a;
                        bounds.size = visibleMax2;
                        bounds.min = right3;
                        bounds.max = left3;
                    } else if (info.clampToAreaZ) {
                        bounds.center = wallBounds.zSpan.a;
                        bounds.size = (float) dock.areaSizeZ;
                        bounds.min = (float) dock.areaMinZ;
                        bounds.max = (float) dock.areaMaxZ;
                    } else {
                        bounds.center = wallBounds.zSpan.a;
                        bounds.size = (float) dock.worldSizeZ;
                        bounds.min = (float) dock.worldMinZ;
                        bounds.max = (float) dock.worldMaxZ;
                    }
                    buf.m00 = solveEdge(buf, bounds);
                }
                info.z = buf.m00;
            }
            // The model for the icon path must be loaded and the animation and frame indices
            // valid, or this lookup fails.
            Animation2.AnimationFrame animationFrame = loader.getModel(cached).animations.get(info.animationIndex).frames.get(info.frameIndex);
            info.hitBoxes.clear();
            if (animationFrame.boxes.size() > 0) {
                for (Box box : animationFrame.boxes) {
                    float topFront = box.minusX;
                    float topBack = box.plusX;
                    float frontBack = box.minusZ;
                    float backFront = box.plusZ;
                    float leftRight = box.minusY;
                    float rightLeft = box.plusY;
                    float frontBackx = box.offsetX;
                    float backFrontz = box.offsetZ;
                    float topBackx = box.offsetY;
                    // mirrored boxes swap the x and z extents and negate the offsets
                    String anchor3 = keys.keyAt(ActorTransforms.pickSide(info.side, keys));
                    if (anchor3.equals("src.right")) {
                        topFront = box.minusX;
                        topBack = box.plusX;
                        frontBack = box.minusZ;
                        backFront = box.plusZ;
                        frontBackx = box.offsetX;
                        backFrontz = box.offsetZ;
                    } else if (anchor3.equals("src.left")) {
                        topFront = box.plusX;
                        topBack = box.minusX;
                        frontBack = box.plusZ;
                        backFront = box.minusZ;
                        frontBackx = -box.offsetX;
                        backFrontz = -box.offsetZ;
                    }
                    // Box coordinates are truncated to ints; the first three arguments are the raw
                    // offsets, the rest are world-space edges for x, y and z.
                    info.hitBoxes.add(new Box((int) frontBackx, (int) topBackx, (int) backFrontz,
                            (int) (info.x + frontBackx + topBack), (int) (info.x + frontBackx - topFront),
                            (int) (info.y + topBackx + rightLeft), (int) (info.y + topBackx - leftRight),
                            (int) (info.z + backFrontz - frontBack), (int) (info.z + backFrontz + backFront), box.kind));
                }
            }
            // Grounded when the lowest y edge is at or below the dock ground level.
            info.grounded = info.y - info.lowExtentY <= ((float) dock.groundLevel);
        }
    }
}
