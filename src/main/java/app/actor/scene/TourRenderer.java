package app.actor.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.drawable.DrawableCompat;

import app.scene.node.ActionHook;
import app.scene.node.AppItem;
import app.scene.node.BoundsSet;
import app.scene.node.FloatConfig;
import app.scene.geom.Animation2;
import app.scene.geom.ObjectDefinition;
import app.scene.geom.ObjectLoader;
import app.scene.geom.ResourceSet;
import app.scene.geom.Vec3;
import app.scene.resolve.AttributeKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static, single-threaded frame renderer. All scratch vectors, paints, matrix and path are shared
 * across calls, so draw must not run concurrently or re-enter itself.
 */
class TourRenderer {
    private static int frameCounter = 0;
    private static Comparator<DrawItem> zOrderComparator;
    private static HashMap<String, HashMap<String, DrawItem>> itemsByKey;
    private static ArrayList<DrawItem> drawQueue;
    private static Matrix scaleMatrix = new Matrix();
    private static RectF tmpRect = new RectF();
    private static Path shadowPath;
    private static Vec3 scaleVec = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 offsetVec = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 tmpVec = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 tmpVecB = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 leftVec = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 rightVec = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 cursorVec = new Vec3(0.0f, 0.0f, 0.0f);
    private static Paint dotPaint = new Paint();
    private static Paint bitmapPaint = new Paint();
    private static Paint overlayPaint = new Paint();
    private static Paint iconPaint = new Paint();
    private static Paint fillPaint = new Paint();
    private static Paint strokePaint = new Paint();
    private static Paint textPaint = new Paint();

