package app.actor.scene;

import app.scene.geom.ActionTable;
import app.scene.geom.Animation2;
import app.scene.geom.ObjectDefinition;
import app.scene.geom.ObjectLoader;
import app.scene.geom.ResourceSet;
import app.scene.geom.Vec3;
import app.scene.node.ActionHook;
import app.scene.node.AppItem;
import app.scene.node.BoundsSet;
import app.scene.node.DockBounds;
import app.scene.node.FloatConfig;
import app.scene.node.FloatRect;
import app.scene.node.TagItem;
import app.scene.resolve.AttributeKeys;
import app.scene.resolve.TransitionTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** Per-frame scene update steps. */
class CommandRunner {
    private static Matrix3 limits = new Matrix3();
    private static long startTime = System.currentTimeMillis();
    private static Vec3 origin = new Vec3(0,0,0);
    private static Vec3 boxMin = new Vec3(0,0,0);
    private static Vec3 axisX = new Vec3(0,0,0);
    private static Vec3 current = new Vec3(0,0,0);
    private static Vec3 originVector = new Vec3(0,0,0);
    private static FloatRect clipRect = new FloatRect(0,0,0,0);
    private static ArrayList<String> addedNames = new ArrayList<String>();
    private static ArrayList<String> pendingKeysB = new ArrayList<String>();
    private static ArrayList<String> candidateIds = new ArrayList<String>();
    private static ArrayList<ArrayList<ActionTable.ActionRow>> actionGroups = new ArrayList<ArrayList<ActionTable.ActionRow>>();
    private static float[] floatBuffer = new float[2];
    private static String[] operandStrings = new String[2];
    private static ArrayList<String>[] anchorGroups = new ArrayList[2];

    /** Nine float slots. */
    private static class Matrix3 {
        float m00 = 0.0f, m01 = 0.0f, m02 = 0.0f;
        float m10 = 0.0f, m11 = 0.0f, m12 = 0.0f;
        float m20 = 0.0f, m21 = 0.0f, m22 = 0.0f;
    }

