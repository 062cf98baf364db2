/*
 * Holds the state of one floating actor: scale factors derived from the screen and design sizes,
 * tables of actor infos, action groups, sprite definitions and variables, queued input gestures,
 * and a single MediaPlayer for audio. The constructor builds every collection and then calls
 * initView, which adds a hidden FloatHostView to the WindowManager, so the window manager must be
 * usable at construction time. Each frame, dispatchUpdate wraps CommandRunner.update and draw
 * wraps TourRenderer.draw between DrawListener callbacks. Every listener is optional: methods that
 * call one skip the call when it is unset, and resource and variable lookups then return null or
 * -1.
 */
package app.actor.scene;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.scene.geom.ObjectLoader;
import app.scene.geom.Vec3;
import app.scene.node.ActionHook;
import app.scene.node.AnimInfo;
import app.scene.node.AppItem;
import app.scene.node.DockBounds;
import app.scene.node.FloatConfig;
import app.scene.node.FloatHostView;
import app.scene.node.FloatParams;
import app.scene.node.GestureState;
import app.scene.resolve.AttributeKeys;
import app.scene.resolve.TransitionTable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActorScene {

    /**
     * A typed float sample; every sample created in this class uses type 0.
     */
    public static class ValueSample {
        byte type = 0;

        float value = 0f;

        public ValueSample() {
        }

        public ValueSample(byte type, float value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Groups up to three samples; addPoint fills only first and second and leaves third null.
     */
    public static class VectorSample {
        ValueSample first;
        ValueSample second;
        ValueSample third;

        public VectorSample() {
        }

        public VectorSample(ValueSample first, ValueSample second, ValueSample third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    /**
     * width and height stay -1 until setSize runs, just as designWidth and designHeight stay -1
     * until setDesignSize runs.
     */
    private int width = -1;
    private int height = -1;
    private int layer = 0;
    private int designWidth = -1;
    private int designHeight = -1;
    /**
     * -1 means no audio index is set; stopAudio puts it back to -1.
     */
    private int audioIndex = -1;
    private int actionCount = 0;
    /**
     * The scale fields start at 1, so callers see identity scaling until setSize or setDesignSize
     * replaces them.
     */
    private float uniformScale = 1;
    private float scaleX = 1;
    private float scaleY = 1;
    private float fitScale = 1;
    private float scaleWidth = 1;
    private float scaleHeight = 1;
    /**
     * Starts at construction time, so hasTimedOut stays false for the first 750 ms of the scene's
     * life.
     */
    private long lastTouchTime = System.currentTimeMillis();
    private long audioStartTime = 0;
    /**
     * Reported by isPaused and set by markFinished or setDirty.
     */
    private boolean dirty = false;
    private boolean visible = true;
    private boolean interactive = true;
    private boolean tapReady = true;
    /**
     * Returned by isSoundEnabled; nothing in this class changes it from true.
     */
    private boolean hasBackground = true;
    private boolean loopAudio = false;
    private boolean locked = false;
    private boolean debugMode = false;
    private boolean touchable = true;
    private String resourceDir = null;
    private String pendingAudioPath = null;
    private String currentName = null;
    private String actionName = null;
    private WindowManager windowManager = null;
    private DrawListener listener = null;
    private ResourceProvider resourceProvider = null;
    private ActorEvents eventListener = null;
    private ViewListener viewListener = null;
    /**
     * Plain HashMap holding named ints; stopAudio clears it along with the audio state.
     */
    private HashMap<String, Integer> intVariables = null;
    private FrameListener frameListener = null;
    private ObjectLoader actorLoader = null;
    private AttributeKeys attributeKeys = null;
    private DockBounds layoutRegistry = null;
    private ConcurrentHashMap<String, ArrayList<String>> actionGroups = null;
    private ConcurrentHashMap<String, FloatConfig> actorInfos = null;
    private ArrayList<String> pendingNames = null;
    private ConcurrentHashMap<String, View> viewMap = null;
    private FloatConfig commonInfo = null;
    private CopyOnWriteArrayList<ActionHook> actionHooks = null;
    private AppItem actorData = null;
    private ConcurrentHashMap<String, FloatParams> actorDefs = null;
    private CopyOnWriteArrayList<ValueSample> byteKeys = null;
    private CopyOnWriteArrayList<ValueSample> floatKeys = null;
    private CopyOnWriteArrayList<VectorSample> vectorKeys = null;
    private CopyOnWriteArrayList<VectorSample> pointKeys = null;
    private View.OnClickListener clickListener = null;
    private View.OnTouchListener touchListener = null;
    private CopyOnWriteArrayList<GestureState> inputEvents = null;
    private CopyOnWriteArrayList<String> queuedNames = null;
    private ConcurrentHashMap<String, String> stringVariables = null;
    private TransitionTable gestureTable = null;
    private VariableResolver variableResolver = null;
    private AudioManager audioManager = null;
    private MediaPlayer mediaPlayer = null;
    private FloatHostView actorView = null;
    private Vec3 positionVector = null;
    private Vec3 velocityVector = null;
    private Vec3 scaleVector = null;
    private Context context;

    public ActorScene(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
        this.resourceDir = "mgframe/actor/";
        this.actionGroups = new ConcurrentHashMap<>();
        this.actorInfos = new ConcurrentHashMap<>();
        this.pendingNames = new ArrayList<>();
        this.viewMap = new ConcurrentHashMap<>();
        this.actionHooks = new CopyOnWriteArrayList<>();
        this.actorDefs = new ConcurrentHashMap<>();
        this.attributeKeys = new AttributeKeys();
        this.actorLoader = new ObjectLoader(this);
        this.layoutRegistry = new DockBounds();
        this.gestureTable = new TransitionTable();
        this.intVariables = new HashMap<>();
        this.byteKeys = new CopyOnWriteArrayList<>();
        this.floatKeys = new CopyOnWriteArrayList<>();
        this.vectorKeys = new CopyOnWriteArrayList<>();
        this.pointKeys = new CopyOnWriteArrayList<>();
        new ConcurrentHashMap();
        this.inputEvents = new CopyOnWriteArrayList<>();
        this.queuedNames = new CopyOnWriteArrayList<>();
        // Shared FloatConfig named "common" with zeroed numbers, handed out by getCommonInfo.
        this.commonInfo = new FloatConfig("common", "common", "common", 0f, 0f, 0f, (short) 0, false, false);
        this.stringVariables = new ConcurrentHashMap<>();
        this.actorData = new AppItem();
        this.positionVector = new Vec3(0.0f, 0.0f, 0.0f);
        this.velocityVector = new Vec3(0.0f, 0.0f, 0.0f);
        this.scaleVector = new Vec3(0.0f, 0.0f, 0.0f);
        // Runs last and needs only context and windowManager; viewListener is still null here, so
        // onShow is never called from the constructor.
        initView();
    }

    public CopyOnWriteArrayList<VectorSample> getPointKeys() {
        return pointKeys;
    }

    /**
     * The order is fixed: onDeactivated before CommandRunner.update, onActivated after it.
     */
    public void dispatchUpdate() {
        if (listener != null) {
            listener.onDeactivated(this);
        }
        CommandRunner.update(this);
        if (listener != null) {
            listener.onActivated(this);
        }
    }

    public CopyOnWriteArrayList<ValueSample> getByteKeys() {
        return byteKeys;
    }

    /**
     * Replaces any existing entry under the same key.
     */
    void putActorInfo(String str, FloatConfig floatConfig) {
        this.actorInfos.put(str, floatConfig);
    }

    public CopyOnWriteArrayList<ValueSample> getFloatKeys() {
        return floatKeys;
    }

    void putActionGroup(String str, ArrayList<String> arrayList) {
        this.actionGroups.put(str, arrayList);
    }

    public ArrayList<String> getActionGroup(String str) {
        return this.actionGroups.get(str);
    }

    /**
     * The path is always stored, but the loop flag and index are taken only while no player
     * exists; with a player already loaded, loadAudio will drop this path.
     */
    public void setAudioSource(String str, int i, boolean z) {
        this.pendingAudioPath = str;
        if (this.mediaPlayer == null) {
            this.loopAudio = z;
            this.audioIndex = i;
        }
    }

    TransitionTable getGestureTable() {
        return this.gestureTable;
    }

    FloatConfig removeActorInfo(String str) {
        return this.actorInfos.remove(str);
    }

    public FloatConfig getCommonInfo() {
        return this.commonInfo;
    }

    ArrayList removeActionGroup(String str) {
        return this.actionGroups.remove(str);
    }

    public float getFitScale() {
        return this.fitScale;
    }

    /**
     * Removes only the first hook whose name and id both match; the copy-on-write iterator works
     * on a snapshot, so removing inside the loop does not disturb iteration.
     */
    public void removeActionHook(String str, int i) {
        Iterator<ActionHook> it = this.actionHooks.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ActionHook next = it.next();
            if (next.name.equals(str) && next.id == i) {
                this.actionHooks.remove(next);
                break;
            }
        }
    }

    public float getUniformScale() {
        return this.uniformScale;
    }

    public void removeIntVariable(String str) {
        this.intVariables.remove(str);
    }

    public int getHeight() {
        return this.height;
    }

    public void notifyInfoChanged(String str, FloatConfig floatConfig) {
        if (this.eventListener != null) {
            this.eventListener.onInfoChanged(str, floatConfig);
        }
    }

    public int getLayer() {
        return this.layer;
    }

    public void notifyReset() {
        if (this.eventListener != null) {
            this.eventListener.onReset();
        }
    }

    public int getWidth() {
        return this.width;
    }

    public void draw(Canvas canvas) {
        if (this.listener != null) {
            this.listener.onBeforeDraw(this, canvas);
        }
        TourRenderer.draw(this, canvas);
        if (this.listener != null) {
            this.listener.onAfterDraw(this, canvas);
        }
    }

    public String getDefaultPath() {
        return "buddy/pet/game/d";
    }

    /**
     * Always returns 0, the new count.
     */
    public int resetActionCount() {
        this.actionCount = 0;
        return 0;
    }

    public CopyOnWriteArrayList<ActionHook> getActionHooks() {
        return this.actionHooks;
    }

    public void setVisible(boolean z) {
        this.visible = z;
    }

    public CopyOnWriteArrayList<String> getQueuedNames() {
        return this.queuedNames;
    }

    /**
     * Restarts the 750 ms window checked by hasTimedOut and allows taps again.
     */
    public void resetTouchTime() {
        this.lastTouchTime = System.currentTimeMillis();
        this.tapReady = true;
    }

    public String getActionName() {
        return this.actionName;
    }

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public int getDesignHeight() {
        return this.designHeight;
    }

    /**
     * Stores x and y as float samples in a point with no third component, appended to pointKeys.
     */
    public void addPoint(int x, int y) {
        this.pointKeys.add(new VectorSample(new ValueSample((byte) 0, x), new ValueSample((byte) 0, y), null));
    }

    /**
     * Reads the music stream's volume, or returns 0 when no AudioManager has been set.
     */
    public int getVolume() {
        if (this.audioManager != null) {
            return this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return 0;
    }

    public void addScale(float scale) {
        this.floatKeys.add(new ValueSample((byte) 0, scale));
    }

    public int getAudioIndex() {
        return this.audioIndex;
    }

    void setDirty(boolean z) {
        this.dirty = z;
    }

    /**
     * Returns -1 for a missing key, so a stored -1 cannot be told apart from an absent one.
     */
    public int getIntVariable(String str) {
        if (this.intVariables.containsKey(str)) {
            return this.intVariables.get(str).intValue();
        }
        return -1;
    }

    public void setLayer(int i) {
        this.layer = i;
    }

    public HashMap<String, Integer> getIntVariables() {
        return this.intVariables;
    }

    /**
     * Scales against a 320-unit reference and keeps the factor of the shorter side: 1080x1920
     * gives scaleX 3.375 and scaleY 6.0, and because w > h is false, uniformScale is 3.375; at
     * 1920x1080 scaleY = 3.375 is chosen instead. Equal sides pick scaleX.
     */
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.scaleX = w / 320f;
        this.scaleY = h / 320f;
        this.uniformScale = w > h ? this.scaleY : this.scaleX;
    }

    public int getIntVariableCount() {
        return this.intVariables.size();
    }

    public void setActionName(String str) {
        this.actionName = str;
    }

    public long getAudioStartTime() {
        return this.audioStartTime;
    }

    public void onPlaceholder(boolean placeholder) {

    }

    public String getResourceDir() {
        return this.resourceDir;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public View.OnClickListener getClickListener() {
        return this.clickListener;
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public View.OnTouchListener getTouchListener() {
        return this.touchListener;
    }

    /**
     * Relies on actorView, which initView creates in the constructor.
     */
    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
        this.actorView.setOnTouchListener(touchListener);
    }

    public AppItem getActorData() {
        return this.actorData;
    }

    public void setActorEvents(ActorEvents actorEvents) {
        this.eventListener = actorEvents;
    }

    public FloatHostView getActorView() {
        return this.actorView;
    }

    /**
     * packageName is rebuilt from a fixed prefix and the current time on every call, so two calls
     * give the same name only within one millisecond.
     */
    public void setActorData(byte b, String str, Drawable drawable, String str2, String str3, long j, boolean z) {
        this.actorData.packageName = "quoat_" + System.currentTimeMillis();
        this.actorData.sort = b;
        this.actorData.summary = str;
        this.actorData.icon = drawable;
        this.actorData.subtitle = str2;
        this.actorData.iconUrl = str3;
        this.actorData.isSelected = z;
        this.actorData.startTime = j;
    }

    /**
     * Queued for later consumers through getInputEvents; nothing here removes entries.
     */
    public void addInputEvent(String str, HashMap<String, AnimInfo> hashMap, CopyOnWriteArrayList<String> copyOnWriteArrayList, MotionEvent motionEvent, MotionEvent motionEvent2, long j) {
        this.inputEvents.add(new GestureState(str, hashMap, copyOnWriteArrayList, motionEvent, motionEvent2, j));
    }

    public Vec3 getPositionVector() {
        return this.positionVector;
    }

    public void notifyVisibilityChanged(int visibility) {
        if (this.viewListener != null) {
            this.viewListener.onVisibilityChanged(this.actorView, visibility);
        }
    }

    public void putIntVariable(String str, int i) {
        this.intVariables.put(str, i);
    }

    public InputStream openResource(String str) {
        if (this.resourceProvider != null) {
            return this.resourceProvider.openStream(str);
        }
        return null;
    }

    /**
     * Same 320-unit rule as setSize, then a point of the design size divided by fitScale is
     * appended. For 640x480: factorX 2, factorY 1.5, width > height picks 1.5, and the point is
     * (426, 320), since 640 / 1.5 = 426.67 is truncated. The shorter side always maps to 320, and
     * each call appends one more point.
     */
    public void setDesignSize(int width, int height) {
        this.designWidth = width;
        this.designHeight = height;
        float factorX = width / 320f;
        float factorY = height / 320f;
        this.scaleWidth = factorX;
        this.scaleHeight = factorY;
        this.fitScale = width > height ? factorY : factorX;
        addPoint((int) (this.designWidth / this.fitScale), (int) (this.designHeight / this.fitScale));
    }

    public void notifyInfoReady(String actionName, FloatConfig actorInfo) {
        if (this.eventListener != null) {
            this.eventListener.onInfoReady(actionName, actorInfo);
        }
    }

    public String getResourceText(String str) {
        if (this.resourceProvider != null) {
            return this.resourceProvider.readText(str);
        }
        return null;
    }

    /**
     * Loading "common/default" starts at once, so the provider must be ready to serve streams
     * before it is passed in.
     */
    public void setResourceProvider(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
        this.actorLoader.loadCurrent("common/default");
    }

    /**
     * The first argument is not used; values are keyed by str2, and the first value stored under a
     * key wins because later calls with that key are skipped. ConcurrentHashMap rejects null keys
     * and values.
     */
    public void putStringVariable(String str, String str2, String str3) {
        if (!this.stringVariables.containsKey(str2)) {
            this.stringVariables.put(str2, str3);
        }
    }

    public DockBounds getLayoutRegistry() {
        return this.layoutRegistry;
    }

    public void setVariableResolver(VariableResolver variableResolver) {
        this.variableResolver = variableResolver;
    }

    public boolean containsActorInfo(String str) {
        return this.actorInfos.containsKey(str);
    }

    ObjectLoader getActorLoader() {
        return this.actorLoader;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public boolean containsActionGroup(String str) {
        return this.actionGroups.containsKey(str);
    }

    String getCurrentName() {
        return this.currentName;
    }

    void setCurrentName(String str) {
        this.currentName = str;
    }

    /**
     * Keyed by title, so it replaces any earlier sprite or def under that title; its final flag is
     * true, unlike putActorDef.
     */
    public void putActorSprite(String name, String title, String desc, int i2, int i3, int i4, short s, boolean z, boolean z2) {
        this.actorDefs.put(title, new FloatParams(name, title, desc, i2, i3, i4, s, z, z2, true));
    }

    public View getView(String str) {
        return this.viewMap.get(str);
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * The view starts GONE, so nothing is shown until its visibility is changed elsewhere.
     */
    public void initView() {
        this.actorView = new FloatHostView(this.context);
        this.actorView.setVisibility(View.GONE);
        this.windowManager.addView(this.actorView, this.actorView.windowParams);
        if (this.viewListener != null) {
            this.viewListener.onShow(this.actorView);
        }
    }

    public ConcurrentHashMap<String, View> getViewMap() {
        return this.viewMap;
    }

    public void setTapReady(boolean clickIt) {
        this.tapReady = clickIt;
    }

    public View createView() {
        View view = new View(this.context);
        // Clickable from the start: the render thread binds its listeners every frame, and making a
        // view clickable once its window is laid out may only be done on the UI thread.
        view.setClickable(true);
        if (this.eventListener != null) {
            this.eventListener.onCreate(view);
        }
        return view;
    }

    public Vec3 getScaleVector() {
        return this.scaleVector;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Returns the value before decrementing: a count of 3 returns 3 and leaves 2. Nothing stops
     * the count from going below zero.
     */
    public int decrementActionCount() {
        int aCount = this.actionCount;
        this.actionCount = aCount - 1;
        return aCount;
    }

    public int getDesignWidth() {
        return this.designWidth;
    }

    /**
     * Marks the actor data selected and reports the view through onHide; onHidden below is the
     * mirror, clearing the flag and calling onRelease.
     */
    public void onShown() {
        this.actorData.isSelected = true;
        if (this.viewListener != null) {
            this.viewListener.onHide(this.actorView);
        }
    }

    /**
     * The attribute keys become null afterwards, so getAttributeKeys callers must handle null after
     * a reset.
     */
    public void reset() {
        notifyReset();
        this.attributeKeys = null;
        this.currentName = null;
    }

    public void onHidden() {
        this.actorData.isSelected = false;
        if (this.viewListener != null) {
            this.viewListener.onRelease(this.actorView);
        }
    }

    /**
     * Does nothing without a player; exceptions from start are swallowed.
     */
    public void playAudio() {
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keyed by str2 with zeroed numbers and a false final flag; it replaces a sprite stored under
     * the same key.
     */
    public void putActorDef(String str, String str2) {
        this.actorDefs.put(str2, new FloatParams(str, str2, null, 0, 0, 0, (short) 0, false, false, false));
    }

    public boolean isPaused() {
        return this.dirty;
    }

    public void notifyAction(String str) {
        if (this.viewListener != null) {
            this.viewListener.onAction(this.actorView, str);
        }
    }

    public void markFinished() {
        this.dirty = true;
    }

    public boolean canPlay() {
        return true;
    }

    public void notifyInfoRemoved(String str, FloatConfig floatConfig) {
        if (this.eventListener != null) {
            this.eventListener.onInfoRemoved(str, floatConfig);
        }
    }

    /**
     * Besides the audio, this also clears all int variables and restarts the touch timer.
     * mediaPlayer is set to null even if stop or release throws, so the next loadAudio builds a
     * fresh player.
     */
    public void stopAudio() {
        this.intVariables.clear();
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
            } catch (Exception e) {
            }
        }
        this.mediaPlayer = null;
        this.pendingAudioPath = null;
        this.audioIndex = -1;
        this.loopAudio = false;
        this.audioStartTime = 0;
        resetTouchTime();
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    /**
     * Ticks reach the frame listener only while the scene is interactive.
     */
    public void updateFrame(long frameTime) {
        if (this.interactive && this.frameListener != null) {
            this.frameListener.onTick(frameTime);
        }
    }

    public FloatConfig findActorInfo(String str) {
        return this.actorInfos.get(str);
    }

    public boolean isLocked() {
        return this.locked;
    }

    public int getActionCount() {
        return this.actionCount;
    }

    public boolean hasMediaPlayer() {
        return this.mediaPlayer != null;
    }

    public ConcurrentHashMap<String, String> getStringVariables() {
        return this.stringVariables;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public int getActorInfoCount() {
        return this.actorInfos.size();
    }

    public boolean isSoundEnabled() {
        return this.hasBackground;
    }

    public ConcurrentHashMap<String, FloatParams> getActorDefs() {
        return this.actorDefs;
    }

    public boolean isTouchable() {
        return this.touchable;
    }

    public ArrayList<String> getPendingNames() {
        return this.pendingNames;
    }

    public boolean isInteractive() {
        return this.interactive;
    }

    public ConcurrentHashMap<String, FloatConfig> getActorInfos() {
        return this.actorInfos;
    }

    /**
     * True once 750 ms or more have passed since the last resetTouchTime or construction.
     */
    public boolean hasTimedOut() {
        return System.currentTimeMillis() - this.lastTouchTime >= 750;
    }

    public CopyOnWriteArrayList<GestureState> getInputEvents() {
        return this.inputEvents;
    }

    public boolean isClickEnabled() {
        return this.tapReady;
    }

    public AttributeKeys getAttributeKeys() {
        return this.attributeKeys;
    }

    /**
     * Consumes pendingAudioPath. If a player already exists, the pending path and loop flag are
     * dropped without playing. Otherwise the path is opened as an app asset through
     * AssetManager.openFd and prepared synchronously; audioStartTime is stamped here and again
     * when preparation reports completion. If opening or preparing throws, the exception is
     * swallowed and the path is kept, but the player stays assigned, so the next call takes the
     * existing-player branch.
     */
    public void loadAudio() {
        if (this.pendingAudioPath != null) {
            this.audioStartTime = System.currentTimeMillis();
            if (this.mediaPlayer != null) {
                this.pendingAudioPath = null;
                this.loopAudio = false;
                return;
            }
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    ActorScene.this.audioStartTime = System.currentTimeMillis();
                    ActorScene.this.resetTouchTime();
                }
            });
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                AssetFileDescriptor afd = this.context.getAssets().openFd(this.pendingAudioPath);
                this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                this.mediaPlayer.setLooping(this.loopAudio);
                this.mediaPlayer.prepare();
                this.pendingAudioPath = null;
                this.loopAudio = false;
            } catch (Exception e) {
            }
        }
    }

    public CopyOnWriteArrayList<VectorSample> getVectorKeys() {
        return this.vectorKeys;
    }

    public void pauseAudio() {
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.pause();
            } catch (Exception e) {
            }
        }
    }

    public Vec3 getVelocityVector() {
        return this.velocityVector;
    }

    /**
     * Without a resolver this returns -1, not defaultVal.
     */
    public int resolveVariable(String str, int defaultVal) {
        if (this.variableResolver != null) {
            return this.variableResolver.resolve(str, defaultVal);
        }
        return -1;
    }

    /**
     * Receives actorView for show, hide, release, action and visibility events raised by the
     * scene.
     */
    public interface ViewListener {
        void onShow(View view);

        void onAction(View view, String str);

        void onHide(View view);

        void onVisibilityChanged(View view, int visibility);

        void onRelease(View view);
    }

    /**
     * dispatchUpdate calls onDeactivated then onActivated around the update; draw calls
     * onBeforeDraw then onAfterDraw around rendering.
     */
    public interface DrawListener {
        void onActivated(ActorScene actorScene);

        void onAfterDraw(ActorScene actorScene, Canvas canvas);

        void onDeactivated(ActorScene actorScene);

        void onBeforeDraw(ActorScene actorScene, Canvas canvas);
    }

    /**
     * Gets the frame time passed to updateFrame.
     */
    public interface FrameListener {
        void onTick(long j);
    }

    /**
     * Backs openResource and getResourceText.
     */
    public interface ResourceProvider {
        InputStream openStream(String str);

        String readText(String str);
    }

    /**
     * Backs resolveVariable, which passes the caller's default through.
     */
    public interface VariableResolver {
        int resolve(String str, int i);
    }

    /**
     * onCreate runs from createView after the view is made clickable; the info callbacks run from
     * the matching notify methods.
     */
    public interface ActorEvents {
        void onCreate(View view);

        void onInfoChanged(String str, FloatConfig floatConfig);

        void onInfoRemoved(String str, FloatConfig floatConfig);

        void onInfoReady(String str, FloatConfig floatConfig);

        void onReset();
    }
}
