/*
 * Holds the full state of one floating overlay item: identity strings, position, touch and
 * animation tuning values, flags and many collections. Both constructors funnel into init, which
 * stores the caller's values and then runs initDefaults. initDefaults builds the WindowManager
 * parameters, bitmap decode options and empty collections, seeds two random values and stamps a
 * creation time. Most other fields are public and keep their declared defaults until callers
 * change them.
 */
package app.scene.node;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import app.scene.geom.Box;

import java.util.ArrayList;
import java.util.HashMap;

public class FloatConfig {
    /**
     * Both maps are created empty in initDefaults, so they are non-null after either constructor.
     */
    public HashMap<String, ArrayList<String>> stringListMap;
    public HashMap<String, ArrayList<String>> tagToNames;
    /**
     * initDefaults sets this up as an overlay anchored at the top-left, while collapsedParams is
     * only created there and keeps the WindowManager.LayoutParams defaults.
     */
    public WindowManager.LayoutParams windowParams = null;//浮动窗体大小和位置参数
    public WindowManager.LayoutParams collapsedParams = null;//折叠状态窗口参数
    public Runnable hideTask = null;//自动隐藏定时任务
    public float posX = 0;//浮动控件X坐标
    public float posY = 0;//浮动控件Y坐标
    public float posZ = 0;//浮动控件Z坐标
    public float baseY = 0;//基准Y坐标
    public float dragOffsetX = 0;//拖动偏移X
    public float dragOffsetY = 0;//拖动偏移Y
    public float edgeLeft = 0;//边界左侧
    public float edgeRight = 0;//边界右侧
    public float edgeTop = 0;//边界顶部
    public float edgeBottom = 0;//边界底部
    public float slideX = 0;//滑动X
    public float slideY = 0;//滑动Y
    public float slideZ = 0;//滑动Z
    public float slideScale = 0;//滑动缩放
    public float rotation = 0;//旋转角度
    public float fadeStartAlpha = 0;//淡出起始透明度
    public float fadeEndAlpha = 0;//淡出结束透明度
    public float pivotX = 0;//旋转中心X
    public float pivotY = 0;//旋转中心Y
    public float shadowRadius = 0;//阴影半径
    public float shadowOffset = 0;//阴影偏移
    public float cornerRadius = 0;//圆角半径
    public float borderWidth = 0;//边框宽度
    public float iconSize = 0;//图标大小
    public float textSize = 0;//文字大小
    public float paddingLeft = 0;//内边距左
    public float paddingTop = 0;//内边距上
    public float snapX = -1;//吸附目标X
    public float snapY = -1;//吸附目标Y
    public float snapWidth = -1;//吸附宽度
    public float snapHeight = -1;//吸附高度
    public float velocityX = 0;//速度X
    public float velocityY = 0;//速度Y
    public float accelerationX = 0;//加速度X
    public float lastX = 0;//上一帧X
    public float lastY = 0;//上一帧Y
    public float targetX = 0;//目标X
    public float targetY = 0;//目标Y
    public float scaleStep = 0;//缩放步进
    public float rotateStep = 0;//旋转步进
    public float alphaStep = 0;//透明度步进
    public float ratioX = 0;//比例X
    public float ratioY = 0;//比例Y
    public float ratioZ = 0;//比例Z
    public float friction = 0;//摩擦系数
    public float damping = 0;//阻尼
    public float minScale = -1;//最小缩放
    public float maxScale = -1;//最大缩放
    public float minAlpha = -1;//最小透明度
    public float minRotation = -1;//最小旋转
    public float maxRotation = -1;//最大旋转
    public float minSpeed = -1;//最小速度
    public float maxSpeed = -1;//最大速度
    public float threshold = -1;//阈值
    public float holdTime = -1;//按住时间
    public float releaseTime = -1;//释放时间
    public float maxAlpha = -1;//最大透明度
    public float tapSlop = -1;//点击抖动容差
    /**
     * Multiplying by 1.0f leaves 0.232, 0.850 and 0.440 unchanged.
     */
    public float dimFactorA = 0.232f * 1.0f;//暗化因子01
    public float dimFactorB = 0.850f * 1.0f;//暗化因子02
    public float dimFactorC = 0.440f * 1.0f;//暗化因子03
    /**
     * Field initializers run in order before the constructor body, so these three copy posX, posY
     * and posZ while those are still 0. init later changes the positions but not these copies.
     */
    public float startScale = posX;//初始缩放
    public float startRotation = posY;//初始旋转
    public float startAlpha = posZ;//初始透明度
    public float offsetX = 0;//偏移X
    public float offsetY = 0;//偏移Y
    public float offsetZ = 0;//偏移Z
    public float anchorX = 0;//锚点X
    public float anchorY = 0;//锚点Y
    public float anchorZ = 0;//锚点Z
    /**
     * Fields without an initializer start at Java's 0f default.
     */
    public float downRawX;
    public float downRawY;
    public float moveX;
    public float moveY;
    public float viewX;
    public float viewY;
    public float tapX;
    public float tapY;
    public float touchSlop;
    public float alphaStart;
    public float alphaEnd;
    public float scaleFactor;
    public float viewWidth;
    public float viewHeight;
    /**
     * Receives the constructor's mode argument, which for the FloatParams constructor is its
     * gravity.
     */
    public short edgeMode = 0;//边缘模式
    public short flagA = 0;//标志位A
    public short lastSnapIndex = -1;//上次吸附索引
    public short lastDockIndex = -1;//上次停靠索引
    public short randomX = 0;//随机X
    public short randomY = 0;//随机Y
    public short layoutType;
    public int id = -1;//浮动控件唯一标识
    public int parentId = -1;//父级标识
    public int zIndex = -1;//层级索引
    public int layerIndex = -1;//图层索引
    public int gravityIndex = -1;//重力索引
    public int animIndex = -1;//动画索引
    public int activeCount = 0;//活动数量
    public int pointerCount = 0;//点数量
    public int tapCount = 0;//点击次数
    public int hideDelay = -1;//隐藏延迟
    public int lastAction = -1;//上一操作
    public int maxWidthLimit = -1;//最大宽度限制
    public int maxHeightLimit = -1;//最大高度限制
    public int minWidthLimit = -1;//最小宽度限制
    public int dockIndex = 0;//停靠索引
    public int sortOrder = 0;//排序顺序
    /**
     * Set only at the end of initDefaults; the other timestamps stay 0 until callers set them.
     */
    public long createdTime = 0;//创建时间
    public long lastTouchTime = 0;//上次触摸时间
    public long lastShowTime = 0;//上次显示时间
    public long lastHideTime = 0;//上次隐藏时间
    public long expireTime = -1;//过期时间
    public long timeoutMs = 10 * 1000;//超时毫秒
    /**
     * This is the literal string "_null", not a null reference.
     */
    public String defaultKey = "_null";//默认键
    public String subtitleText = "";//副标题文本
    public String titleText = "";//标题文本
    public String packageName = null;//包名
    public String appName = null;//应用名称
    public String iconPath = null;//图标路径
    public String label;
    /**
     * These collections are assigned empty in initDefaults, while icon and gravity are never set
     * in this class and stay null and 0.
     */
    public ArrayList<Box> gestureTargets;
    public ArrayList<NameIndex> itemsC;
    public BitmapFactory.Options previewDecodeOptions;
    public ArrayList<Byte> byteList;
    public BitmapFactory.Options decodeOptions;
    public ArrayList<TagItem> menuItems;
    public ArrayList<NameIndex> itemsB;
    public HashMap<String, ArrayList<Integer>> idIndexMap;
    public ArrayList<ActionHook> callbacks;
    public ArrayList<NameIndex> itemsA;
    public ArrayList<String> keys;
    public HashMap<String, ArrayList<Integer>> intListMapA;
    public HashMap<String, ArrayList<Integer>> intListMapB;
    public HashMap<String, ArrayList<Integer>> intListMapC;
    public ArrayList<NameIndex> itemsD;
    public ArrayList<NameIndex> itemsE;
    public ArrayList<NameIndex> itemsF;
    public Bitmap icon;
    public int gravity;
    public boolean autoHide = false;//是否自动隐藏
    public boolean isDragging = false;//是否正在拖拽
    public boolean isShown = false;//是否已显示
    public boolean isAnimating = false;//是否正在播放动画
    public boolean isLocked = false;//是否已锁定
    public boolean isTouchable = false;//是否可触摸
    public boolean isFocusable = false;//是否可聚焦
    public boolean isExpanded = false;//是否已展开
    public boolean hasShadow = false;//是否有阴影
    public boolean isSticky = false;//是否粘性
    public boolean isVisible = false;//是否可见
    public boolean isRemovable = false;//是否可移除
    public boolean isInitialized = false;//是否已初始化
    public boolean isPaused = false;//是否已暂停
    public boolean enableDrag = true;//是否启用拖拽
    public boolean enableClick = true;//是否启用点击
    public boolean enableSnap = true;//是否启用吸附
    public boolean isTop = false;//是否置顶
    public boolean enableAnim = true;//是否启用动画
    public boolean showIcon = true;//是否显示图标
    public boolean showText = true;//是否显示文本
    public boolean showBorder = true;//是否显示边框
    public boolean isClosing = false;//是否正在关闭
    public boolean isRotated = false;//是否已旋转
    public boolean useFade = true;//是否使用渐隐
    public boolean useSlide = true;//是否使用滑动
    public boolean isLoading = false;//是否加载中
    public boolean isFirstLaunch = false;//是否首次启动
    public boolean autoCollapse = true;//是否自动折叠
    public boolean isMinimized = false;//是否最小化
    public boolean isHidden = false;//是否隐藏
    public boolean canDrag = true;//是否可拖拽
    public boolean canScale = true;//是否可缩放
    public boolean canRotate = true;//是否可旋转
    public boolean canClose = true;//是否可关闭
    public boolean isBlocked = false;//是否已拦截
    public boolean enableDoubleTap = true;//是否启用双击
    public boolean isRecycled = false;//是否被回收
    public boolean isReady = false;//是否已就绪
    public float doubleTapSlop = -1;
    public float minVelocityX = 0;
    public float maxVelocityX = 0;
    public float minVelocityY = 0;
    public float maxVelocityY = 0;
    public float minVelocityZ = 0;
    public float maxVelocityZ = 0;
    public float dragOffsetZ = 0;
    public float moveDistance = 0;
    public int zOrder = 0;
    /**
     * The arguments go straight to init and none is checked, so null strings are stored as null.
     */
    public FloatConfig(String pkg, String name, String icon, float x, float y, float z, short mode, boolean top, boolean autoHideFlag) {
        init(pkg,name,icon,x,y,z,mode,top,autoHideFlag);
    }

