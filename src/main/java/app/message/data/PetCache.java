/*
 * Keeps a map from pet code to display name and default name in memory, and mirrors the names to a
 * private SharedPreferences file. load replaces the map with what is stored, createEntry adds or
 * replaces one pet, and save writes every name back, so changes persist only after save.
 */
package app.message.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The names the user gave the pets, by pet code, kept in the app's preferences.
 */
public class PetCache {
    private SharedPreferences prefs;
    /**
     * Only the in-memory map is read by getEntry, so nothing is visible until load or createEntry
     * has filled it.
     */
    private HashMap<String, PetCacheEntry> entries = new HashMap<>();

    public PetCache(Context context) {
        prefs = context.getSharedPreferences("strCatPetNames", Context.MODE_PRIVATE);
    }

    public void load() {
        // Clearing first drops any entry that was created but not saved.
        entries.clear();
        // Only names are stored, so every loaded entry has a null defaultName until createEntry
        // replaces it.
        for (Map.Entry<String, ?> stored : prefs.getAll().entrySet())
            entries.put(stored.getKey(), new PetCacheEntry((String) stored.getValue(), null));
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        // Each entry is written, but keys already in the file that are not in the map are left as
        // they are.
        for (Map.Entry<String, PetCacheEntry> entry : entries.entrySet())
            editor.putString(entry.getKey(), entry.getValue().name);
        // apply commits the editor without waiting for the write to disk.
        editor.apply();
    }

    public PetCacheEntry getEntry(String code) {
        return entries.get(code);
    }

    /**
     * A new entry without a name shows its default name.
     */
    public PetCacheEntry createEntry(String code, String defaultName, String name) {
        // If name is null, the entry shows defaultName; for example, ("cat0", "Kitty", null) gives
        // name "Kitty". An existing entry for the same code is replaced.
        PetCacheEntry entry = new PetCacheEntry(name != null ? name : defaultName, defaultName);
        entries.put(code, entry);
        return entry;
    }

    public static class PetCacheEntry {
        public String name;
        public String defaultName;

        public PetCacheEntry(String name, String defaultName) {
            this.name = name;
            this.defaultName = defaultName;
        }
    }
}
