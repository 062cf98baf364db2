/*
 * Runs a foreground service that draws pets and objects over other apps, through a full-screen,
 * non-touchable, translucent overlay window holding a SurfaceView that an ActorScene paints on,
 * step by step, from a PausableLoop. onCreate builds the loop, views, menu and callbacks, then
 * createOverlayViews wires the scene to audio, asset streams, per-actor windows and touch, and
 * only does so once overlay drawing is permitted. Settings, foreground-app changes, a repeating
 * purchase query and a talk scheduler all lead into updatePetVisibility, spawnSavedCharacters and
 * resetPetState, which show, spawn, hide or pause the pets. A tap opens a menu overlay that locks
 * the scene and pauses rendering until it closes. Scene-changing calls such as spawnObjectAt,
 * removeCharacter and pausePet act only when needsRestart is true and a scene exists.
 */
package kr.co.talravo.buddypet.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.activity.MessageActivity;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.common.activity.CanvasActivity;
import kr.co.talravo.common.activity.MainActivity;
import kr.co.talravo.common.activity.TextActivity;

import app.actor.scene.ActorScene;
import app.actor.scene.ActorTransforms;
import app.scene.node.AppItem;
import app.scene.node.BoundsSet;
import app.scene.node.FloatConfig;
import app.scene.node.FloatHostView;
import app.message.data.PetRepository;
import app.message.ui.PetListFragment;
import app.message.ui.SettingFragment;
import app.ui.animation.AnimationHelper;
import app.base.AppApplication;
import app.base.OverlayService;
import app.surface.SurfaceDrawListener;
import app.surface.SurfaceRenderer;
import crypto.CipherUtils;
import io.FileUtils;
import d.a.a.d.b.math.ScaleUtils;
import d.a.a.d.b.scheduler.PausableLoop;
import app.store.ui.BillingManager;
import app.data.AppPreferences;
import app.userdata.UserDataStore;

import tools.app.monitor.TalkScheduler;

public class MainService extends OverlayService {
  /**
   * Id of the foreground notification, and also the request code of every PendingIntent built for
   * it.
   */
  private int notificationId = 1;
  /**
   * The builder and remote view are kept so updateNotification can swap icons and repost without
   * rebuilding the layout or its click intents.
   */
  private NotificationCompat.Builder notificationBuilder = null;
  private RemoteViews notificationView = null;
  /**
   * Draws scene frames onto surfaceView, at the size applyScale sets.
   */
  private SurfaceRenderer spriteView = null;
  /**
   * Background loop whose steps update the scene and draw a frame. Its state is read as a number:
   * 1 matters to needsRestart, and 2 and 4 to surfaceChanged and setPetScale.
   */
  private PausableLoop renderLoop = null;
  /**
   * Token returned by acquireToken after each scene update. It carries the renderer's view size,
   * refreshed on setup and on every surface change.
   */
  private ScreenSize screenSize = null;
  private PathPaintState drawState = null;
  /**
   * Window parameters of magicFrame. Created in onCreate, replaced in createOverlayViews and
   * rewritten by attachOverlay.
   */
  private LayoutParams overlayParams = null;
  /**
   * Fills the screen and centres the menu layout when addOverlayView adds it.
   */
  private FrameLayout.LayoutParams frameParams = null;
  /**
   * Copied into the overlay parameters. It is never assigned after its initialiser.
   */
  private int softInputMode = 0;
  /**
   * Null until createOverlayViews gets past its constructor, which is why most methods test it
   * before use.
   */
  private ActorScene petController = null;
  /**
   * Reads asset text through a filter that decrypts or encrypts with CipherUtils, keyed on the
   * scene's default path.
   */
  private FileUtils streamCipher = null;
  private Vibrator vibrator = null;
  /**
   * Menu overlay root. It holds both the main menu dialog and the touch dialog that setMenuState
   * switches between.
   */
  private FrameLayout menuLayout = null;
  private View dialogMenuView = null;
  private View touchDialogView = null;
  /**
   * Overlay window root containing surfaceView. Showing or hiding it shows or hides the whole
   * drawing.
   */
  private FrameLayout magicFrame = null;
  private SurfaceView surfaceView = null;
  /**
   * Made in onCreate, so posted tasks run on the service's main thread, where the window and view
   * calls are made.
   */
  private Handler uiHandler = null;
  private Random random = null;
  /**
   * The show, hide, surface and view tasks below are built lazily on first use and then reused, so
   * posting one again adds no new objects.
   */
  private Runnable showPetTask = null;
  private Runnable hidePetTask = null;
  private Runnable surfaceShowTask = null;
  private ViewTask clearViewsTask = null;
  private ViewTask positionTask = null;
  private ViewTask showViewTask = null;
  private ViewTask hideViewTask = null;
  /**
   * Last results of the resource provider. A read that throws IOException leaves the field as it
   * was, so the previous result is returned again.
   */
  private String loadedText = null;
  private InputStream loadedStream = null;
  /**
   * Mirrored into the scene's lock flag. createOverlayViews copies it when the scene is created.
   */
  private boolean menuOpen = false;
  /**
   * Raw screen point at ACTION_DOWN, and the distances from it, used to tell a tap from a drag.
   */
  private float touchDownX = 0.0F;
  private float touchDownY = 0.0F;
  private float touchDeltaX = 0.0F;
  private float touchDeltaY = 0.0F;
  /**
   * Runs periodicTask, which reschedules itself, on the main thread.
   */
  private Handler periodicHandler;
  private Runnable periodicTask;
  private TalkScheduler scheduler;
  /**
   * Kept so onDestroy can remove the same listener it registered.
   */
  private AppApplication.InstanceIdListener resumeCallback;

  /**
   * Maps each sub-menu category layout id to its menu layout id. setSubMenuVisible walks the keys
   * to show exactly one category.
   */
  private HashMap<Integer,Integer> categoryToMenu;

  /**
   * Lets the loop run steps again after pause or stopRenderingLoop.
   */
  public void resumeRender() {
    this.renderLoop.resume();
  }

  /**
   * Stamps the message with the current time before handing it to the scene. onTalk uses kind 0
   * for stored user text with no icon, and kind 1 for the default prompt with a comment icon.
   */
  public void showSpeechBubble(byte kind, String message, Drawable icon, String petId, String extra, boolean flag) {
    this.petController.setActorData(kind, message, icon, petId, extra, System.currentTimeMillis(), flag);
  }

  /**
   * Passes the byte to setRetryLimit as given. Other callers map the quality preference to 1 when
   * it equals 1, and to 0 otherwise.
   */
  public void setAnimationQuality(byte quality) {
    if (this.needsRestart() && this.petController != null) {
      this.renderLoop.setRetryLimit(quality);
    }

  }

  /**
   * Level 3 draws at 0.4 of the screen width, level 2 at 0.5, level 1 at 0.75, and any other level
   * at full width. Height is the content height scaled by the ratio width / screenWidth, so the
   * drawing keeps the screen's aspect. For example, a screen width of 1080 and a scaled width of
   * 540 give a ratio of 0.5, applied to the content height.
   */
  public void applyScale(byte level) {
    AppApplication app = (App)this.getApplication();
    int screenWidth = app.getScreenWidth();
    float ratio = 1.0F;
    if (level == 3) {
      ratio = 0.4F;
    } else if (level == 2) {
      ratio = 0.5F;
    } else if (level == 1) {
      ratio = 0.75F;
    }

    int width = ScaleUtils.scale(screenWidth, ratio);
    int height = ScaleUtils.scale(app.getContentHeight(), (float)width / screenWidth);
    // The surface stays hidden while its size changes, and surfaceShowTask makes it visible again
    // 250 ms later.
    if (this.surfaceView != null) {
      this.surfaceView.setVisibility(View.GONE);
    }

    if (this.spriteView != null) {
      this.spriteView.setSize(this.surfaceView, width, height);
    }

    if (this.petController != null) {
      // The scene gets both the full screen area and the smaller design size it draws into.
      this.petController.setSize(app.getScreenWidth(), app.getContentHeight());
      this.petController.setDesignSize(width, height);
    }

    if (this.surfaceShowTask == null) {
      this.surfaceShowTask = new Runnable() {
        @Override
        public void run() {
          if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
          }

        }
      };
    }

