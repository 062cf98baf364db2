package app.actor.scene;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.scene.geom.ActionTable;
import app.scene.geom.Vec3;
import app.scene.node.AnimInfo;
import app.scene.node.BoundsSet;
import app.scene.node.DockBounds;
import app.scene.node.FloatConfig;
import app.scene.node.GestureState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

class CommandRunner {
    /**
     * 3x3 矩阵
     */
    private static class Matrix3 {
        float m00 = 0f, m01 = 0f, m02 = 0f;
        float m10 = 0f, m11 = 0f, m12 = 0f;
        float m20 = 0f, m21 = 0f, m22 = 0f;
    }

    /**
     * 缓存数组的长度
     */
    private static final int LAYER_MAX_SIZE = 2;

    /**
     * 默认的移动阈值
     */
    private static final int HIDE_CLICK_MIN_TIME = 10;

    private static Matrix3 limits = new Matrix3();

    /**
     * 启动时间戳
     */
    private static long startTime = System.currentTimeMillis();

    private static Vec3 origin = new Vec3(0,0,0);

    private static Vec3 boxMin = new Vec3(0,0,0);

    private static Vec3 axisX = new Vec3(0,0,0);

    /**
     * 屏幕坐标的临时向量
     */
    private static Vec3 current = new Vec3(0,0,0);

    /**
     * 转换结果的临时向量
     */
    private static Vec3 originVector = new Vec3(0,0,0);

    /**
     * 排序用的临时容器
     */
    private static ArrayList<String> addedNames = new ArrayList<>();

    private static ArrayList<String> pendingKeys = new ArrayList<>();

    private static ArrayList<ArrayList<ActionTable.ActionRow>> action = new ArrayList<>();

    private static float[] slideFrames = new float[LAYER_MAX_SIZE];

    @SuppressWarnings("unchecked")
    private static ArrayList<String>[] anchorGroups = new ArrayList[LAYER_MAX_SIZE];

    /**
     * 更新手势状态
     */
    private static void dispatchEvents(ActorScene ss, 
                                      DockBounds fs, long time, float dt, 
                                      Vec3 inCoord, BoundsSet bb, 
                                      Vec3 inCoordInv, Vec3 worldCoord) {
        // 处理所有已到时间的输入事件
        while (ss.getInputEvents().size() > 0 && ss.getInputEvents().get(0).eventTime <= time) {
                    MotionEvent event = ss.getInputEvents().get(0).lastEvent;
                    String ownerName = ss.getInputEvents().get(0).ownerName;

                    // 丢弃已不存在的 Actor 的键
                    for (String key : ss.getInputEvents().get(0).pendingKeys) {
                        if (ss.containsActorInfo(key) 
                                && ss.getViewMap().containsKey(key)) {
                            continue;
                        }
                        // Removing from pendingKeys while the enhanced for loop walks that same
                        // list changes its size mid-iteration; with an ArrayList this can throw
                        // ConcurrentModificationException or skip the next key, so any change here
                        // must keep that in mind.
                        ss.getInputEvents().get(0).pendingKeys.remove(key);
                        ss.getInputEvents().get(0).pointerStates.remove(key);
                    }

                    // 按 zOrder 从高到低排序
                    final HashMap<String, AnimInfo> animMap = ss.getInputEvents().get(0).pointerStates;
                    ArrayList<String> layers = addedNames;
                    layers.clear();
                    layers.addAll(ss.getInputEvents().get(0).pendingKeys);
                    // A key with no entry in pointerStates compares as equal to every other key,
                    // so its place after sorting depends on the stable merge sort rather than on
                    // zOrder.
                    Collections.sort(layers, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            int compare = 0;
                            if (!animMap.containsKey(o1) || !animMap.containsKey(o2)) {
                                // 保持
                            } else {
                                AnimInfo info1 = animMap.get(o1);
                                AnimInfo info2 = animMap.get(o2);
                                compare = Float.compare(info1.zOrder, info2.zOrder);
                            }
                            return compare;
                        }
                    });
                    // After the ascending sort this reversal puts the highest zOrder first, so the
                    // hit test below selects the topmost actor under the pointer.
                    Collections.reverse(layers);

