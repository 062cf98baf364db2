/*
 * Checks that a value put into ProfileManager and saved cannot be found as plain text in the
 * stored file, yet comes back after a load. A fresh instance sees nothing until load is called. A
 * second test checks that the parser splits entries on semicolons and key from value on colons,
 * and stops at the first malformed entry.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import d.a.a.d.a.storage.StorageUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfileManagerTest {

    @Test
    public void savedValueIsEncryptedOnDiskAndLoadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProfileManager profile = new ProfileManager(context);
        profile.putValue("name", "Momo");
        profile.save();

        File file = StorageUtils.getFile(context, "profile", "profile.dat");
        // Reads the raw bytes of the file that save wrote; finding the plain name there fails the
        // test.
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("Momo"));

        ProfileManager reloaded = new ProfileManager(context);
        // A new instance starts empty, so values come only from an explicit load call and not from
        // the constructor.
        assertNull(reloaded.getValue("name"));
        reloaded.load();
        assertEquals("Momo", reloaded.getValue("name"));
        // The test never puts "ver", so save or load adds it with the value "1".
        assertEquals("1", reloaded.getValue("ver"));
    }

    @Test
    public void parseKeepsEntriesBeforeABrokenOneAndOnlyTheFirstValuePart() {
        ProfileManager profile = new ProfileManager(RuntimeEnvironment.getApplication());
        // Worked example: "name:a:b" keeps only "a", "ver:2" parses normally, and "broken" has no
        // colon, so parsing stops there and "after:x" is never read.
        profile.parseValues("name:a:b;ver:2;broken;after:x;");
        assertEquals("a", profile.getValue("name"));
        assertEquals("2", profile.getValue("ver"));
        assertNull(profile.getValue("after"));
    }
}