    this.uiHandler.postDelayed(this.surfaceShowTask, 250L);
  }

  @SuppressLint({"RtlHardcoded"})
  public void attachOverlay(boolean lockScreen) {
    this.overlayParams.gravity = Gravity.TOP|Gravity.LEFT;
    this.overlayParams.height = LayoutParams.MATCH_PARENT;
    this.overlayParams.width = LayoutParams.MATCH_PARENT;
    this.overlayParams.y = 0;
    this.overlayParams.x = 0;
    // From Android O the application overlay type is used. Before that, the system overlay type is
    // chosen when pets should show on the lock screen, and the phone type otherwise.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      this.overlayParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
    } else if (AppPreferences.isSettingPetViewOnLocked(this.getApplicationContext())) {
      this.overlayParams.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
    } else {
      this.overlayParams.type = LayoutParams.TYPE_PHONE;
    }

    // Not touchable and not focusable, so touches and keys pass through the drawing to whatever
    // lies below. Pet touches go to the per-actor windows instead.
    this.overlayParams.flags = LayoutParams.FLAG_HARDWARE_ACCELERATED|LayoutParams.FLAG_LAYOUT_NO_LIMITS|LayoutParams.FLAG_NOT_TOUCHABLE|LayoutParams.FLAG_NOT_FOCUSABLE;
    this.overlayParams.format = PixelFormat.TRANSLUCENT;
    this.overlayParams.windowAnimations = android.R.style.Animation_Dialog;
    this.overlayParams.softInputMode = this.softInputMode;
    try {
      this.removeWindowViewImmediate(this.magicFrame);
      this.addWindowView(this.magicFrame, this.overlayParams);
    } catch (Exception ignored) {
      ;
    }

  }

  /**
   * No effect until the scene exists.
   */
  public void setTouchEnabled(boolean enabled) {
    if (this.petController != null) {
      this.petController.setTouchable(enabled);
    }

  }

  /**
   * Needs petController to be set. Showing does nothing while the scene is locked, for example
   * while the menu is open. Both branches toggle the scene's placeholder flag and audio right
   * away, and post the view changes to uiHandler.
   */
  public void setPetVisible(boolean visible) {
    if (visible) {
      if (!this.petController.isLocked()) {
        this.petController.onPlaceholder(false);
        if (this.showPetTask == null) {
          this.showPetTask = new Runnable() {
            @Override
            public void run() {
              try {
                magicFrame.setVisibility(View.VISIBLE);
                // Only actors that already have a view in the view map are shown. Both getView and
                // the map entry for the key are made visible.
                for (String key : petController.getActorInfos().keySet()) {
                    if (petController.getViewMap().containsKey(key)) {
                        petController.getView(key).setVisibility(View.VISIBLE);
                        ((View)Objects.requireNonNull(petController.getViewMap().get(key))).setVisibility(View.VISIBLE);
                    }
                }

                // Audio plays again inside the task only when not in debug mode, the current actor
                // is selected, and its title has a view.
                if (!petController.isDebugMode() && petController.getActorData().isSelected &&
                    petController.getViewMap().containsKey(
                petController.getActorData().title)) {
                  petController.playAudio();
                }
              } catch (Exception ignored) {
                ;
              }

            }
          };
        }

        this.uiHandler.post(this.showPetTask);
        this.petController.playAudio();
      }
    } else {
      // The placeholder flag is set before the views are hidden, because the hide task runs later
      // on the handler.
      this.petController.onPlaceholder(true);
      if (this.hidePetTask == null) {
        this.hidePetTask = new Runnable() {
          @Override
          public void run() {
            try {
              petController.onHidden();

              // Hides each actor view that exists, then the overlay root, after the scene's
              // onHidden call.
              for (String key : petController.getActorInfos().keySet()) {
                 if (petController.getViewMap().containsKey(key)) {
                     petController.getView(key).setVisibility(View.GONE);
                     ((View)Objects.requireNonNull(petController.getViewMap().get(
                     key))).setVisibility(View.GONE);
                }
              }

              magicFrame.setVisibility(View.GONE);
            } catch (Exception ignored) {
              ;
            }

          }
        };
      }

      this.uiHandler.post(this.hidePetTask);
      this.petController.pauseAudio();
    }

  }

  /**
   * The scale adds to the scene's current one. createOverlayViews passes the zoom preference as a
   * fraction, so 120 becomes 1.2.
   */
  public void setPetScale(float scale) {
    if (this.petController != null) {
      this.petController.addScale(scale);
    }

    // In state 4 the paused loop is asked to run one more round and pause again, which draws the
    // scale change.
    if (this.renderLoop.getState() == 4) {
      this.renderLoop.requestPause();
    }

  }

  public void showPet() {
    this.setPetVisible(true);
  }

  /**
   * -1 leaves both menu dialogs as they are.
   */
  public void setMenuOpen(boolean open) {
    this.setMenuState(open, -1);
  }

  /**
   * dialog 0 shows the main menu and any other value except -1 shows the touch dialog. Opening
   * locks the scene, hides pets, pauses rendering and adds the menu overlay; closing hides and
   * removes it. The scene is locked before hidePet, so a showPet arriving while the menu is open
   * does nothing.
   */
  public void setMenuState(boolean open, int dialog) {
    this.menuOpen = open;
    if (this.petController != null) {
      this.petController.setLocked(open);
    }

    if (dialog != -1) {
      this.dialogMenuView.setVisibility(dialog == 0 ? View.VISIBLE : View.GONE);
      this.touchDialogView.setVisibility(dialog != 0 ? View.VISIBLE : View.GONE);
    }

    this.hideSubMenu();

    try {
      if (open) {
        this.hidePet();
        this.stopRenderingLoop();
        this.addOverlayView(this.menuLayout, this.frameParams);
        // The tutorial flag is cleared the first time the menu opens.
        if (AppPreferences.isAppTutorial(this.getApplicationContext())) {
          AppPreferences.setAppTutorial(this.getApplicationContext(), false);
        }

        this.setOverlayVisible(true);
      } else {
        this.setOverlayVisible(false);
        this.removeOverlayView(this.menuLayout);
      }
    } catch (Exception ignored) {
      ;
    }

    // Keeps the tower and mole buttons selected exactly when those actors exist, since they can
    // also be removed outside the menu.
    if (this.petController != null) {
      this.dialogMenuView.findViewById(R.id.btnItemTower).setSelected(this.petController.containsActorInfo("towercat0"));
      this.dialogMenuView.findViewById(R.id.btnItemMole).setSelected(this.petController.containsActorInfo("mole0"));
    }

  }

  /**
   * The sub-menu layout animates over 200 ms in either direction. When shown, only the category
   * whose id equals categoryId stays visible. For example, btnCategoryHome passes
   * layoutCategoryTop, so the left, right and bottom categories are set to GONE.
   */
  public void setSubMenuVisible(boolean visible, int categoryId) {
    AnimationHelper.getInstance().animateViewWithDuration(this.dialogMenuView.findViewById(R.id.layoutSub), (byte)0, visible, 200L);
    if (!visible) {
      this.dialogMenuView.findViewById(R.id.layoutSub).setVisibility(View.GONE);
    } else {
      this.dialogMenuView.findViewById(R.id.layoutSub).setVisibility(View.VISIBLE);

        for (int id : this.categoryToMenu.keySet()) {
            View category = this.dialogMenuView.findViewById(id);
            int visibility = View.GONE;
            if (id == categoryId) {
                visibility = View.VISIBLE;
            }

            category.setVisibility(visibility);
        }

    }
  }

  /**
   * The quality preference maps 1 to 1 and anything else to 0. An id already in the scene is not
   * added again, so repeated spawns of one id do nothing. updatePetVisibility then shows the pets
   * and resumes rendering when the settings allow.
   */
  public void spawnObjectAt(String type, String id, String path, int x, int y, int z, short angle, boolean solid, boolean removable) {
    if (this.needsRestart() && this.petController != null) {
      byte quality = 0;
      if (AppPreferences.getSettingQualityAnimation(this.getApplicationContext()) == 1) {
        quality = 1;
      }

      this.renderLoop.setRetryLimit(quality);
      if (!this.petController.containsActorInfo(id)) {
        this.petController.putActorSprite(type, id, path, x, y, z, angle, solid, removable);
      }

      this.updatePetVisibility();
    }

  }

  /**
   * x and z are each drawn uniformly from whole numbers around the span centre, plus or minus
   * dockOffset. For example, with centre 500 and margin 100, nextInt(201) + 400 gives 400 to 600.
   * y is passed through unchanged.
   */
  public void spawnObjectRandomX(String type, String id, String path, int y, short angle, boolean solid, boolean removable) {
    if (this.needsRestart()) {
      if (this.petController != null) {
        float margin = this.petController.getLayoutRegistry().dockOffset;
        BoundsSet bounds = this.petController.getLayoutRegistry().toBounds();
        float centerX = bounds.xSpan.center;
        int x = this.random.nextInt((int)(centerX + margin) - (int)(centerX - margin) + 1) + (int)(bounds.xSpan.center - margin);
        float centerZ = bounds.zSpan.center;
        int z = this.random.nextInt((int)(centerZ + margin) - (int)(centerZ - margin) + 1) + (int)(bounds.zSpan.center - margin);
        this.spawnObjectAt(type, id, path, x, y, z, angle, solid, removable);
      }
    }

  }

  /**
   * y is 1 to dockOffset, inclusive. dockOffset must be at least 1 after the int cast, because
   * Random.nextInt throws for a bound of 0 or less.
   */
  public void spawnObjectRandomY(String type, String id, String path, short angle, boolean solid, boolean removable) {
    if (this.needsRestart()) {
      if (this.petController != null) {
        Random generator = this.random;
        int offset = generator.nextInt((int)this.petController.getLayoutRegistry().dockOffset);
        this.spawnObjectRandomX(type, id, path, offset + 1, angle, solid, removable);
      }
    }

  }

  /**
   * Math.round gives 1 for any random value of 0.5 or more, so each spawn has an even chance of
   * being mirrored to 180 degrees.
   */
  public void spawnObjectRandomFlip(String type, String id, String path, boolean solid, boolean removable) {
    short angle;
    if (Math.round(Math.random() * 1.0) == 1L) {
      angle = 180;
    } else {
      angle = 0;
    }

    this.spawnObjectRandomY(type, id, path, angle, solid, removable);
  }

  /**
   * The first back key closes an open sub-menu, and the next one closes the menu.
   */
  public void toggleMenu() {
    if (this.dialogMenuView.findViewById(R.id.layoutSub).getVisibility() != View.GONE) {
      this.hideSubMenu();
    } else {
      this.setMenuOpen(false);
    }
  }

  /**
   * The command is sent only when the actor with that id has the given type as its appName. The
   * click handler checks containsActorInfo before calling this.
   */
  public void replaceObject(String type, String id, String command) {
    if (this.needsRestart() && this.petController != null) {
      if (this.petController.findActorInfo(id).appName.equals(type)) {
        this.petController.putStringVariable(type, id, command);
      }
    }

  }

  /**
   * Sends the command to every actor whose appName matches. Any exception ends the walk, so actors
   * after the failing one do not get the command.
   */
  public void replaceObjectsOfType(String type, String command) {
    if (this.petController != null && this.petController.getActorInfos() != null) {
      try {
        for (String id : this.petController.getActorInfos().keySet()) {
            if (this.petController.findActorInfo(id).appName.equals(type)) {
                this.petController.putStringVariable(type, id, command);
            }
        }
      } catch (Exception ignored) {
        ;
      }

    }
  }

  /**
   * Without overlay permission nothing happens, and the purchase listener calls this again later.
   * Otherwise it adds magicFrame, creates the scene and connects it to audio, assets, windows, the
   * loop, the surface and touch. An exception at any step ends setup there, and the steps after it
   * do not run.
   */
  public void createOverlayViews() {
    Context context = this.getApplicationContext();
    boolean canOverlay;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canOverlay = Settings.canDrawOverlays(context);
    } else {
      canOverlay = ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW)
          == PackageManager.PERMISSION_GRANTED;
    }

    if (canOverlay) {
      try {
        // Layout for the menu overlay. The overlay window parameters below differ from
        // attachOverlay only in centre gravity.
        this.frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        this.overlayParams = new LayoutParams();
        this.overlayParams.gravity = Gravity.CENTER;
        this.overlayParams.height = LayoutParams.MATCH_PARENT;
        this.overlayParams.width = LayoutParams.MATCH_PARENT;
        this.overlayParams.y = 0;
        this.overlayParams.x = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          this.overlayParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (AppPreferences.isSettingPetViewOnLocked(this.getApplicationContext())) {
          this.overlayParams.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
        } else {
          this.overlayParams.type = LayoutParams.TYPE_PHONE;
        }

        this.overlayParams.flags = LayoutParams.FLAG_HARDWARE_ACCELERATED|LayoutParams.FLAG_LAYOUT_NO_LIMITS|LayoutParams.FLAG_NOT_TOUCHABLE|LayoutParams.FLAG_NOT_FOCUSABLE;
        this.overlayParams.format = PixelFormat.TRANSLUCENT;
        this.overlayParams.windowAnimations = android.R.style.Animation_Dialog;
        this.overlayParams.softInputMode = this.softInputMode;
        this.addWindowView(this.magicFrame, this.overlayParams);
        this.petController = new ActorScene(this, this.getWindowManager());
        AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        this.petController.setAudioManager(audioManager);
        SoundPool pool;
        // From Lollipop the pool is built with media attributes. Both branches allow 10
        // simultaneous streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          AudioAttributes attributes = (new AudioAttributes.Builder()).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build();
          pool = (new SoundPool.Builder()).setAudioAttributes(attributes).setMaxStreams(10).build();
        } else {
          pool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }

        // Each loaded sound is played once and then released.
        pool.setOnLoadCompleteListener(
        new SoundPool.OnLoadCompleteListener() {
          // Playing from the load-complete callback means the sound starts as soon as it is
          // decoded.
          @Override
          public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            soundPool.play(sampleId, 100.0F, 100.0F, 0, 0, 1.0F);
              soundPool.unload(sampleId);
          }
        });
        final SoundPool loadPool = pool;
        // Returns the pool's sample id for an asset, or -1 when the asset cannot be opened.
        // Loading starts playback through the listener above.
        this.petController.setVariableResolver(new ActorScene.VariableResolver() {
          @Override
          public int resolve(String assetPath, int priority) {
            try {
              return loadPool.load(getAssets().openFd(assetPath), priority);
            } catch (IOException e) {
              return -1;
            }
          }
        });
        AppApplication app = (App)this.getApplication();
        // Status bar height goes to the scene's layer, and the screen width and content height set
        // its area.
        this.petController.setLayer(app.getStatusBarHeight());
        this.petController.setSize(app.getScreenWidth(), app.getContentHeight());
        this.streamCipher = new FileUtils();
        this.streamCipher.setFilter(new FileUtils.StreamFilter() {
          @Override
          public InputStream decode(InputStream stream) {
            return CipherUtils.decryptStream(petController.getDefaultPath(), stream);
          }

          @Override
          public InputStream encode(InputStream stream) {
            return CipherUtils.encryptStream(petController.getDefaultPath(), stream);
          }
        });
        // The scene asks for vibration through this, with the length in milliseconds.
        this.petController.setFrameListener(new ActorScene.FrameListener() {
          @Override
          public void onTick(long millis) {
            vibrator.vibrate(millis);
          }
        });
        // When canPlay is true, asset streams are decrypted with the scene's default path.
        // Otherwise they are returned as plain buffered streams. readText passes the same flag to
        // readStream.
        this.petController.setResourceProvider(new ActorScene.ResourceProvider() {
          @Override
          public InputStream openStream(String assetPath) {
            try {
              if (petController.canPlay()) {
                loadedStream = CipherUtils.decryptStream(
                petController.getDefaultPath(),
                new BufferedInputStream(getAssets().open(assetPath)));
              } else {
                loadedStream = new BufferedInputStream(
                getAssets().open(assetPath));
              }
            } catch (IOException ignored) {
              ;
            }

            return loadedStream;
          }

          @Override
          public String readText(String assetPath) {
            try {
              loadedText = streamCipher.readStream(
              new BufferedInputStream(getAssets().open(assetPath)),
              petController.canPlay());
            } catch (IOException ignored) {
              ;
            }

            return loadedText;
          }
        });
        // Same quality mapping as elsewhere: preference 1 gives 1, any other value gives 0.
        byte quality = 0;
        if (AppPreferences.getSettingQualityAnimation(this.getApplicationContext()) == 1) {
          quality = 1;
        }

        this.renderLoop.setRetryLimit(quality);
        // These callbacks reach the UI thread only through uiHandler posts, and each posted body
        // swallows its own exceptions, so a failing view change does not stop the others.
        this.petController.setActorEvents(new ActorScene.ActorEvents() {
          @Override
          public void onInfoChanged(final String key, final FloatConfig config) {
            uiHandler.post(
            new ViewTask() {
              @Override
              public void run() {
                try {
                  View target = petController.getView(key);
                  target.setVisibility(View.GONE);
                  removeWindowView(target);
                  removeWindowViewImmediate(target);
                  petController.getViewMap().remove(key);
                  config.isDragging = false;
                  config.hideTask = null;
                } catch (Exception ignored) {
                  ;
                }

              }
            });
          }

          @Override
          public void onInfoReady(final String key, final FloatConfig config) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                try {
                  // A window is added only for configs that auto-hide and already have window
                  // parameters, and once: frames drawn before this runs post the add again.
                  if (!config.isDragging && config.autoHide && config.windowParams != null) {
                    addWindowView(petController.getView(key), config.windowParams);
                    config.isDragging = true;
                  }

                  // Clearing hideTask makes the next onInfoRemoved build a fresh task for its own
                  // key.
                  config.hideTask = null;
                } catch (Exception ignored) {
                  ;
                }

              }
            });
          }

          @Override
          public void onInfoRemoved(final String key, final FloatConfig config) {
            // The layout update task is cached on the config, so repeated calls for one config
            // post the same runnable.
            if (config.hideTask == null) {
              config.hideTask = new Runnable() {
                @Override
                public void run() {
                  try {
                    if (config.windowParams != null) {
                      updateWindowView(petController.getView(key), config.windowParams);
                    }
                  } catch (Exception ignored) {
                    ;
                  }

                }
              };
            }

            uiHandler.post(config.hideTask);
          }

          @Override
          public void onReset() {
            // The task reads the view map when it runs, not when it is posted, so it clears
            // whatever views exist at that moment.
            if (clearViewsTask == null) {
              clearViewsTask = new ViewTask() {
                @Override
                public void run() {
                  try {
                    for (String key : petController.getViewMap().keySet()) {
                      View target = petController.getView(key);
                      target.setVisibility(View.GONE);
                      removeWindowView(target);
                      removeWindowViewImmediate(target);
                      petController.getViewMap().remove(key);
                    }
                  } catch (Exception ignored) {
                    ;
                  }

                }
              };
            }

            uiHandler.post(clearViewsTask);
          }

          @Override
          public void onCreate(View target) {
          }
        });
        // The view tasks are reused, so they act on the view stored in them rather than on captured arguments.
        this.petController.setViewListener(new ActorScene.ViewListener() {
          // Places a host view's window using its own params, then attaches the scene's click
          // listener and a touch listener built for that key. The cast needs a FloatHostView, and
          // any other view ends in the catch.
          @Override
          public void onAction(View target, String key) {
            if (positionTask == null) {
              positionTask = new ViewTask() {
                @Override
                public void run() {
                  try {
                    View hostView = this.view;
                    updateWindowView(hostView, ((FloatHostView)hostView).windowParams);
                    this.view.setOnClickListener(petController.getClickListener());
                    this.view.setOnTouchListener(ActorTransforms.createTouchListener(petController, this.text));
                  } catch (Exception ignored) {
                    ;
                  }

                }
              };
            }

            positionTask.view = target;
            positionTask.text = key;
            uiHandler.post(positionTask);
          }

          @Override
          public void onHide(View target) {
            // Shared task that makes the stored view visible. Despite the callback's name, it is
            // used for showing.
            if (showViewTask == null) {
              showViewTask = new ViewTask() {
                @Override
                public void run() {
                  if (this.view.getVisibility() != View.VISIBLE) {
                    this.view.setVisibility(View.VISIBLE);
                  }

                }
              };
            }

            showViewTask.view = target;
            uiHandler.post(showViewTask);
          }

          @Override
          public void onVisibilityChanged(View target, final int visibility) {
            // A new task is made on every call, because each one captures its own visibility
            // value.
            ViewTask visibilityTask = new ViewTask() {
                @Override
                public void run() {
                  int current = this.view.getVisibility();
                  if (current != visibility) {
                    this.view.setVisibility(visibility);
                  }

                }
              };

            visibilityTask.view = target;
            uiHandler.post(visibilityTask);
          }

          @Override
          public void onRelease(View target) {
            // Shared task that sets the stored view to GONE.
            if (hideViewTask == null) {
              hideViewTask = new ViewTask() {
                @Override
                public void run() {
                  if (this.view.getVisibility() != View.GONE) {
                    this.view.setVisibility(View.GONE);
                  }

                }
              };
            }

            hideViewTask.view = target;
            uiHandler.post(hideViewTask);
          }

          @Override
          public void onShow(View target) {
          }
        });
        this.renderLoop.setListener(
        new PausableLoop.StepListener() {
          @Override
          protected void onIterationEnd() {
            if (petController.getActorDefs()
                .isEmpty() && petController.getActorInfos().isEmpty()) {
              resetPetState();
            } else {
              updatePetVisibility();
            }

          }

          @Override
          protected void onIterationStart() {
          }

          // Each step updates the scene in acquireToken and draws it in releaseToken, and the loop
          // receives the two fixed tokens.
          @Override
          protected PausableLoop.StepToken acquireToken() {
            petController.dispatchUpdate();
            return screenSize;
          }

          @Override
          protected PausableLoop.StepToken releaseToken() {
            spriteView.drawFrame();
            return drawState;
          }
        });
        this.spriteView.setSurfaceView(this.surfaceView,
        new SurfaceHolder.Callback() {
          @Override
          public void surfaceCreated(SurfaceHolder holder) {
          }

          @Override
          public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // An IllegalStateException from pause is ignored. The scene is then resized to the new
            // surface and screen sizes before the loop state decides how to redraw.
            AppApplication application = (App)getApplication();

            try {
              renderLoop.pause();
            } catch (IllegalStateException ignored) {
              ;
            }

            petController.setSize(application.getScreenWidth(), application.getContentHeight());
            petController.setDesignSize(width, height);
            // Keeps the size token in step with the renderer after the surface changes.
            screenSize.width = spriteView.getViewWidth();
            screenSize.height = spriteView.getViewHeight();
            petController.setVisible(true);
            int state = renderLoop.getState();
            // After a surface change, a loop in state 2 is resumed and one in state 4 draws a round.
            // Otherwise a single frame is drawn, so the new size shows at once.
            switch (state) {
              case 2:
                try {
                  renderLoop.resume();
                } catch (IllegalStateException ignored) {
                  ;
                }
                break;
              case 4:
                renderLoop.requestPause();
                break;
              default:
                spriteView.drawFrame();
            }
          }

          @Override
          public void surfaceDestroyed(SurfaceHolder holder) {
          }
        });
        this.spriteView.setListener(
        new SurfaceDrawListener() {
          @Override
          public void onPreDraw() {
          }

          @Override
          public void draw(SurfaceRenderer renderer, Canvas canvas) {
            // The renderer supplies the canvas, and the scene paints every actor on it.
            petController.draw(canvas);
          }

          @Override
          public void onPostDraw() {
          }
        });
        // Sizes the surface from the resolution preference before the first size token is read.
        this.applyScale((byte)AppPreferences.getSettingResolution(this.getApplicationContext()));
        this.screenSize.width = this.spriteView.getViewWidth();
        this.screenSize.height = this.spriteView.getViewHeight();
        this.petController.setVisible(true);
        // Handles touches on the scene's views. A touch that starts on the actor's window is left
        // to the actor and marked as checked. A short, still touch elsewhere opens the menu.
        this.petController.setTouchListener(new View.OnTouchListener() {
          @Override
          @SuppressLint({"ClickableViewAccessibility"})
          public boolean onTouch(View view, MotionEvent event) {
            AppItem item = petController.getActorData();
            switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN: {
                // Compares the raw point with the actor window's rectangle, from x to x+width and
                // from y to y+height. For example, with x 100, width 200, y 300 and height 200,
                // the point (150, 350) lies inside and marks the item as checked.
                LayoutParams params = petController.getActorView().windowParams;
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                float left = params.x;
                float right = params.width + left;
                float top = params.y;
                float bottom = params.height + top;
                if (!(view instanceof FloatHostView) && (!(left <= rawX) || !(right >= rawX) || !(top <= rawY) || !(bottom >= rawY))) {
                  touchDownX = event.getRawX();
                  touchDownY = event.getRawY();
                  touchDeltaY = 0.0F;
                  touchDeltaX = 0.0F;
                  return true;
                } else {
                  item.isChecked = true;
                  return false;
                }
              }

              case MotionEvent.ACTION_MOVE: {
                  boolean moved = false;
                  // An unchecked touch counts as moved once it lasts the double-tap timeout or
                  // travels the scaled touch slop on either axis. Only then is the move consumed.
                  if (!item.isChecked) {
                      touchDeltaX = Math.abs(event.getRawX() - touchDownX);
                      touchDeltaY = Math.abs(event.getRawY() - touchDownY);
                      if (ViewConfiguration.getDoubleTapTimeout() <= event.getEventTime() - event.getDownTime()
                          || !(touchDeltaX < ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop())
                          || !(touchDeltaY < ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop())) {
                          moved = true;
                      }
                  }

                  return moved;
              }
              case MotionEvent.ACTION_UP:
                // A checked touch that ends on a selected item acts on item.sort: 0 does nothing,
                // 1 opens MessageActivity, 2 launches the package named in iconUrl, and 3 expands
                // the status bar. Any of these is followed by onHidden. An unknown sort, or a null
                // package for sort 2, returns without hiding.
                if (item.isChecked) {
                  item.isChecked = false;
                  if (item.isSelected) {
                    switch (item.sort) {
                      case 0:
                        break;
                      case 1:
                        getApp().launchActivity(MessageActivity.class, null);
                        break;
                      case 2: {
                        if (item.iconUrl == null) {
                          return false;
                        }

                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(item.iconUrl);
                        if (launchIntent != null) {
                          launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          startActivity(launchIntent);
                        }
                        break;
                      }
                      case 3:
                        getApp().expandStatusBar();
                        break;
                      default:
                        return false;
                    }

                    petController.onHidden();
                  }
                  return false;
                }

                // Distances are measured again at release. A release within the timeout and slop
                // is a tap, which opens the menu on the touch dialog (1) when the current action
                // is "rest", and on the main dialog (0) otherwise.
                touchDeltaX = Math.abs(event.getRawX() - touchDownX);
                touchDeltaY = Math.abs(event.getRawY() - touchDownY);
                if (ViewConfiguration.getDoubleTapTimeout() > event.getEventTime() - event.getDownTime()
                    && touchDeltaX < ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop()
                    && touchDeltaY < ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop()
                    && event.getAction() == MotionEvent.ACTION_UP) {
                    setMenuState(true,
                    petController.getActionName() != null && petController.getActionName().equals("rest") ? 1 : 0);
                }

                return true;

              default:
                return true;
            }
          }
        });
        // The zoom preference is a percentage, so 100 sets a scale of 1.0.
        this.setPetScale(AppPreferences.getSettingSizeZoom(this.getApplicationContext()) / 100.0F);
        // The loop runs once, then pauses with pets hidden when no actors exist yet.
        this.renderLoop.resume();
        if (this.petController.getActorInfos().isEmpty()) {
          this.renderLoop.pause();
          this.setPetVisible(false);
        }

        // Locks the scene if the menu opened before the scene was created.
        this.petController.setLocked(this.menuOpen);
        this.spawnSavedCharacters();
      } catch (Exception ignored) {
        ;
      }

    }
  }

  public void hidePet() {
    this.setPetVisible(false);
  }

  public void hideSubMenu() {
    this.setSubMenuVisible(false, -1);
  }

  /**
   * Any key release closes one menu level through toggleMenu. Returning false leaves the event
   * unconsumed.
   */
  @Override
  protected boolean onOverlayKeyEvent(KeyEvent event) {
    super.onOverlayKeyEvent(event);
    if (event.getAction() == KeyEvent.ACTION_UP) {
      this.toggleMenu();
    }
    return false;
  }

  /**
   * Applies the pet-use, touch, quality and vibration preferences to the running scene.
   */
  public void refreshSettings() {
    if (AppPreferences.isSettingPetUse(this.getApplicationContext())) {
      this.spawnSavedCharacters();
    } else {
      this.pausePet();
    }

    this.setTouchEnabled(AppPreferences.isSettingPetUseTouch(this.getApplicationContext()));
    if (this.needsRestart() && this.petController != null) {
      byte quality = 0;
      if (AppPreferences.getSettingQualityAnimation(this.getApplicationContext()) == 1) {
        quality = 1;
      }

      this.renderLoop.setRetryLimit(quality);
      this.petController.setInteractive(AppPreferences.isSettingPetUseVibrate(this.getApplicationContext()));
    }

  }

  /**
   * Returning null means clients cannot bind. The service is only started.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * applyScale reads screen width and content height from the application again, so the drawing
   * follows rotation or size changes.
   */
  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    this.applyScale((byte)AppPreferences.getSettingResolution(this.getApplicationContext()));
  }

  /**
   * The foreground notification is posted before anything else. The loop thread starts paused, and
   * createOverlayViews resumes it once the scene exists.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    this.setInstanceId("MainService");
    this.register();
    this.createNotification();
    final App app = (App)this.getApplication();
    final BillingManager.PurchaseListener purchaseListener = new BillingManager.PurchaseListener() {
      @Override
      public void onBeforeQuery() {
      }

      // Purchase results respawn saved pets when the overlay is running. Otherwise they try to
      // create the overlay.
      @Override
      public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (needsRestart()) {
          spawnSavedCharacters();
        } else {
          createOverlayViews();
        }

      }
    };
    // Purchases are queried again every 12 hours.
    this.periodicTask = new Runnable() {
      @Override
      public void run() {
        BillingManager.getInstance(getApplicationContext(), getInstanceId(), purchaseListener).queryPurchases();
        // 43,200,000 ms is 12 hours. The task posts itself again, so it repeats until onDestroy
        // removes it.
        periodicHandler.postDelayed(this, 43200000L);
      }
    };
    // Posting right away runs the first purchase query soon after start.
    this.periodicHandler = new Handler();
    this.periodicHandler.post(this.periodicTask);
    this.random = new Random();
    this.spriteView = new SurfaceRenderer();
    this.renderLoop = new PausableLoop();
    renderLoop.start();
    this.renderLoop.pause();
    this.renderLoop.setIntervalMillis((byte)17);
    this.screenSize = new ScreenSize();
    this.drawState = new PathPaintState();
    this.overlayParams = new LayoutParams();
    this.vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
    // The translucent surface format lets pixels the scene leaves clear show what is beneath.
    this.magicFrame = (FrameLayout)View.inflate(this, R.layout.magicframe_layout, null);
    this.surfaceView = (SurfaceView)this.magicFrame.findViewById(R.id.surfaceView);
    this.surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    this.uiHandler = new Handler();
    this.menuLayout = (FrameLayout)View.inflate(this, R.layout.service_layout, null);
    this.dialogMenuView = menuLayout.findViewById(R.id.dialogMenu);
    this.touchDialogView = menuLayout.findViewById(R.id.dialogTouche);
    this.categoryToMenu = new HashMap<>();
    this.categoryToMenu.put(R.id.layoutCategoryLeft, R.id.layoutMenuLeft);
    this.categoryToMenu.put(R.id.layoutCategoryTop, R.id.layoutMenuTop);
    this.categoryToMenu.put(R.id.layoutCategoryRight, R.id.layoutMenuRight);
    this.categoryToMenu.put(R.id.layoutCategoryBottom, R.id.layoutMenuBottom);
    // Category buttons and the sub-menu background return early and keep the menu open. Every case
    // that breaks falls through to setMenuOpen(false). Clicks on any other registered view,
    // including the menu background, go through toggleMenu.
    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle bundle;
        switch(v.getId()) {
          case R.id.btnCategoryHome:
            setSubMenuVisible(true, R.id.layoutCategoryTop);
            return;
          case R.id.btnCategoryCreate:
            setSubMenuVisible(true, R.id.layoutCategoryLeft);
            return;
          case R.id.btnCategoryPet:
            setSubMenuVisible(true, R.id.layoutCategoryRight);
            return;
          case R.id.btnCategoryObject:
            setSubMenuVisible(true, R.id.layoutCategoryBottom);
            return;
          case R.id.btnItemTower:
            // Each item button toggles its object. If the object exists it gets "destroy_self" and
            // the button is deselected; otherwise it spawns at y 1 with angle 0 and the button is
            // selected. The tower is spawned solid and removable, the mole neither, and the bowls
            // removable only.
            if (petController.containsActorInfo("towercat0")) {
              replaceObject("obj", "towercat0", "destroy_self");
              v.setSelected(false);
            } else {
              spawnObjectRandomX("obj", "towercat0", "obj/towercat0", 1, (short) 0, true, true);
              v.setSelected(true);
            }
            break;
          case R.id.btnItemMole:
            if (petController.containsActorInfo("mole0")) {
              replaceObject("obj", "mole0", "destroy_self");
              v.setSelected(false);
            } else {
              spawnObjectRandomX("obj", "mole0", "obj/mole0", 1, (short) 0, false, false);
              v.setSelected(true);
            }
            break;
          case R.id.btnItemWater:
            if (petController.containsActorInfo("bowlwater0")) {
              replaceObject("obj", "bowlwater0", "destroy_self");
              v.setSelected(false);
            } else {
              spawnObjectRandomX("obj", "bowlwater0", "obj/bowlwater0", 1, (short) 0, false, true);
              v.setSelected(true);
            }
            break;
          case R.id.btnItemFood:
            if (petController.containsActorInfo("bowlfood0")) {
              replaceObject("obj", "bowlfood0", "destroy_self");
              v.setSelected(false);
            } else {
              spawnObjectRandomX("obj", "bowlfood0", "obj/bowlfood0", 1, (short) 0, false, true);
              v.setSelected(true);
            }
            break;
          // Confirming clears the scene's current action. The negative button only closes the
          // menu.
          case R.id.btnPositive:
            petController.setActionName(null);
            break;
          case R.id.btnNegative:
            break;
          // Sets the "rest" action if it is not already set, and removes every object of type obj.
          case R.id.btnRest:
            if (petController.getActionName() == null || !petController.getActionName().equals("rest")) {
              petController.setActionName("rest");
            }
            replaceObjectsOfType("obj", "destroy_self");
            break;
          case R.id.btnSpeech:
            app.launchActivity(MessageActivity.class, null);
            break;
          case R.id.layoutSub:
            hideSubMenu();
            return;
          case R.id.btnQuickSet:
            app.startSettingActivity(null);
            break;
          case R.id.btnQuickMemo:
            // The module value is stored as an int for MainActivity and as a byte for the editor
            // activities under the same key. Readers need the matching getter, because typed
            // Bundle getters return the default on a type mismatch.
            bundle = new Bundle();
            bundle.putInt("kr.co.talravo.intent.bundle.module", 1);
            app.startMainActivity(bundle);
            break;
          case R.id.btnQuickPhoto:
            bundle = new Bundle();
            bundle.putInt("kr.co.talravo.intent.bundle.module", 2);
            app.startMainActivity(bundle);
            break;
          case R.id.btnQuickChar:
            bundle = new Bundle();
            bundle.putInt("kr.co.talravo.intent.bundle.module", 0);
            app.startMainActivity(bundle);
            break;
          case R.id.btnQuickMemoEdit:
            bundle = new Bundle();
            bundle.putByte("kr.co.talravo.intent.bundle.module", (byte)1);
            app.launchActivity(TextActivity.class, bundle);
            break;
          case R.id.btnQuickPhotoEdit:
            bundle = new Bundle();
            bundle.putByte("kr.co.talravo.intent.bundle.module", (byte)2);
            app.launchActivity(CanvasActivity.class, bundle);
            break;
          case R.id.btnQuickDoodleEdit:
            bundle = new Bundle();
            bundle.putByte("kr.co.talravo.intent.bundle.module", (byte)1);
            app.launchActivity(CanvasActivity.class, bundle);
            break;
          default:
            toggleMenu();
            return;
        }

        setMenuOpen(false);
      }
    };
    this.menuLayout.setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnCategoryCreate).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnCategoryHome).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnCategoryPet).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnCategoryObject).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.layoutSub).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnRest).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnPositive).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnNegative).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnItemTower).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnItemMole).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnItemWater).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnItemFood).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnQuickSet).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnQuickChar).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnQuickMemo).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnQuickPhoto).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnQuickMemoEdit).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnQuickDoodleEdit).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnQuickPhotoEdit).setOnClickListener(clickListener);
    this.menuLayout.findViewById(R.id.btnSpeech).setOnClickListener(clickListener);
    // Starts with the sub-menu hidden, so the first key release closes the whole menu.
    this.dialogMenuView.findViewById(R.id.layoutSub).setVisibility(View.GONE);
    hideSubMenu();
    // The overlay is created before refreshSettings, so the spawn it triggers can find the scene.
    this.createOverlayViews();
    this.refreshSettings();
    app.clearCacheFiles(null);
    // Runs when the foreground app changes. With pets enabled, they are shown and respawned when
    // hiding in apps is off, or when lock-screen display is on and the device is locked. Otherwise
    // they are shown only when the new package is a launcher. A null package changes nothing, and
    // every other case hides them and pauses rendering.
    this.resumeCallback = new AppApplication.InstanceIdListener() {
      @Override
      public void onInstanceChanged(String packageName) {
        Context context = getApplicationContext();
        if (AppPreferences.isSettingPetUse(context)) {
          if (!AppPreferences.isSettingPetHideApp(context)
              || AppPreferences.isSettingPetViewOnLocked(context) && app.isKeyguardLocked()) {
            updatePetVisibility();
            spawnSavedCharacters();
            return;
          }

          if (packageName == null) {
            return;
          }

          if (app.getLauncherPackages().contains(packageName)) {
            updatePetVisibility();
            spawnSavedCharacters();
            return;
          }
        }

        resetPetState();
      }
    };
    app.addResumeCallback(this.resumeCallback);
    // onTalk runs every 2000 ms once started.
    this.scheduler = new TalkScheduler();
    scheduler.attach(this);
    scheduler.setListener(new TalkScheduler.TalkListener() {
      @Override
      public void onTalk(String packageName) {
        try {
          // The package is recorded as the current app only while the screen is on.
          if (app.isScreenOn() && packageName != null) {
            app.setCurrentInstanceId(packageName);
          }

          // Speech needs the talk setting and at least one pending name, and no actor may already
          // be selected.
          if (AppPreferences.isSettingPetUseSpeechApp(getApplication()) && petController != null &&
              petController.getPendingNames() != null &&
              petController.getPendingNames().size() > 0) {
            Random generator = new Random();
            ArrayList<UserDataStore.UserEntry> entries = app.getPetSession().getEntries();
            int entryCount = entries.size();
            ArrayList<String> petIds = petController.getActionGroup("char");
            // Chance per tick out of 1000 is min(talk frequency / 100 * 1000, 500) plus the number
            // of stored entries. For example, frequency 30 with 4 entries gives 304, about 30
            // percent. Frequency 80 is capped at 500.
            if (!petController.getActorData().isSelected &&
            generator.nextInt(1000) < Math.min((int)(AppPreferences.getSettingFrequencyTalk(getApplicationContext()) / 100.0F * 1000.0F), 500) + entryCount) {
              // With no stored entries an extra coin flip halves the chance, and a random pet
              // shows the default prompt.
              if (entryCount <= 0) {
                if (generator.nextInt(2) <= 0) {
                  String petId = petIds.get(generator.nextInt(petIds.size()));
                  Drawable icon;
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = getDrawable(R.drawable.ic_comment_black_24dp);
                  } else {
                    icon = getResources().getDrawable(R.drawable.ic_comment_black_24dp);
                  }

                  showSpeechBubble((byte)1, getString(R.string.service_enter_talk_message), icon, petId, null, true);
                }
              } else {
                UserDataStore.UserEntry entry = entries.get(generator.nextInt(entries.size()));
                String petId;
                // An entry tied to a pet on screen is spoken by that pet. An entry for an absent
                // pet is replaced by a random entry of a random pet. A null or "_common" entry is
                // spoken by a random pet. Empty pet or entry lists make nextInt throw, which the
                // catch absorbs, so no bubble shows that tick.
                if (entry.user != null && !entry.user.equals("_common")) {
                  if (petIds.contains(entry.user)) {
                    petId = entry.user;
                  } else {
                    petId = petIds.get(generator.nextInt(petIds.size()));
                    ArrayList<UserDataStore.UserEntry> petEntries = app.getPetSession().getEntriesForUser(petId);
                    entry = petEntries.get(generator.nextInt(petEntries.size()));
                  }
                } else {
                  petId = petIds.get(generator.nextInt(petIds.size()));
                }

                showSpeechBubble((byte)0, entry.value, null, petId, null, true);
              }
            }
          }
        } catch (Exception ignored) {
          ;
        }

      }
    }
    );
    scheduler.setIntervalMillis(2000);
    scheduler.start(this);
  }

  /**
   * Pauses and hides before finishing the loop, so no step runs on a scene that is being reset.
   * Then the scheduler, purchase timer and app callback are removed before leaving the foreground.
   */
  @Override
  public void onDestroy() {
    this.renderLoop.pause();
    if (this.petController != null) {
      this.setPetVisible(false);
    }
    this.renderLoop.finish();
    if (this.petController != null) {
      this.petController.reset();
    }

    this.scheduler.stop();
    this.periodicHandler.removeCallbacks(this.periodicTask);
    this.getApp().removeResumeCallback(this.resumeCallback);
    this.stopForeground(true);
    this.getApp().unregisterService(this.getInstanceId());
    this.getApp().clearCacheFiles(null);
    super.onDestroy();
  }

  /**
   * While the menu overlay shows, the scene is locked, pets are hidden and rendering pauses. When
   * it hides, the scene is unlocked before showPet, because setPetVisible ignores a locked scene.
   */
  @Override
  protected void onOverlayVisibilityChanged(View view, int visibility) {
    super.onOverlayVisibilityChanged(view, visibility);

    try {
      if (visibility == View.VISIBLE) {
        this.menuOpen = true;
        this.petController.setLocked(true);
        this.hidePet();
        this.stopRenderingLoop();
      } else {
        view.findViewById(R.id.dialogMenu).setVisibility(View.GONE);
        this.menuOpen = false;
        this.petController.setLocked(false);
        this.showPet();
        this.resumeRender();
      }
    } catch (Exception ignored) {
      ;
    }

  }
  /**
   * Leaves the foreground first, then posts the notification again with a minimum-importance
   * channel and three toggle buttons. The three broadcasts share one request code but have
   * different actions, so they remain separate PendingIntents.
   */
  public void createNotification() {
    this.stopForeground(true);
    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
    .setComponent(new ComponentName(this.getPackageName(), MainActivity.class.getName()))
    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(),
    this.notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("buddypet", "BuddyPet", NotificationManager.IMPORTANCE_MIN);
      this.getNotificationManager().createNotificationChannel(channel);
    }

    this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "buddypet");
    this.notificationView = new RemoteViews(this.getPackageName(), R.layout.notification_remote);
    this.notificationView.setTextViewText(R.id.textView, this.getString(R.string.app_name));
    this.notificationView.setOnClickPendingIntent(R.id.notiBtnApp, contentIntent);
    this.notificationView.setImageViewResource(R.id.notiBtnUseChar,
    AppPreferences.isSettingPetUse(this.getApplicationContext()) ? R.drawable.ic_pet_quick_pet_on : R.drawable.ic_pet_quick_pet_off);
    this.notificationView.setImageViewResource(R.id.notiBtnUseAppChar,
    AppPreferences.isSettingPetHideApp(this.getApplicationContext()) ?
    R.drawable.ic_use_pet_on_app_alt_black_32dp : R.drawable.ic_use_pet_on_app_disabled_alt_gray_32dp);
    this.notificationView.setImageViewResource(R.id.notiBtnTouch,
    AppPreferences.isSettingPetUseTouch(this.getApplicationContext()) ?
    R.drawable.ic_use_touch_black_32dp : R.drawable.ic_use_touch_disabled_gray_32dp);
    // Each broadcast carries only its action. Whatever receives it toggles the matching
    // preference.
    Intent actionIntent = new Intent("kr.co.talravo.buddypet.intent.action.USE_PET");
    PendingIntent broadcast = PendingIntent.getBroadcast(this.getApplicationContext(), this.notificationId, actionIntent,
    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    this.notificationView.setOnClickPendingIntent(R.id.notiUseCharLayout, broadcast);
    actionIntent = new Intent("kr.co.talravo.buddypet.intent.action.HIDE_PET_ON_APP");
    broadcast = PendingIntent.getBroadcast(this.getApplicationContext(), this.notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    this.notificationView.setOnClickPendingIntent(R.id.notiUseAppCharLayout, broadcast);
    actionIntent = new Intent("kr.co.talravo.buddypet.intent.action.USE_TOUCH");
    broadcast = PendingIntent.getBroadcast(this.getApplicationContext(), this.notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    this.notificationView.setOnClickPendingIntent(R.id.notiTouchLayout, broadcast);
    this.notificationBuilder.setContentTitle(this.getString(R.string.app_name));
    this.notificationBuilder.setContentText(this.getString(R.string.app_name));
    this.notificationBuilder.setSmallIcon(R.drawable.stat_ic_notify);
    this.notificationBuilder.setTicker(this.getString(R.string.app_name));
    this.notificationBuilder.setContentIntent(contentIntent);
    this.notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
    this.notificationBuilder.setContent(this.notificationView);
    Notification notification = this.notificationBuilder.build();
    this.startForeground(this.notificationId, notification);
  }

  /**
   * Rebuilds the overlay window, taking the lock-screen preference into account.
   */
  public void updateOverlayLayout() {
    this.attachOverlay(AppPreferences.isSettingPetViewOnLocked(this.getApplicationContext()));
  }

  /**
   * Only the vibration preference is applied here.
   */
  public void applySettingsIfRunning() {
    if (this.needsRestart()) {
      if (this.petController != null) {
        this.petController.setInteractive(AppPreferences.isSettingPetUseVibrate(this.getApplicationContext()));
      }
    }
  }

  /**
   * True when overlay drawing is not permitted, or when a scene exists and the loop state is not
   * 1. For example, with permission granted and no scene yet it returns false, and the purchase
   * listener then calls createOverlayViews.
   */
  public boolean needsRestart() {
    Context context = this.getApplicationContext();
    boolean canOverlay;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canOverlay = Settings.canDrawOverlays(context);
    } else {
      canOverlay = ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
    }

    return !canOverlay || this.petController != null && this.renderLoop.getState() != 1;
  }

  /**
   * Calling startForeground with the same id replaces the posted notification. It then applies
   * settings and tells the pet list and the settings screen, if they exist, to refresh.
   */
  public void updateNotification() {
    this.notificationView.setImageViewResource(R.id.notiBtnUseChar,
    AppPreferences.isSettingPetUse(this.getApplicationContext()) ?
    R.drawable.ic_pet_quick_pet_on : R.drawable.ic_pet_quick_pet_off);
    this.notificationView.setImageViewResource(R.id.notiBtnUseAppChar,
    AppPreferences.isSettingPetHideApp(this.getApplicationContext()) ?
    R.drawable.ic_use_pet_on_app_alt_black_32dp : R.drawable.ic_use_pet_on_app_disabled_alt_gray_32dp);
    this.notificationView.setImageViewResource(R.id.notiBtnTouch,
    AppPreferences.isSettingPetUseTouch(this.getApplicationContext()) ?
    R.drawable.ic_use_touch_black_32dp : R.drawable.ic_use_touch_disabled_gray_32dp);
    int id = this.notificationId;
    NotificationCompat.Builder builder = this.notificationBuilder;
    builder.setContent(this.notificationView);
    Notification notification = builder.build();
    this.startForeground(id, notification);
    this.refreshSettings();

    try {
      if (MainActivity.getInstance() != null) {
        // The pet list is taken as the first fragment of MainActivity's content. Any failure to
        // reach it is ignored.
        PetListFragment petList = (PetListFragment)MainActivity.getInstance().getContentFragment().getFragmentAt(0);
        petList.onPermissionsChanged();
      }
    } catch (Exception ignored) {
      ;
    }

    if (SettingFragment.getInstance() != null) {
      SettingFragment.getInstance().syncSettings();
    }

  }

  /**
   * Refreshes the quality and vibration settings, then hides the pets and pauses the loop.
   */
  public void resetPetState() {
    if (this.needsRestart() && this.petController != null) {
      byte quality = 0;
      if (AppPreferences.getSettingQualityAnimation(this.getApplicationContext()) == 1) {
        quality = 1;
      }
      this.renderLoop.setRetryLimit(quality);
      this.petController.setInteractive(AppPreferences.isSettingPetUseVibrate(this.getApplicationContext()));
      this.hidePet();
      this.stopRenderingLoop();
    }

  }

  /**
   * Acts only when the screen is on and the scene holds actor definitions or infos. If the
   * resulting show flag is false, pets are left as they are rather than hidden.
   */
  public void updatePetVisibility() {
    App app = (App)this.getApplication();
    if (app.isScreenOn()) {
      if (this.petController != null) {
        if (!this.petController.getActorDefs().isEmpty() || !this.petController.getActorInfos().isEmpty()) {
          if (this.needsRestart()) {
            byte quality = 0;
            if (AppPreferences.getSettingQualityAnimation(this.getApplicationContext()) == 1) {
              quality = 1;
            }

            this.renderLoop.setRetryLimit(quality);
            this.petController.setInteractive(AppPreferences.isSettingPetUseVibrate(this.getApplicationContext()));
          }

          boolean show;
          if (AppPreferences.isSettingPetUse(this.getApplicationContext())) {
            if (AppPreferences.isSettingPetHideApp(this.getApplicationContext())) {
              // Hide-in-apps with lock-screen display shows pets when the device is locked or a
              // launcher is in front. Hide-in-apps alone needs the device unlocked and a launcher
              // in front. Without hide-in-apps, pets show on the lock screen when that is enabled,
              // and always when unlocked.
              if (AppPreferences.isSettingPetViewOnLocked(this.getApplicationContext())) {
                show = app.isKeyguardLocked() && this.needsRestart() && this.petController != null || app.getCurrentInstanceId() != null && app.getLauncherPackages().contains(app.getCurrentInstanceId()) && this.needsRestart() && this.petController != null;
              } else {
                show = !app.isKeyguardLocked() && app.getCurrentInstanceId() != null && app.getLauncherPackages().contains(app.getCurrentInstanceId()) && this.needsRestart() && this.petController != null;
              }
            } else {
              show = AppPreferences.isSettingPetViewOnLocked(this.getApplicationContext()) && this.needsRestart() && this.petController != null
                  || !app.isKeyguardLocked() && this.needsRestart() && this.petController != null;
            }

            if (show) {
              this.showPet();
              this.resumeRender();
            }
          } else {
            this.resetPetState();
          }
        }
      }
    }
  }

  public void stopRenderingLoop() {
    // A teardown that pausePet asked for runs on the next step before the loop pauses.
    if (this.petController == null || !this.petController.isPaused()) {
      this.renderLoop.pause();
    }
  }

  /**
   * Passes the id to putActorDef only when the scene holds it, then re-checks visibility.
   */
  public void removeCharacter(String type, String id) {
    if (this.needsRestart() && this.petController != null) {
      byte quality = 0;
      if (AppPreferences.getSettingQualityAnimation(this.getApplicationContext()) == 1) {
        quality = 1;
      }

      this.renderLoop.setRetryLimit(quality);
      if (this.petController.containsActorInfo(id)) {
        this.petController.putActorDef(type, id);
      }

      this.updatePetVisibility();
    }

  }

  /**
   * Marks the scene finished, then resumes the loop.
   */
  public void pausePet() {
    if (this.needsRestart() && this.petController != null) {
      this.petController.markFinished();
      // The render thread tears the actors down on its next step, so it runs even if rendering
      // was already paused: a teardown left pending would take the pets spawned later.
      this.resumeRender();
    }

  }

  /**
   * Reads saved pets on a worker thread. Each enabled pet that is free or covered by a
   * subscription is spawned on the UI thread after i * 17 ms, so the pet at index 3 waits 51 ms.
   * Any other pet is removed.
   */
  public void spawnSavedCharacters() {
    if (this.needsRestart() && this.petController != null) {
      byte quality = 0;
      if (AppPreferences.getSettingQualityAnimation(this.getApplicationContext()) == 1) {
        quality = 1;
      }

      this.renderLoop.setRetryLimit(quality);
      if (AppPreferences.isSettingPetUse(this.getApplicationContext())) {
        (new Thread(new Runnable() {
          @Override
          public void run() {
            PetRepository repository = PetRepository.getInstance(getApplicationContext());
            ArrayList<PetRepository.PetEntry> entries = repository.getPets();

              for (int i = 0; i < entries.size(); i++) {
            final PetRepository.PetEntry entry = entries.get(i);
            if (AppPreferences.isUserFlag(getApplicationContext(), entry.code) &&
            (!entry.premium || AppPreferences.getSubscriptionSku(getApplicationContext()) != null) &&
            petController != null) {
              uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  // Settings are checked again at spawn time, because they may change during the
                  // delay.
                  if (AppPreferences.isSettingPetUse(getApplicationContext()) && AppPreferences.isUserFlag(getApplicationContext(), entry.code)) {
                    spawnObjectRandomFlip("char", entry.code, entry.resourcePath, false, true);
                  }

                }
              }, (long)(i * 17));
            } else if (petController != null) {
              removeCharacter("char", entries.get(i).code);
            }
              }

          }
        })).start();
      }

    }
  }

  /**
   * Reusable runnable that carries its target view and key in fields, which are set before each
   * post.
   */
  abstract static class ViewTask implements Runnable {
    public View view;
    public String text;
  }

  /**
   * Token returned after each draw step.
   */
  static class PathPaintState implements PausableLoop.StepToken {
    public PathPaintState() {
      new Path();
      new Paint();
    }
  }

  /**
   * Token returned after each scene update, carrying the renderer's width and height in pixels.
   */
  static class ScreenSize implements PausableLoop.StepToken {
    public int width;
    public int height;
  }
}
