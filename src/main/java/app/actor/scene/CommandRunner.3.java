package app.actor.scene;

import app.scene.geom.ActionTable.ActionRow;
import app.scene.geom.ObjectDefinition;
import app.scene.geom.Vec3;
import app.scene.node.ActionHook;
import app.scene.node.BoundsSet;
import app.scene.node.DockBounds;
import app.scene.node.FloatConfig;
import app.scene.node.FloatRect;
import app.scene.node.MountEntry;
import app.scene.node.TagItem;
import app.scene.resolve.AttributeKeys;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 场景命令执行器：把场景对象挂着的指令行（移动、缩放、声音、加入分组……）
 * 翻译成对象状态改变。
 */
class CommandRunner {
    private static Matrix3 limits = new Matrix3();

    private static long startTime = System.currentTimeMillis();

    // 以下是命令执行期复用的临时对象，避免每条命令都新建
    private static Vec3 origin = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 originVecB = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 boxMin = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 axisX = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 current = new Vec3(0.0f, 0.0f, 0.0f);
    private static Vec3 originVector = new Vec3(0.0f, 0.0f, 0.0f);
    private static FloatRect clipRect = new FloatRect(0.0f, 0.0f, 0.0f, 0.0f);
    private static ArrayList<String> addedNames = new ArrayList<>();
    private static ArrayList<String> pendingKeysB = new ArrayList<>();
    private static ArrayList<String> candidateIds = new ArrayList<>();
    private static ArrayList<ArrayList<ActionRow>> actionGroups = new ArrayList<>();
    private static float[] floatBuffer = new float[2];
    private static String[] operandStrings = new String[2];
    private static ArrayList<String>[] anchorGroups = new ArrayList[2];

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
     * Applies one command row to the object `mono`. The row key is looked up in `aK` to get the
     * command name, and its arguments are read from `row.texts` by key index. Unknown commands do
     * nothing. Before the switch, the view edges and the object's distance to each edge are worked
     * out, because several commands (`pos`, `target.pos`) choose the nearer edge.
     */
    private static void applyCommand(FloatConfig mono, ObjectDefinition def, ActionRow row, ActorScene as, AttributeKeys aK,
            DockBounds dp, BoundsSet bounds, Vec3 modelBox, Vec3 matP, Vec3 matV) {
        Vec3 start = origin;
        Vec3 end = originVecB;
        Vec3 boxBase = boxMin;
        Vec3 axis = axisX;
        start.x = 0.0f;
        start.y = 0.0f;
        end.x = matP.x;
        end.y = matP.y;
        start.z = mono.z;
        end.z = start.z;
        // Two points at the object's depth are mapped back into scene space: the origin and the
        // (matP.x, matP.y) corner. Their x difference, `seg`, is the width of the view at that
        // depth. For example, mapped x values of -40 and 60 give seg = 100.
        ActorTransforms.applyInverseOffset(boxBase, start, modelBox, dp.viewWidth, dp.viewHeight, matP, matV);
        ActorTransforms.applyInverseOffset(axis, end, modelBox, dp.viewWidth, dp.viewHeight, matP, matV);
        float seg = axis.x - boxBase.x;
        // 视野在 x 方向的左右边界
        float viewLeft = bounds.xSpan.mid - seg / 2.0f;
        float viewRight = bounds.xSpan.mid + seg / 2.0f;

        // 按朝向决定对象在 x / z 方向两侧的伸出量
        String side = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
        float extentMinX;
        float extentMaxX;
        float extentMinZ;
        float extentMaxZ;
        int facing;
        // The side name decides which sizes extend toward min and max. "src.right" and any other
        // value keep the front on +x (facing 1). "src.left" swaps front/back and left/right and
        // sets facing to -1, so offsets along x are mirrored.
        if (!side.equals("src.right")) {
            if (!side.equals("src.left")) {
                extentMinZ = mono.leftSize;
                extentMaxZ = mono.rightSize;
                extentMinX = mono.backSize;
                extentMaxX = mono.frontSize;
                facing = 1;
            } else {
                extentMinX = mono.frontSize;
                extentMaxX = mono.backSize;
                extentMinZ = mono.rightSize;
                extentMaxZ = mono.leftSize;
                facing = -1;
            }
        } else {
            extentMinX = mono.backSize;
            extentMaxX = mono.frontSize;
            extentMinZ = mono.leftSize;
            extentMaxZ = mono.rightSize;
            facing = 1;
        }
        // These are the gaps between the object's outer edges and each view edge. The `*.near`
        // modes compare them to pick the closer edge. For example, with x = 160, extentMinX = 5
        // and viewLeft = 150, distLeft = 5.
        float distLeft = Math.abs(mono.x - extentMinX - viewLeft);
        float distRight = Math.abs(viewRight - (mono.x + extentMaxX));
        float distBottom = Math.abs(mono.y - mono.bottomSize - bounds.ySpan.min);
        float distTop = Math.abs(bounds.ySpan.max - (mono.topSize + mono.y));
        float distNear = Math.abs(mono.z - extentMinZ - bounds.zSpan.min);
        float distFar = Math.abs(bounds.zSpan.max - (mono.z + extentMaxZ));
        float viewBottom = bounds.ySpan.min;
        float viewTop = bounds.ySpan.max;
        float viewNear = bounds.zSpan.min;
        float viewFar = bounds.zSpan.max;

        String command = aK.keyAt(row.key);
        switch (command) {
            case "limit.view.x": {
                String value = row.texts.get(aK.indexOfKey("val"));
                // Only "0" and "1" change the flag. Any other value leaves it as it was. The other
                // on/off commands below follow the same rule.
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
                if (row.texts.containsKey(aK.indexOfKey("id"))) {
                    // A missing hook or an id that is not a number is ignored here, so a bad
                    // `effect.remove` row never stops the rest of the command list.
                    try {
                        as.removeActionHook(mono.packageName, Integer.parseInt(row.texts.get(aK.indexOfKey("id"))));
                    } catch (Exception e) {
                        // 出错时忽略
                    }
                }
                break;
            case "limit.view":
                // `val` sets all three flags first. `x`, `y` and `z` are read afterwards, so each
                // of them overrides `val` for its own flag within the same row.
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
                // `src` must be present and numeric. Otherwise the parse throws.
                mono.actionIndex = Integer.parseInt(row.texts.get(aK.indexOfKey("src")));
                break;
            case "join.out":
                // `join.out` undoes a `join`. It removes the dock from the object's own entry for
                // that host, and removes the object from the host's dock list. A list that becomes
                // empty has its key removed, so an empty list never stays in either map. The dock
                // defaults to "common", just as in `join`.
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
                        // The host's dock list is only touched when the host's definition declares
                        // that dock.
                        if (as.getActorLoader().getDefinition(host.iconPath).docks.containsKey(dock)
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
                // `val` must be present, because the row is read without a `containsKey` check.
                if (row.texts.get(aK.indexOfKey("val")).equals("1")) {
                    as.putActorDef(mono.appName, mono.packageName);
                }
                break;
            case "direct":
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    mono.edgeMode = Short.parseShort(row.texts.get(aK.indexOfKey("x")));
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    mono.layoutType = Short.parseShort(row.texts.get(aK.indexOfKey("y")));
                }
                break;
            case "effect": {
                int effectSource;
                // An explicit `src` wins. Otherwise `src.0`, `src.1` and so on are collected up to
                // `src.9`, stopping at the first missing index. The row must therefore carry `src`
                // or at least `src.0`, or the random pick has an empty list to index into.
                if (row.texts.containsKey(aK.indexOfKey("src"))) {
                    effectSource = Integer.parseInt(row.texts.get(aK.indexOfKey("src")));
                } else {
                    // 没有 src 时从 src.0 ~ src.9 中随机挑一个
                    ArrayList<String> sources = pendingKeysB;
                    sources.clear();
                    for (int i = 0; i < Integer.parseInt("10") && row.texts.containsKey(aK.indexOfKey("src." + i)); i++) {
                        sources.add(row.texts.get(aK.indexOfKey("src." + i)));
                    }
                    // `Math.random()` is below 1, so the index is always in [0, size). With 3
                    // candidates it is 0, 1 or 2.
                    effectSource = Integer.parseInt(sources.get((int) (Math.random() * sources.size())));
                }
                // `id` is required and must be numeric. The hook is owned by this object's package
                // name.
                ActionHook callback = new ActionHook(Integer.parseInt(row.texts.get(aK.indexOfKey("id"))), effectSource);
                callback.ownerName = mono.packageName;
                if (row.texts.containsKey(aK.indexOfKey("common"))) {
                    callback.common = row.texts.get(aK.indexOfKey("common")).equals("1");
                }
                if (row.texts.containsKey(aK.indexOfKey("base.x"))) {
                    String baseSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                    if (!baseSide.equals("src.right")) {
                        if (baseSide.equals("src.left")) {
                            float near = mono.frontSize;
                            float far = mono.backSize;
                        }
                    } else {
                        float near = mono.backSize;
                        float far = mono.frontSize;
                    }
                    String baseX = row.texts.get(aK.indexOfKey("base.x"));
                    // "back" and "front" take the object's own size on that side. Any other text
                    // is parsed as a number.
                    callback.baseX = !baseX.equals("back")
                            ? !baseX.equals("front") ? Float.parseFloat(row.texts.get(aK.indexOfKey("base.x")))
                            : mono.frontSize : mono.backSize;
                }
                if (row.texts.containsKey(aK.indexOfKey("base.y"))) {
                    String baseY = row.texts.get(aK.indexOfKey("base.y"));
                    callback.baseY = !baseY.equals("bottom")
                            ? !baseY.equals("top") ? Float.parseFloat(row.texts.get(aK.indexOfKey("base.y")))
                            : mono.topSize : mono.bottomSize;
                }
                if (row.texts.containsKey(aK.indexOfKey("base.z"))) {
                    String baseSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                    if (!baseSide.equals("src.right")) {
                        if (baseSide.equals("src.left")) {
                            float near = mono.rightSize;
                            float far = mono.leftSize;
                        }
                    } else {
                        float near = mono.leftSize;
                        float far = mono.rightSize;
                    }
                    String baseZ = row.texts.get(aK.indexOfKey("base.z"));
                    if (!baseZ.equals("left")) {
                        if (!baseZ.equals("right")) {
                            Float.parseFloat(row.texts.get(aK.indexOfKey("base.z")));
                        } else {
                            float edge = mono.rightSize;
                        }
                    } else {
                        float edge = mono.leftSize;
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
                    callback.endTime = Integer.parseInt(row.texts.get(aK.indexOfKey("time.end")));
                }
                if (row.texts.containsKey(aK.indexOfKey("fix"))) {
                    callback.fixed = row.texts.get(aK.indexOfKey("fix")).equals("1");
                }
                if (row.texts.containsKey(aK.indexOfKey("loop"))) {
                    callback.loop = row.texts.get(aK.indexOfKey("loop")).equals("1");
                }
                if (row.texts.containsKey(aK.indexOfKey("fix.direct"))) {
                    callback.fixDirection = row.texts.get(aK.indexOfKey("fix.direct")).equals("1");
                }
                // Scale settings are stored per key time, which defaults to 1. `scale.time`,
                // `scale.0.time` and `scale.1.time` switch which entry the keys that follow write
                // into. The blocks must therefore stay in this order: time, then timeint, then the
                // values.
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
                    // Step = (end − start) / interval. Here end and start are both set to `scale`,
                    // so the step is 0 until a `*.start` key below changes the start. For example,
                    // scale 2, scale.start 1 and interval 10 give a step of 0.1 per tick. The step
                    // uses whatever interval the entry has when this line runs, so the timeint
                    // must come first.
                    callback.scaleAt(timeFlag).widthStep = (callback.scaleAt(timeFlag).width - callback.scaleAt(timeFlag).startWidth) / callback.scaleAt(timeFlag).interval;
                    callback.scaleAt(timeFlag).heightStep = (callback.scaleAt(timeFlag).height - callback.scaleAt(timeFlag).startHeight) / callback.scaleAt(timeFlag).interval;
                }
                // `scale.start` is read after `scale` so that it overrides the start value just
                // set and gives a non-zero step.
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
                // `scale.0.*` repeats the same fields for a second key time. If `scale.0.time` is
                // absent, these keys write into the entry last selected.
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
                // `scale.1.*` does the same for a third key time.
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
                    callback.velocityX = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.x")));
                }
                if (row.texts.containsKey(aK.indexOfKey("vel.y"))) {
                    callback.velocityY = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.y")));
                }
                if (row.texts.containsKey(aK.indexOfKey("vel.z"))) {
                    callback.velocityZ = Float.parseFloat(row.texts.get(aK.indexOfKey("vel.z")));
                }
                // A velocity range only takes effect when both min and max are given. A lone min
                // or max is read but changes nothing.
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
                    callback.velocityX = (float) ((double) (maxVelX - minVelX + 1.0f) * Math.random()) + minVelX;
                }
                if (hasMinVelY && hasMaxVelY) {
                    callback.velocityY = (float) (Math.random() * (double) (maxVelY - minVelY + 1.0f)) + minVelY;
                }
                if (hasMinVelZ && hasMaxVelZ) {
                    callback.velocityZ = (float) (Math.random() * (double) (maxVelZ - minVelZ + 1.0f)) + minVelZ;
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
                // The hook is registered both on the object and in the scene-wide list, so both
                // lists hold the same instance.
                mono.callbacks.add(callback);
                as.getActionHooks().add(callback);
                break;
            }
            case "resist": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.resist = true;
                    }
                } else {
                    mono.resist = false;
                }
                break;
            }
            case "command.allow": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.commandAllowed = true;
                    }
                } else {
                    mono.commandAllowed = false;
                }
                break;
            }
            case "target":
                if (row.texts.containsKey(aK.indexOfKey("src"))) {
                    String value = row.texts.get(aK.indexOfKey("src"));
                    // "_null" is stored whenever the named object does not exist in the scene.
                    // Other commands then see it as having no target, because `containsActorInfo`
                    // fails for it.
                    mono.defaultKey = !value.equals("_null") && as.containsActorInfo(row.texts.get(aK.indexOfKey("src")))
                            ? row.texts.get(aK.indexOfKey("src")) : "_null";
                }
                break;
            case "physics":
                if (row.texts.containsKey(aK.indexOfKey("val"))) {
                    mono.physicsMode = Short.parseShort(row.texts.get(aK.indexOfKey("val")));
                }
                break;
            case "posmanu":
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    // The previous flag is saved before it is changed, even if the new value is
                    // neither "0" nor "1".
                    mono.lastManualX = mono.manualX;
                    String value = row.texts.get(aK.indexOfKey("x"));
                    if (!value.equals("0")) {
                        if (value.equals("1")) {
                            mono.manualX = true;
                        }
                    } else {
                        mono.manualX = false;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    mono.lastManualY = mono.manualY;
                    String value = row.texts.get(aK.indexOfKey("y"));
                    if (!value.equals("0")) {
                        if (value.equals("1")) {
                            mono.manualY = true;
                        }
                    } else {
                        mono.manualY = false;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("z"))) {
                    mono.lastManualZ = mono.manualZ;
                    String value = row.texts.get(aK.indexOfKey("z"));
                    if (!value.equals("0")) {
                        if (value.equals("1")) {
                            mono.manualZ = true;
                        }
                    } else {
                        mono.manualZ = false;
                    }
                }
                break;
            case "feedback": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.feedback = true;
                    }
                } else {
                    mono.feedback = false;
                }
                break;
            }
            case "pos":
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    String xMode = row.texts.get(aK.indexOfKey("x"));
                    switch (xMode) {
                        case "target.x": {
                            // A target that does not exist leaves the coordinate unchanged.
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.x = as.findActorInfo(mono.defaultKey).x;
                            }
                            break;
                        }
                        case "target.dock.near.x": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestX = mono.x;
                                if (as.getActorLoader().hasDefinition(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getDefinition(host.iconPath);
                                    // -1 marks that no dock has been seen yet, because real
                                    // distances are never negative. The "common" dock is skipped
                                    // here, but `target.pos` below includes it.
                                    float bestDistance = -1.0f;
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (!dock.equals("common") && hostDef.docks.containsKey(dock)) {
                                            float dockX = host.x + hostDef.docks.get(dock).offsetX;
                                            float distance = Math.abs(mono.x - dockX);
                                            // On a tie the first dock in map iteration order is
                                            // kept.
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestX = dockX;
                                            }
                                        }
                                    }
                                }
                                mono.x = nearestX;
                            }
                            break;
                        }
                        case "view.x.near":
                            // On an equal gap the right edge wins.
                            mono.x = distRight <= distLeft ? viewRight : viewLeft;
                            break;
                        default:
                            // Any mode not listed is parsed as a number. An unknown word makes the
                            // parse throw.
                            mono.x = Float.parseFloat(row.texts.get(aK.indexOfKey("x")));
                            break;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.x"))) {
                    // The offset is multiplied by `facing`, so a positive offset moves the object
                    // forward on either side.
                    mono.x += Float.parseFloat(row.texts.get(aK.indexOfKey("offset.x"))) * facing;
                }
                if (row.texts.containsKey(aK.indexOfKey("x.front"))) {
                    String frontMode = row.texts.get(aK.indexOfKey("x.front"));
                    // Any `x.front` value other than "view.x.near" re-parses `x` as a number. That
                    // `x` must then be numeric.
                    if (!frontMode.equals("view.x.near")) {
                        mono.x = Float.parseFloat(row.texts.get(aK.indexOfKey("x")));
                    } else {
                        // 让对象正面贴住较近的视野边界
                        float nearEdge = Math.abs(mono.x - viewLeft) <= Math.abs(mono.x - viewRight) ? viewLeft : viewRight;
                        String frontSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                        if (!frontSide.equals("src.right")) {
                            if (frontSide.equals("src.left")) {
                                mono.x = nearEdge + extentMaxX;
                            }
                        } else {
                            mono.x = nearEdge - extentMaxX;
                        }
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    String yMode = row.texts.get(aK.indexOfKey("y"));
                    switch (yMode) {
                        case "target.y": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.y = as.findActorInfo(mono.defaultKey).y;
                            }
                            break;
                        }
                        case "target.dock.near.y": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestY = mono.y;
                                if (as.getActorLoader().hasDefinition(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getDefinition(host.iconPath);
                                    float bestDistance = -1.0f;
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (!dock.equals("common") && hostDef.docks.containsKey(dock)) {
                                            float dockY = host.y + hostDef.docks.get(dock).offsetY;
                                            float distance = Math.abs(mono.y - dockY);
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestY = dockY;
                                            }
                                        }
                                    }
                                }
                                mono.y = nearestY;
                            }
                            break;
                        }
                        case "view.y.near":
                            mono.y = distTop <= distBottom ? viewTop : viewBottom;
                            break;
                        case "mnt.top":
                            // 站到第一个仍存在的坐骑的顶部
                            if (!mono.mountPoints.isEmpty()) {
                                MountEntry mount = null;
                                for (MountEntry entry : mono.mounts) {
                                    if (as.containsActorInfo(entry.name) && mono.mountPoints.containsKey(entry.name)) {
                                        mount = entry;
                                        break;
                                    }
                                }
                                if (mount != null) {
                                    for (Integer point : mono.mountPoints.get(mount.name)) {
                                        int pointIndex = point;
                                        try {
                                            // -1 means the top of the mount object itself. Other
                                            // values index the mount's hit boxes. The object's
                                            // bottom size is added so its base rests on that
                                            // height.
                                            if (pointIndex == -1) {
                                                mono.y = as.findActorInfo(mount.name).y + as.findActorInfo(mount.name).topSize + mono.bottomSize;
                                                break;
                                            }
                                            mono.y = as.findActorInfo(mount.name).hitBoxes.get(pointIndex).top + mono.bottomSize;
                                            break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            mono.y = Float.parseFloat(row.texts.get(aK.indexOfKey("y")));
                            break;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.y"))) {
                    mono.y += Float.parseFloat(row.texts.get(aK.indexOfKey("offset.y")));
                }
                if (row.texts.containsKey(aK.indexOfKey("z"))) {
                    String zMode = row.texts.get(aK.indexOfKey("z"));
                    switch (zMode) {
                        case "target.z": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.z = as.findActorInfo(mono.defaultKey).z;
                            }
                            break;
                        }
                        case "target.dock.near.z": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestZ = mono.z;
                                if (as.getActorLoader().hasDefinition(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getDefinition(host.iconPath);
                                    float bestDistance = -1.0f;
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (!dock.equals("common") && hostDef.docks.containsKey(dock)) {
                                            float dockZ = host.z + hostDef.docks.get(dock).offsetZ;
                                            float distance = Math.abs(mono.z - dockZ);
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestZ = dockZ;
                                            }
                                        }
                                    }
                                }
                                mono.z = nearestZ;
                            }
                            break;
                        }
                        case "view.z.near":
                            mono.z = distFar <= distNear ? viewFar : viewNear;
                            break;
                        default:
                            mono.z = Float.parseFloat(row.texts.get(aK.indexOfKey("z")));
                            break;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.z"))) {
                    mono.z += Float.parseFloat(row.texts.get(aK.indexOfKey("offset.z")));
                }
                break;
            case "vel": {
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    String value = row.texts.get(aK.indexOfKey("x"));
                    // "random" uses the object's stored random value instead of a number.
                    mono.velocityX = !value.equals("random") ? Float.parseFloat(row.texts.get(aK.indexOfKey("x")))
                            : mono.randomValue;
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    String value = row.texts.get(aK.indexOfKey("y"));
                    mono.velocityY = !value.equals("random") ? Float.parseFloat(row.texts.get(aK.indexOfKey("y")))
                            : mono.randomValue;
                }
                if (row.texts.containsKey(aK.indexOfKey("z"))) {
                    String value = row.texts.get(aK.indexOfKey("z"));
                    mono.velocityZ = !value.equals("random") ? Float.parseFloat(row.texts.get(aK.indexOfKey("z")))
                            : mono.randomValue;
                }
                if (row.texts.containsKey(aK.indexOfKey("x.min"))) {
                    String value = row.texts.get(aK.indexOfKey("x.min"));
                    if (!value.equals("random")) {
                        mono.minVelocityX = Float.parseFloat(row.texts.get(aK.indexOfKey("x.min")));
                    } else {
                        mono.minVelocityX = mono.randomValue;
                    }
                    // These flags record that one end of a range has been given. They stay set
                    // across calls until both ends of the same axis are present, so min and max
                    // may arrive in separate rows. See the end of this method.
                    mono.isShown = true;
                }
                if (row.texts.containsKey(aK.indexOfKey("x.max"))) {
                    String value = row.texts.get(aK.indexOfKey("x.max"));
                    if (!value.equals("random")) {
                        mono.maxVelocityX = Float.parseFloat(row.texts.get(aK.indexOfKey("x.max")));
                    } else {
                        mono.maxVelocityX = mono.randomValue;
                    }
                    mono.isAnimating = true;
                }
                if (row.texts.containsKey(aK.indexOfKey("y.min"))) {
                    String value = row.texts.get(aK.indexOfKey("y.min"));
                    if (!value.equals("random")) {
                        mono.minVelocityY = Float.parseFloat(row.texts.get(aK.indexOfKey("y.min")));
                    } else {
                        mono.minVelocityY = mono.randomValue;
                    }
                    mono.isLocked = true;
                }
                if (row.texts.containsKey(aK.indexOfKey("y.max"))) {
                    String value = row.texts.get(aK.indexOfKey("y.max"));
                    if (!value.equals("random")) {
                        mono.maxVelocityY = Float.parseFloat(row.texts.get(aK.indexOfKey("y.max")));
                    } else {
                        mono.maxVelocityY = mono.randomValue;
                    }
                    mono.isTouchable = true;
                }
                if (row.texts.containsKey(aK.indexOfKey("z.min"))) {
                    String value = row.texts.get(aK.indexOfKey("z.min"));
                    if (!value.equals("random")) {
                        mono.minVelocityZ = Float.parseFloat(row.texts.get(aK.indexOfKey("z.min")));
                    } else {
                        mono.minVelocityZ = mono.randomValue;
                    }
                    mono.isFocusable = true;
                }
                if (row.texts.containsKey(aK.indexOfKey("z.max"))) {
                    String value = row.texts.get(aK.indexOfKey("z.max"));
                    if (!value.equals("random")) {
                        mono.maxVelocityZ = Float.parseFloat(row.texts.get(aK.indexOfKey("z.max")));
                    } else {
                        mono.maxVelocityZ = mono.randomValue;
                    }
                    mono.isExpanded = true;
                }
                // If both are present, `front` wins over `back` (and likewise right over left,
                // bottom over top). The second key of each pair is stored negated.
                if (row.texts.containsKey(aK.indexOfKey("front"))) {
                    mono.frontVelocity = Float.parseFloat(row.texts.get(aK.indexOfKey("front")));
                } else if (row.texts.containsKey(aK.indexOfKey("back"))) {
                    mono.frontVelocity = -Float.parseFloat(row.texts.get(aK.indexOfKey("back")));
                }
                if (row.texts.containsKey(aK.indexOfKey("right"))) {
                    mono.sideVelocity = Float.parseFloat(row.texts.get(aK.indexOfKey("right")));
                } else if (row.texts.containsKey(aK.indexOfKey("left"))) {
                    mono.sideVelocity = -Float.parseFloat(row.texts.get(aK.indexOfKey("left")));
                }
                if (row.texts.containsKey(aK.indexOfKey("bottom"))) {
                    mono.verticalVelocity = Float.parseFloat(row.texts.get(aK.indexOfKey("bottom")));
                } else if (row.texts.containsKey(aK.indexOfKey("top"))) {
                    mono.verticalVelocity = -Float.parseFloat(row.texts.get(aK.indexOfKey("top")));
                }
                break;
            }
            case "anim": {
                HashMap<Short, String> texts = row.texts;
                playAnimation(mono, def,
                        Integer.parseInt(texts.get(texts.containsKey(aK.indexOfKey("src"))
                                ? aK.indexOfKey("src") : ActorTransforms.pickSide(mono.edgeMode, aK))));
                break;
            }
            case "ctrl": {
                String value = row.texts.get(aK.indexOfKey("val"));
                if (!value.equals("0")) {
                    if (value.equals("1")) {
                        mono.controllable = true;
                    }
                } else {
                    mono.controllable = false;
                }
                break;
            }
            case "join":
                if (row.texts.containsKey(aK.indexOfKey("src"))) {
                    // `src` has the form "host" or "host,dock". The dock defaults to "common".
                    String[] packageS = row.texts.get(aK.indexOfKey("src")).split(",");
                    if (as.containsActorInfo(packageS[0])) {
                        FloatConfig v4 = as.findActorInfo(packageS[0]);
                        ObjectDefinition v6 = as.getActorLoader().getDefinition(v4.iconPath);
                        int joined = 0;
                        // The join limit counts members across all of the host's docks together.
                        for (String key : v4.stringListMap.keySet()) {
                            joined += v4.stringListMap.get(key).size();
                        }
                        // When the host is already full, any existing link from this object to the
                        // host is dropped.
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
                                // A dock limit below 0 means no limit. Duplicate entries are never
                                // added.
                                if (!v4.stringListMap.get(src).contains(mono.packageName)
                                        && (v4.stringListMap.get(src).size() < v6.docks.get(src).limit || v6.docks.get(src).limit < 0)) {
                                    v4.stringListMap.get(src).add(mono.packageName);
                                }
                            }
                            // The object only records the link if it actually ended up in the
                            // host's list. The two maps therefore stay consistent.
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
                String moveType = row.texts.get(aK.indexOfKey("type"));
                switch (moveType) {
                    case "run":
                        if (row.texts.get(aK.indexOfKey("target")).equals("target.run")) {
                            mono.moveTarget = "target.run";
                        }
                        break;
                    case "jump": {
                        jumpX: {
                            String xMode = row.texts.get(aK.indexOfKey("x"));
                            float velocityX;
                            if (!xMode.equals("target.obj.x")) {
                                if (!xMode.equals("target.obj.x.near")) {
                                    break jumpX;
                                }
                                String target = mono.defaultKey;
                                // `hitBoxes.get(mono.id)` is only guarded by `size > 0`. `mono.id`
                                // must already be a valid index, which `target.obj` sets.
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).hitBoxes.size() <= 0) {
                                    break jumpX;
                                }
                                // The nearer of the target box's two x edges is used.
                                float dx = (Math.abs(as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).minX - mono.x)
                                        <= Math.abs(as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).maxX - mono.x)
                                        ? as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).minX
                                        : as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).maxX)
                                        - mono.x;
                                String moveSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                                if (moveSide.equals("src.right")) {
                                    // The near-edge mode divides by a further 3. The exact mode
                                    // does not. On the right side the value is stored here and the
                                    // block is left directly.
                                    mono.velocityX = dx / Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                                    break jumpX;
                                }
                                if (!moveSide.equals("src.left")) {
                                    break jumpX;
                                }
                                // Facing left, dx is negated so the velocity points along the
                                // facing axis.
                                velocityX = -dx / Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                            } else {
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).hitBoxes.size() <= 0) {
                                    break jumpX;
                                }
                                String moveSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                                float dx;
                                if (!moveSide.equals("src.right")) {
                                    if (!moveSide.equals("src.left")) {
                                        break jumpX;
                                    }
                                    dx = -(as.findActorInfo(mono.defaultKey).x + as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).offsetX - mono.x);
                                } else {
                                    dx = as.findActorInfo(mono.defaultKey).x + as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).offsetX - mono.x;
                                }
                                velocityX = dx / Long.parseLong(row.texts.get(aK.indexOfKey("time")));
                            }
                            mono.velocityX = velocityX;
                        }
                        jumpY: {
                            String yMode = row.texts.get(aK.indexOfKey("y"));
                            float targetY;
                            if (!yMode.equals("target.obj.y")) {
                                if (!yMode.equals("target.obj.top")) {
                                    break jumpY;
                                }
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).hitBoxes.size() <= 0) {
                                    break jumpY;
                                }
                                targetY = as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).top;
                            } else {
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).hitBoxes.size() <= 0) {
                                    break jumpY;
                                }
                                targetY = as.findActorInfo(mono.defaultKey).y + as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).offsetY;
                            }
                            // 跳跃要额外抵消重力
                            mono.velocityY = (targetY - mono.y)
                                    / Long.parseLong(row.texts.get(aK.indexOfKey("time")))
                                    + mono.gravity
                                    * Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                        }
                        String zMode = row.texts.get(aK.indexOfKey("z"));
                        if (!zMode.equals("target.obj.z")) {
                            if (zMode.equals("target.obj.z.near")) {
                                String target = mono.defaultKey;
                                if (target != null && as.containsActorInfo(target) && as.findActorInfo(mono.defaultKey).hitBoxes.size() > 0) {
                                    // The hit-box z edges are integers, so the nearer one is held
                                    // in an int before the float division.
                                    int nearZ = Math.abs(as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).minZ - mono.z)
                                            <= Math.abs(as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).maxZ - mono.z)
                                            ? as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).minZ
                                            : as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).maxZ;
                                    mono.velocityZ = (nearZ - mono.z) / Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                                }
                            }
                        } else {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target) && as.findActorInfo(mono.defaultKey).hitBoxes.size() > 0) {
                                mono.velocityZ = (as.findActorInfo(mono.defaultKey).z + as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).offsetZ - mono.z)
                                        / Long.parseLong(row.texts.get(aK.indexOfKey("time")));
                            }
                        }
                        break;
                    }
                    case "line": {
                        lineX: {
                            String xMode = row.texts.get(aK.indexOfKey("x"));
                            float velocityX;
                            if (!xMode.equals("target.obj.x")) {
                                if (!xMode.equals("target.obj.x.near")) {
                                    break lineX;
                                }
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).hitBoxes.size() <= 0) {
                                    break lineX;
                                }
                                float dx = (Math.abs(as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).minX - mono.x)
                                        <= Math.abs(as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).maxX - mono.x)
                                        ? as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).minX
                                        : as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).maxX)
                                        - mono.x;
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
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).hitBoxes.size() <= 0) {
                                    break lineX;
                                }
                                String moveSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                                float dx;
                                if (!moveSide.equals("src.right")) {
                                    if (!moveSide.equals("src.left")) {
                                        break lineX;
                                    }
                                    dx = -(as.findActorInfo(mono.defaultKey).x + as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).offsetX - mono.x);
                                } else {
                                    dx = as.findActorInfo(mono.defaultKey).x + as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).offsetX - mono.x;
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
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).hitBoxes.size() <= 0) {
                                    break lineY;
                                }
                                targetY = as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).top;
                            } else {
                                String target = mono.defaultKey;
                                if (target == null || !as.containsActorInfo(target) || as.findActorInfo(mono.defaultKey).hitBoxes.size() <= 0) {
                                    break lineY;
                                }
                                targetY = as.findActorInfo(mono.defaultKey).y + as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).offsetY;
                            }
                            // Unlike `jump`, `line` adds no gravity term.
                            mono.velocityY = (targetY - mono.y)
                                    / Long.parseLong(row.texts.get(aK.indexOfKey("time")));
                        }
                        String zMode = row.texts.get(aK.indexOfKey("z"));
                        if (!zMode.equals("target.obj.z")) {
                            if (zMode.equals("target.obj.z.near")) {
                                String target = mono.defaultKey;
                                if (target != null && as.containsActorInfo(target) && as.findActorInfo(mono.defaultKey).hitBoxes.size() > 0) {
                                    int nearZ = Math.abs(as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).minZ - mono.z)
                                            <= Math.abs(as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).maxZ - mono.z)
                                            ? as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).minZ
                                            : as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).maxZ;
                                    mono.velocityZ = (nearZ - mono.z) / Long.parseLong(row.texts.get(aK.indexOfKey("time"))) / 3.0f;
                                }
                            }
                        } else {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target) && as.findActorInfo(mono.defaultKey).hitBoxes.size() > 0) {
                                mono.velocityZ = (as.findActorInfo(mono.defaultKey).z + as.findActorInfo(mono.defaultKey).hitBoxes.get(mono.id).offsetZ - mono.z)
                                        / Long.parseLong(row.texts.get(aK.indexOfKey("time")));
                            }
                        }
                        break;
                    }
                    case "walk":
                        if (row.texts.get(aK.indexOfKey("target")).equals("target.move")) {
                            mono.moveTarget = "target.move";
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case "site":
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
                if (row.texts.containsKey(aK.indexOfKey("src"))) {
                    // Music files are looked up under a fixed folder with an ".ogg" suffix.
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
                // -1 is passed when no `system.time` is given.
                int systemTime = row.texts.containsKey(aK.indexOfKey("system.time"))
                        ? Integer.parseInt(row.texts.get(aK.indexOfKey("system.time"))) : -1;
                boolean loop = false;
                if (row.texts.containsKey(aK.indexOfKey("loop"))) {
                    loop = row.texts.get(aK.indexOfKey("loop")).equals("1");
                }
                if (row.texts.containsKey(aK.indexOfKey("link"))) {
                    // Only the presence of `link` matters. Its value is not read.
                    as.putIntVariable(mono.packageName, mono.zIndex);
                }
                as.setAudioSource(s_3, systemTime, loop);
                break;
            }
            case "sound":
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
                if (row.texts.containsKey(aK.indexOfKey("milsec"))) {
                    mono.vibrate = true;
                    mono.zOrder = Integer.parseInt(row.texts.get(aK.indexOfKey("milsec")));
                }
                break;
            case "target.obj": {
                String value = row.texts.get(aK.indexOfKey("src"));
                if (!value.equals("target.obj.random")) {
                    // A non-numeric `src` is printed and ignored, leaving `id` unchanged.
                    try {
                        mono.id = Integer.parseInt(row.texts.get(aK.indexOfKey("src")));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    break;
                }
                String target = mono.defaultKey;
                if (target != null && as.containsActorInfo(target)) {
                    // The result is in [0, size). When there are no hit boxes it is 0.
                    mono.id = (int) (Math.random() * as.findActorInfo(mono.defaultKey).hitBoxes.size());
                }
                break;
            }
            case "target.pos":
                if (row.texts.containsKey(aK.indexOfKey("x"))) {
                    String xMode = row.texts.get(aK.indexOfKey("x"));
                    switch (xMode) {
                        case "target.x": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.targetX = as.findActorInfo(mono.defaultKey).x;
                            }
                            break;
                        }
                        case "target.dock.near.x": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestX = mono.x;
                                if (as.getActorLoader().hasDefinition(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getDefinition(host.iconPath);
                                    float bestDistance = -1.0f;
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (hostDef.docks.containsKey(dock)) {
                                            float dockX = host.x + hostDef.docks.get(dock).offsetX;
                                            float distance = Math.abs(mono.x - dockX);
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestX = dockX;
                                            }
                                        }
                                    }
                                }
                                mono.targetX = nearestX;
                            }
                            break;
                        }
                        case "view.x.near":
                            mono.targetX = distRight <= distLeft ? viewRight : viewLeft;
                            break;
                        default:
                            mono.targetX = Float.parseFloat(row.texts.get(aK.indexOfKey("x")));
                            break;
                    }
                }
                // Unlike `pos`, this offset is not mirrored by facing.
                if (row.texts.containsKey(aK.indexOfKey("offset.x"))) {
                    mono.targetX += Float.parseFloat(row.texts.get(aK.indexOfKey("offset.x")));
                }
                if (row.texts.containsKey(aK.indexOfKey("x.front"))) {
                    String frontMode = row.texts.get(aK.indexOfKey("x.front"));
                    if (!frontMode.equals("view.x.near")) {
                        mono.targetX = Float.parseFloat(row.texts.get(aK.indexOfKey("x")));
                    } else {
                        float nearEdge = Math.abs(mono.x - viewLeft) <= Math.abs(mono.x - viewRight) ? viewLeft : viewRight;
                        String frontSide = aK.keyAt(ActorTransforms.pickSide(mono.edgeMode, aK));
                        if (!frontSide.equals("src.right")) {
                            if (frontSide.equals("src.left")) {
                                mono.targetX = nearEdge + extentMaxX;
                            }
                        } else {
                            mono.targetX = nearEdge - extentMaxX;
                        }
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("y"))) {
                    String yMode = row.texts.get(aK.indexOfKey("y"));
                    switch (yMode) {
                        case "target.y": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.targetY = as.findActorInfo(mono.defaultKey).y;
                            }
                            break;
                        }
                        case "target.dock.near.y": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestY = mono.y;
                                if (as.getActorLoader().hasDefinition(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getDefinition(host.iconPath);
                                    float bestDistance = -1.0f;
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (hostDef.docks.containsKey(dock)) {
                                            float dockY = host.y + hostDef.docks.get(dock).offsetY;
                                            float distance = Math.abs(mono.y - dockY);
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestY = dockY;
                                            }
                                        }
                                    }
                                }
                                mono.targetY = nearestY;
                            }
                            break;
                        }
                        case "view.y.near":
                            mono.targetY = distTop <= distBottom ? viewTop : viewBottom;
                            break;
                        case "mnt.top":
                            if (!mono.mountPoints.isEmpty()) {
                                MountEntry mount = null;
                                for (MountEntry entry : mono.mounts) {
                                    if (as.containsActorInfo(entry.name) && mono.mountPoints.containsKey(entry.name)) {
                                        mount = entry;
                                        break;
                                    }
                                }
                                if (mount != null) {
                                    for (Integer point : mono.mountPoints.get(mount.name)) {
                                        int pointIndex = point;
                                        try {
                                            if (pointIndex == -1) {
                                                mono.targetY = as.findActorInfo(mount.name).y + as.findActorInfo(mount.name).topSize + mono.bottomSize;
                                                break;
                                            }
                                            mono.targetY = as.findActorInfo(mount.name).hitBoxes.get(pointIndex).top + mono.bottomSize;
                                            break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            mono.targetY = Float.parseFloat(row.texts.get(aK.indexOfKey("y")));
                            break;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.y"))) {
                    // The offset is relative to the object's current y, not to `targetY`. It
                    // replaces any `targetY` chosen above. `offset.z` below behaves the same way.
                    mono.targetY = mono.y + Float.parseFloat(row.texts.get(aK.indexOfKey("offset.y")));
                }
                if (row.texts.containsKey(aK.indexOfKey("z"))) {
                    String zMode = row.texts.get(aK.indexOfKey("z"));
                    switch (zMode) {
                        case "target.z": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                mono.targetZ = as.findActorInfo(mono.defaultKey).z;
                            }
                            break;
                        }
                        case "target.dock.near.z": {
                            String target = mono.defaultKey;
                            if (target != null && as.containsActorInfo(target)) {
                                FloatConfig host = as.findActorInfo(mono.defaultKey);
                                float nearestZ = mono.z;
                                if (as.getActorLoader().hasDefinition(host.iconPath)) {
                                    ObjectDefinition hostDef = as.getActorLoader().getDefinition(host.iconPath);
                                    float bestDistance = -1.0f;
                                    for (String dock : hostDef.docks.keySet()) {
                                        if (hostDef.docks.containsKey(dock)) {
                                            float dockZ = host.z + hostDef.docks.get(dock).offsetZ;
                                            float distance = Math.abs(mono.z - dockZ);
                                            if (bestDistance == -1.0f || bestDistance > distance) {
                                                bestDistance = distance;
                                                nearestZ = dockZ;
                                            }
                                        }
                                    }
                                }
                                mono.targetZ = nearestZ;
                            }
                            break;
                        }
                        case "view.z.near":
                            mono.targetZ = distFar <= distNear ? viewFar : viewNear;
                            break;
                        default:
                            mono.targetZ = Float.parseFloat(row.texts.get(aK.indexOfKey("z")));
                            break;
                    }
                }
                if (row.texts.containsKey(aK.indexOfKey("offset.z"))) {
                    mono.targetZ = mono.z + Float.parseFloat(row.texts.get(aK.indexOfKey("offset.z")));
                }
                break;
            case "command.time.elapsed":
                if (row.texts.containsKey(aK.indexOfKey("val"))) {
                    mono.commandTimeElapsed = Long.parseLong(row.texts.get(aK.indexOfKey("val")));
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
            mono.velocityZ = (float) (random * (double) (max - min + 1.0f)) + min;
            mono.isFocusable = false;
            mono.isExpanded = false;
        }
    }
}
