/*
 * Runs Robolectric tests of ActorScene with native graphics. The scene's assets are read from the
 * app's assets through CipherUtils, and the scene is stepped one dispatchUpdate at a time. The
 * tests check that a pet draws and starts walking, that a touch starts an action and destroy_self
 * removes the actor, that ConfigParser reads the shipped files, and that a walking actor stops at
 * the view's edge.
 */
package app.actor.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import app.scene.geom.ActionTable;
import app.scene.geom.Animation2;
import app.scene.geom.ConfigParser;
import app.scene.node.FloatConfig;
import app.scene.resolve.AttributeKeys;
import crypto.CipherUtils;
import io.FileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActorEngineTest {

    /** The scene as MainService builds it: its asset provider decrypts with the scene's key. */
    private ActorScene newScene() {
        final Context context = RuntimeEnvironment.getApplication();
        final ActorScene scene = new ActorScene(context, (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        // Text reads go through this FileUtils, whose filter passes scene.getDefaultPath() to
        // CipherUtils in both directions.
        final FileUtils files = new FileUtils();
        files.setFilter(new FileUtils.StreamFilter() {
            @Override
            public InputStream decode(InputStream stream) {
                return CipherUtils.decryptStream(scene.getDefaultPath(), stream);
            }

            @Override
            public InputStream encode(InputStream stream) {
                return CipherUtils.encryptStream(scene.getDefaultPath(), stream);
            }
        });
        // Screen size and design size are both 1080x1920, the same size as the bitmap the drawing
        // test renders into.
        scene.setSize(1080, 1920);
        scene.setDesignSize(1080, 1920);
        scene.setResourceProvider(new ActorScene.ResourceProvider() {
            @Override
            public InputStream openStream(String path) {
                try {
                    // A missing asset becomes a null stream instead of an exception, and the same
                    // happens for text in readText.
                    return CipherUtils.decryptStream(scene.getDefaultPath(), new BufferedInputStream(context.getAssets().open(path)));
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public String readText(String path) {
                try {
                    // readStream is given scene.canPlay() together with the asset stream.
                    return files.readStream(new BufferedInputStream(context.getAssets().open(path)), scene.canPlay());
                } catch (IOException e) {
                    return null;
                }
            }
        });
        return scene;
    }

    /**
     * Each frame is one dispatchUpdate, so frame counts here are the scene's ticks.
     */
    private static void run(ActorScene scene, int frames) {
        for (int i = 0; i < frames; i++) {
            scene.dispatchUpdate();
        }
    }

    private static int countColour(Bitmap bitmap, int colour) {
        int n = 0;
        // Only every second pixel on each axis is sampled, which gives 540x960 samples for a
        // 1080x1920 bitmap. A pixel counts only on an exact colour match.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (bitmap.getPixel(x, y) == colour) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void petIsDrawnAndWalksAsItsActionsSay() {
        ActorScene scene = newScene();
        scene.putActorSprite("char", "cat0", "char/cat0", 960, 0, 960, (short) 0, false, true);
        run(scene, 3);
        FloatConfig cat = scene.findActorInfo("cat0");
        assertEquals(960f, cat.posX, 0f);
        // After 3 ticks the cat is still at its start x of 960 with zIndex 0.
        assertEquals(0, cat.zIndex);

        // The service adds the actor's touch window on onInfoReady and marks it added.
        final StringBuilder calls = new StringBuilder();
        scene.setActorEvents(new ActorScene.ActorEvents() {
            public void onCreate(View view) {
            }

            public void onInfoChanged(String key, FloatConfig config) {
                calls.append("changed;");
            }

            public void onInfoRemoved(String key, FloatConfig config) {
                calls.append("moved;");
            }

            public void onInfoReady(String key, FloatConfig config) {
                calls.append("ready;");
                config.isDragging = true;
            }

            public void onReset() {
            }
        });
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        scene.draw(new Canvas(bitmap));
        // More than 50 sampled pixels must have the cat's colour after the first draw.
        assertTrue(countColour(bitmap, Color.parseColor("#FF9800")) > 50);
        scene.draw(new Canvas(bitmap));
        // onInfoReady fires on the first draw and not on the second, and no change or removal
        // callback fires during either draw.
        assertEquals("ready;", calls.toString());

        // After 40 ticks standing the cat walks 2 units a tick to one side.
        run(scene, 45);
        assertNotEquals(0, cat.zIndex);
        // The direction of travel follows zIndex: zIndex 1 means x grew past 960, and any other
        // non-zero value means it shrank.
        assertEquals(cat.zIndex == 1 ? 1 : -1, Math.signum(cat.posX - 960f), 0f);
        assertTrue(Math.abs(cat.posX - 960f) >= 3f);
    }

    @Test
    public void touchStartsTheTouchActionAndDestroySelfRemovesTheActor() {
        ActorScene scene = newScene();
        // A listener that consumes every touch is installed before the actor is placed.
        scene.setTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        scene.putActorSprite("obj", "mole0", "obj/mole0", 960, 0, 960, (short) 0, false, true);
        run(scene, 2);
        FloatConfig mole = scene.findActorInfo("mole0");
        assertEquals(0, mole.zIndex);

        long now = SystemClock.uptimeMillis();
        View view = scene.getView("mole0");
        // A single ACTION_DOWN inside the mole's view is enough to start its touch action.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        run(scene, 3);
        // Three ticks later the touch action shows as zIndex 3 and gravityIndex 2.
        assertEquals(3, mole.zIndex);
        assertEquals(2, mole.gravityIndex);

        // MainService.replaceObject hands "destroy_self" over as a string variable.
        scene.putStringVariable("obj", "mole0", "destroy_self");
        run(scene, 4);
        // Four ticks after the variable is set, the actor's info is gone from the scene.
        assertFalse(scene.containsActorInfo("mole0"));
    }

    @Test
    public void configParserReadsTheShippedActorFiles() {
        ActorScene scene = newScene();
        AttributeKeys keys = scene.getAttributeKeys();
        ConfigParser parser = new ConfigParser(keys);
        String base = scene.getResourceDir() + "char/cat0/";

        HashMap<Integer, Animation2> anims = parser.parseAnimationEntries(scene.getResourceText(base + "anim.txt"));
        // Animation 1 (walk) has two frames, and its first frame waits 8 and does not move in x.
        Animation2.AnimationFrame walk = anims.get(1).frames.get(0);
        assertEquals(2, anims.get(1).frames.size());
        assertEquals(8, walk.delay);
        assertEquals(0, walk.moveX);
        assertEquals(1, walk.objects.get(0).endFrame);

        HashMap<Integer, ActionTable> actions = parser.parseSpriteEntries(scene.getResourceText(base + "action.txt"));
        ActionTable stand = actions.get(0);
        // Action 0 (stand) plays animation "0", and its row 1 switches to action "1".
        assertEquals("0", stand.labels.get(keys.indexOfKey("anim")));
        ActionTable.ActionRow toWalk = stand.rows.get(1);
        assertEquals("action", keys.keyAt(toWalk.key));
        assertEquals("1", toWalk.texts.get(keys.indexOfKey("src")));
        // Both "t" conditions sit in one binding; ">=" is read before ">" and "<".
        assertEquals(2, toWalk.bindings.get("t").size());
        assertEquals(2, toWalk.bindings.get("t").get(0).flags);
        assertEquals(5, toWalk.bindings.get("t").get(1).flags);
        // The first "t" binding's step 1 holds 40, the tick count after which the walk test
        // expects the cat to move.
        assertEquals(40f, toWalk.bindings.get("t").get(0).steps.get(1).value, 0f);
    }

    @Test
    public void walkingActorIsKeptInsideTheArea() {
        ActorScene scene = newScene();
        // The dog starts at x 1080, the right edge of the 1080-wide scene.
        scene.putActorSprite("char", "dog0", "char/dog0", 1080, 0, 960, (short) 0, false, true);
        run(scene, 2);
        FloatConfig dog = scene.findActorInfo("dog0");
        // layerIndex is set by hand before the 30 ticks.
        dog.layerIndex = 1;
        run(scene, 30);
        // The view is the X span of the layout registry; the dog walks until its front edge
        // meets the view's right edge and stays there.
        float viewRight = scene.getLayoutRegistry().toBounds().xSpan.max;
        assertEquals(1, dog.zIndex);
        // The dog is walking right (zIndex 1) but is held where posX equals the view's right edge
        // minus its minScale.
        assertEquals(viewRight - dog.minScale, dog.posX, 0.01f);
    }
}