    /**
     * The fields must be stored before initDefaults runs, because it copies posY into baseY;
     * running it first would leave baseY at 0.
     */
    private void init(String pkg, String name, String icon, float x, float y, float z, short mode, boolean top, boolean autoHideFlag) {
        this.packageName = pkg;
        this.appName = name;
        this.iconPath = icon;
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.edgeMode = mode;
        this.isTop = top;
        this.autoHide = autoHideFlag;
        initDefaults();
    }
    /**
     * The FloatParams fields map by position: title becomes packageName, name becomes appName and
     * message becomes iconPath. originX, originY and alpha become the x, y and z position, gravity
     * becomes edgeMode, clickable becomes isTop and cancelable becomes autoHide. modal is not
     * passed on.
     */
    public  FloatConfig(FloatParams param) {
        init(param.title,param.name,param.message,param.originX,param.originY,param.alpha,param.gravity,param.clickable,param.cancelable);
    }
    @SuppressLint("RtlHardcoded")
    private void initDefaults() {
        stringListMap = new HashMap<>();
        tagToNames = new HashMap<>();

        // 悬浮窗主参数
        collapsedParams = new WindowManager.LayoutParams();
        windowParams = new WindowManager.LayoutParams();
        // Apps cannot use TYPE_PHONE for overlays from Android 8.0 onward, so newer devices get
        // TYPE_APPLICATION_OVERLAY; both need the overlay permission.
        windowParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // FLAG_NOT_FOCUSABLE lets key input reach the window behind, and FLAG_LAYOUT_NO_LIMITS
        // lets the window sit partly off screen.
        windowParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

        // TRANSLUCENT gives the surface an alpha channel, so uncovered pixels show what lies
        // beneath.
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = android.R.style.Animation_Dialog;
        // With LEFT|TOP, the x and y fields of windowParams are offsets from the screen's top-left
        // corner.
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;

        // 原始起始位置
        baseY = posY;

        // 0~2998 的随机值
        randomX = (short) (int) (Math.random() * 2999);
        // Math.random returns values in [0, 1), so the product stays below 2999 and the int cast
        // always fits in a short.
        randomY = (short) (int) (Math.random() * 2999);

        // 解码参数 A
        decodeOptions = new BitmapFactory.Options();
        // inSampleSize 1 decodes at full size. RGB_565 takes two bytes per pixel instead of the
        // four of ARGB_8888 but has no alpha, so transparent areas of an icon are lost.
        decodeOptions.inSampleSize = 1;
        decodeOptions.inPurgeable = true;
        decodeOptions.inDither = true;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        // 解码参数 B
        previewDecodeOptions = new BitmapFactory.Options();
        // Uses the same settings as decodeOptions but is a separate object, so either one can be
        // changed without affecting the other.
        previewDecodeOptions.inSampleSize = 1;
        previewDecodeOptions.inPurgeable = true;
        previewDecodeOptions.inDither = true;
        previewDecodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        // Each instance gets its own lists and maps, so two configs never share them.
        gestureTargets = new ArrayList<>();
        callbacks = new ArrayList<>();
        idIndexMap = new HashMap<>();

        itemsA = new ArrayList<>();
        itemsB = new ArrayList<>();
        itemsC = new ArrayList<>();
        itemsD = new ArrayList<>();
        itemsE = new ArrayList<>();
        itemsF = new ArrayList<>();

        intListMapA = new HashMap<>();
        intListMapB = new HashMap<>();
        intListMapC = new HashMap<>();

        new HashMap<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();

        new HashMap<>();
        new HashMap<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();

        new HashMap<>();
        new HashMap<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();

        new HashMap<>();

        // 其他集合
        keys = new ArrayList<>();
        byteList = new ArrayList<>();
        menuItems = new ArrayList<>();

        // 创建时间
        createdTime = System.currentTimeMillis();

        new HashMap<>();
    }

}