    /**
     * Rebuilds each actor's {@code keys} list with the package names of the other actors whose
     * boxes overlap its probe box, tested in depth (Z), then in X, then in Y.
     *
     * @param actor live scene.
     * @param keys attribute keys used to resolve each actor's side.
     */
    private static void linkAnchors(ActorScene actor, AttributeKeys keys) {
        // Each actor is tested against every other actor, so the work grows with the square of the
        // actor count.
        Iterator itKeys = actor.getActorInfos().keySet().iterator();
        while (itKeys.hasNext()) {
            String packageName = (String) itKeys.next();
            FloatConfig info = actor.findActorInfo(packageName);

            // Rebuilt from scratch below.
            info.keys.clear();
            float maxScale = info.maxScale;
            float minScale = info.minScale;
            float minAlpha = info.minAlpha;
            float minRotation = info.minRotation;
            float posX = info.posX;
            float posY = info.posY;
            float minSpeed = info.minSpeed;
            float maxRotation = info.maxRotation;
            float posZ = info.posZ;
            float maxSpeed = info.maxSpeed;
            float threshold = info.threshold;

            // The probe's vertical extent is padded by holdTime above and releaseTime below. The
            // other actor's extent is not padded.
            float top = posY - minSpeed - info.holdTime;
            float bottom = posY + maxRotation + info.releaseTime;
            float tapSlop = info.tapSlop;
            float doubleTapSlop = info.doubleTapSlop;

            String edgePath = keys.keyAt(ActorTransforms.pickSide(info.edgeMode, keys));
            byte sideIdx;

            // The switch on the string's hash code matches "src.right" to 1 and "src.left" to 0. A
            // hash match whose text differs, and any other key, ends up as -1, which takes the
            // same branch as the right side below.
            switch (edgePath.hashCode()) {
                case -1492946542:
                    if (edgePath.equals("src.right")) {
                        sideIdx = 1;
                        break;
                    }
                default:
                    sideIdx = -1;
                    break;
                case -463984175:
                    if (edgePath.equals("src.left")) {
                        sideIdx = 0;
                        break;
                    }
                    sideIdx = -1;
                    break;
            }

            float probeLeft;
            float probeRight;
            float depthTop;
            float depthBottom;

            // On the left side the probe's X and Z extents are mirrored.
            switch (sideIdx) {
                case 0:
                    probeLeft = posX - info.minScale - info.threshold;
                    probeRight = posX + info.maxScale + info.maxSpeed;
                    depthTop = posZ - info.minRotation - info.doubleTapSlop;
                    depthBottom = posZ + info.minAlpha + info.tapSlop;
                    break;
                default:
                    probeLeft = posX - info.maxScale - info.maxSpeed;
                    probeRight = posX + info.minScale + info.threshold;
                    depthTop = posZ - info.minAlpha - info.tapSlop;
                    depthBottom = posZ + info.minRotation + info.doubleTapSlop;
                    break;
            }

            for (String packageName2 : actor.getActorInfos().keySet()) {
                if (!packageName.equals(packageName2)) {
                    FloatConfig info2 = actor.findActorInfo(packageName2);
                    float frontDepth = info2.minAlpha;
                    float backDepth = info2.minRotation;
                    float posZ2 = info2.posZ;

                    String edgePath2 = keys.keyAt(ActorTransforms.pickSide(info2.edgeMode, keys));
                    // The other actor's depth extents swap with its own side, just as the probe's
                    // do. An unmatched key keeps the values set just above.
                    switch (edgePath2.hashCode()) {
                        case -1492946542:
                            if (edgePath2.equals("src.right")) {
                                frontDepth = info2.minAlpha;
                                backDepth = info2.minRotation;
                            }
                            break;
                        case -463984175:
                            if (edgePath2.equals("src.left")) {
                                frontDepth = info2.minRotation;
                                backDepth = info2.minAlpha;
                            }
                            break;
                    }
                    float otherZ = info2.posZ;

                    // Depth overlap.
                    ArrayList<Integer> depthHits;
                    // All bounds are inclusive, so boxes that only touch edge to edge still count
                    // as overlapping.
                    if (depthTop <= otherZ + backDepth && depthBottom >= otherZ - frontDepth) {
                        depthHits = new ArrayList<>();
                        // The hit lists only ever hold the marker -1. A non-empty list means "this
                        // axis overlapped", and the later tests run only when it is non-empty.
                        if (!depthHits.contains(-1)) {
                            depthHits.add(-1);
                        }
                    } else {
                        depthHits = null;
                    }
                    if (depthHits != null && depthHits.size() > 0) {
                        float rightWidth = info2.minScale;
                        float leftWidth = info2.maxScale;
                        float posX2 = info2.posX;

                        String edgePath3 = keys.keyAt(ActorTransforms.pickSide(info2.edgeMode, keys));
                        // Left-side actors swap which scale bounds their left and right extent.
                        // For example, posX2 20, minScale 2 and maxScale 5 give 15..22 on the
                        // right side and 18..25 on the left side.
                        switch (edgePath3.hashCode()) {
                            case -1492946542:
                                if (edgePath3.equals("src.right")) {
                                    rightWidth = info2.minScale;
                                    leftWidth = info2.maxScale;
                                }
                                break;
                            case -463984175:
                                if (edgePath3.equals("src.left")) {
                                    rightWidth = info2.maxScale;
                                    leftWidth = info2.minScale;
                                }
                                break;
                        }
                        float otherX = info2.posX;
                        float otherLeft = otherX - leftWidth;
                        float otherRight = otherX + rightWidth;

                        // Horizontal overlap.
                        ArrayList<Integer> sideHits = null;
                        Iterator<Integer> it3 = depthHits.iterator();
                        while (it3.hasNext()) {
                            if (it3.next().intValue() == -1 && probeLeft <= otherRight && probeRight >= otherLeft) {
                                if (sideHits == null) {
                                    sideHits = new ArrayList<>();
                                }

                                if (!sideHits.contains(-1)) {
                                    sideHits.add(-1);
                                }
                            }
                        }

                        if (sideHits != null && sideHits.size() > 0) {
                            float otherY = info2.posY;
                            float otherTop = otherY - info2.minSpeed;
                            float otherBottom = otherY + info2.maxRotation;

                            // Vertical overlap.
                            ArrayList<Integer> heightHits = null;
                            Iterator<Integer> it4 = sideHits.iterator();
                            while (it4.hasNext()) {
                                if (it4.next().intValue() == -1 && top <= otherBottom && bottom >= otherTop) {
                                    if (heightHits == null) {
                                        heightHits = new ArrayList<>();
                                    }

                                    if (!heightHits.contains(-1)) {
                                        heightHits.add(-1);
                                    }
                                }
                            }

                            if (heightHits != null && heightHits.size() > 0) {
                                // Keys are added in the iteration order of the actor map. The
                                // actor never lists itself.
                                info.keys.add(info2.packageName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One frame of the scene: refreshes the frame time and the shared vectors, runs the actor
     * steps, advances the action hooks, plays menu sounds, handles the audio state and finally
     * updates the actor data.
     *
     * @param actor live scene.
     */
    static void update(ActorScene actor) {
        // The two anchor lists are created lazily on the first update and then shared by every
        // later frame.
        if (anchorGroups[0] == null) {
            anchorGroups[0] = new ArrayList<>();
        }

        if (anchorGroups[1] == null) {
            anchorGroups[1] = new ArrayList<>();
        }

        ObjectLoader resourceManager = actor.getActorLoader();
        DockBounds attributes = actor.getLayoutRegistry();
        TransitionTable util = actor.getEffectPlayer();
        AttributeKeys keys = actor.getAnimator();
        // This single timestamp is passed to the event dispatch and reused for the audio length
        // check, so both see the same frame time.
        startTime = System.currentTimeMillis();
        float fitScale = actor.getFitScale();
        Vec3 position = actor.getPositionVector();
        BoundsSet rect = attributes.toBounds();
        Vec3 velocity = actor.getVelocityVector();
        velocity.x = rect.x.value;
        velocity.y = rect.y.value;
        velocity.z = rect.z.value;
        Vec3 scale = actor.getScaleVector();
        // Design size divided by the fit scale. For example, a width of 1080 at fitScale 2 gives
        // 540. A fitScale of 0 yields infinity, or NaN when the size is also 0.
        scale.x = actor.getDesignWidth() / fitScale;
        scale.y = actor.getDesignHeight() / fitScale;
        advanceAnimations(actor);

        Iterator it = actor.getActorInfos().keySet().iterator();
        while (it.hasNext()) {
            String packageName = (String) it.next();
            FloatConfig info = actor.findActorInfo(packageName);

            // Count the timeout down; once it has run out, the byte list is dropped.
            long timeout = info.timeoutMs;
            // timeoutMs drops by one per frame, not by elapsed milliseconds. The byte list is
            // cleared every frame once the value reaches 0 or below.
            if (timeout <= 0) {
                if (info.byteList.size() > 0) {
                    info.byteList.clear();
                }
            } else {
                info.timeoutMs = timeout - 1;
            }

            // menuItems is emptied here, before the steps below can fill it, and it is read again
            // in the sound loop later in this frame.
            info.menuItems.clear();
        }

        if (actor.getInputEvents().size() > 0) {
            dispatchEvents(actor, attributes, startTime, fitScale, position, rect, velocity, scale);
        }

        if (!actor.getActorInfos().isEmpty()) {
            updateEntities(actor, resourceManager, util, keys, attributes, rect, velocity, scale, position);

            // Skipped while the action is "rest".
            if (actor.getActionName() == null || !actor.getActionName().equals("rest")) {
                computeNeighbors(actor, keys);
            }

            // The child layout runs before linkAnchors, so the probe boxes use this frame's
            // positions and extents.
            computeChildLayout(actor, resourceManager, attributes, keys, rect, velocity, scale, position, limits);
            linkAnchors(actor, keys);
            clearPendingFlags(actor);
        }

        // Advance every action hook: keyframes, ramps, fades and its animation frame.
        Iterator it2 = actor.getActionHooks().iterator();
        while (it2.hasNext()) {
            ActionHook hook = (ActionHook) it2.next();
            FloatConfig info2 = null;
            String packageName2 = null;
            if (actor.containsActorInfo(hook.target)) {
                packageName2 = hook.target;
                info2 = actor.findActorInfo(packageName2);
            }

            // elapsed, frameCount and frameStep all advance before the keyframe, ramp and fade
            // checks. A hook's first tick therefore sees elapsed equal to 1.
            hook.elapsed++;
            hook.frameCount++;
            hook.frameStep++;

            Iterator<Long> itKeys2 = hook.keyframes.keySet().iterator();
            while (itKeys2.hasNext()) {
                long keyframeKey = itKeys2.next().longValue();
                // A keyframe is dropped once its start plus length is behind elapsed, or once it
                // has been applied more times than its length.
                if (((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).start + ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).length < hook.elapsed || ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).count > ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).length) {
                    hook.keyframes.remove(Long.valueOf(keyframeKey));
                } else {
                    ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).count++;
                    hook.dx = hook.dx + ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).start == hook.elapsed ? ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).x : ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).y;
                    hook.dy = hook.dy + ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).start == hook.elapsed ? ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).z : ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).nextZ;
                    hook.dz = hook.dz + ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).start == hook.elapsed ? ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).rotation : ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).nextRotation;
                }
            }

            Iterator<Long> itKeys3 = hook.ramps.keySet().iterator();
            while (itKeys3.hasNext()) {
                long rampKey = itKeys3.next().longValue();
                // A ramp is kept while it loops with no expiry (-1), while its expiry tick is
                // still ahead, or while it is within start plus span and its step counter has not
                // passed span.
                if ((hook.ramps.get(Long.valueOf(rampKey)).loop && hook.ramps.get(Long.valueOf(rampKey)).expiryTick == -1) || (hook.ramps.get(Long.valueOf(rampKey)).expiryTick > hook.elapsed || (hook.ramps.get(Long.valueOf(rampKey)).startTick + hook.ramps.get(Long.valueOf(rampKey)).span >= hook.elapsed && hook.ramps.get(Long.valueOf(rampKey)).endX <= hook.ramps.get(Long.valueOf(rampKey)).span))) {
                    // Ramps whose start tick has not been reached are kept but not stepped.
                    if (hook.ramps.get(Long.valueOf(rampKey)).startTick <= hook.elapsed) {
                        // A looping ramp turns around at both ends.
                        if (hook.ramps.get(Long.valueOf(rampKey)).loop) {
                            // The duration flag marks the counting direction. When true, endX
                            // falls toward 0; when false, it climbs toward span.
                            if (hook.ramps.get(Long.valueOf(rampKey)).duration) {
                                if (hook.ramps.get(Long.valueOf(rampKey)).endX <= 0) {
                                    hook.ramps.get(Long.valueOf(rampKey)).duration = false;
                                }
                            } else if (hook.ramps.get(Long.valueOf(rampKey)).endX >= hook.ramps.get(Long.valueOf(rampKey)).span) {
                                hook.ramps.get(Long.valueOf(rampKey)).duration = true;
                            }
                        }
                        hook.ramps.get(Long.valueOf(rampKey)).endX = hook.ramps.get(Long.valueOf(rampKey)).duration ? hook.ramps.get(Long.valueOf(rampKey)).endX - 1L : hook.ramps.get(Long.valueOf(rampKey)).endX + 1L;
                    }

                    // Position priority: at start plus span the ramp's final value is used, and at
                    // start its origin. Between them the value is origin plus step times the
                    // counter, for example otherX 10, stepX 2 and endX 3 give 16. Before the
                    // start, the previous position is kept.
                    hook.posX = (hook.ramps.get(Long.valueOf(rampKey)).startTick + hook.ramps.get(Long.valueOf(rampKey)).span) == hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).height : hook.ramps.get(Long.valueOf(rampKey)).startTick == hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).otherX : hook.ramps.get(Long.valueOf(rampKey)).startTick < hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).otherX + (hook.ramps.get(Long.valueOf(rampKey)).stepX * hook.ramps.get(Long.valueOf(rampKey)).endX) : hook.posX;
                    hook.posY = (hook.ramps.get(Long.valueOf(rampKey)).startTick + hook.ramps.get(Long.valueOf(rampKey)).span) == hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).width : hook.ramps.get(Long.valueOf(rampKey)).startTick == hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).otherY : hook.ramps.get(Long.valueOf(rampKey)).startTick < hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).otherY + (hook.ramps.get(Long.valueOf(rampKey)).stepY * hook.ramps.get(Long.valueOf(rampKey)).endX) : hook.posY;
                    continue;
                } else {
                    hook.ramps.remove(Long.valueOf(rampKey));
                }
            }

            Iterator it4 = hook.fades.keySet().iterator();
            while (it4.hasNext()) {
                long fadeKey = ((Long) it4.next()).longValue();
                // Fades follow the same expiry rule as keyframes, but only their counter advances.
                if (((ActionHook.Fade) hook.fades.get(Long.valueOf(fadeKey))).start + ((ActionHook.Fade) hook.fades.get(Long.valueOf(fadeKey))).length < hook.elapsed || ((ActionHook.Fade) hook.fades.get(Long.valueOf(fadeKey))).count > ((ActionHook.Fade) hook.fades.get(Long.valueOf(fadeKey))).length) {
                    hook.fades.remove(Long.valueOf(fadeKey));
                } else {
                    ((ActionHook.Fade) hook.fades.get(Long.valueOf(fadeKey))).count++;
                }
            }

            // The first tick records the start position; later ticks accumulate the deltas.
            if (hook.elapsed <= 1) {
                if (info2 != null) {
                    hook.startX = info2.posX;
                    hook.startY = info2.posY;
                }
            } else {
                hook.sumX += hook.dx;
                hook.sumY += hook.dy;
                hook.sumZ += hook.dz;
            }

            if (info2 != null && hook.followsActor) {
                hook.edgeMode = info2.edgeMode;
            }

            if (hook.animId >= 0) {
                if (actor.containsActorInfo(hook.target)) {
                    // The animation comes from the current object when useDefaultBox is set or the
                    // target has no info. Otherwise it comes from the target's icon object.
                    ObjectDefinition definition = hook.useDefaultBox ? resourceManager.getCurrent() : info2 != null ? resourceManager.getObject(info2.iconPath) : resourceManager.getCurrent();

                    if (!definition.animations.containsKey(Integer.valueOf(hook.animId))) {
                        // An animation id that is missing from the definition leaves the hook in
                        // place without advancing it.
                        continue;
                    }
                    Animation2 animation = definition.animations.get(Integer.valueOf(hook.animId));
                    // Each frame is held until frameStep passes its duration, then frameStep
                    // restarts at 1.
                    if (hook.frameStep <= animation.frames.get(hook.frameIndex).duration) {
                        continue;
                    }
                    // The hook advances while it is under its loop limit or frames remain. At the
                    // end it either restarts when restartOnEnd is set or is removed.
                    if (hook.loopLimit > 0 && hook.elapsed <= hook.loopLimit || animation.frames.size() - 1 > hook.frameIndex) {
                        hook.frameIndex++;
                        hook.frameStep = 1;
                        continue;
                    }
                    if (hook.restartOnEnd) {
                        hook.frameIndex = 0;
                        hook.frameStep = 1;
                        continue;
                    }
                    if (info2 != null) {
                        info2.callbacks.remove(hook);
                    }
                }

                // This removal is also reached when the target actor no longer exists. Hooks with
                // a negative animId are never removed here.
                actor.getActionHooks().remove(hook);
            }
        }

        Iterator it5 = actor.getActorInfos().keySet().iterator();
        while (it5.hasNext()) {
            String packageName3 = (String) it5.next();
            FloatConfig info3 = actor.findActorInfo(packageName3);

            Iterator it6 = info3.menuItems.iterator();
            while (it6.hasNext()) {
                TagItem menuItem = (TagItem) it6.next();
                if (actor.isSoundEnabled()) {
                    // Menu text is read as "set.frame", two dot-separated integers that select a
                    // sound frame within the set at lastSnapIndex.
                    String[] parts = menuItem.text.split("\\.");
                    ObjectDefinition definition = menuItem.checked ? resourceManager.getCurrent() : resourceManager.getObject(info3.iconPath);
                    ResourceSet resourceSet = definition.soundSets.get(Integer.valueOf(info3.lastSnapIndex));
                    HashMap hashMap = (HashMap) resourceSet.frames.get(Integer.valueOf(Integer.parseInt(parts[0])));

                    ResourceSet.ResourceFrame frame = (ResourceSet.ResourceFrame) hashMap.get(Integer.valueOf(Integer.parseInt(parts[1])));

                    actor.resolveVariable(frame.imagePath, 1);
                }

                // This check runs once per menu item even when sound is disabled.
                if (actor.getVolume() <= 0 && actor.isInteractive()) {
                    actor.updateFrame(100L);
                }
            }

            // The int variable is dropped when it no longer matches the actor's zIndex.
            if (actor.getIntVariable(info3.packageName) != info3.zIndex) {
                actor.removeIntVariable(info3.packageName);
            }
        }

        actor.loadAudio();
        if (actor.hasMediaPlayer()) {
            if (actor.getVolume() <= 0 && actor.isInteractive()) {
                if (actor.isClickEnabled()) {
                    actor.updateFrame(100L);
                    actor.setTapReady(false);
                }

                if (actor.hasTimedOut()) {
                    actor.resetTouchTime();
                }
            }

            // Variables whose actor is gone are removed before the count check, so audio stops
            // once no live actor holds a variable.
            Iterator it7 = actor.getIntVariables().keySet().iterator();
            while (it7.hasNext()) {
                String packageName4 = (String) it7.next();
                if (!actor.containsActorInfo(packageName4)) {
                    actor.removeIntVariable(packageName4);
                }
            }

            if (actor.getIntVariableCount() <= 0) {
                actor.stopAudio();
            }

            // A negative audio length disables the time-based stop.
            if (actor.getAudioLength() >= 0 && startTime - actor.getAudioStartTime() >= actor.getAudioLength()) {
                actor.stopAudio();
            }
        }

        // While selected, the title is kept only if its actor still exists.
        AppItem actorData = actor.getActorData();
        // When selected, the title is cleared if it is null or names no current actor. When not
        // selected, the title is kept unchanged.
        actorData.title = actorData.selected ? actorData.title != null ? actor.containsActorInfo(actorData.title) ? actorData.title : null : null : actorData.title;
        // When selected, a negative start time is replaced by the current time once and then kept.
        actorData.startTime = actorData.selected ? actorData.startTime < 0 ? System.currentTimeMillis() : actorData.startTime : actorData.startTime;
    }
}