    /**
     * Draws the full frame, including actor sprites, action hooks, and summary bubbles.
     */
    static void draw(ActorScene scene, Canvas canvas) {
        ObjectLoader actorLoader = scene.getActorLoader();
        app.scene.node.DockBounds layoutRegistry = scene.getLayoutRegistry();
        float fitScale = scene.getFitScale();
        Vec3 scaleVector = scene.getScaleVector();
        scaleVector.x = scene.getDesignWidth() / fitScale;
        scaleVector.y = scene.getDesignHeight() / fitScale;
        if (scene.isVisible()) {
            actorLoader.recycleBitmaps();
            scene.setVisible(false);
        }
        if (scene.getActorInfoCount() > 0) {
            AttributeKeys animator = scene.getAttributeKeys();
            float uniformScale = scene.getUniformScale();
            Vec3 positionVector = scene.getPositionVector();
            Vec3 velocityVector = scene.getVelocityVector();
            Vec3 actorScale = scaleVec;
            BoundsSet layoutBounds = layoutRegistry.toBounds();
            velocityVector.x = layoutBounds.xSpan.size;
            velocityVector.y = layoutBounds.ySpan.size;
            velocityVector.z = layoutBounds.zSpan.size;
            float actorWidth = scene.getWidth();
            float actorHeight = scene.getHeight();
            actorScale.x = actorWidth / uniformScale;
            actorScale.y = actorHeight / uniformScale;
            ArrayList<String> pendingNames = scene.getPendingNames();
            if (itemsByKey == null) {
                itemsByKey = new HashMap<>();
            }
            for (String actorName : pendingNames) {
                FloatConfig floatConfig = scene.findActorInfo(actorName);
                ObjectDefinition objectDef = actorLoader.getObject(floatConfig.iconPath);
                if (!itemsByKey.containsKey(actorName)) {
                    itemsByKey.put(actorName, new HashMap<>());
                } else {
                    Objects.requireNonNull(itemsByKey.get(actorName)).clear();
                }
                HashMap<String, DrawItem> actorItems = itemsByKey.get(actorName);
                Vec3 offsetPosition = offsetVec;
                Vec3 tmpOut = tmpVec;
                offsetPosition.x = floatConfig.posX - layoutBounds.xSpan.min;
                offsetPosition.y = floatConfig.posY - layoutBounds.ySpan.min;
                offsetPosition.z = floatConfig.posZ - layoutBounds.zSpan.min;
                ActorTransforms.applyForwardOffset(tmpOut, offsetPosition, velocityVector, layoutRegistry.scaleX, layoutRegistry.scaleY, scaleVector, positionVector);
                floatConfig.offsetX = tmpOut.x;
                floatConfig.offsetY = tmpOut.y;
                if (floatConfig.gravityIndex >= 0) {
                    Animation2.AnimationFrame frameGroup = objectDef.animations.get(floatConfig.gravityIndex).frames.get(floatConfig.pointerCount);
                    for (int index = 0; index < frameGroup.objects.size(); index++) {
                        Animation2.FrameRange frameEntry = frameGroup.objects.get(index);
                        try {
                            ResourceSet.ResourceFrame sourceFrame = objectDef.imageSets.get(floatConfig.lastDockIndex).frames.get(frameEntry.startFrame).get(frameEntry.endFrame);
                            if (!objectDef.bitmaps.containsKey(frameEntry.startFrame)) {
                                objectDef.bitmaps.put(frameEntry.startFrame, new HashMap<>());
                            }
                            // The scale divisor comes from the "pxw" property of the current image
                            // set over the design width. On landscape designs (width > height) the
                            // height-based value is used instead, so the divisor follows the
                            // shorter side. Example: pxw 720 on a 1440x720 design gives 720/720 =
                            // 1.
                            float requestedSize = (float) objectDef.imageSets.get(floatConfig.lastDockIndex).indexes.get(animator.indexOfKey("pxw")).intValue() / scene.getDesignWidth();
                            float width = requestedSize;
                            float height = (float) objectDef.imageSets.get(floatConfig.lastDockIndex).indexes.get(animator.indexOfKey("pxw")).intValue() / scene.getDesignHeight();
                            if (scene.getDesignWidth() > scene.getDesignHeight()) {
                                width = height;
                            }
                            // Decoded frames are cached per start frame and frame index on the
                            // object definition. Each image is decoded and scaled only once, until
                            // actorLoader.recycleBitmaps clears the cache.
                            if (!objectDef.bitmaps.get(frameEntry.startFrame).containsKey(sourceFrame.frameIndex)) {
                                // First pass reads only the image dimensions into decodeOptions.
                                // The second decode opens a fresh stream, because the first stream
                                // has already been consumed. outWidth and outHeight then size the
                                // scaled copy.
                                floatConfig.decodeOptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeStream(scene.openResource(sourceFrame.imagePath), null, floatConfig.decodeOptions);
                                floatConfig.decodeOptions.inJustDecodeBounds = false;
                                // Example: a 300x200 image with width 1.5 is stored as 200x133.
                                objectDef.bitmaps.get(frameEntry.startFrame).put(sourceFrame.frameIndex, Bitmap.createScaledBitmap(BitmapFactory.decodeStream(scene.openResource(sourceFrame.imagePath), null, floatConfig.decodeOptions), (int) (floatConfig.decodeOptions.outWidth / width), (int) (floatConfig.decodeOptions.outHeight / width), true));
                            }
                            DrawItem drawItem = new DrawItem();
                            drawItem.key = actorName;
                            Vec3 position = new Vec3(0.0f, 0.0f, 0.0f);
                            Vec3 right = new Vec3(0.0f, 0.0f, 0.0f);
                            // moveTrack is added to the position only when hasMove is set. depth
                            // below always adds moveTrack.z, even when hasMove is false.
                            position.x = (frameEntry.enabled ? floatConfig.posX + frameEntry.moveTrack.x : floatConfig.posX) - layoutBounds.xSpan.min;
                            position.y = (frameEntry.enabled ? floatConfig.posY + frameEntry.moveTrack.y : floatConfig.posY) - layoutBounds.ySpan.min;
                            position.z = (frameEntry.enabled ? floatConfig.posZ + frameEntry.moveTrack.z : floatConfig.posZ) - layoutBounds.zSpan.min;
                            // depth is the sort key for drawQueue. Items with a larger z are drawn
                            // later, which puts them on top.
                            drawItem.depth = floatConfig.posZ + frameEntry.moveTrack.z;
                            ActorTransforms.applyForwardOffset(right, position, velocityVector, layoutRegistry.scaleX, layoutRegistry.scaleY, scaleVector, positionVector);
                            float scaledWidth = ActorTransforms.productScaled(objectDef.bitmaps.get(frameEntry.startFrame).get(sourceFrame.frameIndex).getWidth() * frameGroup.scaleX, position.z, velocityVector.z, layoutRegistry.scaleX, layoutRegistry.scaleY);
                            float scaledHeight = ActorTransforms.productScaled(objectDef.bitmaps.get(frameEntry.startFrame).get(sourceFrame.frameIndex).getHeight() * frameGroup.scaleY, position.z, velocityVector.z, layoutRegistry.scaleX, layoutRegistry.scaleY);
                            float xOffset = ActorTransforms.productScaled(((((float) sourceFrame.links.get(animator.indexOfKey("x")).intValue()) / width) * frameGroup.scaleX) + frameEntry.hitTrack.x + frameGroup.moveX, position.z, velocityVector.z, layoutRegistry.scaleX, layoutRegistry.scaleY);
                            float yOffset = ActorTransforms.productScaled((((((float) sourceFrame.links.get(animator.indexOfKey("y")).intValue()) / width) * frameGroup.scaleY) + frameEntry.hitTrack.y) + frameGroup.moveY, position.z, velocityVector.z, layoutRegistry.scaleX, layoutRegistry.scaleY);
                            drawItem.scaleX = frameGroup.flipX ? -1.0f : 1.0f;
                            drawItem.scaleY = frameGroup.flipY ? -1.0f : 1.0f;
                            String sideKey = animator.keyAt(ActorTransforms.pickSide(floatConfig.edgeMode, animator));
                            // 65535 is the char value of -1. It marks "no matching side key".
                            char c = 65535;
                            int hashCode = sideKey.hashCode();
                            // This is the compiled form of a switch on a string. The hash codes
                            // pick the case, and equals confirms it to rule out collisions. c
                            // stays 65535 for any other key, so neither side branch runs and
                            // rotationStart and rotationEnd stay 0.
                            if (hashCode != -1492946542) {
                                if (hashCode == -463984175 && sideKey.equals("src.left")) {
                                    c = 1;
                                }
                            } else if (sideKey.equals("src.right")) {
                                c = 0;
                            }
                            float rotationStart = 0.0f;
                            float rotationEnd = 0.0f;
                            // For "src.right" (c == 0), minAlpha extends the range behind the
                            // actor and minRotation extends it ahead. For "src.left" the two are
                            // swapped. Left-facing actors are also mirrored unless their action
                            // declares an "anim.left" flag, which means the art is already drawn
                            // facing left.
                            if (c != 0) {
                                if (c == 1) {
                                    rotationStart = position.z - floatConfig.minRotation;
                                    rotationEnd = position.z + floatConfig.minAlpha;
                                    if (!objectDef.actions.get(floatConfig.zIndex).labels.containsKey(animator.indexOfKey("anim.left"))) {
                                        drawItem.scaleX *= -1.0f;
                                    }
                                }
                            } else {
                                rotationStart = position.z - floatConfig.minAlpha;
                                rotationEnd = position.z + floatConfig.minRotation;
                            }
                            // A negative scale mirrors the bitmap around its own origin. The draw
                            // offset is therefore moved to the opposite edge. Example: xOffset 10
                            // and width 40 become -50, so the mirrored image covers the same span.
                            if (drawItem.scaleX < 0.0f) {
                                xOffset = -(xOffset + scaledWidth);
                            }
                            if (drawItem.scaleY < 0.0f) {
                                yOffset = -(yOffset + scaledHeight);
                            }
                            Vec3 leftEdge = tmpVecB;
                            Vec3 rightEdge = rightVec;
                            leftVec.x = offsetPosition.x;
                            leftVec.y = 0.0f;
                            leftVec.z = rotationStart;
                            cursorVec.x = offsetPosition.x;
                            cursorVec.y = 0.0f;
                            cursorVec.z = rotationEnd;
                            ActorTransforms.applyForwardOffset(leftEdge, leftVec, velocityVector, layoutRegistry.scaleX, layoutRegistry.scaleY, scaleVector, positionVector);
                            ActorTransforms.applyForwardOffset(rightEdge, cursorVec, velocityVector, layoutRegistry.scaleX, layoutRegistry.scaleY, scaleVector, positionVector);
                            drawItem.groupId = frameEntry.startFrame;
                            drawItem.imageId = sourceFrame.frameIndex;
                            drawItem.sourceWidth = objectDef.bitmaps.get(drawItem.groupId).get(sourceFrame.frameIndex).getWidth();
                            drawItem.sourceHeight = objectDef.bitmaps.get(frameEntry.startFrame).get(sourceFrame.frameIndex).getHeight();
                            // Cell sizes are clamped to at least 1 pixel, because
                            // createScaledBitmap rejects a zero width or height.
                            drawItem.cellWidth = scaledWidth >= 1.0f ? (int) scaledWidth : 1;
                            drawItem.cellHeight = scaledHeight >= 1.0f ? (int) scaledHeight : 1;
                            drawItem.offsetX = xOffset;
                            drawItem.offsetY = yOffset;
                            drawItem.posX = right.x;
                            drawItem.posY = right.y;
                            // These fields accumulate the shadow oval across an actor's frame
                            // objects. Index 0 seeds them, and later frames widen them: anchorX
                            // keeps the minimum, sortOrder the widest cell, anchorZ the top,
                            // anchorY the bottom. offsetZ keeps the largest yOffset.
                            floatConfig.offsetZ = (index == 0 || floatConfig.offsetZ < yOffset) ? yOffset : floatConfig.offsetZ;
                            floatConfig.anchorX = (index == 0 || floatConfig.anchorX > xOffset) ? xOffset : floatConfig.anchorX;
                            floatConfig.sortOrder = (index == 0 || floatConfig.sortOrder < drawItem.cellWidth) ? drawItem.cellWidth : floatConfig.sortOrder;
                            floatConfig.anchorZ = (index == 0 || floatConfig.anchorZ > leftEdge.y) ? leftEdge.y : floatConfig.anchorZ;
                            floatConfig.anchorY = (index == 0 || floatConfig.anchorY < rightEdge.y) ? rightEdge.y : floatConfig.anchorY;
                            // The key is "group.image". Two frame objects that share a group and
                            // image overwrite each other, so only the last one is kept.
                            actorItems.put(drawItem.groupId + "." + drawItem.imageId, drawItem);
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
            if (drawQueue == null) {
                drawQueue = new ArrayList<>();
            }
            // The queue is rebuilt from scratch every frame. Its bitmaps are replaced, so stale
            // entries never carry over.
            drawQueue.clear();
            ConcurrentHashMap<String, View> activeViews = scene.getViewMap();
            Matrix matrix = scaleMatrix;
            Paint paint = dotPaint;
            // The shadow starts opaque black; the alpha is then lowered so it is
            // semi-transparent: 64 for actors with an active view, 32 for the rest.
            paint.setColor(Color.BLACK);
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setAlpha(64);
            for (String actorName : pendingNames) {
                FloatConfig floatConfig = scene.findActorInfo(actorName);
                ObjectDefinition objectDef = actorLoader.getObject(floatConfig.iconPath);
                HashMap<String, DrawItem> actorItems = itemsByKey.get(actorName);
                paint.setAlpha(activeViews.containsKey(actorName) ? 64 : 32);
                try {
                    tmpRect.set((floatConfig.offsetX * fitScale) + floatConfig.anchorX, floatConfig.anchorZ * fitScale, ((floatConfig.offsetX * fitScale) + floatConfig.anchorX) + floatConfig.sortOrder, floatConfig.anchorY * fitScale);
                    canvas.drawOval(tmpRect, paint);
                } catch (Exception ignored) {
                }
                // The first loop created an entry for every pending name, so the map is present
                // here. This check only makes that assumption explicit.
                Objects.requireNonNull(actorItems);
                for (String key : actorItems.keySet()) {
                    DrawItem drawItem = actorItems.get(key);
                    try {
                        matrix.setScale(drawItem.scaleX, drawItem.scaleY);
                        // A mirrored copy is built with the flip matrix and then scaled to the
                        // cell size. A new bitmap is allocated for every item on every frame.
                        drawItem.bitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(objectDef.bitmaps.get(Integer.valueOf(drawItem.groupId)).get(Integer.valueOf(drawItem.imageId)), 0, 0, drawItem.sourceWidth, drawItem.sourceHeight, matrix, true), drawItem.cellWidth, drawItem.cellHeight, true);
                        drawQueue.add(drawItem);
                    } catch (Exception ignored) {

                    }
                }
            }
            if (zOrderComparator == null) {
                zOrderComparator = new Comparator<DrawItem>() {
                    @Override
                    public int compare(DrawItem drawItem, DrawItem otherItem) {
                        return Float.compare(drawItem.depth, otherItem.depth);
                    }
                };
            }
            Collections.sort(drawQueue, zOrderComparator);
            Paint paint2 = bitmapPaint;
            paint2.setAntiAlias(true);
            paint2.setDither(true);
            if (scene.isDebugMode()) {
                paint2.setAlpha(192);
                for (DrawItem drawItem : drawQueue) {
                    canvas.drawBitmap(drawItem.bitmap, (drawItem.posX * fitScale) + drawItem.offsetX, (drawItem.posY * fitScale) + drawItem.offsetY, paint2);
                }
            } else {
                for (DrawItem drawItem : drawQueue) {
                    paint2.setAlpha(activeViews.containsKey(drawItem.key) ? 255 : 192);
                    canvas.drawBitmap(drawItem.bitmap, (drawItem.posX * fitScale) + drawItem.offsetX, (drawItem.posY * fitScale) + drawItem.offsetY, paint2);
                }
            }
            for (String key : pendingNames) {
                FloatConfig floatConfig = scene.findActorInfo(key);
                // Window parameters are updated only for actors that have a live view. autoHide
                // decides whether the window follows the actor; otherwise the scene is just told
                // the info changed. isDragging tells whether its window is already added (then it is moved).
                if (scene.getViewMap().containsKey(key)) {
                    if (floatConfig.autoHide) {
                        Vec3 mVec = offsetVec;
                        Vec3 outVec = tmpVec;
                        mVec.x = floatConfig.posX - layoutBounds.xSpan.min;
                        mVec.y = floatConfig.posY - layoutBounds.ySpan.min;
                        mVec.z = floatConfig.posZ - layoutBounds.zSpan.min;
                        if (floatConfig.isDragging) {
                            if (frameCounter >= 0) {
                                ActorTransforms.applyForwardOffset(outVec, mVec, velocityVector, layoutRegistry.scaleX, layoutRegistry.scaleY, actorScale, positionVector);
                                // snapX and snapY swap roles by facing side, so the window's wider
                                // margin stays on the side the actor faces.
                                float leftOffset = animator.keyAt(ActorTransforms.pickSide(floatConfig.edgeMode, animator)).equals("src.left") ? floatConfig.snapX : floatConfig.snapY;
                                float rightOffset = animator.keyAt(ActorTransforms.pickSide(floatConfig.edgeMode, animator)).equals("src.left") ? floatConfig.snapY : floatConfig.snapX;
                                WindowManager.LayoutParams checkInfo = floatConfig.collapsedParams;
                                WindowManager.LayoutParams activeInfo = floatConfig.windowParams;
                                // The previous window rectangle is saved into collapsedParams
                                // first, so a move is reported only when the position or size
                                // actually changed.
                                checkInfo.x = activeInfo.x;
                                checkInfo.y = activeInfo.y;
                                checkInfo.width = activeInfo.width;
                                checkInfo.height = activeInfo.height;
                                // Scene units are converted to window pixels through uniformScale.
                                // The int cast truncates toward zero.
                                int nextX = activeInfo.x = (int) ((outVec.x - leftOffset * 1.0f * layoutRegistry.scaleY) * uniformScale);
                                int nextY = activeInfo.y = (int) ((outVec.y - floatConfig.snapWidth * 1.0f * layoutRegistry.scaleY) * uniformScale);
                                int nextWidth = activeInfo.width = (int) ((leftOffset + rightOffset) * 1.0f * layoutRegistry.scaleY * uniformScale);
                                int nextHeight = activeInfo.height = (int) ((floatConfig.snapWidth + floatConfig.snapHeight) * 1.0f * layoutRegistry.scaleY * uniformScale);
                                boolean changedAttrs = checkInfo.x != nextX || checkInfo.y != nextY || checkInfo.width != nextWidth || checkInfo.height != nextHeight;
                                if (changedAttrs) {
                                    scene.notifyInfoRemoved(key, floatConfig);
                                }
                            }
                        } else {
                            ActorTransforms.applyForwardOffset(outVec, mVec, velocityVector, layoutRegistry.scaleX, layoutRegistry.scaleY, actorScale, positionVector);
                            float leftOffset = animator.keyAt(ActorTransforms.pickSide(floatConfig.edgeMode, animator)).equals("src.left") ? floatConfig.snapX : floatConfig.snapY;
                            float rightOffset = animator.keyAt(ActorTransforms.pickSide(floatConfig.edgeMode, animator)).equals("src.left") ? floatConfig.snapY : floatConfig.snapX;
                            WindowManager.LayoutParams activeInfo = floatConfig.windowParams;
                            activeInfo.x = (int) ((outVec.x - leftOffset * 1.0f * layoutRegistry.scaleY) * uniformScale);
                            activeInfo.y = (int) ((outVec.y - floatConfig.snapWidth * 1.0f * layoutRegistry.scaleY) * uniformScale);
                            activeInfo.width = (int) ((leftOffset + rightOffset) * 1.0f * layoutRegistry.scaleY * uniformScale);
                            activeInfo.height = (int) ((floatConfig.snapWidth + floatConfig.snapHeight) * 1.0f * layoutRegistry.scaleY * uniformScale);
                            scene.notifyInfoReady(key, floatConfig);
                        }
                    } else {
                        scene.notifyInfoChanged(key, floatConfig);
                    }
                }
                // This alpha is overwritten before the next use of bitmapPaint, so it does not
                // affect sprites already drawn this frame.
                bitmapPaint.setAlpha(!scene.isDebugMode() && activeViews.containsKey(key) ? 255 : 160);
            }
            Paint overlayBitmapPaint = overlayPaint;
            overlayBitmapPaint.setAntiAlias(true);
            overlayBitmapPaint.setDither(true);
            for (ActionHook hook : scene.getActionHooks()) {
                // 0.627451 is 160/255. Inactive or debug-mode hooks use the same 160-of-255 fade
                // as the other dimmed layers.
                overlayBitmapPaint.setAlpha((!scene.isDebugMode() && activeViews.containsKey(hook.name)) ? (int) hook.alpha : (int) (hook.alpha * 0.627451f));
                if (scene.containsActorInfo(hook.name) && hook.animId >= 0) {
                    FloatConfig floatConfig = scene.findActorInfo(hook.name);
                    FloatConfig drawConfig = scene.getCommonInfo();
                    // Default hooks draw from the loader's current object using the common info's
                    // dock index and decode options. Other hooks use the actor's own config.
                    String groupName = hook.useDefault ? "common/default" : floatConfig.iconPath;
                    ObjectDefinition objectDef = hook.useDefault ? actorLoader.getCurrent() : actorLoader.getObject(groupName);
                    FloatConfig configRef = hook.useDefault ? drawConfig : floatConfig;
                    Animation2.AnimationFrame referenceFrame = objectDef.animations.get(hook.animId).frames.get(hook.frameIndex);
                    Iterator<Animation2.FrameRange> frameIterator;
                    try {
                        frameIterator = referenceFrame.objects.iterator();
                    } catch (Exception ignored) {
                        continue;
                    }
                    while (true) {
                        Animation2.FrameRange frameEntry;
                        ResourceSet.ResourceFrame frameCount;
                        float requestedSize;
                        // a failure while loading the frame images stops this hook's frames
                        try {
                            if (!frameIterator.hasNext()) {
                                break;
                            }
                            frameEntry = frameIterator.next();
                            // A missing frame or a decode failure ends this hook with a break, not
                            // a continue. Frames after the failure are not drawn.
                            frameCount = objectDef.imageSets.get(configRef.lastDockIndex).frames.get(frameEntry.startFrame).get(frameEntry.endFrame);
                            if (!objectDef.bitmaps.containsKey(frameEntry.startFrame)) {
                                objectDef.bitmaps.put(frameEntry.startFrame, new HashMap<>());
                            }
                            requestedSize = scene.getDesignWidth() > scene.getDesignHeight() ? (float) objectDef.imageSets.get(configRef.lastDockIndex).indexes.get(animator.indexOfKey("pxw")).intValue() / scene.getDesignHeight() : (float) objectDef.imageSets.get(configRef.lastDockIndex).indexes.get(animator.indexOfKey("pxw")).intValue() / scene.getDesignWidth();
                            if (!objectDef.bitmaps.get(frameEntry.startFrame).containsKey(frameCount.frameIndex)) {
                                configRef.decodeOptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeStream(scene.openResource(frameCount.imagePath), null, configRef.decodeOptions);
                                configRef.decodeOptions.inJustDecodeBounds = false;
                                objectDef.bitmaps.get(frameEntry.startFrame).put(frameCount.frameIndex, Bitmap.createScaledBitmap(BitmapFactory.decodeStream(scene.openResource(frameCount.imagePath), null, configRef.decodeOptions), (int) (configRef.decodeOptions.outWidth / requestedSize), (int) (configRef.decodeOptions.outHeight / requestedSize), true));
                            }
                        } catch (Exception ignored) {
                            break;
                        }
                        // A failure while placing one frame skips only that frame. The while loop
                        // moves on to the next iterator entry.
                        try {
                            float offsetBaseX = hook.baseX + hook.offsetX + hook.sumX;
                            float dragBase = hook.baseY + hook.offsetY + hook.sumY;
                            Matrix hookMatrix = scaleMatrix;
                            float flipX = referenceFrame.flipX ? -1.0f : 1.0f;
                            float flipY = referenceFrame.flipY ? -1.0f : 1.0f;
                            String sideKey = animator.keyAt(ActorTransforms.pickSide(hook.edgeMode, animator));
                            char c = 65535;
                            int hashCode = sideKey.hashCode();
                            if (hashCode != -1492946542) {
                                if (hashCode == -463984175 && sideKey.equals("src.left")) {
                                    c = 1;
                                }
                            } else if (sideKey.equals("src.right")) {
                                c = 0;
                            }
                            if (c != 0) {
                                if (c == 1) {
                                    offsetBaseX = hook.baseX - (hook.offsetX + hook.sumX);
                                    if (!objectDef.actions.get(floatConfig.zIndex).labels.containsKey(animator.indexOfKey("anim.left"))) {
                                        flipX = -flipX;
                                    }
                                }
                            } else {
                                offsetBaseX = hook.baseX + hook.offsetX + hook.sumX;
                            }
                            hookMatrix.setScale(flipX, flipY);
                            Vec3 globalVec = offsetVec;
                            Vec3 dstVec = tmpVec;
                            globalVec.x = floatConfig.posX - layoutBounds.xSpan.min;
                            globalVec.y = floatConfig.posY - layoutBounds.ySpan.min;
                            globalVec.z = floatConfig.posZ - layoutBounds.zSpan.min;
                            float hookWidth = ActorTransforms.productScaled(objectDef.bitmaps.get(frameEntry.startFrame).get(frameCount.frameIndex).getWidth() * referenceFrame.scaleX, globalVec.z, velocityVector.z, layoutRegistry.scaleX, layoutRegistry.scaleY) * hook.scaleX;
                            float hookHeight = ActorTransforms.productScaled(objectDef.bitmaps.get(frameEntry.startFrame).get(frameCount.frameIndex).getHeight() * referenceFrame.scaleY, globalVec.z, velocityVector.z, layoutRegistry.scaleX, layoutRegistry.scaleY) * hook.scaleY;
                            float hookOffsetX = ActorTransforms.productScaled(((((float) frameCount.links.get(animator.indexOfKey("x")).intValue()) / requestedSize) * referenceFrame.scaleX) + referenceFrame.moveX, globalVec.z, velocityVector.z, layoutRegistry.scaleX, layoutRegistry.scaleY) * hook.scaleX;
                            float hookOffsetY = ActorTransforms.productScaled(((((float) frameCount.links.get(animator.indexOfKey("y")).intValue()) / requestedSize) * referenceFrame.scaleY) + referenceFrame.moveY, globalVec.z, velocityVector.z, layoutRegistry.scaleX, layoutRegistry.scaleY) * hook.scaleY;
                            if (flipX < 0.0f) {
                                hookOffsetX = -(hookOffsetX + hookWidth);
                            }
                            if (flipY < 0.0f) {
                                hookOffsetY = -(hookOffsetY + hookHeight);
                            }
                            // When hook.fixed is set, the hook follows the actor's position.
                            // Otherwise it is drawn at its fixed coordinates. The side-dependent
                            // base offset is added in both cases.
                            globalVec.x = (hook.fixed ? globalVec.x : hook.startX) + offsetBaseX;
                            globalVec.y = (hook.fixed ? globalVec.y : hook.startY) + dragBase;
                            ActorTransforms.applyForwardOffset(dstVec, globalVec, velocityVector, layoutRegistry.scaleX, layoutRegistry.scaleY, scaleVector, positionVector);
                            // The result is stored on configRef.icon. Each frame replaces the
                            // previous one, so only the last hook frame drawn remains there.
                            configRef.icon = Bitmap.createScaledBitmap(Bitmap.createBitmap(objectDef.bitmaps.get(Integer.valueOf(frameEntry.startFrame)).get(Integer.valueOf(frameCount.frameIndex)), 0, 0, objectDef.bitmaps.get(Integer.valueOf(frameEntry.startFrame)).get(Integer.valueOf(frameCount.frameIndex)).getWidth(), objectDef.bitmaps.get(Integer.valueOf(frameEntry.startFrame)).get(Integer.valueOf(frameCount.frameIndex)).getHeight(), hookMatrix, true), hookWidth >= 1.0f ? (int) hookWidth : 1, hookHeight >= 1.0f ? (int) hookHeight : 1, true);
                            canvas.drawBitmap(configRef.icon, (dstVec.x * fitScale) + hookOffsetX, (dstVec.y * fitScale) + hookOffsetY, overlayBitmapPaint);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            if (scene.getActorData() != null && scene.getActorData().isSelected) {
                AppItem actorInfo = scene.getActorData();
                if (scene.getActorView() == null) {
                    scene.initView();
                }
                // A negative startTime means the bubble has not started yet. It is stamped on
                // first draw, and the bubble hides once timeoutMs has elapsed since then.
                if (actorInfo.startTime < 0) {
                    actorInfo.startTime = System.currentTimeMillis();
                }
                if (actorInfo.timeoutMs < System.currentTimeMillis() - actorInfo.startTime) {
                    scene.onHidden();
                } else {
                    if (shadowPath == null) {
                        shadowPath = new Path();
                    }
                    Path statePath = shadowPath;
                    statePath.reset();
                    Paint adjustPaint = fillPaint;
                    Paint outlinePaint = strokePaint;
                    Paint referencePaint = textPaint;
                    // Corner radius, shadow and stroke are all measured in scene units and scaled
                    // by fitScale. Math.ceil keeps them at least 1 pixel for any positive scale.
                    int cornerRadius = (int) Math.ceil(fitScale * 3.0f);
                    // Opaque white is the bubble fill.
                    adjustPaint.setColor(Color.WHITE);
                    adjustPaint.setStyle(Paint.Style.FILL);
                    adjustPaint.setAntiAlias(true);
                    adjustPaint.setDither(true);
                    adjustPaint.setStrokeJoin(Paint.Join.ROUND);
                    adjustPaint.setStrokeCap(Paint.Cap.ROUND);
                    adjustPaint.setPathEffect(new CornerPathEffect(cornerRadius));
                    adjustPaint.setShadowLayer((int) Math.ceil(fitScale * 2.0f), 0.0f, (int) Math.ceil(fitScale * 2.0f), Color.argb(127, 0, 0, 0));
                    outlinePaint.setColor(Color.BLACK);
                    outlinePaint.setStrokeWidth((int) Math.ceil(fitScale * 1.0f));
                    outlinePaint.setStyle(Paint.Style.STROKE);
                    outlinePaint.setAntiAlias(true);
                    outlinePaint.setDither(true);
                    outlinePaint.setStrokeJoin(Paint.Join.ROUND);
                    outlinePaint.setStrokeCap(Paint.Cap.ROUND);
                    outlinePaint.setPathEffect(new CornerPathEffect(cornerRadius));
                    referencePaint.setColor(Color.BLACK);
                    referencePaint.setTextSize((int) Math.ceil(14.0f * fitScale));
                    referencePaint.setAntiAlias(true);
                    referencePaint.setDither(true);
                    String[] summaryLines = actorInfo.summary.split("\n");
                    int[] measuredHeights = new int[summaryLines.length];
                    Rect measuredBounds = new Rect();
                    int textWidth = 0;
                    int totalHeight = 0;
                    for (int lineIndex = 0; lineIndex < summaryLines.length; lineIndex++) {
                        referencePaint.getTextBounds(summaryLines[lineIndex], 0, summaryLines[lineIndex].length(), measuredBounds);
                        textWidth = Math.max(textWidth, measuredBounds.width());
                        // Line heights are stored in unscaled units, with 6 added for spacing. The
                        // icon branch raises totalHeight to at least 21 so the 21-unit icon fits.
                        measuredHeights[lineIndex] = ((int) (measuredBounds.height() / fitScale)) + 6;
                        totalHeight += measuredHeights[lineIndex];
                    }
                    int iconWidth = 0;
                    if (actorInfo.icon != null) {
                        totalHeight = Math.max(totalHeight, 21);
                        iconWidth = 21;
                    }
                    // For priority 2, the first title is chosen at random from the pending actors
                    // and then kept on actorInfo.title, so later frames point at the same actor.
                    // Other priorities always target subtitle.
                    String targetTitle = actorInfo.sort == 2 ? actorInfo.title != null ? actorInfo.title : pendingNames.get((int) (pendingNames.size() * Math.random())) : actorInfo.subtitle;
                    actorInfo.title = targetTitle;
                    FloatConfig targetConfig = scene.findActorInfo(targetTitle);
                    int textWidthDp = (int) (textWidth / fitScale);
                    // tip of the bubble, above the actor
                    float anchorX = targetConfig.offsetX;
                    // The tip sits above the actor: maxRotation plus 24 scaled by scaleY, then 9
                    // more units. The box bottom is another 3 units plus padding above the tip.
                    float anchorY = targetConfig.offsetY - (targetConfig.maxRotation + 24.0f) * layoutRegistry.scaleY - 9.0f;
                    float tipLeft = anchorX - 2.0f;
                    float tipRight = anchorX + 2.0f;
                    float padding = 6;
                    float boxBottom = anchorY - 3.0f - padding;
                    float boxLeft = anchorX - (iconWidth + textWidthDp) / 2.0f - padding;
                    float textLeft = iconWidth + boxLeft;
                    float boxTop = boxBottom - totalHeight - padding - 3;
                    float boxHeight = boxBottom - boxTop;
                    // 18 units of trailing margin, plus 6 more when an icon takes space at the
                    // left.
                    float boxRight = textWidthDp + textLeft + 18 + (actorInfo.icon != null ? 6 : 0);
                    // The path runs from the tip to the left base point, around the box clockwise,
                    // and back to the tip. CornerPathEffect rounds every corner, the tip included.
                    statePath.moveTo(anchorX * fitScale, anchorY * fitScale);
                    statePath.lineTo(tipLeft * fitScale, boxBottom * fitScale);
                    statePath.lineTo(boxLeft * fitScale, boxBottom * fitScale);
                    statePath.lineTo(boxLeft * fitScale, boxTop * fitScale);
                    statePath.lineTo(boxRight * fitScale, boxTop * fitScale);
                    statePath.lineTo(boxRight * fitScale, boxBottom * fitScale);
                    statePath.lineTo(tipRight * fitScale, boxBottom * fitScale);
                    statePath.lineTo(anchorX * fitScale, anchorY * fitScale);
                    statePath.close();
                    adjustPaint.setAlpha((!scene.isDebugMode() && activeViews.containsKey(actorInfo.title)) ? 255 : 160);
                    outlinePaint.setAlpha((!scene.isDebugMode() && activeViews.containsKey(actorInfo.title)) ? 255 : 160);
                    referencePaint.setAlpha((!scene.isDebugMode() && activeViews.containsKey(actorInfo.title)) ? 255 : 160);
                    canvas.drawPath(statePath, adjustPaint);
                    canvas.drawPath(statePath, outlinePaint);
                    int textIndent;
                    if (actorInfo.icon != null) {
                        try {
                            Paint checkPaint = iconPaint;
                            checkPaint.setAntiAlias(true);
                            checkPaint.setDither(true);
                            checkPaint.setAlpha((!scene.isDebugMode() && activeViews.containsKey(actorInfo.title)) ? 255 : 160);
                            Drawable wrappedIcon;
                            // Before API 21, the icon is wrapped and mutated so that drawing it
                            // does not change state shared with other users of the same drawable.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                wrappedIcon = DrawableCompat.wrap(actorInfo.icon).mutate();
                            } else {
                                wrappedIcon = actorInfo.icon;
                            }
                            actorInfo.icon = wrappedIcon;
                            Bitmap bitmapIcon = Bitmap.createBitmap(wrappedIcon.getIntrinsicWidth(), actorInfo.icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas innerCanvas = new Canvas(bitmapIcon);
                            actorInfo.icon.setBounds(0, 0, innerCanvas.getWidth(), innerCanvas.getHeight());
                            actorInfo.icon.draw(innerCanvas);
                            int iconSize = (int) (21 * fitScale);
                            Bitmap scaledBitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, iconSize, iconSize, true);
                            // The icon is centred vertically only when the box is taller than 21
                            // units. Otherwise it is pinned to the top.
                            int iconTop = 21 < boxHeight ? (int) Math.ceil((boxHeight - 21.0f) / 2.0f) : 0;
                            canvas.drawBitmap(scaledBitmapIcon, (boxLeft + padding) * fitScale, (iconTop + boxTop) * fitScale, checkPaint);
                        } catch (Exception ignored) {

                        }
                        textIndent = 6;
                    } else {
                        textIndent = 0;
                    }
                    int textTop = 0;
                    for (int lineIndex = 0; lineIndex < summaryLines.length; lineIndex++) {
                        textTop += measuredHeights[lineIndex];
                    }
                    // When the text is shorter than the box, textTop is reset to half the spare
                    // height, which centres the block. The next loop then adds each line height to
                    // reach that line's baseline.
                    if (textTop < boxHeight) {
                        textTop = (int) Math.ceil((boxHeight - textTop) / 2.0f);
                    }
                    for (int lineIndex = 0; lineIndex < summaryLines.length; lineIndex++) {
                        textTop += measuredHeights[lineIndex];
                        canvas.drawText(summaryLines[lineIndex], (textLeft + textIndent + padding) * fitScale, (textTop + boxTop - padding) * fitScale, referencePaint);
                    }
                    if (!scene.isDebugMode() && activeViews.containsKey(actorInfo.title)) {
                        app.scene.node.FloatHostView actorView = scene.getActorView();
                        WindowManager.LayoutParams layoutParamsHidden = actorView.hiddenParams;
                        WindowManager.LayoutParams layoutParams = actorView.windowParams;
                        layoutParamsHidden.x = layoutParams.x;
                        layoutParamsHidden.y = layoutParams.y;
                        layoutParamsHidden.width = layoutParams.width;
                        layoutParamsHidden.height = layoutParams.height;
                        // The bubble window is fitted to the drawn box. The previous rectangle is
                        // saved in hiddenParams first, so a move is reported only when it changed.
                        layoutParams.x = (int) (boxLeft * uniformScale);
                        layoutParams.y = (int) (boxTop * uniformScale);
                        layoutParams.width = (int) Math.ceil((boxRight - boxLeft) * uniformScale);
                        actorView.windowParams.height = (int) Math.ceil(boxHeight * uniformScale);
                        try {
                            // Only priorities 0 to 3 show the bubble and report moves. Any other
                            // priority sizes the window but never shows it.
                            if (actorInfo.sort == 0 || actorInfo.sort == 1 || actorInfo.sort == 2 || actorInfo.sort == 3) {
                                if (scene.getActorView().getVisibility() != View.VISIBLE) {
                                    scene.onShown();
                                }
                                WindowManager.LayoutParams hiddenParams2 = actorView.hiddenParams;
                                WindowManager.LayoutParams currentParams = actorView.windowParams;
                                boolean changedAttrs = hiddenParams2.x != currentParams.x || hiddenParams2.y != currentParams.y || hiddenParams2.width != currentParams.width || hiddenParams2.height != currentParams.height;
                                if (changedAttrs) {
                                    scene.notifyAction(targetConfig.packageName);
                                }
                            }
                        } catch (Exception ignored) {

                        }
                    } else if (scene.getActorView().getVisibility() != View.GONE) {
                        scene.notifyVisibilityChanged(View.GONE);
                    }
                }
            } else {
                // The checked flag is cleared whenever there is no selected bubble. getActorData
                // may be null here, in which case there is no flag to clear.
                if (scene.getActorData() != null && scene.getActorData().isChecked) {
                    scene.getActorData().isChecked = false;
                }
                try {
                    if (scene.getActorView().getVisibility() != View.GONE) {
                        scene.onHidden();
                    }
                } catch (Exception ignored) {

                }
            }
        }
        // frameCounter is incremented and then reset to 0 whenever it is positive. It therefore
        // stays at 0 after every frame, and the frameCounter >= 0 check in the auto-hide branch
        // always passes.
        int frameTick = frameCounter + 1;
        frameCounter = frameTick;
        if (frameTick > 0) {
            frameCounter = 0;
        }
    }

    /**
     * Per-frame draw record for one frame object of an actor. The ids point into the object's
     * bitmap cache, and depth orders the draw queue.
     */
    private static class DrawItem {
        public String key = null;
        public Bitmap bitmap = null;
        public int groupId = -1;
        public int imageId = -1;
        public int sourceWidth = 0;
        public int sourceHeight = 0;
        public int cellWidth = 0;
        public int cellHeight = 0;
        public float scaleX = 1.0f;
        public float scaleY = 1.0f;
        public float posX = 0.0f;
        public float posY = 0.0f;
        public float depth = 0.0f;
        public float offsetX = 0.0f;
        public float offsetY = 0.0f;
    }
}
