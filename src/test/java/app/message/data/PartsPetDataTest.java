/*
 * Covers the pet data layer: PetRepository's fixed catalogue of pets, and PetCache, whose per-pet
 * names survive into a new instance once saved and loaded. The catalogue test walks every entry
 * and checks its resource path, its default name and that its image resource resolves.
 */
package app.message.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PartsPetDataTest {

    @Test
    public void catalogueListsTheFivePets() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<String> codes = new ArrayList<>();
        for (PetRepository.PetEntry entry : PetRepository.getInstance(context).getPets()) {
            codes.add(entry.code);
            // Each entry's resourcePath is "char/" plus its code, for example "char/cat0".
            assertEquals("char/" + entry.code, entry.resourcePath);
            assertFalse(entry.defaultName.isEmpty());
            // The result is unused; getDrawable throws and fails the test if imageResId does not
            // name a drawable.
            context.getResources().getDrawable(entry.imageResId, null);
        }
        // The order matters, because the catalogue returns its pets in this fixed sequence.
        assertEquals("[cat0, dog0, chick0, rabbit0, fliz0]", codes.toString());
    }

    @Test
    public void petCacheKeepsGivenNamesAcrossInstances() {
        Context context = RuntimeEnvironment.getApplication();
        PetCache cache = new PetCache(context);
        cache.load();
        assertNull(cache.getEntry("cat0"));
        // createEntry returns the new entry with the given name; the third argument is left null
        // here.
        assertEquals("Cat", cache.createEntry("cat0", "Cat", null).name);
        cache.createEntry("dog0", "Dog", null);
        // Renaming through the returned entry changes the entry the cache holds, so save writes
        // "Momo" and not "Cat".
        cache.getEntry("cat0").name = "Momo";
        cache.save();

        PetCache reloaded = new PetCache(context);
        assertNull(reloaded.getEntry("cat0"));
        reloaded.load();
        assertEquals("Momo", reloaded.getEntry("cat0").name);
        assertEquals("Dog", reloaded.getEntry("dog0").name);
        // Only entries that were created get saved, so a pet never added stays absent after load.
        assertNull(reloaded.getEntry("chick0"));
    }
}
