package app.actor.scene;

import app.scene.node.FloatRect;
import app.scene.node.BoundsSet;
import app.scene.node.FloatConfig;
import app.scene.node.DockBounds;
import app.scene.geom.ObjectLoader;
import app.scene.geom.Vec3;
import app.scene.geom.ObjectDefinition;
import app.scene.geom.Animation2;
import app.scene.geom.ActionTable;
import app.scene.geom.ActionTable.ActionRow;
import app.scene.resolve.TransitionTable;
import app.scene.resolve.AttributeKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

// Runs actor command and frame logic: shared scratch state, frame-property setup,
// and the per-tick update of actor entities.
class CommandRunner {

    // --- Fields ---

    private static Matrix3 limits;

    private static long startTime;

    private static Vec3 origin;

    private static Vec3 originVecB;

    private static Vec3 boxMin;

    private static Vec3 axisX;

    private static Vec3 current;

    private static Vec3 originVector;

    private static FloatRect clipRect;

    private static ArrayList<String> addedNames;

    private static ArrayList<String> pendingKeysB;

    private static ArrayList<String> candidateIds;

    private static ArrayList<ArrayList<ActionRow>> actionGroups;

    private static float[] floatBuffer;

    private static String[] operandStrings;

    private static ArrayList<String>[] anchorGroups;

    // --- Methods ---