                    // 按下时选中命中区域最上层的 Actor
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The owner stays selected on ACTION_DOWN when no actor bounds contain the
                        // pointer; a hit replaces it with the topmost actor.
                        ss.setCurrentName(ownerName);
                        for (String key : layers) {
                            if (ss.containsActorInfo(key)
                                && ss.getViewMap().containsKey(key) 
                                && animMap.containsKey(key)) {
                                AnimInfo idc = animMap.get(key);
                                // The raw Y is shifted by getLayer() before testing, so the left,
                                // right, top and bottom bounds are compared in the same offset
                                // space as the Y values stored for moves.
                                if (idc.left <= event.getRawX()
                                && event.getRawX() <= idc.right
                                && idc.top <= (event.getRawY() + ss.getLayer())
                                && (event.getRawY() + ss.getLayer()) <= idc.bottom) {
                                    ss.setCurrentName(key);
                                    break;
                                }
                            }
                        }
                    }

                    // The head event is removed only after its keys are pruned, the layers sorted
                    // and the hit test done; all of those read get(0), so moving this earlier
                    // would make them read the next event.
                    ss.getInputEvents().remove(0);

                    if (ss.getCurrentName() != null 
                        && ss.containsActorInfo(ss.getCurrentName())) {
                        // n is the static startTime fixed when the class loads, not the current
                        // time, so lastHideTime and expireTime below are always built from that
                        // one value and expireTime stays 0 once lastHideTime has been set from n.
                        long n = startTime;
                        Vec3 n2 = originVector;
                        Vec3 n1 = current;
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
                        // The previous pivot offsets are saved before a move rewrites pivotX and
                        // pivotY, so the sign check at the end can compare the old displacement
                        // from the start with the new one.
                        config.shadowRadius = config.pivotX;
                        config.shadowOffset = config.pivotY;
                        
                        // 抬起
                        if (event.getAction() == MotionEvent.ACTION_UP) {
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
                            config.dockIndex = 0;
                            config.autoCollapse = true;
                            for (String id : ss.getActorInfos().keySet()) {
                                if (!config.packageName.equals(id)) {
                                    // On press, -1 is appended once to every other actor's byte
                                    // list, while the pressed actor gets -2 further down.
                                    appendUniqueByte(ss.findActorInfo(id).byteList, (byte) -1);
                                }
                            }
                            config.isRotated = true;
                            config.lastHideTime = n;

                            config.fadeStartAlpha = event.getRawX() / ss.getUniformScale();
                            config.fadeEndAlpha = (event.getRawY() + ss.getLayer()) / ss.getUniformScale();
    config.slideScale = config.fadeStartAlpha;
    config.rotation = config.fadeEndAlpha;
    // slideScale and rotation were just set equal to the fade start values, so pivotX and pivotY
    // are always reset to 0 on press.
    config.pivotX = config.slideScale - config.fadeStartAlpha;
    config.pivotY = config.rotation - config.fadeEndAlpha;
                        config.cornerRadius = config.slideScale;
                        config.borderWidth = config.rotation;

                        n1.x = config.slideScale;
                        n1.y = config.rotation;
                        n1.z = config.posZ;
                        // The screen point (slideScale, rotation, posZ) is mapped back into n2 and
                        // then shifted by the bounds centers, giving the press origin in edgeLeft,
                        // edgeRight and edgeTop.
                        ActorTransforms.applyInverseOffset(n2, n1, inCoordInv, fs.scaleX, fs.scaleY, worldCoord, inCoord);
                        config.edgeLeft = n2.x + bb.x.center;
                        config.edgeRight = n2.y + bb.y.center;
                        config.edgeTop = n2.z + bb.z.center;

                        config.viewX = config.edgeLeft;
                        config.viewY = config.edgeRight;
                        config.viewWidth = config.edgeTop;
                        // viewX, viewY and viewWidth have just been copied from the edge values,
                        // so all three drag offsets start at 0 on press.
                        config.dragOffsetX = config.viewX - config.edgeLeft;
                        config.dragOffsetY = config.viewY - config.edgeRight;
                        config.dragOffsetZ = config.viewWidth - config.edgeTop;
                        appendUniqueByte(config.byteList, (byte) -2);

                        } 
                        
                        // 移动
                        else if (event.getAction() == MotionEvent.ACTION_MOVE && config.autoCollapse) {
                            config.isRotated = true;
                            config.lastSlideScale = config.slideScale;
                            config.lastRotation = config.rotation;
                            config.slideScale = event.getRawX() / ss.getUniformScale();
                            config.rotation = (event.getRawY() + ss.getLayer()) / ss.getUniformScale();
                            config.slideScaleDelta = config.lastSlideScale - config.slideScale;
                            config.rotationDelta = config.lastRotation - config.rotation;
                            config.pivotX = config.slideScale - config.fadeStartAlpha;
                            config.pivotY = config.rotation - config.fadeEndAlpha;
                            config.prevViewX = config.viewX;
                            config.prevViewY = config.viewY;
                            config.prevViewWidth = config.viewWidth;

                            n1.x = config.slideScale;
                            n1.y = config.rotation;
                            n1.z = config.posZ;
                            ActorTransforms.applyInverseOffset(n2, n1, inCoordInv, fs.scaleX, fs.scaleY, worldCoord, inCoord);

                            config.viewX = n2.x + bb.x.center;
                            config.viewY = n2.y + bb.y.center;
                            config.viewWidth = n2.z + bb.z.center;
                            config.moveX = config.viewX - config.prevViewX;
                            config.moveY = config.viewY - config.prevViewY;
                                config.moveDistance = config.viewWidth - config.prevViewWidth;
                    config.dragOffsetX = config.viewX - config.edgeLeft;
                    config.dragOffsetY = config.viewY - config.edgeRight;
                            config.dragOffsetZ = config.viewWidth - config.edgeTop;

                            // 按移动方向记录方向值
                            boolean directionAdded = false;
                            // Each axis is measured from the current segment start (cornerRadius,
                            // borderWidth) against minWidthLimit. Both axes past it give a
                            // diagonal code 2, 4, 6 or 8, one axis gives 1, 3, 5 or 7, and neither
                            // adds nothing. With a threshold of 10, a move of +12 in X and -3 in Y
                            // adds 1.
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
                                config.dockIndex++;
                            }
                        }

                        // This runs for every event of a known selected actor, so collapseDelay is
                        // reset to 10000 ms on up, down and move alike.
                        config.collapseDelay = 10000L;
                        if (config.autoCollapse) {
                            config.expireTime = n - config.lastHideTime;
                        }
                        // The event was consumed for the selected actor, so the loop goes on to
                        // the next due event and skips clearing the selection.
                        continue;
                    } 
                    // The selection is cleared when no name is set or its actor no longer has an
                    // info entry.
                    ss.setCurrentName(null);
                }
    }
}
