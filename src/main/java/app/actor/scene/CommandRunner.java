/*
 * Advances a scene of actors by one tick. update is the entry point and calls the other methods in
 * a fixed order. It first applies queued scene changes (layout samples, actor additions and
 * removals, per-actor commands) and replays due touch events into gesture state. Then, for every
 * actor, it recognises gestures, runs the ActionTable rows whose condition scripts pass, and turns
 * the flags those rows leave into per-tick steps. After that it marks overlapping and blocking
 * neighbours, moves each actor inside its allowed bounds while rebuilding its gesture boxes, links
 * actors whose probe boxes overlap, and finally steps action hooks, sounds and audio. The static
 * scratch vectors, lists and buffers are shared by all methods and overwritten on every call, and
 * anchorGroups only gets its two lists in update, which evaluateConditions needs.
 */
package app.actor.scene;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import app.scene.geom.ActionTable.ActionRow;
import app.scene.geom.ActionTable;
import app.scene.geom.Animation2;
import app.scene.geom.Box;
import app.scene.geom.ObjectDefinition;
import app.scene.geom.ObjectLoader;
import app.scene.geom.ResourceSet;
import app.scene.geom.Script;
import app.scene.geom.Vec3;
import app.scene.node.ActionHook;
import app.scene.node.AnimInfo;
import app.scene.node.AppItem;
import app.scene.node.BoundsSet;
import app.scene.node.DockBounds;
import app.scene.node.FloatConfig;
import app.scene.node.FloatParams;
import app.scene.node.FloatRect;
import app.scene.node.GestureState;
import app.scene.node.NameIndex;
import app.scene.node.TagItem;
import app.scene.resolve.AttributeKeys;
import app.scene.resolve.TransitionTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// Runs actor command and frame logic: shared scratch state, frame-property setup,
// and the per-tick update of actor entities.
class CommandRunner {

    // --- Fields ---

    private static Matrix3 limits;

    /**
     * Wall-clock time of the current tick, refreshed once at the start of update. Every method
     * reads this one value as "now" (action start stamps, press stamps, elapsed-time conditions,
     * the audio time limit), so all actors in a tick see the same time. The static initializer
     * also sets it, so it holds a real time before the first update.
     */
    private static long startTime;

    /**
     * Scratch input point (0, 0, actor depth) handed to ActorTransforms.applyInverseOffset by
     * applyCommand, computeChildLayout and evaluateConditions. Each caller rewrites all three
     * coordinates before use, so no value carries over from one actor or row to the next.
     */
    private static Vec3 origin;

    /**
     * Second scratch input point: the far screen corner at the same depth. Together with origin it
     * spans the visible area that is mapped back into scene space.
     */
    private static Vec3 originVecB;

    /**
     * Receives the mapped origin point. Subtracting it from axisX gives the width, height and
     * depth of the visible box at the actor's depth.
     */
    private static Vec3 boxMin;

    /**
     * Receives the mapped far corner; see boxMin for how the two are combined.
     */
    private static Vec3 axisX;

    /**
     * Screen point of the current press or move (scaled raw coordinates plus the actor's depth)
     * that dispatchEvents maps back into scene space.
     */
    private static Vec3 current;

    /**
     * Result of mapping current back into scene space. dispatchEvents adds the bounds minimums to
     * it to get the touch point in scene coordinates.
     */
    private static Vec3 originVector;

    /**
     * Bounds object reused by computeChildLayout for every axis of every actor. Its centre, size,
     * min and max are rewritten before each solveEdge call, so it keeps no state between calls.
     */
    private static FloatRect clipRect;

    /**
     * Reused list that dispatchEvents fills with an event's pending keys and sorts topmost first
     * for hit testing.
     */
    private static ArrayList<String> addedNames;

    /**
     * Reused candidate list for an effect row without src. It holds the values of src.0, src.1 and
     * so on, up to the first missing index.
     */
    private static ArrayList<String> pendingKeysB;

    /**
     * Reused candidate list for a music row without src, filled the same way as pendingKeysB.
     */
    private static ArrayList<String> candidateIds;

    /**
     * Row lists run for one actor in one tick: the current execute's rows first, then the current
     * action's rows. updateEntities clears it per actor.
     */
    private static ArrayList<ArrayList<ActionRow>> actionGroups;

    /**
     * Numeric operand slots for one condition script. Each step writes the slot matching its
     * position, and the comparison reads slots 0 and 1.
     */
    private static float[] floatBuffer;

    /**
     * String operand slots, filled in parallel with floatBuffer by string-valued steps.
     */
    private static String[] operandStrings;

    /**
     * List operand slots for list-valued steps. The array exists from class load, but its two
     * lists are created lazily at the start of update, and evaluateConditions clears them without
     * a null check.
     */
    private static ArrayList<String>[] anchorGroups;

    // --- Methods ---

