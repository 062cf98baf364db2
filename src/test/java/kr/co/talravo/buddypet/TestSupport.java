/*
 * Helpers the screen tests share: a loop that lets the main looper and background threads settle,
 * a document store that runs every stream through CipherUtils under one fixed key, and a way to
 * reset FileProvider's static root cache between tests.
 */
package kr.co.talravo.buddypet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import crypto.CipherUtils;
import io.FileUtils;

/** What the screen tests share: running the main looper beside the app's threads, the documents' store and FileProvider's roots. */
public final class TestSupport {
    public static final String MEMO_KEY = "buddy/memo/drw/x";

    /** Runs three seconds of the main looper while the app's background threads run in real time. */
    public static void settle() {
        // Thirty steps of 100 ms give 3 s of looper time, with 40 ms of real sleep per step, about
        // 1.2 s in all, for the background threads to catch up.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(40);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Documents as the canvas and memo screens keep them: encrypted with the memo key. */
    public static FileUtils documentStore() {
        FileUtils store = new FileUtils();
        // Both directions wrap the given stream with CipherUtils under MEMO_KEY.
        store.setFilter(new FileUtils.StreamFilter() {
            @Override
            public InputStream encode(InputStream in) {
                return CipherUtils.encryptStream(MEMO_KEY, in);
            }

            @Override
            public InputStream decode(InputStream in) {
                return CipherUtils.decryptStream(MEMO_KEY, in);
            }
        });
        return store;
    }

    /** FileProvider keeps the roots of the first test's temporary storage in a static cache. */
    public static void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field, so it is read with a null owner; clearing it makes
        // FileProvider build its roots again for the current test's storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