    private static void applyFrameProperties(FloatConfig config, ObjectDefinition def, int actionIndex,
            ActorScene scene) {
        // The previous action index is kept in parentId before zIndex is switched to the new
        // action, so both are known after the call.
        config.parentId = config.zIndex;
        config.zIndex = actionIndex;
        // Restarts the per-action tick counter at 1; updateEntities increments it once per tick.
        config.lastShowTime = 1l;
        // Every label of the selected action is applied in turn; labels with an unrecognised key
        // are ignored. A missing action or a null label value throws rather than being skipped.
        Object objectRef1 = def.actions.get(config.zIndex);
        Objects.requireNonNull(objectRef1);
        for (Short shortRef1 : ((ActionTable) objectRef1).labels.keySet()) {
            AttributeKeys attrs = scene.getAnimator();
            String name = attrs.keyAt(shortRef1);
            switch (name) {
                case "anim": {
                    Object objectRef2 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef2);
                    String str1 = ((ActionTable) objectRef2).labels.get(shortRef1);
                    Objects.requireNonNull(str1);
                    resetAnimState(config, def, Integer.parseInt(str1));
                    break;
                }
                case "anim.right":
                case "anim.left": {
                    Object objectRef2 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef2);
                    HashMap<Short, String> labels2 = ((ActionTable) objectRef2).labels;
                    // Facing is chosen from edgeMode: values 45 through 269 inclusive use
                    // "anim.left", anything else uses "anim.right". For example 180 picks left and
                    // 300 picks right. The label actually looked up is the facing one, not the key
                    // being iterated, so both cases resolve the same way.
                    String animKey = (config.edgeMode >= 45 && config.edgeMode <= 269) ? "anim.left"
                            : "anim.right";
                    // If the action has no label for the chosen facing, requireNonNull below
                    // throws even though the other facing was present.
                    String animVal = labels2.get(attrs.indexOfKey(animKey));
                    Objects.requireNonNull(animVal);
                    resetAnimState(config, def, Integer.parseInt(animVal));
                    break;
                }
                case "physics":
                    Object objectRef2 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef2);
                    // Parsed as a short with no null check; a non-numeric value throws
                    // NumberFormatException. flagA of 0 is what enables friction further down in
                    // updateEntities.
                    config.flagA = Short.parseShort((((ActionTable) (objectRef2)).labels.get(shortRef1)));
                    break;
                case "contact.allow":
                    Object objectRef3 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef3);
                    String str2 = ((ActionTable) objectRef3).labels.get(shortRef1);
                    Objects.requireNonNull(str2);
                    // Only a value of exactly 1 turns the flag on; any other byte, such as 0 or 2,
                    // turns it off. The same rule applies to the flags that follow.
                    config.enableClick = (Byte.parseByte(str2)) == 1;
                    break;
                case "contact.use":
                    Object objectRef4 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef4);
                    String str3 = ((ActionTable) objectRef4).labels.get(shortRef1);
                    Objects.requireNonNull(str3);
                    config.enableSnap = (Byte.parseByte(str3)) == 1;
                    break;
                case "ctrl":
                    Object objectRef5 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef5);
                    String str4 = ((ActionTable) objectRef5).labels.get(shortRef1);
                    Objects.requireNonNull(str4);
                    config.isClosing = (Byte.parseByte(str4)) == 1;
                    break;
                case "frict":
                    Object objectRef6 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef6);
                    String str5 = ((ActionTable) objectRef6).labels.get(shortRef1);
                    Objects.requireNonNull(str5);
                    config.showText = (Byte.parseByte(str5)) == 1;
                    break;
                case "gravity":
                    Object objectRef7 = def.actions.get(config.zIndex);
                    Objects.requireNonNull(objectRef7);
                    String str6 = ((ActionTable) objectRef7).labels.get(shortRef1);
                    Objects.requireNonNull(str6);
                    config.showIcon = (Byte.parseByte(str6)) == 1;
                    break;
                default:
                    break;
            }
        }
        // Marks the action as freshly applied so that the first animation check in updateEntities
        // is skipped for one tick instead of hiding the actor.
        config.isMinimized = true;
        config.lastTouchTime = startTime;
    }

    private static void updateEntities(ActorScene scene, ObjectLoader loader, TransitionTable transitions,
            AttributeKeys attributeKeys, DockBounds dockBounds, BoundsSet boundsSet, Vec3 vec1, Vec3 vec2, Vec3 vec3) {
        for (String shortRef1 : scene.getActorInfos().keySet()) {
            FloatConfig config = scene.findActorInfo(shortRef1);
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
                    if (config.dragOffset <= -(config.minWidthLimit * 2)) {
                        title = "touch_move_up";
                    }
                } else {
                    title = "touch_press";
                }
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
                config.lastHideTime = 0l;
                config.timeoutMs = 0l;
            }
            // The gesture title and flags are exposed for this tick only. They move from the
            // subtitle and loading fields into the title and first-launch fields here, and are
            // cleared again at the end of the loop.
            config.titleText = config.subtitleText;
            config.subtitleText = "";
            config.useSlide = config.useFade;
            config.useFade = true;
            config.isFirstLaunch = config.isLoading;
            config.isLoading = false;
            String pkg = config.iconPath;
            if (!loader.isLoaded(pkg)) {
                loader.addDependency(pkg, config.packageName);
            }
            ObjectDefinition dep = loader.getObject(pkg);
            config.lastShowTime += 1l;
            config.isShown = false;
            config.isAnimating = false;
            config.isLocked = false;
            config.isTouchable = false;
            config.isFocusable = false;
            config.isExpanded = false;
            // Negative values mean "not set", and each one is filled once from the object
            // definition's defaults. Values of zero or above, including 0, are kept as they are.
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
            // A first action is applied when none is active yet. A pending layerIndex takes
            // priority over the definition's default action and is consumed by setting it to -1,
            // which keeps the check below from applying it again.
            if (config.zIndex < 0) {
                if (config.layerIndex >= 0) {
                    applyFrameProperties(config, dep, config.layerIndex, scene);
                    config.layerIndex = -1;
                } else {
                    applyFrameProperties(config, dep, dep.defaultAction, scene);
                }
            }
            if (config.layerIndex >= 0) {
                applyFrameProperties(config, dep, config.layerIndex, scene);
                config.layerIndex = -1;
            }
            config.activeCount++;
            config.tapCount++;
            if (config.isHidden) {
                config.isHidden = false;
            }
            // Advances the animation frame once tapCount exceeds the current frame's duration; a
            // duration of 0 or less holds the frame. At the last frame the animation either
            // restarts at 0 with a fresh repeat count from markerValue, or jumps to markerIndex
            // while repeats remain. hideDelay is decremented after the jump.
            if ((config.gravityIndex >= 0) && dep.animations.containsKey(config.gravityIndex)) {
                Animation2 anim = dep.animations.get(config.gravityIndex);
                // Assumes pointerCount is a valid index into frames; an out-of-range value throws.
                int duration = anim.frames.get(config.pointerCount).duration;
                if ((duration > 0) && (config.tapCount > duration)) {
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
                // The actor is hidden only once the last frame has run its full duration. This
                // check is skipped on the tick an action was applied.
                if (!config.isMinimized) {
                    if ((config.tapCount >= anim.frames.get(config.pointerCount).duration)
                            && ((anim.frames.size() - 1) <= config.pointerCount)) {
                        config.isHidden = true;
                    }
                } else {
                    config.isMinimized = false;
                }
            }
            // actionGroups is shared static scratch space that is refilled for each actor. Because
            // of this, the method is not reentrant and must not run concurrently with itself.
            actionGroups.clear();
            if (dep.executes.containsKey(config.animIndex)) {
                actionGroups.add(dep.executes.get(config.animIndex).rows);
            }
            if (dep.actions.containsKey(config.zIndex)) {
                actionGroups.add(dep.actions.get(config.zIndex).rows);
            }
            // Produces a value in the range 0 through 2998. randomX is redrawn for each row, so
            // each condition sees a different value.
            config.randomY = (short) (Math.random() * 2999);
            for (ArrayList<ActionRow> commandList : actionGroups) {
                if (config.animIndex < 0) {
                    config.animIndex = dep.defaultExecute;
                }
                // A command may reset animIndex or zIndex to negative values, so the defaults are
                // restored before every group runs.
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
                    if (evaluateConditions(config, rowRef1, dep, scene, attributeKeys, dockBounds, boundsSet, vec1, vec2, vec3)) {
                        applyCommand(config, dep, rowRef1, scene, attributeKeys, dockBounds, boundsSet, vec1, vec2, vec3);
                    }
                }
            }
            // When pinned, velocity becomes the distance to the slide target. Otherwise, a single
            // release step decays velocity toward 0 by dep.mass without crossing zero. For
            // example, 5 with mass 2 gives 3, and 1 with mass 2 gives 0.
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
            if (config.ratioZ != 0) {
                float mutable = config.velocityX;
                // Horizontal drive is added or subtracted depending on which side the actor faces;
                // any other side leaves the velocity unchanged.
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
            if (config.isSticky) {
                config.velocityY = 0;
                config.friction = config.slideY - config.posY;
            } else if (config.isInitialized) {
                // Only upward vertical velocity is decayed, and isInitialized is cleared only in
                // that case.
                if (config.velocityY > 0) {
                    config.velocityY = Math.max(0, config.velocityY - dep.mass);
                    config.isInitialized = false;
                }
            }
            if (config.friction != 0) {
                config.velocityY += config.friction;
            }
            // When moving downward below baseY, velocity is damped and reflected. A result of -2
            // or lower bounces back, scaled by bounciness, while anything gentler than that comes
            // to rest at 0.
            if (config.enableDrag && (config.velocityY < 0) && (config.baseY > config.posY)) {
                config.velocityY += dep.mass * (1 - dep.bounciness);
                config.velocityY = (config.velocityY <= -2) ? -(config.velocityY * dep.bounciness) : 0;
            }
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
            if (config.showIcon && (config.posY > 0)) {
                config.velocityY -= config.gravityStep;
            }
            if (config.showText && (config.flagA == 0) && (config.velocityX != 0)) {
                // Friction never reverses direction. For example, velocity 0.3 with a step of 1
                // becomes 0 rather than -0.7.
                boolean stops = Math.abs(config.velocityX) <= Math.abs(config.frictionStep);
                if (config.velocityX < 0) {
                    config.velocityX += config.frictionStep;
                } else {
                    config.velocityX -= config.frictionStep;
                }
                if (stops) {
                    config.velocityX = 0;
                }
            }
            if (config.showText && (config.flagA == 0) && (config.accelerationX != 0)) {
                boolean stops = Math.abs(config.accelerationX) <= Math.abs(config.frictionStep);
                if (config.accelerationX < 0) {
                    config.accelerationX += config.frictionStep;
                } else {
                    config.accelerationX -= config.frictionStep;
                }
                if (stops) {
                    config.accelerationX = 0;
                }
            }
            // lastX is stored in the facing direction, so a left-facing actor reports mirrored
            // velocity. For any other side, the previous lastX is kept.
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
            config.lastY = config.velocityY;
            config.targetX = config.accelerationX;
            config.titleText = "";
            config.useSlide = true;
            config.isFirstLaunch = false;
        }
    }

    /**
     * Appends value only if it differs from the current last element, so repeated readings
     * collapse. For example, adding 3, 3, 5 stores 3, 5. Returns whether an append happened.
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
     * Starts the given animation from frame 0 with its repeat target and count. Throws if the
     * definition has no animation at that index.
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
        // Starts in state 0. Any byte with no transition stops the walk with no match, and an
        // empty list never matches. Bytes left over after a match are ignored.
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

    // --- Static initializer ---
    static {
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
        floatBuffer = new float[2];
        operandStrings = new String[2];
        anchorGroups = new ArrayList[2];
    }

    private static class Matrix3 {
        float m00 = 0;
        float m01 = 0;
        float m02 = 0;
        float m10 = 0;
        float m11 = 0;
        float m12 = 0;
        float m20 = 0;
        float m21 = 0;
        float m22 = 0;
    }
}