    private static void applyFrameProperties(FloatConfig config, ObjectDefinition def, int actionIndex,
            ActorScene scene) {
        // Switches the actor to action actionIndex. The previous action index moves to parentId,
        // which the action.prev condition reads back. lastShowTime restarts at 1, and
        // updateEntities adds one per tick, so the time condition counts updates since this
        // switch.
        config.parentId = config.zIndex;
        config.zIndex = actionIndex;
        config.lastShowTime = 1l;
        // The definition must hold an action at actionIndex. Otherwise requireNonNull throws
        // NullPointerException after parentId, zIndex and lastShowTime have already changed.
        Object objectRef1 = def.actions.get(config.zIndex);
        Objects.requireNonNull(objectRef1);
        // Each label key is resolved to its name through AttributeKeys. Recognised names reset the
        // animation or set one field; unknown names are skipped.
        for (Short shortRef1 : ((ActionTable) objectRef1).labels.keySet()) {
            AttributeKeys attrs = scene.getAttributeKeys();
            String name = attrs.keyAt(shortRef1);
            switch (name) {
                case "anim": {
                    Object objectRef2 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef2);
                    String str1 = ((ActionTable) objectRef2).labels.get(shortRef1);
                    Objects.requireNonNull(str1);
                    // The label text is an animation number of the definition. Integer.parseInt
                    // throws on non-numeric text, and resetAnimState throws when no such animation
                    // exists.
                    resetAnimState(config, def, Integer.parseInt(str1));
                    break;
                }
                case "anim.right":
                case "anim.left": {
                    Object objectRef2 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef2);
                    HashMap<Short, String> labels2 = ((ActionTable) objectRef2).labels;
                    // Both directional labels take this path, and each reads the label for the
                    // side the actor faces. edgeMode 45 through 269 inclusive picks anim.left and
                    // anything else picks anim.right, so edgeMode 90 uses anim.left and 300 uses
                    // anim.right. An action carrying both labels therefore resets twice to the
                    // same animation. The chosen side's label must exist, or requireNonNull
                    // throws.
                    String animKey = (config.edgeMode >= 45 && config.edgeMode <= 269) ? "anim.left"
                            : "anim.right";
                    String animVal = labels2.get(attrs.indexOfKey(animKey));
                    Objects.requireNonNull(animVal);
                    resetAnimState(config, def, Integer.parseInt(animVal));
                    break;
                }
                case "physics":
                    Object objectRef2 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef2);
                    // The physics value is stored as a short in flagA. updateEntities applies
                    // friction only while flagA is 0, and the physics condition reads the value
                    // back.
                    config.flagA = Short.parseShort((((ActionTable) (objectRef2)).labels.get(shortRef1)));
                    break;
                case "contact.allow":
                    Object objectRef3 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef3);
                    String str2 = ((ActionTable) objectRef3).labels.get(shortRef1);
                    Objects.requireNonNull(str2);
                    // Flag labels hold a byte: exactly 1 sets the flag, any other number clears
                    // it, and text that is not a byte throws NumberFormatException. contact.allow
                    // decides whether resolveNeighbors treats this actor as a clickable neighbour
                    // of others.
                    config.enableClick = (Byte.parseByte(str2)) == 1;
                    break;
                case "contact.use":
                    Object objectRef4 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef4);
                    String str3 = ((ActionTable) objectRef4).labels.get(shortRef1);
                    Objects.requireNonNull(str3);
                    // contact.use turns on the horizontal and depth blocking step of
                    // resolveNeighbors for this actor.
                    config.enableSnap = (Byte.parseByte(str3)) == 1;
                    break;
                case "ctrl":
                    Object objectRef5 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef5);
                    String str4 = ((ActionTable) objectRef5).labels.get(shortRef1);
                    Objects.requireNonNull(str4);
                    // ctrl is what the ctrl condition reports.
                    config.isClosing = (Byte.parseByte(str4)) == 1;
                    break;
                case "frict":
                    Object objectRef6 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef6);
                    String str5 = ((ActionTable) objectRef6).labels.get(shortRef1);
                    Objects.requireNonNull(str5);
                    // frict turns on the per-tick friction in updateEntities.
                    config.showText = (Byte.parseByte(str5)) == 1;
                    break;
                case "gravity":
                    Object objectRef7 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef7);
                    String str6 = ((ActionTable) objectRef7).labels.get(shortRef1);
                    Objects.requireNonNull(str6);
                    // gravity turns on the per-tick gravity pull in updateEntities.
                    config.showIcon = (Byte.parseByte(str6)) == 1;
                    break;
                default:
                    break;
            }
        }
        // isMinimized makes the next frame check in updateEntities skip setting isHidden once, so
        // a freshly entered action cannot report its animation as finished on the same tick.
        // lastTouchTime stamps the switch for system.time.action.elapsed.
        config.isMinimized = true;
        config.lastTouchTime = startTime;
    }

    /**
     * Runs one tick of logic for every actor, in the order the later steps depend on. The steps
     * are gesture classification, command handoff, filling unset geometry from the definition,
     * entering pending actions, stepping the animation frame, and running the rows whose
     * conditions pass. Finally it turns the flags and accelerations those rows leave into the
     * per-tick world steps lastX, lastY and targetX, which resolveNeighbors and computeChildLayout
     * consume.
     */
    private static void updateEntities(ActorScene scene, ObjectLoader loader, TransitionTable transitions,
            AttributeKeys attributeKeys, DockBounds dockBounds, BoundsSet boundsSet, Vec3 vec1, Vec3 vec2, Vec3 vec3) {
        for (String shortRef1 : scene.getActorInfos().keySet()) {
            FloatConfig config = scene.findActorInfo(shortRef1);
            // isRotated is set by dispatchEvents while a press or move is in progress. The
            // recorded direction bytes are matched against three transition tables in a fixed
            // order, so a sequence matching several tables is classified by the tertiary table
            // first, then the primary, then the secondary.
            if (config.isRotated) {
                // Stays null when an upward move did not travel far enough; the gesture is then kept pending.
                String title = null;
                if (matchesSequence(config.byteList, transitions.tertiaryTable)) {
                    title = "touch_circlerd";
                } else if (matchesSequence(config.byteList, transitions.primaryTable)) {
                    title = "touch_zigzag";
                } else if (matchesSequence(config.byteList, transitions.secondaryTable)) {
                    title = "touch_down";
                } else if (config.lastHideTime < config.maxWidthLimit && config.lastHideTime < config.lastAction) {
                    if (config.pivotY <= -(config.minWidthLimit * 2)) {
                        title = "touch_move_up";
                    }
                } else {
                    title = "touch_press";
                }
                // A recognised gesture is published the same way dispatchEvents publishes
                // touch_up: as subtitleText with useFade false and isLoading true. The handoff
                // below turns it into this tick's command. The gesture state and recorded bytes
                // are cleared so the next stroke starts fresh.
                if (title != null) {
                    config.subtitleText = title;
                    config.useFade = false;
                    config.isLoading = true;
                    config.lastHideTime = 0l;
                    config.timeoutMs = 0l;
                    config.isRotated = false;
                    config.byteList.clear();
                }
            } else {
                // Outside a gesture the stroke timers are held at zero.
                config.lastHideTime = 0l;
                config.timeoutMs = 0l;
            }
            // Command handoff: whatever was queued in subtitleText becomes titleText for exactly
            // this tick, and the queue is emptied. The command condition returns titleText only
            // while useSlide is false, and useSlide copies useFade, so only commands queued with
            // useFade false are visible. isFirstLaunch exposes isLoading to the commanded
            // condition in the same way. The end of this loop clears all of them again.
            config.titleText = config.subtitleText;
            config.subtitleText = "";
            config.useSlide = config.useFade;
            config.useFade = true;
            config.isFirstLaunch = config.isLoading;
            config.isLoading = false;
            String pkg = config.iconPath;
            // When the actor's definition is not loaded yet, the actor is registered as a
            // dependent of it before the definition is fetched.
            if (!loader.isLoaded(pkg)) {
                loader.addDependency(pkg, config.packageName);
            }
            ObjectDefinition dep = loader.getObject(pkg);
            // Tick counter of the current action. applyFrameProperties resets it to 1, and the
            // time condition reads it.
            config.lastShowTime += 1l;
            // These six flags mark which half of a vel min/max pair a row supplied. Clearing them
            // here means both halves must arrive during this tick's rows for applyCommand to draw
            // a random velocity.
            config.isShown = false;
            config.isAnimating = false;
            config.isLocked = false;
            config.isTouchable = false;
            config.isFocusable = false;
            config.isExpanded = false;
            // A negative value means "not set": each geometry field is filled once from the
            // definition's default. Anything that writes a negative value again gets the default
            // back on the next tick.
            if (config.lastDockIndex < 0) {
                config.lastDockIndex = dep.imageSetIndex;
            }
            if (config.lastSnapIndex < 0) {
                config.lastSnapIndex = dep.soundSetIndex;
            }
            if (config.minScale < 0) {
                config.minScale = dep.frontBorder;
            }
            if (config.maxScale < 0) {
                config.maxScale = dep.backBorder;
            }
            if (config.minAlpha < 0) {
                config.minAlpha = dep.leftBorder;
            }
            if (config.minRotation < 0) {
                config.minRotation = dep.rightBorder;
            }
            if (config.maxRotation < 0) {
                config.maxRotation = dep.topBorder;
            }
            if (config.minSpeed < 0) {
                config.minSpeed = dep.bottomBorder;
            }
            if (config.snapX < 0) {
                config.snapX = dep.tileFront;
            }
            if (config.snapY < 0) {
                config.snapY = dep.tileBack;
            }
            if (config.snapWidth < 0) {
                config.snapWidth = dep.tileTop;
            }
            if (config.snapHeight < 0) {
                config.snapHeight = dep.tileBottom;
            }
            if (config.threshold < 0) {
                config.threshold = dep.siteFront;
            }
            if (config.maxSpeed < 0) {
                config.maxSpeed = dep.siteBack;
            }
            if (config.tapSlop < 0) {
                config.tapSlop = dep.siteLeft;
            }
            if (config.doubleTapSlop < 0) {
                config.doubleTapSlop = dep.siteRight;
            }
            if (config.releaseTime < 0) {
                config.releaseTime = dep.siteTop;
            }
            if (config.holdTime < 0) {
                config.holdTime = dep.siteBottom;
            }
            if (config.animIndex < 0) {
                config.animIndex = dep.defaultExecute;
            }
            // An actor without a current action enters the one requested by an action row if there
            // is one, otherwise the definition's default action.
            if (config.zIndex < 0) {
                if (config.layerIndex >= 0) {
                    applyFrameProperties(config, dep, config.layerIndex, scene);
                    config.layerIndex = -1;
                } else {
                    applyFrameProperties(config, dep, dep.defaultAction, scene);
                }
            }
            // An action requested by an action row during the previous tick is entered here,
            // before rows run, so the new action's rows start on the tick after the request. When
            // the branch above already consumed the request, layerIndex is -1 and this does
            // nothing.
            if (config.layerIndex >= 0) {
                applyFrameProperties(config, dep, config.layerIndex, scene);
                config.layerIndex = -1;
            }
            // tapCount counts the updates spent on the current frame and is read by the frame.time
            // condition. activeCount is restarted only when an animation wraps.
            config.activeCount++;
            config.tapCount++;
            if (config.isHidden) {
                config.isHidden = false;
            }
            // Frame stepping: a frame's delay is the number of updates it stays on screen.
            // resetAnimState sets tapCount to 1 on the tick of the reset. With delay 3, the
            // counter reaches 4 on the third update after that; the frame then advances and
            // tapCount restarts at 1. A delay of 0 or less never advances.
            if ((config.gravityIndex >= 0) && dep.animations.containsKey(config.gravityIndex)) {
                Animation2 anim = dep.animations.get(config.gravityIndex);
                int duration = anim.frames.get(config.pointerCount).delay;
                if ((duration > 0) && (config.tapCount > duration)) {
                    // At the last frame, hideDelay acts as a repeat counter. While it is non-zero,
                    // the animation jumps back to markerIndex and the counter goes down. Once it
                    // is zero, the animation restarts at frame 0 and the counter is reloaded from
                    // markerValue and then immediately decremented. With markerValue 2, the wraps
                    // go to markerIndex, markerIndex, then frame 0.
                    if ((anim.frames.size() - 1) > config.pointerCount) {
                        config.pointerCount += 1;
                    } else {
                        if (config.hideDelay == 0) {
                            config.pointerCount = 0;
                            config.hideDelay = anim.markerValue;
                        } else {
                            config.pointerCount = anim.markerIndex;
                        }
                        if (config.hideDelay > 0) {
                            config.hideDelay -= 1;
                        }
                        config.activeCount = 1;
                    }
                    config.tapCount = 1;
                }
                // isHidden marks that the last frame has been held for its full delay, which makes
                // the frame condition report -1 on this tick. It is cleared at the start of the
                // next tick and by clearPendingFlags. Right after an action switch, isMinimized
                // makes this check skip once.
                if (!config.isMinimized) {
                    if ((config.tapCount >= anim.frames.get(config.pointerCount).delay)
                            && ((anim.frames.size() - 1) <= config.pointerCount)) {
                        config.isHidden = true;
                    }
                } else {
                    config.isMinimized = false;
                }
            }
            // actionGroups is shared static scratch rebuilt for each actor. The current execute's
            // rows always run before the current action's rows.
            actionGroups.clear();
            if (dep.executes.containsKey(config.animIndex)) {
                actionGroups.add(dep.executes.get(config.animIndex).rows);
            }
            if (dep.actions.containsKey(config.zIndex)) {
                actionGroups.add(dep.actions.get(config.zIndex).rows);
            }
            // randomY is drawn once per actor per tick (random.global) and randomX once per row
            // (the random condition and the vel random value). Both are whole numbers from 0 to
            // 2998 stored as shorts.
            config.randomY = (short) (Math.random() * 2999);
            // The default fallback is repeated before each group. An action row only sets
            // layerIndex, so the group lists captured above keep running for the rest of this tick
            // and the new action starts next tick.
            for (ArrayList<ActionRow> commandList : actionGroups) {
                if (config.animIndex < 0) {
                    config.animIndex = dep.defaultExecute;
                }
                if (config.zIndex < 0) {
                    if (config.layerIndex >= 0) {
                        applyFrameProperties(config, dep, config.layerIndex, scene);
                        config.layerIndex = -1;
                    } else {
                        applyFrameProperties(config, dep, dep.defaultAction, scene);
                    }
                }
                for (ActionRow rowRef1 : commandList) {
                    config.randomX = (short) (Math.random() * 2999);
                    // A row's command runs only when its condition scripts pass; a row without
                    // bindings always passes.
                    if (evaluateConditions(config, rowRef1, dep, scene, attributeKeys, dockBounds, boundsSet, vec1, vec2, vec3)) {
                        applyCommand(config, dep, rowRef1, scene, attributeKeys, dockBounds, boundsSet, vec1, vec2, vec3);
                    }
                }
            }
            // With posmanu x on (hasShadow), X is driven toward slideX: velocityX is cleared and
            // ratioZ becomes the remaining distance. ratioZ is added with the facing sign below,
            // and the facing sign is applied again when lastX is derived. So for both src.left and
            // src.right the world step is slideX - posX: with posX 40 and slideX 55 the actor
            // moves 15 in one tick, before clamping in computeChildLayout.
            if (config.hasShadow) {
                config.velocityX = 0;
                config.ratioZ = config.slideX - config.posX;
            } else if (config.isRemovable) {
                if (config.velocityX != 0) {
                    if (config.velocityX > 0) {
                        config.velocityX = Math.max(0, config.velocityX - dep.mass);
                    } else {
                        config.velocityX = Math.min(0, config.velocityX + dep.mass);
                    }
                }
                config.isRemovable = false;
            }
            // Outside posmanu, ratioZ is a persistent per-tick acceleration set by accel x or vel
            // front/back. src.right adds it to velocityX and src.left subtracts it, and lastX
            // mirrors velocityX for src.left, so in both cases lastX grows by ratioZ.
            if (config.ratioZ != 0) {
                float mutable = config.velocityX;
                String key = attributeKeys.keyAt(ActorTransforms.pickSide(config.edgeMode, attributeKeys));
                switch (key) {
                    case "src.right":
                        mutable += config.ratioZ;
                        break;
                    case "src.left":
                        mutable -= config.ratioZ;
                        break;
                    default:
                        break;
                }
                config.velocityX = mutable;
            }
            // The Y counterpart of posmanu: with posmanu y on (isSticky), velocityY is replaced by
            // the distance to slideY through friction. After the drive is switched off
            // (isInitialized holds the previous state), only a positive velocityY is reduced by
            // mass, and isInitialized is cleared only in that case.
            if (config.isSticky) {
                config.velocityY = 0;
                config.friction = config.slideY - config.posY;
            } else if (config.isInitialized) {
                if (config.velocityY > 0) {
                    config.velocityY = Math.max(0, config.velocityY - dep.mass);
                    config.isInitialized = false;
                }
            }
            // friction is the Y acceleration, coming from the posmanu y distance or from accel y
            // and vel bottom/top. It is added every tick while it is non-zero.
            if (config.friction != 0) {
                config.velocityY += config.friction;
            }
            // Landing bounce: while the actor is landed (enableDrag, set by computeChildLayout),
            // has negative velocityY and is below baseY, velocityY is first eased by mass * (1 -
            // bounciness). It is then reflected and scaled by bounciness, or zeroed when it is
            // above -2. With velocityY -10, mass 1 and bounciness 0.5 it becomes -9.5 and then
            // 4.75; starting from -1 it ends at 0.
            if (config.enableDrag && (config.velocityY < 0) && (config.baseY > config.posY)) {
                config.velocityY += dep.mass * (1 - dep.bounciness);
                config.velocityY = (config.velocityY <= -2) ? -(config.velocityY * dep.bounciness) : 0;
            }
            // The Z counterpart: here accelerationX is the Z velocity (vel z sets it and the vel.z
            // condition reads it). posmanu z uses isVisible and isPaused, and damping is the Z
            // acceleration.
            if (config.isVisible) {
                config.accelerationX = 0;
                config.damping = config.slideZ - config.posZ;
            } else if (config.isPaused) {
                if (config.accelerationX != 0) {
                    if (config.accelerationX > 0) {
                        config.accelerationX = Math.max(0, config.accelerationX - dep.mass);
                    } else {
                        config.accelerationX = Math.min(0, config.accelerationX + dep.mass);
                    }
                }
                config.isPaused = false;
            }
            if (config.damping != 0) {
                config.accelerationX += config.damping;
            }
            // A resist row sets isTop. On that tick every positive velocity component is
            // multiplied by dimFactorA and the flag is cleared, so a row must issue resist each
            // tick to keep the effect.
            if (config.isTop) {
                if (config.velocityX > 0) {
                    config.velocityX *= config.dimFactorA;
                }
                if (config.velocityY > 0) {
                    config.velocityY *= config.dimFactorA;
                }
                if (config.accelerationX > 0) {
                    config.accelerationX *= config.dimFactorA;
                }
                config.isTop = false;
            }
            // Gravity, from the gravity label or row, lowers velocityY by dimFactorB each tick
            // while posY is above 0.
            if (config.showIcon && (config.posY > 0)) {
                config.velocityY -= config.dimFactorB;
            }
            // Friction applies only while flagA is 0 and moves the velocity toward zero by
            // dimFactorC. When the magnitude is already within |dimFactorC|, it is set to exactly
            // 0 rather than overshooting. With dimFactorC 0.5, velocityX 2 becomes 1.5 and 0.3
            // becomes 0.
            if (config.showText && (config.flagA == 0) && (config.velocityX != 0)) {
                boolean stops = Math.abs(config.velocityX) <= Math.abs(config.dimFactorC);
                if (config.velocityX < 0) {
                    config.velocityX += config.dimFactorC;
                } else {
                    config.velocityX -= config.dimFactorC;
                }
                if (stops) {
                    config.velocityX = 0;
                }
            }
            // The same friction for the Z velocity.
            if (config.showText && (config.flagA == 0) && (config.accelerationX != 0)) {
                boolean stops = Math.abs(config.accelerationX) <= Math.abs(config.dimFactorC);
                if (config.accelerationX < 0) {
                    config.accelerationX += config.dimFactorC;
                } else {
                    config.accelerationX -= config.dimFactorC;
                }
                if (stops) {
                    config.accelerationX = 0;
                }
            }
            // velocityX is relative to facing, while lastX is the world X step, mirrored for
            // src.left. So velocityX 3 facing left moves -3. For any other side key, lastX keeps
            // its previous value.
            String key = attributeKeys.keyAt(ActorTransforms.pickSide(config.edgeMode, attributeKeys));
            switch (key) {
                case "src.right":
                    config.lastX = config.velocityX;
                    break;
                case "src.left":
                    config.lastX = -config.velocityX;
                    break;
                default:
                    break;
            }
            // lastY and targetX are the world Y and Z steps. resolveNeighbors may zero the steps,
            // and computeChildLayout applies them.
            config.lastY = config.velocityY;
            config.targetX = config.accelerationX;
            // The command and its flags are cleared at the end of the tick, so a command is
            // visible to the rows of a single tick only.
            config.titleText = "";
            config.useSlide = true;
            config.isFirstLaunch = false;
        }
    }

    /**
     * Appends value unless it equals the current last element, and reports whether it did.
     * Consecutive repeats therefore collapse: [2] plus 2 stays [2] and returns false, while [2]
     * plus 8 becomes [2, 8] and returns true. dispatchEvents uses the result to restart the stroke
     * origin only when the direction changes.
     */
    private static boolean appendUniqueByte(ArrayList<Byte> list, byte value) {
        boolean appended = false;
        if (list.size() > 0) {
            if (!list.get(list.size() - 1).equals(value)) {
                appended = list.add(value);
            }
        } else {
            appended = list.add(value);
        }
        return appended;
    }

    /**
     * Starts animation animIndex from its first frame. The actor stores the animation's repeatFrom
     * value in gravityIndex and takes markerValue as its repeat counter. The frame counters are
     * reset so frame 0 is held for its full delay. requireNonNull throws when the definition lacks
     * the animation.
     */
    private static void resetAnimState(FloatConfig config, ObjectDefinition def, int animIndex) {
        Animation2 ref1 = def.animations.get(animIndex);
        Objects.requireNonNull(ref1);
        config.gravityIndex = ref1.repeatFrom;
        config.hideDelay = ref1.markerValue;
        config.activeCount = 1;
        config.pointerCount = 0;
        config.tapCount = 1;
    }

    // Walks the transition table with the recorded bytes; a negative next state means the sequence matched.
    private static boolean matchesSequence(ArrayList<Byte> list,
            HashMap<Integer, HashMap<Byte, Integer>> transitions) {
        // The walk starts in state 0, and each recorded byte selects the next state from that
        // state's map. It returns true at the first negative state, ignoring any later bytes. It
        // returns false when a state or byte is missing or the bytes run out first. With table {0:
        // {-2: 1}, 1: {2: -1}}, the list [-2, 2] goes 0, 1, -1 and matches, while [-2, 8] stops in
        // state 1 and does not.
        int idx = 0;
        for (Byte byteRef1 : list) {
            byte b = byteRef1;
            if (!transitions.containsKey(idx)) {
                break;
            }
            Object mapRef = transitions.get(idx);
            Objects.requireNonNull(mapRef);
            if (!((HashMap) mapRef).containsKey(b)) {
                break;
            }
            Object mapRef2 = transitions.get(idx);
            Objects.requireNonNull(mapRef2);
            Object intRef = ((HashMap) mapRef2).get(b);
            Objects.requireNonNull(intRef);
            idx = (int) intRef;
            if (idx < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the overlapping neighbors of every actor and stops its motion where it is blocked.
     *
     * @param effScene The scene
     * @param keys     The shared keys
     */
    private static void resolveNeighbors(
            final ActorScene effScene,
            final AttributeKeys keys) {
        // Neighbor links: find which actors overlap this one horizontally, vertically and in
        // depth, split by the near/far edge of the resolved side, then order each group by the
        // object's bounding boxes.
        for (String packageName : effScene.getActorInfos().keySet()) {
            // All neighbour outputs are rebuilt from scratch each tick. idIndexMap holds every
            // overlapping actor and intListMapA the clickable ones. The six items lists are the
            // per-axis side lists. intListMapB and intListMapC hold the items that stopped a
            // negative or a non-negative Y motion.
            FloatConfig actorInfo = effScene.findActorInfo(packageName);

            actorInfo.idIndexMap.clear();
            actorInfo.intListMapA.clear();

            actorInfo.itemsA.clear();
            actorInfo.itemsC.clear();
            actorInfo.itemsE.clear();

            actorInfo.itemsB.clear();
            actorInfo.itemsD.clear();
            actorInfo.itemsF.clear();

            actorInfo.intListMapB.clear();
            actorInfo.intListMapC.clear();

            // Default extents: maxScale reaches toward lower X and minScale toward higher X,
            // minAlpha toward lower Z and minRotation toward higher Z; src.left swaps each pair.
            // The Y span, from posY - minSpeed to posY + maxRotation, is never mirrored.
            float baseLeftX = actorInfo.maxScale;
            float baseRightX = actorInfo.minScale;
            float baseLeftZ = actorInfo.minAlpha;
            float baseRightZ = actorInfo.minRotation;

            // Full width of the actor, taken before the side swap.
            float baseWidthX = baseRightX + baseLeftX;

            float baseCenterX = actorInfo.posX;
            float baseCenterY = actorInfo.posY;
            float baseCenterZ = actorInfo.posZ;
            float xPadding = actorInfo.minSpeed;
            float yPadding = actorInfo.maxRotation;

            float sideLeftX = baseCenterX - baseLeftX;
            float sideRightX = baseCenterX + baseRightX;
            float sideLeftZ = baseCenterZ - baseLeftZ;
            float sideRightZ = baseCenterZ + baseRightZ;

            // Vertical bounds.
            float sideTopY = baseCenterY - xPadding;
            float sideBottomY = baseCenterY + yPadding;

            // Swap the extents according to the resolved side.
            String side = keys.keyAt(ActorTransforms.pickSide(actorInfo.edgeMode, keys));
            // The src.right branch repeats the defaults, and any other side key keeps them.
            switch (side) {
                case "src.left" -> {
                    baseLeftX = actorInfo.minScale;
                    baseRightX = actorInfo.maxScale;
                    baseLeftZ = actorInfo.minRotation;
                    baseRightZ = actorInfo.minAlpha;

                    sideLeftX = baseCenterX - baseLeftX;
                    sideRightX = baseCenterX + baseRightX;
                    sideLeftZ = baseCenterZ - baseLeftZ;
                    sideRightZ = baseCenterZ + baseRightZ;
                }
                case "src.right" -> {
                    baseLeftX = actorInfo.maxScale;
                    baseRightX = actorInfo.minScale;
                    baseLeftZ = actorInfo.minAlpha;
                    baseRightZ = actorInfo.minRotation;

                    sideLeftX = baseCenterX - baseLeftX;
                    sideRightX = baseCenterX + baseRightX;
                    sideLeftZ = baseCenterZ - baseLeftZ;
                    sideRightZ = baseCenterZ + baseRightZ;
                }
            }

            // 1. Find the depth-overlapping actors (with their gesture-target indices).
            for (String actorName : effScene.getActorInfos().keySet()) {
                if (packageName.equals(actorName)) {
                    continue; // Handle only the different item case.
                }

                FloatConfig compareInfo = effScene.findActorInfo(actorName);

                float compareLeftZ = compareInfo.minAlpha;
                float compareRightZ = compareInfo.minRotation;
                float compareCenterZ = compareInfo.posZ;

                String compareSide = keys.keyAt(ActorTransforms.pickSide(compareInfo.edgeMode, keys));
                switch (compareSide) {
                    case "src.left" -> {
                        compareLeftZ = compareInfo.minRotation;
                        compareRightZ = compareInfo.minAlpha;
                    }
                    case "src.right" -> {
                        compareLeftZ = compareInfo.minAlpha;
                        compareRightZ = compareInfo.minRotation;
                    }
                }

                float compareNearZ = compareCenterZ - compareLeftZ;
                float compareFarZ = compareCenterZ + compareRightZ;

                // Overlap lists use -1 for the whole object and a non-negative number for an index
                // into gestureTargets. Each later axis only re-tests the indexes that passed the
                // earlier one.
                ArrayList<Integer> zOverlapIndexes = null;

                // Whole object Z overlap
                if (sideLeftZ <= compareFarZ && sideRightZ >= compareNearZ) {
                    zOverlapIndexes = new ArrayList<>();
                    if (!zOverlapIndexes.contains(-1)) {
                        zOverlapIndexes.add(-1);
                    }
                }

                // Gesture Z overlap
                for (int i = 0; i < compareInfo.gestureTargets.size(); i++) {
                    Box gesture = compareInfo.gestureTargets.get(i);

                    if (!(sideLeftZ <= gesture.maxZ && sideRightZ >= gesture.minZ)) {
                        continue;   // Not intersect
                    }

                    if (zOverlapIndexes == null) {
                        zOverlapIndexes = new ArrayList<>();
                    }

                    if (!zOverlapIndexes.contains(i)) {
                        zOverlapIndexes.add(i);
                    }
                }

                if (zOverlapIndexes == null || zOverlapIndexes.size() <= 0) {
                    continue;   // No depth-overlapping items
                }

                // 2. Find the horizontally-overlapping actors from the z-overlap set.
                float compareMinX = compareInfo.maxScale;
                float compareMaxX = compareInfo.minScale;
                float compareCenterX = compareInfo.posX;

                String compareSideX = keys.keyAt(ActorTransforms.pickSide(compareInfo.edgeMode, keys));
                switch (compareSideX) {
                    case "src.left" -> {
                        compareMinX = compareInfo.minScale;
                        compareMaxX = compareInfo.maxScale;
                    }
                    case "src.right" -> {
                        compareMinX = compareInfo.maxScale;
                        compareMaxX = compareInfo.minScale;
                    }
                }

                float compareLeftX = compareCenterX - compareMinX;
                float compareRightX = compareCenterX + compareMaxX;

                ArrayList<Integer> xOverlapIndexes = null;

                // 2.1. Check only whole object X overlap by default.
                for (int zIndex : zOverlapIndexes) {
                    if (zIndex == -1) {
                        if (sideLeftX <= compareRightX && sideRightX >= compareLeftX) {
                            if (xOverlapIndexes == null) {
                                xOverlapIndexes = new ArrayList<>();
                            }

                            if (!xOverlapIndexes.contains(-1)) {
                                xOverlapIndexes.add(-1);
                            }
                        }

                        continue;
                    }

                    // 2.2. Check gesture X overlap
                    Box gesture = compareInfo.gestureTargets.get(zIndex);

                    if (!(sideLeftX <= gesture.maxX && sideRightX >= gesture.minX)) {
                        continue;   // Not intersect
                    }

                    if (xOverlapIndexes == null) {
                        xOverlapIndexes = new ArrayList<>();
                    }

                    if (!xOverlapIndexes.contains(zIndex)) {
                        xOverlapIndexes.add(zIndex);
                    }
                }

                if (xOverlapIndexes == null || xOverlapIndexes.size() <= 0) {
                    continue;   // No horizontally-overlapping items
                }

                // 3. Find the vertically-overlapping actors from the x-overlap set.
                float compareTopY = compareInfo.posY - compareInfo.minSpeed;
                float compareBottomY = compareInfo.posY + compareInfo.maxRotation;

                ArrayList<Integer> yOverlapIndexes = null;

                // 3.1. Check only whole object Y overlap by default.
                for (int xIndex : xOverlapIndexes) {
                    if (xIndex == -1) {
                        if (sideTopY <= compareBottomY && sideBottomY >= compareTopY) {
                            if (yOverlapIndexes == null) {
                                yOverlapIndexes = new ArrayList<>();
                            }

                            if (!yOverlapIndexes.contains(-1)) {
                                yOverlapIndexes.add(-1);
                            }
                        }

                        continue;
                    }

                    // 3.2. Check gesture Y overlap
                    Box gesture = compareInfo.gestureTargets.get(xIndex);

                    if (!(sideTopY <= gesture.maxY && sideBottomY >= gesture.minY)) {
                        continue;   // Not intersect
                    }

                    if (yOverlapIndexes == null) {
                        yOverlapIndexes = new ArrayList<>();
                    }

                    if (!yOverlapIndexes.contains(xIndex)) {
                        yOverlapIndexes.add(xIndex);
                    }
                }

                if (yOverlapIndexes == null || yOverlapIndexes.size() <= 0) {
                    continue;   // No vertically-overlapping items
                }

                // Add the actor and its gesture-target indices to the overlap map.
                actorInfo.idIndexMap.put(compareInfo.packageName, yOverlapIndexes);

                // 4. Add the overlap entry to the clickable-neighbor list.
                if (compareInfo.enableClick) {
                    actorInfo.intListMapA.put(compareInfo.packageName, yOverlapIndexes);
                }
            }

            // Compute neighbor relationships on X/Y/Z axes for clickable neighbors.
            for (String packageName2 : actorInfo.intListMapA.keySet()) {
                FloatConfig compareInfo2 = effScene.findActorInfo(packageName2);

                ArrayList<Integer> gestureIndexes = actorInfo.intListMapA.get(packageName2);

                float compareLeftZ = compareInfo2.minAlpha;
                float compareRightZ = compareInfo2.minRotation;
                float compareCenterZ = compareInfo2.posZ;

                float compareMinX = compareInfo2.maxScale;
                float compareMaxX = compareInfo2.minScale;
                float compareCenterX = compareInfo2.posX;

                float compareTopY = compareInfo2.posY - compareInfo2.minSpeed;
                float compareBottomY = compareInfo2.posY + compareInfo2.maxRotation;

                String compareSide = keys.keyAt(ActorTransforms.pickSide(compareInfo2.edgeMode, keys));
                switch (compareSide) {
                    case "src.left" -> {
                        compareLeftZ = compareInfo2.minRotation;
                        compareRightZ = compareInfo2.minAlpha;

                        compareMinX = compareInfo2.minScale;
                        compareMaxX = compareInfo2.maxScale;
                    }
                    case "src.right" -> {
                        compareLeftZ = compareInfo2.minAlpha;
                        compareRightZ = compareInfo2.minRotation;

                        compareMinX = compareInfo2.maxScale;
                        compareMaxX = compareInfo2.minScale;
                    }
                }

                float compareNearZ = compareCenterZ - compareLeftZ;
                float compareFarZ = compareCenterZ + compareRightZ;

                float compareLeftX = compareCenterX - compareMinX;
                float compareRightX = compareCenterX + compareMaxX;

                // Nearest neighbors for each axis
                for (int gestureIndex : gestureIndexes) {
                    // Check only the whole object
                    if (gestureIndex == -1) {
                        if (sideLeftZ <= compareFarZ && sideRightZ >= compareNearZ) {
                            float middleZ = Math.abs(sideRightZ - sideLeftZ) / 2.0f + sideLeftZ;
                            if (compareFarZ <= middleZ) {
                                actorInfo.itemsF.add(new NameIndex(packageName2, gestureIndex));
                            }

                            if (compareNearZ >= middleZ) {
                                actorInfo.itemsE.add(new NameIndex(packageName2, gestureIndex));
                            }
                        }

                        if (sideLeftX <= compareRightX && sideRightX >= compareLeftX) {
                            float middleX = Math.abs(sideRightX - sideLeftX) / 2.0f + sideLeftX;
                            if (compareRightX <= middleX) {
                                actorInfo.itemsB.add(new NameIndex(packageName2, gestureIndex));
                            }

                            if (compareLeftX >= middleX) {
                                actorInfo.itemsA.add(new NameIndex(packageName2, gestureIndex));
                            }
                        }

                        if (sideTopY <= compareBottomY && sideBottomY >= compareTopY) {
                            float middleY = Math.abs(sideBottomY - sideTopY) / 2.0f + sideTopY;
                            if (compareBottomY <= middleY) {
                                actorInfo.itemsD.add(new NameIndex(packageName2, gestureIndex));
                            }

                            if (compareTopY >= middleY) {
                                actorInfo.itemsC.add(new NameIndex(packageName2, gestureIndex));
                            }
                        }

                        continue;
                    }

                    // Check gesture neighbor only
                    Box gesture = compareInfo2.gestureTargets.get(gestureIndex);

                    if (sideLeftZ <= gesture.maxZ && sideRightZ >= gesture.minZ) {
                        float middleZ = Math.abs(sideRightZ - sideLeftZ) / 2.0f + sideLeftZ;
                        if (gesture.maxZ <= middleZ) {
                            actorInfo.itemsF.add(new NameIndex(packageName2, gestureIndex));
                        }

                        if (gesture.minZ >= middleZ) {
                            actorInfo.itemsE.add(new NameIndex(packageName2, gestureIndex));
                        }
                    }

                    if (sideLeftX <= gesture.maxX && sideRightX >= gesture.minX) {
                        float middleX = Math.abs(sideRightX - sideLeftX) / 2.0f + sideLeftX;
                        if (gesture.maxX <= middleX) {
                            actorInfo.itemsB.add(new NameIndex(packageName2, gestureIndex));
                        }

                        if (gesture.minX >= middleX) {
                            actorInfo.itemsA.add(new NameIndex(packageName2, gestureIndex));
                        }
                    }

                    if (sideTopY <= gesture.maxY && sideBottomY >= gesture.minY) {
                        float middleY = Math.abs(sideBottomY - sideTopY) / 2.0f + sideTopY;
                        if (gesture.maxY <= middleY) {
                            actorInfo.itemsD.add(new NameIndex(packageName2, gestureIndex));
                        }

                        if (gesture.minY >= middleY) {
                            actorInfo.itemsC.add(new NameIndex(packageName2, gestureIndex));
                        }
                    }
                }
            }

            // Sort X/Y/Z neighbors from nearest to farthest.
            Collections.sort(actorInfo.itemsF, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float z1;
                    if (o1.index == -1) {
                        z1 = effScene.findActorInfo(o1.label).posZ + effScene.findActorInfo(o1.label).minRotation;
                    } else {
                        z1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).maxZ;
                    }

                    float z2;
                    if (o2.index == -1) {
                        z2 = effScene.findActorInfo(o2.label).posZ + effScene.findActorInfo(o2.label).minRotation;
                    } else {
                        z2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).maxZ;
                    }

                    return (z1 > z2) ? -1 : ((z1 < z2) ? 1 : 0);
                }
            });

            Collections.sort(actorInfo.itemsE, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float z1;
                    if (o1.index == -1) {
                        z1 = effScene.findActorInfo(o1.label).posZ + effScene.findActorInfo(o1.label).minAlpha;
                    } else {
                        z1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).minZ;
                    }

                    float z2;
                    if (o2.index == -1) {
                        z2 = effScene.findActorInfo(o2.label).posZ + effScene.findActorInfo(o2.label).minAlpha;
                    } else {
                        z2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).minZ;
                    }

                    return (z1 < z2) ? -1 : ((z1 > z2) ? 1 : 0);
                }
            });

            Collections.sort(actorInfo.itemsB, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float x1;
                    if (o1.index == -1) {
                        x1 = effScene.findActorInfo(o1.label).posX + effScene.findActorInfo(o1.label).minScale;
                    } else {
                        x1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).maxX;
                    }

                    float x2;
                    if (o2.index == -1) {
                        x2 = effScene.findActorInfo(o2.label).posX + effScene.findActorInfo(o2.label).minScale;
                    } else {
                        x2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).maxX;
                    }

                    return (x1 > x2) ? -1 : ((x1 < x2) ? 1 : 0);
                }
            });

            Collections.sort(actorInfo.itemsA, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float x1;
                    if (o1.index == -1) {
                        x1 = effScene.findActorInfo(o1.label).posX + effScene.findActorInfo(o1.label).maxScale;
                    } else {
                        x1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).minX;
                    }

                    float x2;
                    if (o2.index == -1) {
                        x2 = effScene.findActorInfo(o2.label).posX + effScene.findActorInfo(o2.label).maxScale;
                    } else {
                        x2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).minX;
                    }

                    return (x1 < x2) ? -1 : ((x1 > x2) ? 1 : 0);
                }
            });

            Collections.sort(actorInfo.itemsD, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float y1;
                    if (o1.index == -1) {
                        y1 = effScene.findActorInfo(o1.label).posY + effScene.findActorInfo(o1.label).maxRotation;
                    } else {
                        y1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).maxY;
                    }

                    float y2;
                    if (o2.index == -1) {
                        y2 = effScene.findActorInfo(o2.label).posY + effScene.findActorInfo(o2.label).maxRotation;
                    } else {
                        y2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).maxY;
                    }

                    return (y1 > y2) ? -1 : ((y1 < y2) ? 1 : 0);
                }
            });

            Collections.sort(actorInfo.itemsC, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float y1;
                    if (o1.index == -1) {
                        y1 = effScene.findActorInfo(o1.label).posY + effScene.findActorInfo(o1.label).minSpeed;
                    } else {
                        y1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).minY;
                    }

                    float y2;
                    if (o2.index == -1) {
                        y2 = effScene.findActorInfo(o2.label).posY + effScene.findActorInfo(o2.label).minSpeed;
                    } else {
                        y2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).minY;
                    }

                    return (y1 < y2) ? -1 : ((y1 > y2) ? 1 : 0);
                }
            });

            // 5. Stop the vertical motion when the actor meets an item below or above it.
            if (actorInfo.enableAnim) {
                if (actorInfo.velocityY < 0.0f) {
                    for (NameIndex nameIndex : actorInfo.itemsD) {
                        FloatConfig compareInfo = effScene.findActorInfo(nameIndex.label);

                        if (!compareInfo.isTop) {
                            continue;
                        }

                        if (nameIndex.index == -1) {
                            float compareMinX = compareInfo.maxScale;
                            float compareMaxX = compareInfo.minScale;

                            String compareSideX = keys.keyAt(ActorTransforms.pickSide(compareInfo.edgeMode, keys));
                            switch (compareSideX) {
                                case "src.left" -> {
                                    compareMinX = compareInfo.minScale;
                                    compareMaxX = compareInfo.maxScale;
                                }
                                case "src.right" -> {
                                    compareMinX = compareInfo.maxScale;
                                    compareMaxX = compareInfo.minScale;
                                }
                            }

                            // rdA > half width means the neighbour's right edge is past this
                            // actor's X midpoint, and rdB > half width means its left edge is
                            // before it, so the neighbour must straddle the midpoint. With an own
                            // span [0, 10], a neighbour [3, 20] qualifies (rdA 20, rdB 7, half
                            // width 5) and [7, 20] does not (rdB 3).
                            float rdA = compareInfo.posX + compareMaxX - sideLeftX;

                            float rdB = sideRightX - (compareInfo.posX - compareMinX);

                            // baseWidthX is the same for either side, because the swap only
                            // exchanges the two addends.
                            float criticalDistance = baseWidthX / 2.0f;

                            // Collide with the top of the 3D object?
                            if ((rdA > criticalDistance && rdB > criticalDistance)
                                    && (actorInfo.posY + actorInfo.maxRotation >=
                                        compareInfo.posY - compareInfo.minSpeed)) {
                                actorInfo.velocityY = 0.0f;
                                actorInfo.lastY = 0.0f;

                                // The first qualifying entry stops the motion. It is recorded in
                                // intListMapB, which the mounting condition and the mnt.top
                                // position mode read.
                                if (!actorInfo.intListMapB.containsKey(nameIndex.label)) {
                                    actorInfo.intListMapB.put(nameIndex.label, new ArrayList<>());
                                }

                                actorInfo.intListMapB.get(nameIndex.label).add(nameIndex.index);
                                break;
                            }
                        } else {
                            // Collide with the top of the gesture item
                            Box gesture = compareInfo.gestureTargets.get(nameIndex.index);

                            float rdA = gesture.maxX - sideLeftX;
                            float rdB = sideRightX - gesture.minX;
                            float criticalDistance = baseWidthX / 2.0f;

                            if ((rdA > criticalDistance && rdB > criticalDistance)
                                    && (actorInfo.posY + actorInfo.maxRotation >= gesture.minY)) {
                                actorInfo.velocityY = 0.0f;
                                actorInfo.lastY = 0.0f;

                                if (!actorInfo.intListMapB.containsKey(nameIndex.label)) {
                                    actorInfo.intListMapB.put(nameIndex.label, new ArrayList<>());
                                }

                                actorInfo.intListMapB.get(nameIndex.label).add(nameIndex.index);
                                break;
                            }
                        }
                    }
                } else {
                    // With velocityY zero or positive, the high-side Y list is checked. The first
                    // isTop entry stops the motion, and is recorded in intListMapC, only when this
                    // actor's low Y edge is below that entry's high Y edge.
                    for (NameIndex nameIndex : actorInfo.itemsC) {
                        if (!effScene.findActorInfo(nameIndex.label).isTop) {
                            continue;
                        }

                        // Only the nearest such item is checked.
                        if (nameIndex.index == -1) {
                            if (!(actorInfo.posY - actorInfo.minSpeed <
                                    effScene.findActorInfo(nameIndex.label).posY +
                                            effScene.findActorInfo(nameIndex.label).maxRotation)) {
                                break;
                            }

                            actorInfo.velocityY = 0.0f;
                            actorInfo.lastY = 0.0f;

                            if (!actorInfo.intListMapC.containsKey(nameIndex.label)) {
                                actorInfo.intListMapC.put(nameIndex.label, new ArrayList<>());
                            }

                            actorInfo.intListMapC.get(nameIndex.label).add(nameIndex.index);
                            break;
                        } else {
                            if (!(actorInfo.posY - actorInfo.minSpeed <
                                    effScene.findActorInfo(nameIndex.label).gestureTargets.get(nameIndex.index).maxY)) {
                                break;
                            }

                            actorInfo.velocityY = 0.0f;
                            actorInfo.lastY = 0.0f;

                            if (!actorInfo.intListMapC.containsKey(nameIndex.label)) {
                                actorInfo.intListMapC.put(nameIndex.label, new ArrayList<>());
                            }

                            actorInfo.intListMapC.get(nameIndex.label).add(nameIndex.index);
                            break;
                        }
                    }
                }
            }

            // 6. Stop the horizontal and depth motion when blocked, unless resting on an item.
            if (actorInfo.intListMapB.isEmpty() && actorInfo.enableSnap) {
                // Negative lastX scans itemsB and positive lastX scans itemsA.
                // Unclickable entries are skipped even though the lists were built from clickable
                // neighbors.
                if (actorInfo.lastX < 0.0f) {
                    for (NameIndex nameIndex : actorInfo.itemsB) {
                        if (!effScene.findActorInfo(nameIndex.label).enableClick) {
                            continue;   // Not clickable
                        }

                        // Align the edge with item groups - left
                        if (nameIndex.index == -1) {
                            // Blocked when this actor's left edge is greater than the entry's: an
                            // own left edge of 12 against the entry's 10 cancels the step.
                            if (actorInfo.posX - actorInfo.maxScale > effScene.findActorInfo(nameIndex.label).posX -
                                    effScene.findActorInfo(nameIndex.label).maxScale) {
                                actorInfo.lastX = 0.0f;
                                break;
                            }
                        } else {
                            if (actorInfo.posX - actorInfo.maxScale >
                                    effScene.findActorInfo(nameIndex.label).gestureTargets.get(nameIndex.index).minX) {
                                actorInfo.lastX = 0.0f;
                                break;
                            }
                        }
                    }
                } else if (actorInfo.lastX > 0.0f) {
                    for (NameIndex nameIndex : actorInfo.itemsA) {
                        if (!effScene.findActorInfo(nameIndex.label).enableClick) {
                            continue;   // Not clickable
                        }

                        if (nameIndex.index == -1) {
                            // Moving toward higher X mirrors the test with the right edges of the
                            // high-side list.
                            if (actorInfo.posX + actorInfo.minScale <
                                    effScene.findActorInfo(nameIndex.label).posX + effScene.findActorInfo(nameIndex.label).minScale) {
                                actorInfo.lastX = 0.0f;
                                break;
                            }
                        } else {
                            if (actorInfo.posX + actorInfo.minScale <
                                    effScene.findActorInfo(nameIndex.label).gestureTargets.get(nameIndex.index).maxX) {
                                actorInfo.lastX = 0.0f;
                                break;
                            }
                        }
                    }
                }

                // Depth motion - front and back
                if (actorInfo.targetX < 0.0f) {
                    for (NameIndex nameIndex : actorInfo.itemsF) {
                        // For whole object
                        if (nameIndex.index == -1) {
                            if (actorInfo.posZ - actorInfo.minAlpha > effScene.findActorInfo(nameIndex.label).posZ -
                                    effScene.findActorInfo(nameIndex.label).minAlpha) {
                                actorInfo.targetX = 0.0f;
                                break;
                            }
                        } else {
                            if (actorInfo.posZ - actorInfo.minAlpha > effScene.findActorInfo(nameIndex.label).gestureTargets
                                    .get(nameIndex.index).minZ) {
                                actorInfo.targetX = 0.0f;
                                break;
                            }
                        }
                    }
                } else if (actorInfo.targetX > 0.0f) {
                    for (NameIndex nameIndex : actorInfo.itemsE) {
                        if (nameIndex.index == -1) {
                            if (actorInfo.posZ + actorInfo.minRotation < effScene.findActorInfo(nameIndex.label).posZ +
                                    effScene.findActorInfo(nameIndex.label).minRotation) {
                                actorInfo.targetX = 0.0f;
                                break;
                            }
                        } else {
                            if (actorInfo.posZ + actorInfo.minRotation < effScene.findActorInfo(nameIndex.label).gestureTargets
                                    .get(nameIndex.index).maxZ) {
                                actorInfo.targetX = 0.0f;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the per-actor flags, requesting a frame update for the pending ones.
     *
     * @param effScene The scene
     */
    private static void clearPendingFlags(final ActorScene effScene) {
        // isHidden is reset for every actor. A vibrate row (isRecycled) asks for updateFrame(20)
        // and a feedback row (isReady) for updateFrame(100), but only while the scene is
        // interactive. The flags are cleared either way, so each row acts once.
        for (String packageName : effScene.getActorInfos().keySet()) {
            FloatConfig actorInfo = effScene.findActorInfo(packageName);

            actorInfo.isHidden = false;

            if (actorInfo.isRecycled) {
                if (effScene.isInteractive()) {
                    effScene.updateFrame(20L);
                }

                actorInfo.isRecycled = false;
            }

            if (actorInfo.isReady) {
                if (effScene.isInteractive()) {
                    effScene.updateFrame(100L);
                }

                actorInfo.isReady = false;
            }
        }
    }

    /**
     * Applies one row's command to the actor. The row key is resolved to its name through
     * AttributeKeys, and each named value of the row is looked up by the index of its name. Names
     * the switch does not list do nothing. After the switch, a vel min/max pair completed during
     * this tick is turned into a random velocity.
     */
    private static void applyCommand(FloatConfig mono, ObjectDefinition def, ActionRow row, ActorScene as, AttributeKeys aK,
            DockBounds dp, BoundsSet bounds, Vec3 modelBox, Vec3 matP, Vec3 matV) {
        // The shared scratch vectors are aliased under local names. evaluateConditions writes the
        // same vectors for the same row, so every value is set again here before use.
        Vec3 start = origin;
        Vec3 end = originVecB;
        Vec3 boxBase = boxMin;
        Vec3 axis = axisX;
        start.x = 0.0f;
        start.y = 0.0f;
        end.x = matP.x;
        end.y = matP.y;
        start.z = mono.posZ;
        end.z = start.z;
        // Mapping the screen corners (0, 0) and (matP.x, matP.y) at the actor's depth back into
        // scene space gives the visible width seg at that depth. The view is seg wide around the
        // bounds' X centre: with mapped X values 100 and 740 and a centre of 500, it runs from 180
        // to 820.
        ActorTransforms.applyInverseOffset(boxBase, start, modelBox, dp.scaleX, dp.scaleY, matP, matV);
        ActorTransforms.applyInverseOffset(axis, end, modelBox, dp.scaleX, dp.scaleY, matP, matV);
        float seg = axis.x - boxBase.x;
        // 视野在 x 方向的左右边界
        float viewLeft = bounds.xSpan.center - seg / 2.0f;
        float viewRight = bounds.xSpan.center + seg / 2.0f;

        // 按朝向决定对象在 x / z 方向两侧的伸出量
        String side = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
        float extentMinX;
        float extentMaxX;
        float extentMinZ;
        float extentMaxZ;
        int facing;
        // src.left swaps the X and Z extents and sets facing to -1, which mirrors offset.x in pos.
        // src.right and every other side keep the defaults with facing 1.
        if (!side.equals("src.right")) {
            if (!side.equals("src.left")) {
                extentMinZ = mono.minAlpha;
                extentMaxZ = mono.minRotation;
                extentMinX = mono.maxScale;
                extentMaxX = mono.minScale;
                facing = 1;
            } else {
                extentMinX = mono.minScale;
                extentMaxX = mono.maxScale;
                extentMinZ = mono.minRotation;
                extentMaxZ = mono.minAlpha;
                facing = -1;
            }
        } else {
            extentMinX = mono.maxScale;
            extentMaxX = mono.minScale;
            extentMinZ = mono.minAlpha;
            extentMaxZ = mono.minRotation;
            facing = 1;
        }
        // Distances from each actor edge to the matching view or bounds edge; the view.*.near
        // modes pick the closer edge by comparing them. X uses the computed view, while Y and Z
        // use the bounds spans.
        float distLeft = Math.abs(mono.posX - extentMinX - viewLeft);
        float distRight = Math.abs(viewRight - (mono.posX + extentMaxX));
        float distBottom = Math.abs(mono.posY - mono.minSpeed - bounds.ySpan.min);
        float distTop = Math.abs(bounds.ySpan.max - (mono.maxRotation + mono.posY));
        float distNear = Math.abs(mono.posZ - extentMinZ - bounds.zSpan.min);
        float distFar = Math.abs(bounds.zSpan.max - (mono.posZ + extentMaxZ));
        float viewBottom = bounds.ySpan.min;
        float viewTop = bounds.ySpan.max;
        float viewNear = bounds.zSpan.min;
        float viewFar = bounds.zSpan.max;

        String command = aK.keyAt(row.key);
        switch (command) {
            // Flag commands read val: exactly "0" clears the flag, exactly "1" sets it, and any
            // other text leaves it unchanged. A row without val makes value null, and equals then
            // throws NullPointerException. The three limit.view flags select the view clamp for X,
            // Y and Z in computeChildLayout.
            case "limit.view.x": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.canClose = true;
                    }
                } else {
                    mono.canClose = false;
                }
                break;
            }
            case "limit.view.y": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.isBlocked = true;
                    }
                } else {
                    mono.isBlocked = false;
                }
                break;
            }
            case "limit.view.z": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.enableDoubleTap = true;
                    }
                } else {
                    mono.enableDoubleTap = false;
                }
                break;
            }
            case "effect.remove":
                // effect.remove drops the hook with the given id from this actor. A failure in the
                // call, for example a non-numeric id, is ignored.
                if (row.texts.containsKey(aK.indexOfKey("id"))) {
                    try {
                        as.removeActionHook(mono.packageName, Integer.parseInt(row.texts.get(aK.indexOfKey("id"))));
                    } catch (Exception e) {
                        // 出错时忽略
                    }
                }
                break;
            case "limit.view":
                // val sets or clears all three axes first, and x, y and z then override single
                // axes. So val 1 with y 0 leaves X and Z clamped to the view and Y free.
                if (row.texts.containsKey(aK.indexOfKey("val"))) {
                    String value = row.texts.get(aK.indexOfKey("val"));
                    if (!value.equals("0")) {
                        if (value.equals("1")) {
                            mono.canClose = true;
                            mono.isBlocked = true;
                            mono.enableDoubleTap = true;
                        }
                    } else {
                        mono.canClose = false;
                        mono.isBlocked = false;
                        mono.enableDoubleTap = false;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    String value = row.texts.get(aK.indexOfKey("x"));
                    if (!value.equals("0")) {
                        if (value.equals("1")) {
                            mono.canClose = true;
                        }
                    } else {
                        mono.canClose = false;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    String value = row.texts.get(aK.indexOfKey("y"));
                    if (!value.equals("0")) {
                        if (value.equals("1")) {
                            mono.isBlocked = true;
                        }
                    } else {
                        mono.isBlocked = false;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("z"))) {
                    String value = row.texts.get(aK.indexOfKey("z"));
                    if (!value.equals("0")) {
                        if (value.equals("1")) {
                            mono.enableDoubleTap = true;
                        }
                    } else {
                        mono.enableDoubleTap = false;
                    }
                }
                break;
            case "action":
                // action only queues the new action in layerIndex; updateEntities enters it on the
                // next tick, before rows run. A missing or non-numeric src throws
                // NumberFormatException.
                mono.layerIndex = Integer.parseInt(row.texts.get(aK.indexOfKey("src")));
                break;
            case "join.out":
                // join.out undoes a join on both sides: the actor's tagToNames entry for the host
                // loses this dock, and the host's dock list loses the actor; emptied entries are
                // removed. The dock defaults to common. The host side is only changed when the
                // host still exists and its definition declares that dock.
                if (row.texts.containsKey(aK.indexOfKey("src"))) {
                    String hostName = row.texts.get(aK.indexOfKey("src"));
                    String dock;
                    if (row.texts.containsKey(aK.indexOfKey("dock"))) {
                        dock = row.texts.get(aK.indexOfKey("dock"));
                    } else {
                        dock = "common";
                    }
                    if (mono.tagToNames.containsKey(hostName)) {
                        if (mono.tagToNames.get(hostName).contains(dock)) {
                            mono.tagToNames.get(hostName).remove(dock);
                        }
                        if (mono.tagToNames.get(hostName).isEmpty()) {
                            mono.tagToNames.remove(hostName);
                        }
                    }
                    if (as.containsActorInfo(hostName)) {
                        FloatConfig host = as.findActorInfo(hostName);
                        if (as.getActorLoader().getObject(host.iconPath).docks.containsKey(dock)
                                && host.stringListMap.containsKey(dock)) {
                            if (host.stringListMap.get(dock).contains(mono.packageName)) {
                                host.stringListMap.get(dock).remove(mono.packageName);
                            }
                            if (host.stringListMap.get(dock).isEmpty()) {
                                host.stringListMap.remove(dock);
                            }
                        }
                    }
                }
                break;
            case "destroy.self":
                // Only val 1 acts: the actor's appName and packageName are handed to putActorDef.
                if (row.texts.get(aK.indexOfKey("val")).equals("1")) {
                    as.putActorDef(mono.appName, mono.packageName);
                }
                break;
            case "direct":
                // direct sets edgeMode from x exactly as given, without the 0 to 359 wrap of turn
                // and without reselecting the directional animation. layoutType comes from y.
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    mono.edgeMode = Short.parseShort(row.texts.get(aK.indexOfKey("x")));
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    mono.layoutType = Short.parseShort(row.texts.get(aK.indexOfKey("y")));
                }
                break;
            case "effect": {
                int effectSource;
                // The source animation is src when present. Otherwise one of src.0, src.1, ... is
                // chosen at random, collecting values up to the first missing index, so src.0,
                // src.1 and src.3 give a choice between the first two. With neither src nor src.0
                // the list is empty and get throws.
                if (row.texts.containsKey(aK.indexOfKey("src"))) {
                    effectSource = Integer.parseInt(row.texts.get(aK.indexOfKey("src")));
                } else {
                    // 没有 src 时从 src.0 ~ src.9 中随机挑一个
                    ArrayList<String> sources = pendingKeysB;
                    sources.clear();
                    for (int i = 0; i < Integer.parseInt("10") && row.texts.containsKey(aK.indexOfKey("src." + i)); i++) {
                        sources.add(row.texts.get(aK.indexOfKey("src." + i)));
                    }
                    effectSource = Integer.parseInt(sources.get((int) (Math.random() * sources.size())));
                }
                // id is required. The hook is created with it and the chosen source, and is named
                // after this actor so update can find its owner.
                ActionHook callback = new ActionHook(Integer.parseInt(row.texts.get(aK.indexOfKey("id"))), effectSource);
                callback.name = mono.packageName;
                if (row.texts.containsKey(aK.indexOfKey("common"))) {
                    callback.useDefault = row.texts.get(aK.indexOfKey("common")).equals("1");
                }
                if (row.texts.containsKey(aK.indexOfKey("base.x"))) {
                    String baseSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                    if (!baseSide.equals("src.right")) {
                        if (baseSide.equals("src.left")) {
                            float near = mono.minScale;
                            float far = mono.maxScale;
                        }
                    } else {
                        float near = mono.maxScale;
                        float far = mono.minScale;
                    }
                    String baseX = row.texts.get(aK.indexOfKey("base.x"));
                    // base.x accepts back (maxScale), front (minScale) or a number. base.y accepts
                    // bottom (minSpeed), top (maxRotation) or a number.
                    callback.baseX = !baseX.equals("back")
                            ? !baseX.equals("front") ? Float.parseFloat(row.texts.get(aK.indexOfKey("base.x")))
                            : mono.minScale : mono.maxScale;
                }
                if (row.texts.containsKey(aK.indexOfKey("base.y"))) {
                    String baseY = row.texts.get(aK.indexOfKey("base.y"));
                    callback.baseY = !baseY.equals("bottom")
                            ? !baseY.equals("top") ? Float.parseFloat(row.texts.get(aK.indexOfKey("base.y")))
                            : mono.maxRotation : mono.minSpeed;
                }
                if (row.texts.containsKey(aK.indexOfKey("base.z"))) {
                    String baseSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                    if (!baseSide.equals("src.right")) {
                        if (baseSide.equals("src.left")) {
                            float near = mono.minRotation;
                            float far = mono.minAlpha;
                        }
                    } else {
                        float near = mono.minAlpha;
                        float far = mono.minRotation;
                    }
                    String baseZ = row.texts.get(aK.indexOfKey("base.z"));
                    if (!baseZ.equals("left")) {
                        if (!baseZ.equals("right")) {
                            Float.parseFloat(row.texts.get(aK.indexOfKey("base.z")));
                        } else {
                            float edge = mono.minRotation;
                        }
                    } else {
                        float edge = mono.minAlpha;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.x"))) {
                    callback.offsetX = Float.parseFloat(row.texts.get(aK.indexOfKey("offset.x")));
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.y"))) {
                    callback.offsetY = Float.parseFloat(row.texts.get(aK.indexOfKey("offset.y")));
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.z"))) {
                    Float.parseFloat(row.texts.get(aK.indexOfKey("offset.z")));
                }
                if (row.texts.containsKey(aK.indexOfKey("time.end"))) {
                    callback.loopLimit = Integer.parseInt(row.texts.get(aK.indexOfKey("time.end")));
                }
                if (row.texts.containsKey(aK.indexOfKey("fix"))) {
                    callback.fixed = row.texts.get(aK.indexOfKey("fix")).equals("1");
                }
                if (row.texts.containsKey(aK.indexOfKey("loop"))) {
                    callback.restartOnEnd = row.texts.get(aK.indexOfKey("loop")).equals("1");
                }
                if (row.texts.containsKey(aK.indexOfKey("fix.direct"))) {
                    callback.fixDirection = row.texts.get(aK.indexOfKey("fix.direct")).equals("1");
                }
                // Scale ramps are keyed by start time, 1 by default. scale.time, scale.0.time and
                // scale.1.time each switch the key for the values read after them. So scale.0.*
                // values land on the ramp opened by scale.0.time, or on the previous ramp when
                // that key is absent.
                long timeFlag = 1L;
                if (row.texts.containsKey(aK.indexOfKey("scale.time"))) {
                    timeFlag = Long.parseLong(row.texts.get(aK.indexOfKey("scale.time")));
                    callback.scaleAt(timeFlag).time = timeFlag;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.timeint"))) {
                    callback.scaleAt(timeFlag).interval = Long.parseLong(row.texts.get(aK.indexOfKey("scale.timeint")));
                }
                if (row.texts.containsKey(aK.indexOfKey("scale"))) {
                    float scale = Float.parseFloat(row.texts.get(aK.indexOfKey("scale")));
                    callback.scaleAt(timeFlag).width = scale;
                    callback.scaleAt(timeFlag).height = scale;
                    callback.scaleAt(timeFlag).startWidth = scale;
                    callback.scaleAt(timeFlag).startHeight = scale;
                    // Per-tick step from start to target size over interval ticks. Here start and
                    // target are equal, so the step stays 0 until a start value changes it; with
                    // width 2, start 1 and interval 10 the step is 0.1. The division is in float,
                    // so interval 0 gives Infinity or NaN rather than an exception.
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.start"))) {
                    float scaleStart = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.start")));
                    callback.scaleAt(timeFlag).startWidth = scaleStart;
                    callback.scaleAt(timeFlag).startHeight = scaleStart;
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.w"))) {
                    float scaleW = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.w")));
                    callback.scaleAt(timeFlag).width = scaleW;
                    callback.scaleAt(timeFlag).startWidth = scaleW;
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.h"))) {
                    float scaleH = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.h")));
                    callback.scaleAt(timeFlag).height = scaleH;
                    callback.scaleAt(timeFlag).startHeight = scaleH;
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.w.start"))) {
                    float scaleWStart = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.w.start")));
                    callback.scaleAt(timeFlag).startWidth = scaleWStart;
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.h.start"))) {
                    float scaleHStart = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.h.start")));
                    callback.scaleAt(timeFlag).startHeight = scaleHStart;
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.loop"))) {
                    callback.scaleAt(timeFlag).loop = row.texts.get(aK.indexOfKey("scale.loop")).equals("1");
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.loop.end"))) {
                    callback.scaleAt(timeFlag).loopEnd = Long.parseLong(row.texts.get(aK.indexOfKey("scale.loop.end")));
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.0.time"))) {
                    timeFlag = Long.parseLong(row.texts.get(aK.indexOfKey("scale.0.time")));
                    callback.scaleAt(timeFlag).time = timeFlag;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.0.timeint"))) {
                    callback.scaleAt(timeFlag).interval = Long.parseLong(row.texts.get(aK.indexOfKey("scale.0.timeint")));
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.0"))) {
                    callback.scaleAt(timeFlag).width = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0")));
                    callback.scaleAt(timeFlag).height = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0")));
                    callback.scaleAt(timeFlag).startWidth = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0")));
                    callback.scaleAt(timeFlag).startHeight = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0")));
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.0.start"))) {
                    callback.scaleAt(timeFlag).startWidth = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0.start")));
                    callback.scaleAt(timeFlag).startHeight = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0.start")));
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.0.w"))) {
                    callback.scaleAt(timeFlag).width = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0.w")));
                    callback.scaleAt(timeFlag).startWidth = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0.w")));
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.0.h"))) {
                    callback.scaleAt(timeFlag).height = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0.h")));
                    callback.scaleAt(timeFlag).startHeight = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0.h")));
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.0.w.start"))) {
                    callback.scaleAt(timeFlag).startWidth = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0.w.start")));
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.0.h.start"))) {
                    callback.scaleAt(timeFlag).startHeight = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.0.h.start")));
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.0.loop"))) {
                    callback.scaleAt(timeFlag).loop = row.texts.get(aK.indexOfKey("scale.0.loop")).equals("1");
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.0.loop.end"))) {
                    callback.scaleAt(timeFlag).loopEnd = Long.parseLong(row.texts.get(aK.indexOfKey("scale.0.loop.end")));
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.1.time"))) {
                    timeFlag = Long.parseLong(row.texts.get(aK.indexOfKey("scale.1.time")));
                    callback.scaleAt(timeFlag).time = timeFlag;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.1.timeint"))) {
                    callback.scaleAt(timeFlag).interval = Long.parseLong(row.texts.get(aK.indexOfKey("scale.1.timeint")));
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.1"))) {
                    callback.scaleAt(timeFlag).width = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1")));
                    callback.scaleAt(timeFlag).height = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1")));
                    callback.scaleAt(timeFlag).startWidth = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1")));
                    callback.scaleAt(timeFlag).startHeight = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1")));
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.1.start"))) {
                    callback.scaleAt(timeFlag).startWidth = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1.start")));
                    callback.scaleAt(timeFlag).startHeight = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1.start")));
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.1.w"))) {
                    callback.scaleAt(timeFlag).width = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1.w")));
                    callback.scaleAt(timeFlag).startWidth = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1.w")));
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.1.h"))) {
                    callback.scaleAt(timeFlag).height = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1.h")));
                    callback.scaleAt(timeFlag).startHeight = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1.h")));
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.1.w.start"))) {
                    callback.scaleAt(timeFlag).startWidth = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1.w.start")));
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.1.h.start"))) {
                    callback.scaleAt(timeFlag).startHeight = Float.parseFloat(row.texts.get(aK.indexOfKey("scale.1.h.start")));
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.1.loop"))) {
                    callback.scaleAt(timeFlag).loop = row.texts.get(aK.indexOfKey("scale.1.loop")).equals("1");
                }
                if (row.texts.containsKey(aK.indexOfKey("scale.1.loop.end"))) {
                    callback.scaleAt(timeFlag).loopEnd = Long.parseLong(row.texts.get(aK.indexOfKey("scale.1.loop.end")));
                }
                if (row.texts.containsKey(aK.indexOfKey("vel.x"))) {
                    callback.dx = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.x")));
                }
                if (row.texts.containsKey(aK.indexOfKey("vel.y"))) {
                    callback.dy = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.y")));
                }
                if (row.texts.containsKey(aK.indexOfKey("vel.z"))) {
                    callback.dz = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.z")));
                }
                // A bound on its own has no effect. Only when both vel.x.min and vel.x.max are
                // present does the random draw below replace the vel.x value; the same holds for Y
                // and Z.
                float minVelX;
                boolean hasMinVelX;
                if (row.texts.containsKey(aK.indexOfKey("vel.x.min"))) {
                    minVelX = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.x.min")));
                    hasMinVelX = true;
                } else {
                    hasMinVelX = false;
                    minVelX = 0.0f;
                }
                float maxVelX;
                boolean hasMaxVelX;
                if (row.texts.containsKey(aK.indexOfKey("vel.x.max"))) {
                    maxVelX = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.x.max")));
                    hasMaxVelX = true;
                } else {
                    hasMaxVelX = false;
                    maxVelX = 0.0f;
                }
                float minVelY;
                boolean hasMinVelY;
                if (row.texts.containsKey(aK.indexOfKey("vel.y.min"))) {
                    minVelY = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.y.min")));
                    hasMinVelY = true;
                } else {
                    hasMinVelY = false;
                    minVelY = 0.0f;
                }
                float maxVelY;
                boolean hasMaxVelY;
                if (row.texts.containsKey(aK.indexOfKey("vel.y.max"))) {
                    maxVelY = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.y.max")));
                    hasMaxVelY = true;
                } else {
                    hasMaxVelY = false;
                    maxVelY = 0.0f;
                }
                float minVelZ;
                boolean hasMinVelZ;
                if (row.texts.containsKey(aK.indexOfKey("vel.z.min"))) {
                    minVelZ = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.z.min")));
                    hasMinVelZ = true;
                } else {
                    hasMinVelZ = false;
                    minVelZ = 0.0f;
                }
                float maxVelZ = 0.0f;
                boolean hasMaxVelZ;
                if (row.texts.containsKey(aK.indexOfKey("vel.z.max"))) {
                    maxVelZ = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.z.max")));
                    hasMaxVelZ = true;
                } else {
                    hasMaxVelZ = false;
                }
                // 同时给了上下限时，在 [min, max + 1) 内随机取速度
                if (hasMinVelX && hasMaxVelX) {
                    callback.dx = (float) ((double) (maxVelX - minVelX + 1.0f) * Math.random()) + minVelX;
                }
                if (hasMinVelY && hasMaxVelY) {
                    callback.dy = (float) (Math.random() * (double) (maxVelY - minVelY + 1.0f)) + minVelY;
                }
                if (hasMinVelZ && hasMaxVelZ) {
                    callback.dz = (float) (Math.random() * (double) (maxVelZ - minVelZ + 1.0f)) + minVelZ;
                }
                if (row.texts.containsKey(aK.indexOfKey("veladd.x"))) {
                    Float.parseFloat(row.texts.get(aK.indexOfKey("veladd.x")));
                }
                if (row.texts.containsKey(aK.indexOfKey("veladd.y"))) {
                    Float.parseFloat(row.texts.get(aK.indexOfKey("veladd.y")));
                }
                if (row.texts.containsKey(aK.indexOfKey("veladd.z"))) {
                    Float.parseFloat(row.texts.get(aK.indexOfKey("veladd.z")));
                }
                if (row.texts.containsKey(aK.indexOfKey("alpha"))) {
                    callback.alpha = Short.parseShort(row.texts.get(aK.indexOfKey("alpha")));
                }
                // The hook is registered on both the actor and the scene. update advances the
                // scene's list and removes finished hooks from both.
                mono.callbacks.add(callback);
                as.getActionHooks().add(callback);
                break;
            }
            case "resist": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.isTop = true;
                    }
                } else {
                    mono.isTop = false;
                }
                break;
            }
            case "command.allow": {
                // command.allow sets autoCollapse. dispatchEvents requires it before it processes
                // move events, and sets it again on every press and release.
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.autoCollapse = true;
                    }
                } else {
                    mono.autoCollapse = false;
                }
                break;
            }
            case "target":
                // target keeps src as defaultKey only when it names an existing actor and is not
                // _null. Anything else stores _null, which the target.facing conditions treat as
                // having no target.
                if (row.texts.containsKey(aK.indexOfKey("src"))) {
                    String value = row.texts.get(aK.indexOfKey("src"));
                    mono.defaultKey = !value.equals("_null") && as.containsActorInfo(row.texts.get(aK.indexOfKey("src")))
                            ? row.texts.get(aK.indexOfKey("src")) : "_null";
                }
                break;
            case "physics":
                if (row.texts.containsKey(aK.indexOfKey("val"))) {
                    mono.flagA = Short.parseShort(row.texts.get(aK.indexOfKey("val")));
                }
                break;
            case "posmanu":
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    // Before each posmanu axis changes, its previous state is saved (isRemovable,
                    // isInitialized, isPaused). This lets updateEntities slow the axis once after
                    // its drive is switched off.
                    mono.isRemovable = mono.hasShadow;
                    String value = row.texts.get(aK.indexOfKey("x"));
                    if (!value.equals("0")) {
                        if (value.equals("1")) {
                            mono.hasShadow = true;
                        }
                    } else {
                        mono.hasShadow = false;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    mono.isInitialized = mono.isSticky;
                    String value = row.texts.get(aK.indexOfKey("y"));
                    if (!value.equals("0")) {
                        if (value.equals("1")) {
                            mono.isSticky = true;
                        }
                    } else {
                        mono.isSticky = false;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("z"))) {
                    mono.isPaused = mono.isVisible;
                    String value = row.texts.get(aK.indexOfKey("z"));
                    if (!value.equals("0")) {
                        if (value.equals("1")) {
                            mono.isVisible = true;
                        }
                    } else {
                        mono.isVisible = false;
                    }
                }
                break;
            case "feedback": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.isReady = true;
                    }
                } else {
                    mono.isReady = false;
                }
                break;
            }
            case "pos":
                // pos sets the position immediately. x accepts target.x (the target actor's X),
                // target.dock.near.x (the host dock nearest in X), view.x.near (the nearer view
                // edge) or a number. A target that does not exist leaves the position unchanged.
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    String xMode = row.texts.get(aK.indexOfKey("x"));
                    switch (xMode) {
                        case "target.x": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.posX = as.findActorInfo(mono.defaultKey).posX;
                            }
                            break;
                        }
                        case "target.dock.near.x": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestX = mono.posX;
                                if (as.getActorLoader().isLoaded(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getObject(host.iconPath);
                                    float bestDistance = -1.0f;
                                    // The nearest dock is found with -1 as the "no best yet"
                                    // marker. common is skipped, ties keep the first dock met, and
                                    // a host with no other docks leaves the position unchanged.
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (!dock.equals("common") && hostDef.docks.containsKey(dock)) {
                                            float dockX = host.posX + hostDef.docks.get(dock).offsetX;
                                            float distance = Math.abs(mono.posX - dockX);
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestX = dockX;
                                            }
                                        }
                                    }
                                }
                                mono.posX = nearestX;
                            }
                            break;
                        }
                        case "view.x.near":
                            mono.posX = distRight <= distLeft ? viewRight : viewLeft;
                            break;
                        default:
                            mono.posX = Float.parseFloat(row.texts.get(aK.indexOfKey("x")));
                            break;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.x"))) {
                    // offset.x is mirrored by facing, so an offset of 5 moves an actor facing left
                    // by -5; offset.y and offset.z are not mirrored.
                    mono.posX += Float.parseFloat(row.texts.get(aK.indexOfKey("offset.x"))) * facing;
                }
                if (row.texts.containsKey(aK.indexOfKey("x.front"))) {
                    String frontMode = row.texts.get(aK.indexOfKey("x.front"));
                    // x.front with any value other than view.x.near re-reads the x value as a
                    // number. view.x.near puts the view edge nearest the current position at an
                    // extentMaxX distance from the actor. At a left edge of 180 with extentMaxX
                    // 20, src.right gives 160 and src.left gives 200; other sides are unchanged.
                    if (!frontMode.equals("view.x.near")) {
                        mono.posX = Float.parseFloat(row.texts.get(aK.indexOfKey("x")));
                    } else {
                        // 让对象正面贴住较近的视野边界
                        float nearEdge = Math.abs(mono.posX - viewLeft) <= Math.abs(mono.posX - viewRight) ? viewLeft : viewRight;
                        String frontSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                        if (!frontSide.equals("src.right")) {
                            if (frontSide.equals("src.left")) {
                                mono.posX = nearEdge + extentMaxX;
                            }
                        } else {
                            mono.posX = nearEdge - extentMaxX;
                        }
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    String yMode = row.texts.get(aK.indexOfKey("y"));
                    switch (yMode) {
                        case "target.y": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.posY = as.findActorInfo(mono.defaultKey).posY;
                            }
                            break;
                        }
                        case "target.dock.near.y": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestY = mono.posY;
                                if (as.getActorLoader().isLoaded(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getObject(host.iconPath);
                                    float bestDistance = -1.0f;
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (!dock.equals("common") && hostDef.docks.containsKey(dock)) {
                                            float dockY = host.posY + hostDef.docks.get(dock).offsetY;
                                            float distance = Math.abs(mono.posY - dockY);
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestY = dockY;
                                            }
                                        }
                                    }
                                }
                                mono.posY = nearestY;
                            }
                            break;
                        }
                        case "view.y.near":
                            mono.posY = distTop <= distBottom ? viewTop : viewBottom;
                            break;
                        case "mnt.top":
                            // 站到第一个仍存在的坐骑的顶部
                            if (!mono.intListMapB.isEmpty()) {
                                NameIndex mount = null;
                                for (NameIndex entry : mono.itemsD) {
                                    if (as.containsActorInfo(entry.label) && mono.intListMapB.containsKey(entry.label)) {
                                        mount = entry;
                                        break;
                                    }
                                }
                                if (mount != null) {
                                    for (Integer point : mono.intListMapB.get(mount.label)) {
                                        int pointIndex = point;
                                        try {
                                            if (pointIndex == -1) {
                                                mono.posY = as.findActorInfo(mount.label).posY + as.findActorInfo(mount.label).maxRotation + mono.minSpeed;
                                                break;
                                            }
                                            mono.posY = as.findActorInfo(mount.label).gestureTargets.get(pointIndex).maxY + mono.minSpeed;
                                            break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            mono.posY = Float.parseFloat(row.texts.get(aK.indexOfKey("y")));
                            break;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.y"))) {
                    mono.posY += Float.parseFloat(row.texts.get(aK.indexOfKey("offset.y")));
                }
                if (row.texts.containsKey(aK.indexOfKey("z"))) {
                    String zMode = row.texts.get(aK.indexOfKey("z"));
                    switch (zMode) {
                        case "target.z": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.posZ = as.findActorInfo(mono.defaultKey).posZ;
                            }
                            break;
                        }
                        case "target.dock.near.z": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestZ = mono.posZ;
                                if (as.getActorLoader().isLoaded(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getObject(host.iconPath);
                                    float bestDistance = -1.0f;
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (!dock.equals("common") && hostDef.docks.containsKey(dock)) {
                                            // In Z, the dock's height field is the offset from the
                                            // host position.
                                            float dockZ = host.posZ + hostDef.docks.get(dock).height;
                                            float distance = Math.abs(mono.posZ - dockZ);
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestZ = dockZ;
                                            }
                                        }
                                    }
                                }
                                mono.posZ = nearestZ;
                            }
                            break;
                        }
                        case "view.z.near":
                            mono.posZ = distFar <= distNear ? viewFar : viewNear;
                            break;
                        default:
                            mono.posZ = Float.parseFloat(row.texts.get(aK.indexOfKey("z")));
                            break;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.z"))) {
                    mono.posZ += Float.parseFloat(row.texts.get(aK.indexOfKey("offset.z")));
                }
                break;
            case "vel": {
                // vel sets velocityX, velocityY and the Z velocity accelerationX. The word random
                // takes this row's randomX (0 to 2998) for any of them.
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    String value = row.texts.get(aK.indexOfKey("x"));
                    mono.velocityX = !value.equals("random") ? Float.parseFloat(row.texts.get(aK.indexOfKey("x")))
                            : mono.randomX;
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    String value = row.texts.get(aK.indexOfKey("y"));
                    mono.velocityY = !value.equals("random") ? Float.parseFloat(row.texts.get(aK.indexOfKey("y")))
                            : mono.randomX;
                }
                if (row.texts.containsKey(aK.indexOfKey("z"))) {
                    String value = row.texts.get(aK.indexOfKey("z"));
                    mono.accelerationX = !value.equals("random") ? Float.parseFloat(row.texts.get(aK.indexOfKey("z")))
                            : mono.randomX;
                }
                if (row.texts.containsKey(aK.indexOfKey("x.min"))) {
                    String value = row.texts.get(aK.indexOfKey("x.min"));
                    if (!value.equals("random")) {
                        mono.minVelocityX = Float.parseFloat(row.texts.get(aK.indexOfKey("x.min")));
                    } else {
                        mono.minVelocityX = mono.randomX;
                    }
                    // Each bound also marks its flag. The pair is randomised after the switch once
                    // both flags are set, even when the two halves came from different rows of the
                    // same tick.
                    mono.isShown = true;
                }
                if (row.texts.containsKey(aK.indexOfKey("x.max"))) {
                    String value = row.texts.get(aK.indexOfKey("x.max"));
                    if (!value.equals("random")) {
                        mono.maxVelocityX = Float.parseFloat(row.texts.get(aK.indexOfKey("x.max")));
                    } else {
                        mono.maxVelocityX = mono.randomX;
                    }
                    mono.isAnimating = true;
                }
                if (row.texts.containsKey(aK.indexOfKey("y.min"))) {
                    String value = row.texts.get(aK.indexOfKey("y.min"));
                    if (!value.equals("random")) {
                        mono.minVelocityY = Float.parseFloat(row.texts.get(aK.indexOfKey("y.min")));
                    } else {
                        mono.minVelocityY = mono.randomX;
                    }
                    mono.isLocked = true;
                }
                if (row.texts.containsKey(aK.indexOfKey("y.max"))) {
                    String value = row.texts.get(aK.indexOfKey("y.max"));
                    if (!value.equals("random")) {
                        mono.maxVelocityY = Float.parseFloat(row.texts.get(aK.indexOfKey("y.max")));
                    } else {
                        mono.maxVelocityY = mono.randomX;
                    }
                    mono.isTouchable = true;
                }
                if (row.texts.containsKey(aK.indexOfKey("z.min"))) {
                    String value = row.texts.get(aK.indexOfKey("z.min"));
                    if (!value.equals("random")) {
                        mono.minVelocityZ = Float.parseFloat(row.texts.get(aK.indexOfKey("z.min")));
                    } else {
                        mono.minVelocityZ = mono.randomX;
                    }
                    mono.isFocusable = true;
                }
                if (row.texts.containsKey(aK.indexOfKey("z.max"))) {
                    String value = row.texts.get(aK.indexOfKey("z.max"));
                    if (!value.equals("random")) {
                        mono.maxVelocityZ = Float.parseFloat(row.texts.get(aK.indexOfKey("z.max")));
                    } else {
                        mono.maxVelocityZ = mono.randomX;
                    }
                    mono.isExpanded = true;
                }
                // front and back give the world X acceleration ratioZ (front wins when both are
                // present), right and left the Z acceleration damping, and bottom and top the Y
                // acceleration friction.
                if (row.texts.containsKey(aK.indexOfKey("front"))) {
                    mono.ratioZ = Float.parseFloat(row.texts.get(aK.indexOfKey("front")));
                } else if (row.texts.containsKey(aK.indexOfKey("back"))) {
                    mono.ratioZ = -Float.parseFloat(row.texts.get(aK.indexOfKey("back")));
                }
                if (row.texts.containsKey(aK.indexOfKey("right"))) {
                    mono.damping = Float.parseFloat(row.texts.get(aK.indexOfKey("right")));
                } else if (row.texts.containsKey(aK.indexOfKey("left"))) {
                    mono.damping = -Float.parseFloat(row.texts.get(aK.indexOfKey("left")));
                }
                if (row.texts.containsKey(aK.indexOfKey("bottom"))) {
                    mono.friction = Float.parseFloat(row.texts.get(aK.indexOfKey("bottom")));
                } else if (row.texts.containsKey(aK.indexOfKey("top"))) {
                    mono.friction = -Float.parseFloat(row.texts.get(aK.indexOfKey("top")));
                }
                break;
            }
            case "anim": {
                HashMap<Short, String> texts = row.texts;
                // Without src, the text key used is the index pickSide returns for the current
                // facing. So a row carrying src.left and src.right picks its animation by facing.
                // A missing or non-numeric value throws.
                resetAnimState(mono, def,
                        Integer.parseInt(texts.get(texts.containsKey(aK.indexOfKey("src"))
                                ? aK.indexOfKey("src") : ActorTransforms.pickSide(mono.edgeMode, aK))));
                break;
            }
            case "ctrl": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.isClosing = true;
                    }
                } else {
                    mono.isClosing = false;
                }
                break;
            }
            case "join":
                if (row.texts.containsKey(aK.indexOfKey("src"))) {
                    // src is "host" or "host,dock", with common as the default dock. The join
                    // happens only while the host's total members over all docks are below its
                    // definition's joinLimit. The dock must also hold fewer members than the
                    // dock's offsetX value, or offsetX must be negative for no cap; with offsetX 2
                    // and two members, no one else gets in. When joinLimit is reached, the actor's
                    // link to that host is removed instead.
                    String[] packageS = row.texts.get(aK.indexOfKey("src")).split(",");
                    if (as.containsActorInfo(packageS[0])) {
                        FloatConfig v4 = as.findActorInfo(packageS[0]);
                        ObjectDefinition v6 = as.getActorLoader().getObject(v4.iconPath);
                        int joined = 0;
                        for (String key : v4.stringListMap.keySet()) {
                            joined += v4.stringListMap.get(key).size();
                        }
                        if (v6.joinLimit > joined) {
                            String src;
                            if (packageS.length > 1 && packageS[1] != null) {
                                src = packageS[1];
                            } else {
                                src = "common";
                            }
                            if (v6.docks.containsKey(src)) {
                                if (!v4.stringListMap.containsKey(src)) {
                                    v4.stringListMap.put(src, new ArrayList<>());
                                }
                                if (!v4.stringListMap.get(src).contains(mono.packageName)
                                        && (v4.stringListMap.get(src).size() < v6.docks.get(src).offsetX || v6.docks.get(src).offsetX < 0)) {
                                    v4.stringListMap.get(src).add(mono.packageName);
                                }
                            }
                            // The actor records the host and dock only once the host's list really
                            // contains it, so both sides agree.
                            if (v4.stringListMap.containsKey(src) && v4.stringListMap.get(src).contains(mono.packageName)) {
                                if (!mono.tagToNames.containsKey(v4.packageName)) {
                                    mono.tagToNames.put(v4.packageName, new ArrayList<>());
                                }
                                if (!mono.tagToNames.get(v4.packageName).contains(src)) {
                                    mono.tagToNames.get(v4.packageName).add(src);
                                }
                            }
                        } else if (mono.tagToNames.containsKey(v4.packageName)) {
                            mono.tagToNames.remove(v4.packageName);
                        }
                    }
                }
                break;
            case "move": {
                // run and walk only set a label; jump and line turn the distance to a box of the
                // target actor into velocities over time ticks. A jump or line row must carry x,
                // y, z and time, and run and walk need target, or a NullPointerException or
                // NumberFormatException follows.
                String moveType = row.texts.get(aK.indexOfKey("type"));
                switch (moveType) {
                    case "run":
                        if (row.texts.get(aK.indexOfKey("target")).equals("target.run")) {
                            mono.label = "target.run";
                        }
                        break;
                    case "jump": {
                        jumpX: {
                            // X: target.obj.x.near aims at the nearer of the box's two X edges and
                            // divides by time and by 3. target.obj.x aims at the target's posX
                            // plus the box offsetX and divides by time only, so a distance of 30
                            // over time 10 gives 1 and 3 respectively. The sign is flipped for
                            // src.left because updateEntities mirrors velocityX again; other sides
                            // leave velocityX alone.
                            String xMode = row.texts.get(aK.indexOfKey("x"));
                            float velocityX;
                            if (!xMode.equals("target.obj.x")) {
                                if (!xMode.equals("target.obj.x.near")) {
                                    break jumpX;
                                }
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).gestureTargets.size() <= 0) {
                                    break jumpX;
                                }
                                float dx = (Math.abs(as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).minX - mono.posX)
                                        <= Math.abs(as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).maxX - mono.posX)
                                        ? as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).minX
                                        : as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).maxX)
                                        - mono.posX;
                                String moveSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                                if (moveSide.equals("src.right")) {
                                    mono.velocityX = dx / Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                                    break jumpX;
                                }
                                if (!moveSide.equals("src.left")) {
                                    break jumpX;
                                }
                                velocityX = -dx / Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                            } else {
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).gestureTargets.size() <= 0) {
                                    break jumpX;
                                }
                                String moveSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                                float dx;
                                if (!moveSide.equals("src.right")) {
                                    if (!moveSide.equals("src.left")) {
                                        break jumpX;
                                    }
                                    dx = -(as.findActorInfo(mono.defaultKey).posX + as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).offsetX - mono.posX);
                                } else {
                                    dx = as.findActorInfo(mono.defaultKey).posX + as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).offsetX - mono.posX;
                                }
                                velocityX = dx / Long.parseLong(row.texts.get(aK.indexOfKey("time")));
                            }
                            mono.velocityX = velocityX;
                        }
                        jumpY: {
                            // Y: target.obj.top aims at the box's maxY, and target.obj.y at the
                            // target's posY plus the box offsetY. jump adds gravity * time / 3 to
                            // the straight-line speed: target 40, posY 10, time 10 and gravity 0.6
                            // give 3 + 2 = 5, whereas line uses only the 3.
                            String yMode = row.texts.get(aK.indexOfKey("y"));
                            float targetY;
                            if (!yMode.equals("target.obj.y")) {
                                if (!yMode.equals("target.obj.top")) {
                                    break jumpY;
                                }
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).gestureTargets.size() <= 0) {
                                    break jumpY;
                                }
                                targetY = as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).maxY;
                            } else {
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).gestureTargets.size() <= 0) {
                                    break jumpY;
                                }
                                targetY = as.findActorInfo(mono.defaultKey).posY + as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).offsetY;
                            }
                            // 跳跃要额外抵消重力
                            mono.velocityY = (targetY - mono.posY)
                                    / Long.parseLong(row.texts.get(aK.indexOfKey("time")))
                                    + mono.gravity
                                    * Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                        }
                        // Z: the same choice between the nearer box edge (divided by time and 3)
                        // and the target's position plus offsetZ. The result goes to
                        // accelerationX, the Z velocity; a value matching neither mode leaves it
                        // unchanged.
                        String zMode = row.texts.get(aK.indexOfKey("z"));
                        if (!zMode.equals("target.obj.z")) {
                            if (zMode.equals("target.obj.z.near")) {
                                String target = mono.defaultKey;
                                if (target != null && as.containsActorInfo(target) && as.findActorInfo(mono.defaultKey).gestureTargets.size() > 0) {
                                    int nearZ = Math.abs(as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).minZ - mono.posZ)
                                            <= Math.abs(as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).maxZ - mono.posZ)
                                            ? as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).minZ
                                            : as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).maxZ;
                                    mono.accelerationX = (nearZ - mono.posZ) / Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                                }
                            }
                        } else {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target) && as.findActorInfo(mono.defaultKey).gestureTargets.size() > 0) {
                                mono.accelerationX = (as.findActorInfo(mono.defaultKey).posZ + as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).offsetZ - mono.posZ)
                                        / Long.parseLong(row.texts.get(aK.indexOfKey("time")));
                            }
                        }
                        break;
                    }
                    case "line": {
                        // line computes the same X and Z velocities as jump; only its Y velocity
                        // leaves out the gravity term.
                        lineX: {
                            String xMode = row.texts.get(aK.indexOfKey("x"));
                            float velocityX;
                            if (!xMode.equals("target.obj.x")) {
                                if (!xMode.equals("target.obj.x.near")) {
                                    break lineX;
                                }
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).gestureTargets.size() <= 0) {
                                    break lineX;
                                }
                                float dx = (Math.abs(as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).minX - mono.posX)
                                        <= Math.abs(as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).maxX - mono.posX)
                                        ? as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).minX
                                        : as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).maxX)
                                        - mono.posX;
                                String moveSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                                if (moveSide.equals("src.right")) {
                                    mono.velocityX = dx / Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                                    break lineX;
                                }
                                if (!moveSide.equals("src.left")) {
                                    break lineX;
                                }
                                velocityX = -dx / Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                            } else {
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).gestureTargets.size() <= 0) {
                                    break lineX;
                                }
                                String moveSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                                float dx;
                                if (!moveSide.equals("src.right")) {
                                    if (!moveSide.equals("src.left")) {
                                        break lineX;
                                    }
                                    dx = -(as.findActorInfo(mono.defaultKey).posX + as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).offsetX - mono.posX);
                                } else {
                                    dx = as.findActorInfo(mono.defaultKey).posX + as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).offsetX - mono.posX;
                                }
                                velocityX = dx / Long.parseLong(row.texts.get(aK.indexOfKey("time")));
                            }
                            mono.velocityX = velocityX;
                        }
                        lineY: {
                            String yMode = row.texts.get(aK.indexOfKey("y"));
                            float targetY;
                            if (!yMode.equals("target.obj.y")) {
                                if (!yMode.equals("target.obj.top")) {
                                    break lineY;
                                }
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).gestureTargets.size() <= 0) {
                                    break lineY;
                                }
                                targetY = as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).maxY;
                            } else {
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).gestureTargets.size() <= 0) {
                                    break lineY;
                                }
                                targetY = as.findActorInfo(mono.defaultKey).posY + as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).offsetY;
                            }
                            mono.velocityY = (targetY - mono.posY)
                                    / Long.parseLong(row.texts.get(aK.indexOfKey("time")));
                        }
                        String zMode = row.texts.get(aK.indexOfKey("z"));
                        if (!zMode.equals("target.obj.z")) {
                            if (zMode.equals("target.obj.z.near")) {
                                String target = mono.defaultKey;
                                if (target != null && as.containsActorInfo(target) && as.findActorInfo(mono.defaultKey).gestureTargets.size() > 0) {
                                    int nearZ = Math.abs(as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).minZ - mono.posZ)
                                            <= Math.abs(as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).maxZ - mono.posZ)
                                            ? as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).minZ
                                            : as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).maxZ;
                                    mono.accelerationX = (nearZ - mono.posZ) / Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                                }
                            }
                        } else {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target) && as.findActorInfo(mono.defaultKey).gestureTargets.size() > 0) {
                                mono.accelerationX = (as.findActorInfo(mono.defaultKey).posZ + as.findActorInfo(mono.defaultKey).gestureTargets.get(mono.id).offsetZ - mono.posZ)
                                        / Long.parseLong(row.texts.get(aK.indexOfKey("time")));
                            }
                        }
                        break;
                    }
                    case "walk":
                        if (row.texts.get(aK.indexOfKey("target")).equals("target.move")) {
                            mono.label = "target.move";
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case "site":
                // site sets the probe margins that linkAnchors adds to the actor's box: x.min and
                // x.max widen the X probe (maxSpeed, threshold), y.min and y.max the Y probe
                // (holdTime, releaseTime), and z.min and z.max the Z probe (tapSlop,
                // doubleTapSlop). x, y and z go to scaleFactor, viewHeight and maxAlpha.
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    mono.scaleFactor = Float.parseFloat(row.texts.get(aK.indexOfKey("x")));
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    mono.viewHeight = Float.parseFloat(row.texts.get(aK.indexOfKey("y")));
                }
                if (row.texts.containsKey(aK.indexOfKey("z"))) {
                    mono.maxAlpha = Float.parseFloat(row.texts.get(aK.indexOfKey("z")));
                }
                if (row.texts.containsKey(aK.indexOfKey("x.min"))) {
                    mono.maxSpeed = Float.parseFloat(row.texts.get(aK.indexOfKey("x.min")));
                }
                if (row.texts.containsKey(aK.indexOfKey("y.min"))) {
                    mono.holdTime = Float.parseFloat(row.texts.get(aK.indexOfKey("y.min")));
                }
                if (row.texts.containsKey(aK.indexOfKey("z.min"))) {
                    mono.tapSlop = Float.parseFloat(row.texts.get(aK.indexOfKey("z.min")));
                }
                if (row.texts.containsKey(aK.indexOfKey("x.max"))) {
                    mono.threshold = Float.parseFloat(row.texts.get(aK.indexOfKey("x.max")));
                }
                if (row.texts.containsKey(aK.indexOfKey("y.max"))) {
                    mono.releaseTime = Float.parseFloat(row.texts.get(aK.indexOfKey("y.max")));
                }
                if (row.texts.containsKey(aK.indexOfKey("z.max"))) {
                    mono.doubleTapSlop = Float.parseFloat(row.texts.get(aK.indexOfKey("z.max")));
                }
                break;
            case "turn":
                // turn adds x to the current edgeMode: 300 plus 90 gives 30, and 10 minus 30 gives
                // 340. applyDirection then stores the angle and reselects the directional
                // animation.
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    // 把角度规整到 0 ~ 359
                    int angle = mono.edgeMode + Short.parseShort(row.texts.get(aK.indexOfKey("x")));
                    while (angle >= 360) {
                        angle -= 360;
                    }
                    while (angle <= -1) {
                        angle += 360;
                    }
                    applyDirection(mono, def, (short) angle, as);
                }
                break;
            case "contact.use": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.enableSnap = true;
                    }
                } else {
                    mono.enableSnap = false;
                }
                break;
            }
            case "accel":
                // accel sets the three accelerations directly: x to ratioZ (world X), y to
                // friction and z to damping (Z).
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    mono.ratioZ = Float.parseFloat(row.texts.get(aK.indexOfKey("x")));
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    mono.friction = Float.parseFloat(row.texts.get(aK.indexOfKey("y")));
                }
                if (row.texts.containsKey(aK.indexOfKey("z"))) {
                    mono.damping = Float.parseFloat(row.texts.get(aK.indexOfKey("z")));
                }
                break;
            case "frict": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.showText = true;
                    }
                } else {
                    mono.showText = false;
                }
                break;
            }
            case "music": {
                String s_3;
                // The track path is built from src, or from a random src.N picked as for effect;
                // system.time defaults to -1. With link, the actor's current action index is
                // stored as an int variable. update drops that variable once the actor changes
                // action or disappears, and stops the audio when no such variable is left.
                if (row.texts.containsKey(aK.indexOfKey("src"))) {
                    s_3 = "mgframe/music/" + row.texts.get(aK.indexOfKey("src")) + ".ogg";
                } else {
                    // 没有 src 时从 src.0 ~ src.9 中随机挑一首
                    ArrayList<String> names = candidateIds;
                    names.clear();
                    for (int i = 0; i < Integer.parseInt("10") && row.texts.containsKey(aK.indexOfKey("src." + i)); i++) {
                        names.add(row.texts.get(aK.indexOfKey("src." + i)));
                    }
                    s_3 = "mgframe/music/" + names.get((int) (Math.random() * names.size())) + ".ogg";
                }
                int systemTime = row.texts.containsKey(aK.indexOfKey("system.time"))
                        ? Integer.parseInt(row.texts.get(aK.indexOfKey("system.time"))) : -1;
                boolean loop = false;
                if (row.texts.containsKey(aK.indexOfKey("loop"))) {
                    loop = row.texts.get(aK.indexOfKey("loop")).equals("1");
                }
                if (row.texts.containsKey(aK.indexOfKey("link"))) {
                    as.putIntVariable(mono.packageName, mono.zIndex);
                }
                as.setAudioSource(s_3, systemTime, loop);
                break;
            }
            case "sound":
                // sound queues a request that update plays later in this same update; the list is
                // cleared again at the start of the next one. The src text must be two numbers
                // joined by a dot, used as a group and a frame of the sound set. common 1 reads
                // the sound set from the current definition instead of the actor's.
                if (row.texts.containsKey(aK.indexOfKey("src"))) {
                    TagItem menuItem = new TagItem(row.texts.get(aK.indexOfKey("src")));
                    if (row.texts.containsKey(aK.indexOfKey("common"))) {
                        menuItem.checked = row.texts.get(aK.indexOfKey("common")).equals("1");
                    }
                    mono.menuItems.add(menuItem);
                }
                break;
            case "gravity": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.showIcon = true;
                    }
                } else {
                    mono.showIcon = false;
                }
                break;
            }
            case "vibrate":
                // vibrate sets isRecycled and stores milsec in zOrder; clearPendingFlags then
                // calls updateFrame(20) once.
                if (row.texts.containsKey(aK.indexOfKey("milsec"))) {
                    mono.isRecycled = true;
                    mono.zOrder = Integer.parseInt(row.texts.get(aK.indexOfKey("milsec")));
                }
                break;
            case "target.obj": {
                // A numeric src selects that gesture box of the target. target.obj.random picks a
                // random index below the target's box count, 0 when it has none. A non-numeric src
                // is printed and the previous index kept.
                String value = row.texts.get(aK.indexOfKey("src"));
                if (!value.equals("target.obj.random")) {
                    try {
                        mono.id = Integer.parseInt(row.texts.get(aK.indexOfKey("src")));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    break;
                }
                String target = mono.defaultKey;
                if (target != null && as.containsActorInfo(target)) {
                    mono.id = (int) (Math.random() * as.findActorInfo(mono.defaultKey).gestureTargets.size());
                }
                break;
            }
            case "target.pos":
                // target.pos resolves the same modes as pos but writes the slide target that
                // posmanu drives toward, not the position. Unlike pos, offset.x is added without
                // facing mirroring, offset.y and offset.z are measured from the current position
                // instead of being added to the slide value, and the dock search includes common.
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    String xMode = row.texts.get(aK.indexOfKey("x"));
                    switch (xMode) {
                        case "target.x": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.slideX = as.findActorInfo(mono.defaultKey).posX;
                            }
                            break;
                        }
                        case "target.dock.near.x": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestX = mono.posX;
                                if (as.getActorLoader().isLoaded(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getObject(host.iconPath);
                                    float bestDistance = -1.0f;
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (hostDef.docks.containsKey(dock)) {
                                            float dockX = host.posX + hostDef.docks.get(dock).offsetX;
                                            float distance = Math.abs(mono.posX - dockX);
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestX = dockX;
                                            }
                                        }
                                    }
                                }
                                mono.slideX = nearestX;
                            }
                            break;
                        }
                        case "view.x.near":
                            mono.slideX = distRight <= distLeft ? viewRight : viewLeft;
                            break;
                        default:
                            mono.slideX = Float.parseFloat(row.texts.get(aK.indexOfKey("x")));
                            break;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.x"))) {
                    mono.slideX += Float.parseFloat(row.texts.get(aK.indexOfKey("offset.x")));
                }
                if (row.texts.containsKey(aK.indexOfKey("x.front"))) {
                    String frontMode = row.texts.get(aK.indexOfKey("x.front"));
                    if (!frontMode.equals("view.x.near")) {
                        mono.slideX = Float.parseFloat(row.texts.get(aK.indexOfKey("x")));
                    } else {
                        float nearEdge = Math.abs(mono.posX - viewLeft) <= Math.abs(mono.posX - viewRight) ? viewLeft : viewRight;
                        String frontSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                        if (!frontSide.equals("src.right")) {
                            if (frontSide.equals("src.left")) {
                                mono.slideX = nearEdge + extentMaxX;
                            }
                        } else {
                            mono.slideX = nearEdge - extentMaxX;
                        }
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    String yMode = row.texts.get(aK.indexOfKey("y"));
                    switch (yMode) {
                        case "target.y": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.slideY = as.findActorInfo(mono.defaultKey).posY;
                            }
                            break;
                        }
                        case "target.dock.near.y": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestY = mono.posY;
                                if (as.getActorLoader().isLoaded(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getObject(host.iconPath);
                                    float bestDistance = -1.0f;
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (hostDef.docks.containsKey(dock)) {
                                            float dockY = host.posY + hostDef.docks.get(dock).offsetY;
                                            float distance = Math.abs(mono.posY - dockY);
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestY = dockY;
                                            }
                                        }
                                    }
                                }
                                mono.slideY = nearestY;
                            }
                            break;
                        }
                        case "view.y.near":
                            mono.slideY = distTop <= distBottom ? viewTop : viewBottom;
                            break;
                        case "mnt.top":
                            if (!mono.intListMapB.isEmpty()) {
                                NameIndex mount = null;
                                for (NameIndex entry : mono.itemsD) {
                                    if (as.containsActorInfo(entry.label) && mono.intListMapB.containsKey(entry.label)) {
                                        mount = entry;
                                        break;
                                    }
                                }
                                if (mount != null) {
                                    for (Integer point : mono.intListMapB.get(mount.label)) {
                                        int pointIndex = point;
                                        try {
                                            if (pointIndex == -1) {
                                                mono.slideY = as.findActorInfo(mount.label).posY + as.findActorInfo(mount.label).maxRotation + mono.minSpeed;
                                                break;
                                            }
                                            mono.slideY = as.findActorInfo(mount.label).gestureTargets.get(pointIndex).maxY + mono.minSpeed;
                                            break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            mono.slideY = Float.parseFloat(row.texts.get(aK.indexOfKey("y")));
                            break;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.y"))) {
                    mono.slideY = mono.posY + Float.parseFloat(row.texts.get(aK.indexOfKey("offset.y")));
                }
                if (row.texts.containsKey(aK.indexOfKey("z"))) {
                    String zMode = row.texts.get(aK.indexOfKey("z"));
                    switch (zMode) {
                        case "target.z": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.slideZ = as.findActorInfo(mono.defaultKey).posZ;
                            }
                            break;
                        }
                        case "target.dock.near.z": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestZ = mono.posZ;
                                if (as.getActorLoader().isLoaded(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getObject(host.iconPath);
                                    float bestDistance = -1.0f;
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (hostDef.docks.containsKey(dock)) {
                                            float dockZ = host.posZ + hostDef.docks.get(dock).height;
                                            float distance = Math.abs(mono.posZ - dockZ);
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestZ = dockZ;
                                            }
                                        }
                                    }
                                }
                                mono.slideZ = nearestZ;
                            }
                            break;
                        }
                        case "view.z.near":
                            mono.slideZ = distFar <= distNear ? viewFar : viewNear;
                            break;
                        default:
                            mono.slideZ = Float.parseFloat(row.texts.get(aK.indexOfKey("z")));
                            break;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.z"))) {
                    mono.slideZ = mono.posZ + Float.parseFloat(row.texts.get(aK.indexOfKey("offset.z")));
                }
                break;
            case "command.time.elapsed":
                // Overrides the stroke timer read by the command.time.elapsed condition and by
                // gesture classification in updateEntities.
                if (row.texts.containsKey(aK.indexOfKey("val"))) {
                    mono.lastHideTime = Long.parseLong(row.texts.get(aK.indexOfKey("val")));
                }
                break;
            default:
                break;
        }
        // 上下限都给齐后，在 [min, max + 1) 内随机取速度，并清掉标记
        if (mono.isShown && mono.isAnimating) {
            double random = Math.random();
            float max = mono.maxVelocityX;
            float min = mono.minVelocityX;
            // With min 2 and max 4 the draw falls in [2, 5), so a value such as 4.7 is possible;
            // the same rule holds for Y and Z below.
            mono.velocityX = (float) (random * (double) (max - min + 1.0f)) + min;
            mono.isShown = false;
            mono.isAnimating = false;
        }
        if (mono.isLocked && mono.isTouchable) {
            double random = Math.random();
            float max = mono.maxVelocityY;
            float min = mono.minVelocityY;
            mono.velocityY = (float) (random * (double) (max - min + 1.0f)) + min;
            mono.isLocked = false;
            mono.isTouchable = false;
        }
        if (mono.isFocusable && mono.isExpanded) {
            double random = Math.random();
            float max = mono.maxVelocityZ;
            float min = mono.minVelocityZ;
            mono.accelerationX = (float) (random * (double) (max - min + 1.0f)) + min;
            mono.isFocusable = false;
            mono.isExpanded = false;
        }
    }


    /**
     * Applies queued scene-level changes before actors update. A paused scene drops every actor,
     * and the first sample of each layout queue is applied. One pending actor addition or removal
     * is handled when the action counter runs out, queued per-actor commands are delivered, and
     * views are created or rebound for actors that need them.
     */
    private static void advanceAnimations(ActorScene actor) {
        ObjectLoader loader = actor.getActorLoader();
        // A paused scene discards pending actor definitions and removes every actor, notifying
        // each one first.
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
        // Only the first queued sample is applied per tick. Type 1 adds to scaleX, but the change
        // is dropped when the sum would be exactly 0 or when it pushes further past the 0 or 1 end
        // already reached. Other types set the value directly when it lies in [0, 1]. The result
        // is clamped to [0, 1], so 0.9 plus 0.3 gives 1.
        if (actor.getByteKeys().size() > 0) {
            CopyOnWriteArrayList<ActorScene.ValueSample> keys = actor.getByteKeys();
            ActorScene.ValueSample sample = keys.get(0);
            float clamped = 1.0f;
            float res;
            if (sample.type == 1) {
                float current = holder.scaleX;
                res = sample.value;
                if (current + res == 0.0f || current <= 0.0f && res < 0.0f || current >= 1.0f && res > 0.0f) {
                    res = 0.0f;
                }
                res = current + res;
            } else {
                res = sample.value;
                if (!(res >= 0.0f) || !(res <= 1.0f)) {
                    res = holder.scaleX;
                }
            }
            holder.scaleX = res;
            if (res < 0.0f) {
                clamped = 0.0f;
            } else if (!(res > 1.0f)) {
                clamped = res;
            }
            holder.scaleX = clamped;
            keys.remove(0);
        }
        if (!actor.getFloatKeys().isEmpty()) {
            CopyOnWriteArrayList<ActorScene.ValueSample> floatQueue = actor.getFloatKeys();
            ActorScene.ValueSample sample2 = floatQueue.get(0);
            float target;
            // A zoom sample sets its target in alpha and, when the target differs from the current
            // scaleY, starts a 10-tick ramp. The ramp step is (target - current) / 10, so going
            // from 1.0 to 0.5 the step is -0.05. The current value is first kept within [0.25,
            // 1.5].
            if (sample2.type == 1) {
                target = holder.scaleY + sample2.value;
            } else {
                target = sample2.value;
            }
            holder.alpha = target;
            float current = holder.scaleY;
            if (current != target) {
                holder.layer = 10;
                holder.rotation = (target - current) / 10;
            }
            holder.scaleY = !(current < 0.25f) ? Math.min(current, 1.5f) : 0.25f;
            floatQueue.remove(0);
        }
        // While layer counts down, scaleY moves by one step per tick, and mode records the
        // direction: 1 for a positive step, -1 otherwise. When the ramp is over, scaleY snaps to
        // the target and mode returns to 0.
        int framesLeft = holder.layer;
        if (framesLeft > 0) {
            float zoom = holder.scaleY;
            float step = holder.rotation;
            holder.scaleY = zoom + step;
            holder.layer = framesLeft - 1;
            byte direction = -1;
            if (step > 0.0f && holder.mode != 1) {
                direction = 1;
            } else if (!(step <= 0.0f) || holder.mode == -1) {
                direction = holder.mode;
            }
            holder.mode = direction;
        } else {
            holder.scaleY = holder.alpha;
            holder.mode = 0;
        }
        // Size sample: first changes the width and third the depth; type 1 is relative and any
        // other type absolute.
        if (!actor.getPointKeys().isEmpty()) {
            CopyOnWriteArrayList<ActorScene.VectorSample> pointQueue = actor.getPointKeys();
            ActorScene.VectorSample vector = pointQueue.get(0);
            ActorScene.ValueSample value = vector.first;
            if (value != null) {
                byte type = value.type;
                int amount = (int) value.value;
                if (type != 1) {
                    holder.setWidth(amount);
                } else {
                    holder.expandWidth(amount);
                }
            }
            ActorScene.ValueSample value2 = vector.third;
            if (value2 != null) {
                byte type = value2.type;
                int amount = (int) value2.value;
                if (type != 1) {
                    holder.setDepth(amount);
                } else {
                    holder.expandDepth(amount);
                }
            }
            pointQueue.remove(0);
        }
        // Position sample: each axis is set, or shifted for type 1, and then pulled back when the
        // resulting bounds centre leaves the range from 0 to the holder's limit for that axis.
        if (!actor.getVectorKeys().isEmpty()) {
            CopyOnWriteArrayList<ActorScene.VectorSample> vectorQueue = actor.getVectorKeys();
            ActorScene.VectorSample vec = vectorQueue.get(0);
            ActorScene.ValueSample value3 = vec.first;
            if (value3 != null) {
                byte type = value3.type;
                int amount = (int) value3.value;
                if (type != 1) {
                    holder.setX(amount);
                } else {
                    holder.shiftX(amount);
                }
                float position = holder.toBounds().xSpan.center;
                if (position < 0.0f) {
                    holder.setX(0);
                } else {
                    int limit = holder.limitX;
                    if (position > limit) {
                        holder.setX(limit);
                    }
                }
            }
            ActorScene.ValueSample value4 = vec.second;
            if (value4 != null) {
                byte type = value4.type;
                int amount = (int) value4.value;
                if (type != 1) {
                    holder.setY(amount);
                } else {
                    holder.shiftY(amount);
                }
                float position = holder.toBounds().ySpan.center;
                if (position < 0.0f) {
                    holder.setY(0);
                } else {
                    int limit = holder.limitY;
                    if (position > limit) {
                        holder.setY(limit);
                    }
                }
            }
            ActorScene.ValueSample value5 = vec.third;
            if (value5 != null) {
                if (value5.type != 1) {
                    holder.setZ((int) value5.value);
                } else {
                    holder.shiftZ((int) value5.value);
                }
                float position = holder.toBounds().zSpan.center;
                if (position < 0.0f) {
                    holder.setZ(0);
                } else {
                    int limit = holder.limitZ;
                    if (position > limit) {
                        holder.setZ(limit);
                    }
                }
            }
            vectorQueue.remove(0);
        }
        // The common actor info takes its default image and sound set indices from the current
        // definition while they are negative.
        FloatConfig fi = actor.getCommonInfo();
        ObjectDefinition definition = actor.getActorLoader().getCurrent();
        short primary = fi.lastDockIndex;
        fi.lastDockIndex = primary < 0 ? definition.imageSetIndex : primary;
        short secondary = fi.lastSnapIndex;
        fi.lastSnapIndex = secondary < 0 ? definition.soundSetIndex : secondary;
        // The action count works as a countdown. One pending definition is processed only when it
        // reaches 0, and resetActionCount restarts it, which spaces additions and removals over
        // several ticks.
        if (actor.getActionCount() > 0) {
            actor.decrementActionCount();
        }
        if (!actor.getActorDefs().isEmpty()) {
            ConcurrentHashMap<String, FloatParams> defs = actor.getActorDefs();
            if (actor.getActionCount() <= 0) {
                // The first key of a ConcurrentHashMap is whatever its iteration yields, which is
                // not guaranteed to be insertion order.
                String firstKey = defs.keySet().iterator().next();
                FloatParams p = defs.get(firstKey);
                Objects.requireNonNull(p);
                // A modal entry adds an actor named by its title when none exists yet: the actor
                // joins its app group, is registered, requests its definition and, with autoHide,
                // gets or rebinds a view. A non-modal entry removes the actor with that title, and
                // unloads its definition once no other actor depends on it.
                if (p.modal) {
                    if (!actor.containsActorInfo(p.title)) {
                        FloatConfig newInfo = new FloatConfig(p);
                        if (!actor.containsActionGroup(newInfo.appName)) {
                            actor.putActionGroup(newInfo.appName, new ArrayList<>());
                        }
                        actor.getActionGroup(newInfo.appName).add(newInfo.packageName);
                        actor.putActorInfo(newInfo.packageName, newInfo);
                        if (!loader.isLoaded(newInfo.iconPath)) {
                            loader.addDependency(newInfo.iconPath, newInfo.packageName);
                        }
                        if (newInfo.autoHide) {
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
                } else if (actor.containsActorInfo(p.title)) {
                    String iconName = actor.findActorInfo(p.title).iconPath;
                    actor.notifyInfoChanged(p.title, new FloatConfig(p));
                    actor.getActionGroup(p.name).remove(p.title);
                    if (!actor.containsActionGroup(p.name)) {
                        actor.removeActionGroup(p.name);
                    }
                    actor.removeActorInfo(p.title);
                    if (loader.isLoaded(iconName) && loader.getDependents(iconName).isEmpty()) {
                        loader.removeObject(iconName);
                    }
                }
                actor.resetActionCount();
                defs.remove(firstKey);
            }
            // The pending name list is refreshed with the current actor names whenever definitions
            // were queued.
            ArrayList<String> names = actor.getPendingNames();
            names.clear();
            names.addAll(actor.getActorInfos().keySet());
        }
        // Each queued per-actor string becomes that actor's subtitleText with useFade false, so
        // updateEntities hands it to the rows later in this same update. Entries for absent actors
        // are dropped, and the outer loop repeats while new entries keep arriving.
        while (actor.getStringVariables().size() > 0) {
            ConcurrentHashMap<String, String> vars = actor.getStringVariables();
            for (String entry2 : vars.keySet()) {
                // The value is handed to the actor as its command for the next tick.
                if (actor.containsActorInfo(entry2)) {
                    actor.findActorInfo(entry2).subtitleText = vars.get(entry2);
                    actor.findActorInfo(entry2).useFade = false;
                }
                vars.remove(entry2);
            }
        }
        // Queued names are removed until the queue stays empty.
        while (actor.getQueuedNames().size() > 0) {
            CopyOnWriteArrayList<String> queuedNames = actor.getQueuedNames();
            for (String entry3 : queuedNames) {
                queuedNames.remove(entry3);
            }
        }
        // An actor with autoHide in a touchable scene gets a view created, or has its existing
        // view's click and touch listeners rebound each tick. Every other actor is passed to
        // notifyInfoChanged.
        for (String entry4 : actor.getActorInfos().keySet()) {
            FloatConfig info2 = actor.findActorInfo(entry4);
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
        // Views whose actor is gone are reported through notifyInfoChanged, with whatever
        // findActorInfo returns for that name.
        for (String entry5 : actor.getViewMap().keySet()) {
            if (!actor.containsActorInfo(entry5)) {
                actor.notifyInfoChanged(entry5, actor.findActorInfo(entry5));
            }
        }
    }

    /** Picks the resulting position on one axis for the move described by {@code m} inside {@code bounds}. */
    private static float solveEdge(Matrix3 m, FloatRect bounds) {
        // computeChildLayout fills m as follows: m00 current position, m01 step, m02 and m10
        // current low and high edges, m11 target position, m12 and m20 target low and high edges,
        // m21 and m22 low and high extents.
        float min = bounds.min;
        float targetLow = m.m12;
        // A target span fully inside [min, max] is accepted as m11. An actor already past an edge
        // may only move back inward; a step outward returns the current position. An actor inside
        // that would cross an edge is placed flush against it. With bounds [0, 100], extents 5 and
        // 5, posX 95 and step +10 the result is 100 - 5 = 95; posX 8 with step -6 gives 0 + 5 = 5.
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
     * Moves every actor by its steps lastX, lastY and targetX, each axis clamped by solveEdge to
     * the bounds its flags select. It then rebuilds the actor's gesture boxes from the current
     * animation frame and refreshes the landed flag.
     */
    private static void computeChildLayout(ActorScene actor, ObjectLoader loader, DockBounds dock, AttributeKeys keys, BoundsSet wallBounds, Vec3 childPos, Vec3 childSize, Vec3 childScale, Matrix3 buf) {
        Vec3 localMin = origin;
        Vec3 localMax = originVecB;
        Vec3 localSize = boxMin;
        Vec3 scale = axisX;
        localMin.x = 0.0f;
        localMin.y = 0.0f;
        localMax.x = childSize.x;
        localMax.y = childSize.y;
        for (String key : actor.getActorInfos().keySet()) {
            FloatConfig info = actor.findActorInfo(key);
            String cached = info.iconPath;
            // The position before this tick's move is kept in startScale, startRotation and
            // startAlpha. The target.x, target.y and target.z conditions read these on the next
            // tick.
            info.startScale = info.posX;
            info.startRotation = info.posY;
            float z = info.posZ;
            info.startAlpha = z;
            localMin.z = z;
            localMax.z = z;
            // As in applyCommand, the mapped screen corners give the visible box at the actor's
            // depth.
            ActorTransforms.applyInverseOffset(localSize, localMin, childPos, dock.scaleX, dock.scaleY, childSize, childScale);
            ActorTransforms.applyInverseOffset(scale, localMax, childPos, dock.scaleX, dock.scaleY, childSize, childScale);
            FloatRect bounds = clipRect;
            if (info.lastX != 0.0f) {
                // View bounds on X: the visible width around the bounds centre, narrowed by stepX
                // at the low end and dockX at the high end. The local named right is the lower
                // limit and left the upper one.
                float visibleMax = (scale.x - localSize.x) - dock.dockX - dock.stepX;
                float halfWidth = (scale.x - localSize.x) / 2.0f;
                float right = wallBounds.xSpan.center - halfWidth + dock.stepX;
                float left = wallBounds.xSpan.center + halfWidth - dock.dockX;
                // m21 and m22 take the low and high X extents, swapped for src.left.
                buf.m21 = info.maxScale;
                buf.m22 = info.minScale;
                String anchor = keys.keyAt(ActorTransforms.pickSide(info.edgeMode, keys));
                if (anchor.equals("src.right")) {
                    buf.m21 = info.maxScale;
                    buf.m22 = info.minScale;
                } else if (anchor.equals("src.left")) {
                    buf.m21 = info.minScale;
                    buf.m22 = info.maxScale;
                }
                buf.m00 = info.posX;
                buf.m01 = info.lastX;
                buf.m02 = buf.m00 - buf.m21;
                buf.m10 = buf.m00 + buf.m22;
                buf.m11 = buf.m00 + buf.m01;
                buf.m12 = buf.m11 - buf.m21;
                buf.m20 = buf.m11 + buf.m22;
                // Bounds choice: canClose (limit.view x) alone clamps to the view, canDrag alone
                // to the dock range maxX to maxY, and neither to offsetX to offsetY. With both,
                // the position is clamped to the view and then pushed back inside maxX to maxY by
                // the extent.
                if (info.canClose && info.canDrag) {
                    bounds.center = wallBounds.xSpan.center;
                    bounds.size = visibleMax;
                    bounds.min = right;
                    bounds.max = left;
                    buf.m00 = solveEdge(buf, bounds);
                    if (buf.m00 < dock.maxX) {
                        buf.m00 = dock.maxX + buf.m21;
                    } else if (buf.m00 > dock.maxY) {
                        buf.m00 = dock.maxY - buf.m22;
                    }
                } else {
                    if (info.canClose) {
                        bounds.center = wallBounds.xSpan.center;
                        bounds.size = visibleMax;
                        bounds.min = right;
                        bounds.max = left;
                    } else if (info.canDrag) {
                        bounds.center = wallBounds.xSpan.center;
                        bounds.size = (float) dock.minX;
                        bounds.min = (float) dock.maxX;
                        bounds.max = (float) dock.maxY;
                    } else {
                        bounds.center = wallBounds.xSpan.center;
                        bounds.size = (float) dock.sizeX;
                        bounds.min = (float) dock.offsetX;
                        bounds.max = (float) dock.offsetY;
                    }
                    buf.m00 = solveEdge(buf, bounds);
                }
                info.posX = buf.m00;
            }
            if (info.lastY != 0.0f) {
                // The Y axis works the same way, with stepY and dockY margins and the unmirrored
                // extents minSpeed and maxRotation; isBlocked and canScale choose the bounds.
                float visibleMax = (scale.y - localSize.y) - dock.dockY - dock.stepY;
                float halfWidth2 = (scale.y - localSize.y) / 2.0f;
                float right2 = wallBounds.ySpan.center - halfWidth2 + dock.stepY;
                float left2 = halfWidth2 + wallBounds.ySpan.center - dock.dockY;
                buf.m21 = info.minSpeed;
                buf.m22 = info.maxRotation;
                buf.m00 = info.posY;
                buf.m01 = info.lastY;
                buf.m02 = buf.m00 - buf.m21;
                buf.m10 = buf.m00 + buf.m22;
                buf.m11 = buf.m00 + buf.m01;
                buf.m12 = buf.m11 - buf.m21;
                buf.m20 = buf.m11 + buf.m22;
                if (info.isBlocked && info.canScale) {
                    bounds.center = wallBounds.ySpan.center;
                    bounds.size = visibleMax;
                    bounds.min = right2;
                    bounds.max = left2;
                    buf.m00 = solveEdge(buf, bounds);
                    if (buf.m00 < dock.maxZ) {
                        buf.m00 = dock.maxZ + buf.m21;
                    } else if (buf.m00 > dock.limitX) {
                        buf.m00 = dock.limitX - buf.m22;
                    }
                } else {
                    if (info.isBlocked) {
                        bounds.center = wallBounds.ySpan.center;
                        bounds.size = visibleMax;
                        bounds.min = right2;
                        bounds.max = left2;
                    } else if (info.canScale) {
                        bounds.center = wallBounds.ySpan.center;
                        bounds.size = (float) dock.minY;
                        bounds.min = (float) dock.maxZ;
                        bounds.max = (float) dock.limitX;
                    } else {
                        bounds.center = wallBounds.ySpan.center;
                        bounds.size = (float) dock.sizeY;
                        bounds.min = (float) dock.offsetZ;
                        bounds.max = (float) dock.startX;
                    }
                    buf.m00 = solveEdge(buf, bounds);
                }
                info.posY = buf.m00;
            }
            if (info.targetX != 0.0f) {
                // The Z axis uses stepZ and dockZ margins and the mirrored Z extents;
                // enableDoubleTap and canRotate choose the bounds.
                float visibleMax2 = (scale.z - localSize.z) - dock.dockZ - dock.stepZ;
                float halfWidth3 = (scale.z - localSize.z) / 2.0f;
                float right3 = wallBounds.zSpan.center - halfWidth3 + dock.stepZ;
                float left3 = wallBounds.zSpan.center + halfWidth3 - dock.dockZ;
                buf.m21 = info.minAlpha;
                buf.m22 = info.minRotation;
                String anchor2 = keys.keyAt(ActorTransforms.pickSide(info.edgeMode, keys));
                if (anchor2.equals("src.right")) {
                    buf.m21 = info.minAlpha;
                    buf.m22 = info.minRotation;
                } else if (anchor2.equals("src.left")) {
                    buf.m21 = info.minRotation;
                    buf.m22 = info.minAlpha;
                }
                buf.m00 = info.posZ;
                buf.m01 = info.targetX;
                buf.m02 = buf.m00 - buf.m21;
                buf.m10 = buf.m00 + buf.m22;
                buf.m11 = buf.m00 + buf.m01;
                buf.m12 = buf.m11 - buf.m21;
                buf.m20 = buf.m11 + buf.m22;
                if (info.enableDoubleTap && info.canRotate) {
                    bounds.center = wallBounds.zSpan.center;
                    bounds.size = visibleMax2;
                    bounds.min = right3;
                    bounds.max = left3;
                    buf.m00 = solveEdge(buf, bounds);
                    if (buf.m00 < dock.limitY) {
                        buf.m00 = dock.limitY + buf.m21;
                    } else if (buf.m00 > dock.limitZ) {
                        buf.m00 = dock.limitZ - buf.m22;
                    }
                } else {
                    if (info.enableDoubleTap) {
                        bounds.center = wallBounds.zSpan.center;
                        bounds.size = visibleMax2;
                        bounds.min = right3;
                        bounds.max = left3;
                    } else if (info.canRotate) {
                        bounds.center = wallBounds.zSpan.center;
                        bounds.size = (float) dock.minZ;
                        bounds.min = (float) dock.limitY;
                        bounds.max = (float) dock.limitZ;
                    } else {
                        bounds.center = wallBounds.zSpan.center;
                        bounds.size = (float) dock.sizeZ;
                        bounds.min = (float) dock.startY;
                        bounds.max = (float) dock.startZ;
                    }
                    buf.m00 = solveEdge(buf, bounds);
                }
                info.posZ = buf.m00;
            }
            // The frame shown this tick provides the gesture boxes. The actor's definition must
            // contain animation gravityIndex with frame pointerCount, or the lookup throws.
            Animation2.AnimationFrame animationFrame = loader.getObject(cached).animations.get(info.gravityIndex).frames.get(info.pointerCount);
            info.gestureTargets.clear();
            if (animationFrame.boxes.size() > 0) {
                // Each box is placed in world coordinates around the actor's new position: its
                // offsets are added to the position and its extents applied around that point. For
                // src.left the X and Z extents are swapped and the X and Z offsets negated. All
                // values are truncated to int.
                for (Box box : animationFrame.boxes) {
                    float topFront = box.minX;
                    float topBack = box.maxX;
                    float frontBack = box.minZ;
                    float backFront = box.maxZ;
                    float leftRight = box.minY;
                    float rightLeft = box.maxY;
                    float frontBackx = box.offsetX;
                    float backFrontz = box.offsetZ;
                    float topBackx = box.offsetY;
                    // mirrored boxes swap the x and z extents and negate the offsets
                    String anchor3 = keys.keyAt(ActorTransforms.pickSide(info.edgeMode, keys));
                    if (anchor3.equals("src.right")) {
                        topFront = box.minX;
                        topBack = box.maxX;
                        frontBack = box.minZ;
                        backFront = box.maxZ;
                        frontBackx = box.offsetX;
                        backFrontz = box.offsetZ;
                    } else if (anchor3.equals("src.left")) {
                        topFront = box.maxX;
                        topBack = box.minX;
                        frontBack = box.maxZ;
                        backFront = box.minZ;
                        frontBackx = -box.offsetX;
                        backFrontz = -box.offsetZ;
                    }
                    info.gestureTargets.add(new Box((int) frontBackx, (int) topBackx, (int) backFrontz,
                            (int) (info.posX + frontBackx + topBack), (int) (info.posX + frontBackx - topFront),
                            (int) (info.posY + topBackx + rightLeft), (int) (info.posY + topBackx - leftRight),
                            (int) (info.posZ + backFrontz - frontBack), (int) (info.posZ + backFrontz + backFront), box.kind));
                }
            }
            // Landed flag, reported by the landing condition: the actor's low Y edge is at or
            // below the dock's dockOffset.
            info.enableDrag = info.posY - info.minSpeed <= ((float) dock.dockOffset);
        }
    }


    /**
     * Rebuilds each actor's {@code keys} list with the package names of the other actors whose
     * boxes overlap its probe box, tested in depth (Z), then in X, then in Y.
     *
     * @param actor live scene.
     * @param keys attribute keys used to resolve each actor's side.
     */
    private static void linkAnchors(ActorScene actor, AttributeKeys keys) {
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

            // The vertical probe is the actor's Y span widened by holdTime below and releaseTime
            // above.
            float top = posY - minSpeed - info.holdTime;
            float bottom = posY + maxRotation + info.releaseTime;
            float tapSlop = info.tapSlop;
            float doubleTapSlop = info.doubleTapSlop;

            String edgePath = keys.keyAt(ActorTransforms.pickSide(info.edgeMode, keys));
            byte sideIdx;

            // The case labels are string hash codes paired with equals checks. A string with the
            // same hash but different text falls through to the default and yields -1.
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
                // Facing src.left mirrors the probe. With posX 50, maxScale 10, maxSpeed 5,
                // minScale 8 and threshold 2, the X probe is [35, 60] for the default side and
                // [40, 65] for src.left. Z is mirrored the same way with tapSlop and
                // doubleTapSlop.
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

            // Other actors are compared using their plain boxes, without their own site margins,
            // and only as whole objects; their gesture boxes are not consulted.
            for (String packageName2 : actor.getActorInfos().keySet()) {
                if (!packageName.equals(packageName2)) {
                    FloatConfig info2 = actor.findActorInfo(packageName2);
                    float frontDepth = info2.minAlpha;
                    float backDepth = info2.minRotation;
                    float posZ2 = info2.posZ;

                    String edgePath2 = keys.keyAt(ActorTransforms.pickSide(info2.edgeMode, keys));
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
                    if (depthTop <= otherZ + backDepth && depthBottom >= otherZ - frontDepth) {
                        depthHits = new ArrayList<>();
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
                                // These names feed the site.in list and the site.in.num count
                                // conditions.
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
        // anchorGroups gets its two lists here. evaluateConditions clears them unconditionally, so
        // they must exist before any row is evaluated.
        if (anchorGroups[0] == null) {
            anchorGroups[0] = new ArrayList<>();
        }

        if (anchorGroups[1] == null) {
            anchorGroups[1] = new ArrayList<>();
        }

        ObjectLoader resourceManager = actor.getActorLoader();
        DockBounds attributes = actor.getLayoutRegistry();
        TransitionTable util = actor.getGestureTable();
        AttributeKeys keys = actor.getAttributeKeys();
        // One timestamp serves the whole tick.
        startTime = System.currentTimeMillis();
        float fitScale = actor.getFitScale();
        Vec3 position = actor.getPositionVector();
        BoundsSet rect = attributes.toBounds();
        Vec3 velocity = actor.getVelocityVector();
        // Every method passes these vectors in the same three slots of
        // ActorTransforms.applyInverseOffset. velocity holds the bounds sizes, scale the design
        // size divided by fitScale, and position the scene's position vector.
        velocity.x = rect.xSpan.size;
        velocity.y = rect.ySpan.size;
        velocity.z = rect.zSpan.size;
        Vec3 scale = actor.getScaleVector();
        scale.x = actor.getDesignWidth() / fitScale;
        scale.y = actor.getDesignHeight() / fitScale;
        // Queued scene changes run first, so actors added or commands delivered now take part in
        // this tick.
        advanceAnimations(actor);

        Iterator it = actor.getActorInfos().keySet().iterator();
        while (it.hasNext()) {
            String packageName = (String) it.next();
            FloatConfig info = actor.findActorInfo(packageName);

            // Count the timeout down; once it has run out, the byte list is dropped.
            long timeout = info.timeoutMs;
            // dispatchEvents sets timeoutMs to 10000 on every handled event, so a partial gesture
            // survives 10000 updates without input.
            if (timeout <= 0) {
                if (info.byteList.size() > 0) {
                    info.byteList.clear();
                }
            } else {
                info.timeoutMs = timeout - 1;
            }

            // Sound requests are cleared before rows run, so the sounds played later in this
            // update are exactly those queued by this tick's rows.
            info.menuItems.clear();
        }

        if (actor.getInputEvents().size() > 0) {
            // Due touch events are applied before actor logic, so a press or release is classified
            // and visible to rows in the same tick.
            dispatchEvents(actor, attributes, startTime, fitScale, position, rect, velocity, scale);
        }

        if (!actor.getActorInfos().isEmpty()) {
            // Order matters here. Rows produce the steps, resolveNeighbors may zero them,
            // computeChildLayout applies them and rebuilds gesture boxes, and linkAnchors then
            // uses the new positions.
            updateEntities(actor, resourceManager, util, keys, attributes, rect, velocity, scale, position);

            // Skipped while the action is "rest".
            if (actor.getActionName() == null || !actor.getActionName().equals("rest")) {
                resolveNeighbors(actor, keys);
            }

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
            if (actor.containsActorInfo(hook.name)) {
                packageName2 = hook.name;
                info2 = actor.findActorInfo(packageName2);
            }

            // elapsed counts updates since the hook was created, frameCount counts them in total,
            // and frameStep counts them within the current animation frame.
            hook.elapsed++;
            hook.frameCount++;
            hook.frameStep++;

            Iterator<Long> itKeys2 = hook.keyframes.keySet().iterator();
            while (itKeys2.hasNext()) {
                long keyframeKey = itKeys2.next().longValue();
                // A keyframe is dropped once elapsed passes start + length or its count exceeds
                // length. While alive it counts up and adds to the hook's three per-axis values:
                // its first set on the update equal to start, its second set afterwards.
                if (((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).start + ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).length < hook.elapsed || ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).count > ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).length) {
                    hook.keyframes.remove(Long.valueOf(keyframeKey));
                } else {
                    ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).count++;
                    hook.dx = hook.dx + (((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).start == hook.elapsed ? ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).x : ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).y);
                    hook.dy = hook.dy + (((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).start == hook.elapsed ? ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).z : ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).nextZ);
                    hook.dz = hook.dz + (((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).start == hook.elapsed ? ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).rotation : ((ActionHook.Keyframe) hook.keyframes.get(Long.valueOf(keyframeKey))).nextRotation);
                }
            }

            Iterator<Long> itKeys3 = hook.ramps.keySet().iterator();
            while (itKeys3.hasNext()) {
                long rampKey = itKeys3.next().longValue();
                // A ramp stays while it loops without end (loop with loopEnd -1), while loopEnd is
                // still ahead, or while it is inside its window with endX not past interval;
                // otherwise it is removed.
                if ((hook.ramps.get(Long.valueOf(rampKey)).loop && hook.ramps.get(Long.valueOf(rampKey)).loopEnd == -1) || (hook.ramps.get(Long.valueOf(rampKey)).loopEnd > hook.elapsed || (hook.ramps.get(Long.valueOf(rampKey)).time + hook.ramps.get(Long.valueOf(rampKey)).interval >= hook.elapsed && hook.ramps.get(Long.valueOf(rampKey)).endX <= hook.ramps.get(Long.valueOf(rampKey)).interval))) {
                    if (hook.ramps.get(Long.valueOf(rampKey)).time <= hook.elapsed) {
                        // A looping ramp turns around at both ends.
                        if (hook.ramps.get(Long.valueOf(rampKey)).loop) {
                            // duration holds the ramp's direction: true counts endX down and flips
                            // to false at 0, false counts up and flips to true at interval.
                            if (hook.ramps.get(Long.valueOf(rampKey)).duration) {
                                if (hook.ramps.get(Long.valueOf(rampKey)).endX <= 0) {
                                    hook.ramps.get(Long.valueOf(rampKey)).duration = false;
                                }
                            } else if (hook.ramps.get(Long.valueOf(rampKey)).endX >= hook.ramps.get(Long.valueOf(rampKey)).interval) {
                                hook.ramps.get(Long.valueOf(rampKey)).duration = true;
                            }
                        }
                        // From the ramp's start time on, endX moves by one per update.
                        hook.ramps.get(Long.valueOf(rampKey)).endX = hook.ramps.get(Long.valueOf(rampKey)).duration ? hook.ramps.get(Long.valueOf(rampKey)).endX - 1L : hook.ramps.get(Long.valueOf(rampKey)).endX + 1L;
                    }

                    // Size on this update: the target width at time + interval, the start width at
                    // time, start plus step times endX in between, and unchanged before the ramp
                    // begins. With start 1, step 0.1 and endX 4 the width is 1.4. The height
                    // follows the same rule.
                    hook.scaleX = (hook.ramps.get(Long.valueOf(rampKey)).time + hook.ramps.get(Long.valueOf(rampKey)).interval) == hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).width : hook.ramps.get(Long.valueOf(rampKey)).time == hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).startWidth : hook.ramps.get(Long.valueOf(rampKey)).time < hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).startWidth + (hook.ramps.get(Long.valueOf(rampKey)).widthStep * hook.ramps.get(Long.valueOf(rampKey)).endX) : hook.scaleX;
                    hook.scaleY = (hook.ramps.get(Long.valueOf(rampKey)).time + hook.ramps.get(Long.valueOf(rampKey)).interval) == hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).height : hook.ramps.get(Long.valueOf(rampKey)).time == hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).startHeight : hook.ramps.get(Long.valueOf(rampKey)).time < hook.elapsed ? hook.ramps.get(Long.valueOf(rampKey)).startHeight + (hook.ramps.get(Long.valueOf(rampKey)).heightStep * hook.ramps.get(Long.valueOf(rampKey)).endX) : hook.scaleY;
                    continue;
                } else {
                    hook.ramps.remove(Long.valueOf(rampKey));
                }
            }

            Iterator it4 = hook.fades.keySet().iterator();
            while (it4.hasNext()) {
                long fadeKey = ((Long) it4.next()).longValue();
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

            // With fix.direct, the hook follows its owner's facing every update.
            if (info2 != null && hook.fixDirection) {
                hook.edgeMode = info2.edgeMode;
            }

            // Only hooks with animId 0 or more are advanced and removed here, and a hook whose
            // owner is gone is removed at once. A missing animation keeps the hook, and a frame
            // advances only after frameStep exceeds its delay.
            if (hook.animId >= 0) {
                if (actor.containsActorInfo(hook.name)) {
                    // common 1 selects the current definition; otherwise the owner's definition is
                    // used.
                    ObjectDefinition definition = hook.useDefault ? resourceManager.getCurrent() : info2 != null ? resourceManager.getObject(info2.iconPath) : resourceManager.getCurrent();

                    if (!definition.animations.containsKey(Integer.valueOf(hook.animId))) {
                        continue;
                    }
                    Animation2 animation = definition.animations.get(Integer.valueOf(hook.animId));
                    if (hook.frameStep <= animation.frames.get(hook.frameIndex).delay) {
                        continue;
                    }
                    // The frame advances, wrapping to 0 at the end, while loopLimit is positive
                    // and not yet passed, or while the last frame is not reached. At the end a
                    // looping hook restarts at frame 0, and any other hook is removed from its
                    // owner and the scene.
                    if (hook.loopLimit > 0 && hook.elapsed <= hook.loopLimit || animation.frames.size() - 1 > hook.frameIndex) {
                        hook.frameIndex = animation.frames.size() - 1 > hook.frameIndex ? hook.frameIndex + 1 : 0;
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
                    // The sound text is split at the dot into a group and a frame number within
                    // the actor's current sound set. A text without a dot, or with non-numbers,
                    // throws.
                    String[] parts = menuItem.text.split("\\.");
                    ObjectDefinition definition = menuItem.checked ? resourceManager.getCurrent() : resourceManager.getObject(info3.iconPath);
                    ResourceSet resourceSet = definition.soundSets.get(info3.lastSnapIndex);
                    HashMap hashMap = (HashMap) resourceSet.frames.get(Integer.valueOf(Integer.parseInt(parts[0])));

                    ResourceSet.ResourceFrame frame = (ResourceSet.ResourceFrame) hashMap.get(Integer.valueOf(Integer.parseInt(parts[1])));

                    actor.resolveVariable(frame.imagePath, 1);
                }

                // Independently of playback, each request asks for updateFrame(100) when the
                // volume is 0 or less and the scene is interactive.
                if (actor.getVolume() <= 0 && actor.isInteractive()) {
                    actor.updateFrame(100L);
                }
            }

            // A music int variable linked to this actor is dropped once the actor has moved to
            // another action.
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

            // Int variables of actors that no longer exist are dropped; when none remain, the
            // audio is stopped.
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

            // A non-negative audio index acts as a time limit: audio stops once the tick time
            // minus the audio start time reaches it.
            if (actor.getAudioIndex() >= 0 && startTime - actor.getAudioStartTime() >= actor.getAudioIndex()) {
                actor.stopAudio();
            }
        }

        // While selected, the title is kept only if its actor still exists.
        AppItem actorData = actor.getActorData();
        actorData.title = actorData.isSelected ? actorData.title != null ? actor.containsActorInfo(actorData.title) ? actorData.title : null : null : actorData.title;
        // While selected, startTime is stamped on the first update where it is still negative.
        actorData.startTime = actorData.isSelected ? actorData.startTime < 0 ? System.currentTimeMillis() : actorData.startTime : actorData.startTime;
    }

    /**
     * 缓存数组的长度
     */
    private static final int LAYER_MAX_SIZE = 2;

    /**
     * 默认的移动阈值
     */
    private static final int HIDE_CLICK_MIN_TIME = 10;

    /**
     * 更新手势状态
     */
    private static void dispatchEvents(ActorScene ss, 
                                      DockBounds fs, long time, float dt, 
                                      Vec3 inCoord, BoundsSet bb, 
                                      Vec3 inCoordInv, Vec3 worldCoord) {
        // 处理所有已到时间的输入事件
        while (ss.getInputEvents().size() > 0 && ss.getInputEvents().get(0).timestamp <= SystemClock.uptimeMillis()) {
                    // Events are handled in order, and only once due by SystemClock.uptimeMillis;
                    // later events stay queued for a following update.
                    MotionEvent event = ss.getInputEvents().get(0).lastEvent;
                    String ownerName = ss.getInputEvents().get(0).touchId;

                    // 丢弃已不存在的 Actor 的键
                    for (String key : ss.getInputEvents().get(0).pendingKeys) {
                        if (ss.containsActorInfo(key) 
                                && ss.getViewMap().containsKey(key)) {
                            continue;
                        }
                        // Removing from pendingKeysB while the enhanced for loop walks that same
                        // list changes its size mid-iteration; with an ArrayList this can throw
                        // ConcurrentModificationException or skip the next key, so any change here
                        // must keep that in mind.
                        ss.getInputEvents().get(0).pendingKeys.remove(key);
                        ss.getInputEvents().get(0).pointerStates.remove(key);
                    }

                    // 按 zOrder 从高到低排序
                    final HashMap<String, AnimInfo> animMap = ss.getInputEvents().get(0).pointerStates;
                    // Pending keys are sorted by their AnimInfo scale, smallest first, then
                    // reversed so the largest scale is tested first. Keys without an AnimInfo
                    // compare as equal.
                    ArrayList<String> layers = addedNames;
                    layers.clear();
                    layers.addAll(ss.getInputEvents().get(0).pendingKeys);
                    Collections.sort(layers, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            int compare = 0;
                            if (!animMap.containsKey(o1) || !animMap.containsKey(o2)) {
                                // 保持
                            } else {
                                AnimInfo info1 = animMap.get(o1);
                                AnimInfo info2 = animMap.get(o2);
                                compare = Float.compare(info1.scale, info2.scale);
                            }
                            return compare;
                        }
                    });
                    Collections.reverse(layers);

                    // 按下时选中命中区域最上层的 Actor
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The event's owner is the default. The first hit key replaces it, testing
                        // rawX against the AnimInfo width to height range and rawY + layer against
                        // its duration to delay range.
                        ss.setCurrentName(ownerName);
                        for (String key : layers) {
                            if (ss.containsActorInfo(key)
                                && ss.getViewMap().containsKey(key) 
                                && animMap.containsKey(key)) {
                                AnimInfo idc = animMap.get(key);
                                if (idc.width <= event.getRawX()
                                && event.getRawX() <= idc.height
                                && idc.duration <= (event.getRawY() + ss.getLayer())
                                && (event.getRawY() + ss.getLayer()) <= idc.delay) {
                                    ss.setCurrentName(key);
                                    break;
                                }
                            }
                        }
                    }

                    // The event leaves the queue before it is applied, so the continue below goes
                    // straight to the next event.
                    ss.getInputEvents().remove(0);

                    if (ss.getCurrentName() != null 
                        && ss.containsActorInfo(ss.getCurrentName())) {
                        long n = startTime;
                        Vec3 n2 = originVector;
                        Vec3 n1 = current;
                        // Unset (negative) limits take defaults: lastAction the platform
                        // long-press timeout, maxWidthLimit twice that, maxHeightLimit 10 and
                        // minWidthLimit the same 10. With a 400 ms timeout, maxWidthLimit is 800.
                        FloatConfig config = ss.findActorInfo(ss.getCurrentName());
                        // 未设置的参数使用默认值
                        if (config.lastAction < 0) 
                            config.lastAction = ViewConfiguration.getLongPressTimeout();
                        if (config.maxWidthLimit < 0) 
                            config.maxWidthLimit = config.lastAction * 2;
                        if (config.maxHeightLimit < 0) 
                            config.maxHeightLimit = HIDE_CLICK_MIN_TIME;
                        if (config.minWidthLimit < 0) 
                            config.minWidthLimit = config.maxHeightLimit;
                        // The previous displacement is saved so the move branch can detect a
                        // reversal by a sign change.
                        config.shadowRadius = config.pivotX;
                        config.shadowOffset = config.pivotY;
                        
                        // 抬起
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Release publishes touch_up as this tick's command, re-enables move
                            // handling, resets the reversal count and the stroke origin, and
                            // clears the current actor.
                            config.autoCollapse = true;
                            config.dockIndex = 0;
                            config.cornerRadius = config.slideScale;
                            config.borderWidth = config.rotation;
                            config.subtitleText = "touch_up";
                            config.useFade = false;
                            config.isLoading = true;
                            config.isRotated = false;
                            ss.setCurrentName(null);
                        } 
                        // 按下
                        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // A press resets the reversal count and marks every other actor's byte
                            // list with -1 unless -1 is already last. It also starts this actor's
                            // stroke at the current time.
                            config.dockIndex = 0;
                            config.autoCollapse = true;
                            for (String id : ss.getActorInfos().keySet()) {
                                if (!config.packageName.equals(id)) {
                                    appendUniqueByte(ss.findActorInfo(id).byteList, (byte) -1);
                                }
                            }
                            config.isRotated = true;
                            config.lastHideTime = n;

                            // Raw screen coordinates become scene units by dividing by the uniform
                            // scale, with the layer offset added to Y first. On a press, the
                            // displacement pivotX and pivotY start at 0 and the stroke origin is
                            // the press point.
                            config.fadeStartAlpha = event.getRawX() / ss.getUniformScale();
                            config.fadeEndAlpha = (event.getRawY() + ss.getLayer()) / ss.getUniformScale();
    config.slideScale = config.fadeStartAlpha;
    config.rotation = config.fadeEndAlpha;
    config.pivotX = config.slideScale - config.fadeStartAlpha;
    config.pivotY = config.rotation - config.fadeEndAlpha;
                        config.cornerRadius = config.slideScale;
                        config.borderWidth = config.rotation;

                        n1.x = config.slideScale;
                        n1.y = config.rotation;
                        n1.z = config.posZ;
                        // The screen point (slideScale, rotation, posZ) is mapped back into n2 and
                        // then shifted by the bounds minimums, giving the press origin in edgeLeft,
                        // edgeRight and edgeTop.
                        ActorTransforms.applyInverseOffset(n2, n1, inCoordInv, fs.scaleX, fs.scaleY, worldCoord, inCoord);
                        config.edgeLeft = n2.x + bb.xSpan.min;
                        config.edgeRight = n2.y + bb.ySpan.min;
                        config.edgeTop = n2.z + bb.zSpan.min;

                        config.slideX = config.edgeLeft;
                        config.slideY = config.edgeRight;
                        config.slideZ = config.edgeTop;
                        // slideX, slideY and slideZ have just been copied from the edge values,
                        // so all three drag offsets start at 0 on press.
                        config.dragOffsetX = config.slideX - config.edgeLeft;
                        config.dragOffsetY = config.slideY - config.edgeRight;
                        config.dragOffsetZ = config.slideZ - config.edgeTop;
                        // -2 opens the recorded sequence that the transition tables start from.
                        appendUniqueByte(config.byteList, (byte) -2);

                        } 
                        
                        // 移动
                        else if (event.getAction() == MotionEvent.ACTION_MOVE && config.autoCollapse) {
                            // A move keeps isRotated set and saves the previous point. It derives
                            // the per-event screen delta (alphaStart, alphaEnd), the total
                            // displacement since the press (pivotX, pivotY), the per-event scene
                            // delta (moveX, moveY, moveDistance) and the scene offset from the
                            // press point (dragOffset).
                            config.isRotated = true;
                            config.downRawX = config.slideScale;
                            config.downRawY = config.rotation;
                            config.slideScale = event.getRawX() / ss.getUniformScale();
                            config.rotation = (event.getRawY() + ss.getLayer()) / ss.getUniformScale();
                            config.alphaStart = config.downRawX - config.slideScale;
                            config.alphaEnd = config.downRawY - config.rotation;
                            config.pivotX = config.slideScale - config.fadeStartAlpha;
                            config.pivotY = config.rotation - config.fadeEndAlpha;
                            config.tapX = config.slideX;
                            config.tapY = config.slideY;
                            config.touchSlop = config.slideZ;

                            n1.x = config.slideScale;
                            n1.y = config.rotation;
                            n1.z = config.posZ;
                            ActorTransforms.applyInverseOffset(n2, n1, inCoordInv, fs.scaleX, fs.scaleY, worldCoord, inCoord);

                            config.slideX = n2.x + bb.xSpan.min;
                            config.slideY = n2.y + bb.ySpan.min;
                            config.slideZ = n2.z + bb.zSpan.min;
                            config.moveX = config.slideX - config.tapX;
                            config.moveY = config.slideY - config.tapY;
                                config.moveDistance = config.slideZ - config.touchSlop;
                    config.dragOffsetX = config.slideX - config.edgeLeft;
                    config.dragOffsetY = config.slideY - config.edgeRight;
                            config.dragOffsetZ = config.slideZ - config.edgeTop;

                            // 按移动方向记录方向值
                            boolean directionAdded = false;
                            // Direction codes are relative to the stroke origin, and each axis
                            // counts only when its offset reaches minWidthLimit. Both axes give 2,
                            // 8, 4 or 6 by the signs of x and y, X alone gives 1 or 5, Y alone
                            // gives 7 or 3, and neither adds nothing. With minWidthLimit 10, an
                            // offset of (15, -12) records 8 and (15, 4) records 1.
                            if (Math.abs((config.slideScale - config.cornerRadius))
                            >= config.minWidthLimit 
                            && Math.abs((config.rotation - config.borderWidth))
                            >= config.minWidthLimit) {

                                if ((config.slideScale - config.cornerRadius) >= 0
                                && (config.rotation - config.borderWidth) > 0) 
                                    directionAdded = appendUniqueByte(config.byteList, (byte) 2);
                                else if ((config.slideScale - config.cornerRadius) >= 0
                                && (config.rotation - config.borderWidth) <= 0) 
                                    directionAdded = appendUniqueByte(config.byteList, (byte) 8);
                                else if ((config.slideScale - config.cornerRadius) < 0
                                && (config.rotation - config.borderWidth) > 0) 
                                    directionAdded = appendUniqueByte(config.byteList, (byte) 4);
                                else if ((config.slideScale - config.cornerRadius) < 0
                                && (config.rotation - config.borderWidth) <= 0) 
                                    directionAdded = appendUniqueByte(config.byteList, (byte) 6);

                            } 
                            // 只在水平方向超过阈值
                            else if (Math.abs((config.slideScale - config.cornerRadius))
                            >= config.minWidthLimit 
                            && Math.abs((config.rotation - config.borderWidth))
                            < config.minWidthLimit) {

                                if ((config.slideScale - config.cornerRadius) >= 0) 
                                    directionAdded = appendUniqueByte(config.byteList, (byte) 1);
                                else 
                                    directionAdded = appendUniqueByte(config.byteList, (byte) 5);

                            } 
                            // 只在垂直方向超过阈值
                            else if (Math.abs((config.slideScale - config.cornerRadius))
                            < config.minWidthLimit 
                            && Math.abs((config.rotation - config.borderWidth))
                            >= config.minWidthLimit) {

                                if ((config.rotation - config.borderWidth) <= 0) 
                                    directionAdded = appendUniqueByte(config.byteList, (byte) 7);
                                else 
                                    directionAdded = appendUniqueByte(config.byteList, (byte) 3);

                            }

                            // 方向变化时重置起点
                            if (directionAdded) {
                                config.lastHideTime = n;
                                config.cornerRadius = config.slideScale;
                                config.borderWidth = config.rotation;
                            }

                            // 来回移动时计数
                            if (config.pivotX * config.shadowRadius < 0.0F
                            || config.pivotY * config.shadowOffset < 0.0F) {
                                // A sign change against the saved displacement, such as pivotX
                                // going from 12 to -3, counts one reversal in dockIndex.
                                config.dockIndex++;
                            }
                        }

                        // Each handled event restarts the 10000-update gesture timeout; expireTime
                        // is the time since the stroke origin was last reset.
                        config.timeoutMs = 10000L;
                        if (config.autoCollapse) {
                            config.expireTime = n - config.lastHideTime;
                        }
                        continue;
                    } 
                    // When the current actor no longer exists, the selection is dropped.
                    ss.setCurrentName(null);
                }
    }

    /**
     * Evaluates a row's condition scripts for one actor.
     *
     * Each binding of the row passes when all of its scripts pass. The first
     * passing binding makes the result true; otherwise the result of the last
     * binding is returned (true when the row has no bindings).
     */
    private static boolean evaluateConditions(
            FloatConfig A,
            ActionTable.ActionRow row,
            ObjectDefinition def,
            ActorScene s,
            AttributeKeys animator,
            DockBounds dockBoxes,
            BoundsSet boundsBoxes,
            Vec3 modelBox,
            Vec3 extent,
            Vec3 panDelta) 
    {
        // All time-based values use the tick's shared timestamp.
        long time  = startTime;

		// The shared scratch vectors are rewritten for every row; applyCommand uses the same ones.
		origin.x = 0;
		origin.y = 0;
		origin.z = A.posZ;
		
		originVecB.x = extent.x;
		originVecB.y = extent.y;
		originVecB.z = A.posZ;
			
		// Size of the view box after transformation.
		ActorTransforms.applyInverseOffset( boxMin , origin, modelBox, dockBoxes.scaleX, dockBoxes.scaleY, extent, panDelta );
		ActorTransforms.applyInverseOffset( axisX , originVecB, modelBox, dockBoxes.scaleX, dockBoxes.scaleY, extent, panDelta );
			
		// rx, ry and rz are the size of the visible box at the actor's depth.
		float rx = axisX.x - boxMin.x;
		float ry = axisX.y - boxMin.y;
		float rz = axisX.z - boxMin.z;

		// View box around the bounds centre.
		float view0X  = boundsBoxes.xSpan.center - rx / 2.0f;
        float view1X = boundsBoxes.xSpan.center + rx / 2.0f;
        float view0Y = boundsBoxes.ySpan.center - ry / 2.0f;
        float view1Y = boundsBoxes.ySpan.center + ry / 2.0f;
        float view0Z  = boundsBoxes.zSpan.center - rz / 2.0f;
        float view1Z = boundsBoxes.zSpan.center + rz / 2.0f;

        // Actor box around its position.
        float actor0X = A.posX - A.maxScale;
        float actor1X = A.posX + A.minScale;
        float actor0Z = A.posZ - A.minAlpha;
        float actor1Z = A.posZ + A.minRotation;
        float actor0Y  = A.posY - A.minSpeed;
        float actor1Y = A.maxRotation + A.posY;
		
        // When facing left, the X and Z extents are mirrored. Any other side keeps the defaults
        // set above.
        switch( animator.keyAt( ActorTransforms.pickSide(A.edgeMode, animator) ) ) {
			case "src.left":
				actor0X  = A.posX - A.minScale;
				actor1X  = A.posX + A.maxScale;
				actor0Z = A.posZ - A.minRotation;
				actor1Z = A.posZ + A.minAlpha;
				break;
			case "src.right":
				actor0X = A.posX - A.maxScale;
				actor1X = A.posX + A.minScale;
				actor0Z = A.posZ - A.minAlpha;
				actor1Z =  A.posZ + A.minRotation;
				break;
		}

        // Margins between the actor box and the view box.
        float disX0  = actor0X - view0X;
        float disX1 = view1X -  actor1X;
        float disY0 = actor0Y - view0Y;
        float disY1 = view1Y - actor1Y;
        float disZ0  = actor0Z - view0Z;
        float disZ1 = view1Z -  actor1Z;

        // centerX splits the view for view.quadrant.
        float centerX = view0X + ( view1X - view0X ) / 2.0f;

        float[] floats = floatBuffer;
        String[] strings = operandStrings;
        ArrayList<String>[] lists = anchorGroups;
        
        boolean resultC = true;
		       
        // resultC starts true, so a row without bindings passes.
        for ( String sid : row.bindings.keySet() ) {
            for ( Script script :  row.bindings.get( sid ) ) {
                boolean boolA = true;
                boolean boolB = true;
                boolean boolC = true;

                int subCount = 0;
                int stringPos = 0;
				int listCount = 0;
				
				int index = 0;
                // Sub loop: compute each step into floatBuffer/operandStrings/anchorGroups.
                for ( Script.ScriptStep t : script.steps ) {
                    // Each step resets and writes the slot equal to its position in the script.
                    // The comparison reads slots 0 and 1, and the three counters decide which kind
                    // of comparison applies.
                    floats[index] = 0;
                    strings[index] = "";
                    lists[index].clear();

                    switch ( t.argument ) {
                        case 0x01:
                            // numeric constant
                            floats[index] = t.value;
                            subCount++;
                            break;
                        case 0x00:
                            // named runtime value
                            switch ( animator.keyAt( t.opcode ) ) {
								// frame is 1-based (pointerCount + 1), or -1 once the animation
								// has finished.
								case "frame":
									if ( !A.isHidden ) {
										floats[index] = A.pointerCount + 1.0f;
									}
									else {
										floats[index] = -1.0f;
									}
									subCount++;
									break;
								case "time":
									floats[index] = A.lastShowTime;
									subCount++;
									break;
								case "point.dis.x":
									floats[index] = A.pivotX;
									subCount++;
									break;
								case "point.dis.y":
									floats[index] = A.pivotY;
									subCount++;
									break;
								case "point.vel.x":
									floats[index] = A.moveX;
									subCount++;
									break;
								case "point.vel.y":
									floats[index] = A.moveY;
									subCount++;
									break;
								case "physics":
									floats[index] = A.flagA;
									subCount++;
									break;
								// direct yields the key index of left or right, so scripts compare
								// it against the left or right named values.
								case "direct":
									switch( animator.keyAt( ActorTransforms.pickSide(A.edgeMode, animator) ) ) {
										case "src.left":
											floats[index] = animator.indexOfKey("left");
											break;
										default:
											floats[index] = animator.indexOfKey("right");
											break;
									}
									subCount++;
									break;
								case "landing":
									if ( A.enableDrag ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								case "mounting":
									if ( !A.intListMapB.isEmpty() ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								case "effect":
									// The last hook owned by this actor decides the value; -1
									// when no hook belongs to it.
									// subCount grows once per hook.
									if ( s.getActionHooks().size() > 0 ) {
										floats[index] = -1.0f;
										for ( ActionHook actionHook : s.getActionHooks() ) {
											if ( actionHook.name.equals( A.packageName ) ) {
												floats[index] = actionHook.id;
											}
											subCount++;
										}
									}
									else {
										floats[index] = -1.0f;
										subCount++;
									}
									break;
								// The tick timestamp minus the actor's createdTime.
								case "system.time.elapsed":
									floats[index] = time - A.createdTime;
									subCount++;
									break;
								// commanded is 1 on the tick a command was handed over; see the
								// handoff in updateEntities.
								case "commanded":
									if ( A.isFirstLaunch ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								case "target":
									strings[index] = A.defaultKey;
									stringPos++;
									break;
								case "target.dist.x":
									floats[index] = s.containsActorInfo( A.defaultKey ) ? Math.abs( s.findActorInfo( A.defaultKey ).posX - A.posX ) : 0.0f;
									subCount++;
									break;
								case "target.dist.z":
									floats[index] = s.containsActorInfo( A.defaultKey ) ? Math.abs( s.findActorInfo( A.defaultKey ).posZ - A.posZ ) : 0.0f;
									subCount++;
									break;
								// When the target is absent, the slot stays 0 and is not counted
								// as numeric.
								case "target.action":
									if ( s.containsActorInfo( A.defaultKey ) ) {
										floats[index] = s.findActorInfo( A.defaultKey ).zIndex;
										subCount++;
									}
									break;
								// target.x, target.y and target.z read the position
								// computeChildLayout recorded before its last move.
								case "target.x":
									floats[index] = A.startScale;
									subCount++;
									break;
								case "target.y":
									floats[index] = A.startRotation;
									subCount++;
									break;
								case "target.z":
									floats[index] = A.startAlpha;
									subCount++;
									break;
								case "target.pos.dist.x":
									floats[index] = Math.abs(A.startScale - A.posX);
									subCount++;
									break;
								case "target.pos.dist.y":
									floats[index] = Math.abs(A.startRotation - A.posY);
									subCount++;
									break;
								case "target.pos.dist.z":
									floats[index] = Math.abs( A.startAlpha - A.posZ );
									subCount++;
									break;
								// target.facing.x gives the key index of back when the target lies
								// behind the actor (lower X when facing right, higher X for
								// src.left) and front otherwise. It also gives front when there is
								// no target.
								case "target.facing.x":
									if ( A.defaultKey.equals("_null") ) {
										floats[index] = animator.indexOfKey("front");
									}
									else {
										if ( s.containsActorInfo( A.defaultKey ) ) {
											switch( animator.keyAt( ActorTransforms.pickSide(A.edgeMode, animator ) ) ) {
												case "src.left":
													floats[index] = (s.findActorInfo( A.defaultKey ).posX - A.posX) > 0.0f ? animator.indexOfKey("back") : animator.indexOfKey("front");
													break;
												default:
													floats[index] = (s.findActorInfo( A.defaultKey ).posX - A.posX) < 0.0f ? animator.indexOfKey("back") : animator.indexOfKey("front");
													break;
											}
										}
										else {
											floats[index] =  animator.indexOfKey("front");
										}
									}
									subCount++;
									break;
								// target.facing.z gives right or left by the target's Z relative
								// to the actor, mirrored for src.left. _null gives right, and a
								// missing target gives front.
								case "target.facing.z":
									if ( A.defaultKey.equals("_null") ) {
										floats[index] = animator.indexOfKey("right");
									}
									else {
										if ( s.containsActorInfo( A.defaultKey ) ) {
											switch( animator.keyAt( ActorTransforms.pickSide(A.edgeMode, animator ) ) ) {
												case "src.left":
													floats[index] = (s.findActorInfo( A.defaultKey ).posZ - A.posZ) > 0.0f ? animator.indexOfKey("right") : animator.indexOfKey("left");
													break;
												default:
													floats[index] = (s.findActorInfo( A.defaultKey ).posZ - A.posZ) < 0.0f ? animator.indexOfKey("left") : animator.indexOfKey("right");
													break;
											}
										}
										else {
											floats[index] =  animator.indexOfKey("front");
										}
									}
									subCount++;
									break; 
								case "target.landing":
									floats[index] = (s.containsActorInfo( A.defaultKey ) && s.findActorInfo( A.defaultKey ).enableDrag) ? 1.0f : 0.0f;
									subCount++;
									break;
								case "point.start.x":
									floats[index] = A.fadeStartAlpha;
									subCount++;
									break;
								case "point.start.y":
									floats[index] = A.fadeEndAlpha;
									subCount++;
									break;
								case "status.global":
									strings[index] = s.getActionName();
									stringPos++;
									break;
								case "anim":
									floats[index] = def.animations.get( A.gravityIndex ).repeatFrom;
									subCount++;
									break;
								// command reads this tick's handed-over command, or an empty
								// string when none was handed over.
								case "command":
									if( !A.useSlide ) {
										strings[index] = A.titleText;
										stringPos++;
									}
									else {
										strings[index] = "";
										stringPos++;
									}
									break;
								case "site.in":
									// This copies the actor's own list into the scratch list.
									lists[index].addAll( A.keys );
									listCount++;
									break;
								case "site.in.num":
									floats[index] =  A.keys.isEmpty() ? 0.0f : A.keys.size();
									subCount++;
									break;
								case "point.x":
									floats[index] = A.slideScale;
									subCount++;
									break;
								case "point.y":
									floats[index] = A.rotation;
									subCount++;
									break; 
								case "ctrl":
									if ( A.isClosing ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;  
								case "catch":
									if ( A.isRotated ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break; 
								case "vel.x":
									floats[index] = A.velocityX;
									subCount++;
									break;
								case "vel.y":
									floats[index] = A.velocityY;
									subCount++;
									break;
								case "vel.z":
									floats[index] = A.accelerationX;
									subCount++;
									break;
								case "pos.x":
									floats[index] = A.posX;
									subCount++;
									break; 
								// join.dock lists the dock names of all joins without duplicates;
								// join lists the host names.
								case "join.dock":
									lists[index].clear();
									for ( String key : A.tagToNames.keySet() ) {
										for ( String name : A.tagToNames.get( key ) ) {
											if ( !lists[index].contains( name ) ) {
												lists[index].add( name );
											}
										}
									}
									
									listCount++;
									break;
								case "join":
									lists[index] = new ArrayList(
									Arrays.asList( A.tagToNames.keySet().toArray( new String[ A.tagToNames.size() ] ) ) );
									listCount++;
									break;  
								case "music":
									floats[index] = s.hasMediaPlayer() ? 0.0f : -1.0f;
									subCount++;
									break;    
								case "pos.y":
									floats[index] = A.posY;
									subCount++;
									break;
								case "pos.z":
									floats[index] = A.posZ;
									subCount++;
									break;
								case "exist.actor":
									lists[index] = new ArrayList(
									Arrays.asList(  s.getActorInfos().keySet().toArray( new String[ s.getActorInfos().size() ] ) ) );
									listCount++;
									break;  
								// action and action.prev report the currentIndex of the current
								// and previous action. Without a previous action the slot stays 0.
								case "action":
									floats[index] = def.actions.get( A.zIndex ).currentIndex;
									subCount++;
									break;     
								case "action.prev":
									if ( def.actions.containsKey( A.parentId ) ) {
										floats[index] = def.actions.get( A.parentId ).currentIndex;
									}
									subCount++;
									break;
								case "random":
									floats[index] = A.randomX;
									subCount++;
									break;
								case "random.global":
									floats[index] = A.randomY;
									subCount++;
									break;
								case "target.obj":
									floats[index] = A.id;
									subCount++;
									break;
								case "frame.time":
									floats[index] = A.tapCount;
									subCount++;
									break;
								case "system.time.action.elapsed":
									floats[index] = time - A.lastTouchTime;
									subCount++;
									break; 
								case "left":
									floats[index] = animator.indexOfKey( "left" );
									subCount++;
									break;
								case "right":
									floats[index] = animator.indexOfKey( "right" );
									subCount++;
									break;
								case "front":
									floats[index] = animator.indexOfKey( "front" );
									subCount++;
									break;
								case "back":
									floats[index] = animator.indexOfKey( "back" );
									subCount++;
									break;
								case "limit.view.x":
									if( A.canClose ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								case "limit.view.y":
									if( A.isBlocked ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								case "limit.view.z":
									if( A.enableDoubleTap ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								case "command.allow":
									if( A.autoCollapse ) {
										floats[index] = 1.0f;
										subCount++;
									}
									else {
										floats[index] = 0.0f;
										subCount++;
									}
									break;
								case "command.time.elapsed":
									floats[index] = A.lastHideTime;
									subCount++;
									break;
								// view.quadrant is the key index of left when the actor's X is at
								// or left of the view centre, and of right otherwise.
								case "view.quadrant":
									floats[index] = animator.indexOfKey( A.posX <= centerX ? "left" : "right" );
									subCount++;
									break;
								case "view.x.start":
									floats[index] = boundsBoxes.xSpan.min;
									subCount++;
									break;
								case "view.x.end":
									floats[index] = boundsBoxes.xSpan.max;
									subCount++;
									break;
								case "view.y.start":
									floats[index] = boundsBoxes.ySpan.min;
									subCount++;
									break;
								case "view.y.end":
									floats[index] = boundsBoxes.ySpan.max; 
									subCount++;
									break;
								case "view.z.start":
									floats[index] = boundsBoxes.zSpan.min; 
									subCount++;
									break;
								case "view.z.end":
									floats[index] = boundsBoxes.zSpan.max;
									subCount++;
									break;
								case "view.x.near": // smaller of the two view edges
									floats[index] = view1X <= view0X ? view1X : view0X;
									subCount++;
									break;
								case "view.y.near":
									floats[index] = view1Y <= view0Y ? view1Y : view0Y;
									subCount++;
									break;
								case "view.z.near":
									floats[index] = view1Z <= view0Z ? view1Z : view0Z;
									subCount++;
									break;
								case "vedge.x": // smaller of the two edge margins
									floats[index] = disX1 <= disX0 ? disX1 : disX0;
									subCount++;
									break;
								case "vedge.y":
									floats[index] = disY1 <= disY0 ? disY1 : disY0;
									subCount++;
									break;
								case "vedge.z":
									floats[index] = disZ1 <= disZ0 ? disZ1 : disZ0;
									subCount++;
									break;
								case "vedge.x.start":
									floats[index] = disX0;
									subCount++;
									break;
								case "vedge.x.end":
									floats[index] = disX1;
									subCount++;
									break;
								// vedge.y.start and vedge.y.end measure from posY to the bounds
								// span, not from the actor's box edges.
								case "vedge.y.start":
									floats[index] = A.posY - boundsBoxes.ySpan.min;
									subCount++;
									break;
								case "vedge.y.end":
									floats[index] = boundsBoxes.ySpan.max - A.posY;
									subCount++;
									break;
								case "vedge.z.start":
									floats[index] = disZ0;
									subCount++;
									break;
								case "vedge.z.end":
									floats[index] = disZ1;
									subCount++;
									break;
                            }
                            break;
                        case 0x02:
                            // string constant
                            strings[index] = t.text;
                            stringPos++;
                            break;
					}
                    index++;
                }
				
                // A zero second operand counts as 1 for time and frame.
                if ( script.steps.get( 0 ).argument == 0x00 ) {
					// So time >= 0 is tested as time >= 1.
					switch ( animator.keyAt( script.steps.get(0).opcode ) ) {
                        case "time":
                            if ( floats[1] == 0.0f )
                                floats[1] = 1.0f;
                            break;
                        case "frame":
                            if ( floats[1] == 0.0f )   
                                floats[1] = 1.0f;
                            break;
                    }
                }

                // flags: 0 ==, 1 !=, 2 >=, 3 <=, 4 >, 5 <
                if ( subCount > 0 ) {
                    // A numeric comparison runs when any step was numeric. A script with only
                    // string or list steps leaves boolA true.
                    switch ( script.flags ) {
                        case 0x00:
                            try {
                                florats:
                                {
                                    if ( floats[0] != floats[1] ) {
                                        boolA = false;
                                        break florats;
                                    }
                                    boolA = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                        case 0x01:
                            try {
                                floats:
                                {
                                    if ( floats[0] == floats[1] ) {
                                        boolA = false;
                                        break floats;
                                    }
                                    boolA = true;
                                }
                                
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                        case 0x03:
                            try {
                                floats:
                                {
                                    if ( !( floats[0] <= floats[1] ) ) {
                                        boolA = false;
                                        break floats;
                                    }
                                    boolA = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                        case 0x02:
                            try {
                                floats:
                                {
                                    if ( !( floats[0] >= floats[1] ) ) {
                                        boolA = false;
                                        break floats;
                                    }
                                    
									boolA = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                        case 0x04:
                            try {
                                floats:
                                {
                                    if ( !( floats[0] > floats[1] ) ) {
                                        boolA = false;
                                        break floats;
                                    }
                                    
									boolA = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                        case 0x05:
                            try {
                                floats:
                                {
                                    if ( !( floats[0] < floats[1] ) ) {
                                        boolA = false;
                                        break floats;
                                    }
                                    
									boolA = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                    }
                }

                // Strings are compared only when no list step is present. Flag 0 needs equal text,
                // with two nulls counting as equal; flag 1 needs different text; other flags leave
                // boolB true.
                if ( listCount <= 0 && stringPos > 0 ) {
                    switch ( script.flags ) {
                        case 0x00:
                            try {
                                bools:
                                {
                                    if ( strings[0] != null ) {
                                        if ( strings[1] == null ) {
                                            boolB = false;
                                            break bools;
                                        }

                                        boolB = strings[0].equals( strings[1] );
                                        break bools;
                                    }
                                    else if ( strings[1] != null ) {
                                        boolB = false;
                                        break bools;
                                    }

                                    boolB = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolB = false;
                            }
                            break;
                        case 0x01:
                            try {
                                bools:
                                {
                                    if ( strings[0] != null ) {
                                        if ( strings[1] == null ) {
                                            boolB = true;
                                            break bools;
                                        }

                                        boolB = !strings[0].equals( strings[1] );
                                        break bools;
                                    }
                                    else if ( strings[1] != null ) {
                                        boolB = true;
                                        break bools;
                                    }

                                    boolB = false;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolB = false;
                            }
                            break;
                    }
                }

                // With a list, flag 0 tests that slot 0's list contains slot 1's string and flag 1
                // that it does not; other flags leave boolC true.
                if ( listCount > 0 && stringPos > 0 ) {
                    switch ( script.flags ) {
                        case 0x00:
                            try {
                                boolC = lists[0].contains( strings[1] );
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolC = false;
                            }

                            break;
                        case 0x01:
                            try {
                                boolC = !lists[0].contains( strings[1] );
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolC = false;
                            }

                            break;
                    }
                }



                // A failing script ends its binding at once; the binding's result is checked
                // below.
                if ( boolA && boolB && boolC ) {
                    resultC = true;
                }
                else {
                    resultC = false;
                    break;
                }
            }

            if ( resultC ) {
                return resultC;
            }
        }


        return resultC;
    }

    /**
     * Stores the new edge mode on the actor and, for each "anim.left" /
     * "anim.right" label of its current action, selects the animation that
     * matches the side given by that edge mode.
     */
    private static void applyDirection(FloatConfig A, ObjectDefinition def, short edgeMode, ActorScene s) {
        
		// Unlike applyFrameProperties, which picks the side by the 45 to 269 range, the side here
		// comes from pickSide for the new edge mode.
		AttributeKeys animator = s.getAttributeKeys();
		
		// get current animation index
		for ( Short shortVal : def.actions.get( A.zIndex ).labels.keySet()  ) {
			switch ( animator.keyAt( shortVal ) ) {
				case "anim.right", "anim.left":
					// Only gravityIndex changes. The frame counters are kept, so the new
					// direction's animation continues from the same frame index.
					A.gravityIndex =  def.animations.get( Integer.parseInt( def.actions.get( A.zIndex ).labels.get(
						animator.indexOfKey( 
							( animator.keyAt( ActorTransforms.pickSide(edgeMode, animator) ).equals("src.left") ? "anim.left" : "anim.right" ) ) ) ) ).repeatFrom;
					break;
					
				default:
					break;
			}
		}
			
        
		// The new angle is stored after the loop, which already used the argument.
		A.edgeMode = edgeMode;
    }

    // --- Static initializer ---
    static {
        // Shared scratch objects are created once at class load. anchorGroups gets only its array
        // here; its lists come from update.
        limits = new Matrix3();
        startTime = System.currentTimeMillis();
        origin = new Vec3(0, 0, 0);
        originVecB = new Vec3(0, 0, 0);
        boxMin = new Vec3(0, 0, 0);
        axisX = new Vec3(0f, 0, 0);
        current = new Vec3(0f, 0, 0);
        originVector = new Vec3(0f, 0, 0);
        clipRect = new FloatRect(0, 0, 0, 0);
        addedNames = new ArrayList<String>();
        pendingKeysB = new ArrayList<String>();
        candidateIds = new ArrayList<String>();
        actionGroups = new ArrayList<ArrayList<ActionRow>>();
        // Two slots each, one per compared value.
        floatBuffer = new float[2];
        operandStrings = new String[2];
        anchorGroups = new ArrayList[2];
    }

    /**
     * Nine floats used as named slots for one axis in computeChildLayout and solveEdge.
     */
    private static class Matrix3 {
        /**
         * Current position, later overwritten with the result chosen by solveEdge.
         */
        float m00 = 0;
        /**
         * Step for this tick.
         */
        float m01 = 0;
        /**
         * Current low edge.
         */
        float m02 = 0;
        /**
         * Current high edge.
         */
        float m10 = 0;
        /**
         * Target position.
         */
        float m11 = 0;
        /**
         * Target low edge.
         */
        float m12 = 0;
        /**
         * Target high edge.
         */
        float m20 = 0;
        /**
         * Low extent.
         */
        float m21 = 0;
        /**
         * High extent.
         */
        float m22 = 0;
    }
}
