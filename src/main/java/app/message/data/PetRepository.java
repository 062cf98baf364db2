/*
 * Builds a fixed catalogue of five pets once per process and shares it through getInstance. Each
 * pet's resource path and legacy preference key come from its code, and its default name is read
 * from string resources when the catalogue is built.
 */
package app.message.data;

import android.content.Context;

import java.util.ArrayList;

import kr.co.talravo.buddypet.R;

/**
 * The catalogue of the app's pets: each pet's code, actor resource path, name and image.
 */
public class PetRepository {
    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls still build
     * only one catalogue.
     */
    private static PetRepository instance = null;
    private ArrayList<PetEntry> pets = new ArrayList<>();

    private PetRepository(Context context) {
        // The pets are added in this order, and getPets lists them in the same order.
        addPet(context, "cat0", R.string.pet_name_cat0, R.drawable.char_badge_cat0);
        addPet(context, "dog0", R.string.pet_name_dog0, R.drawable.char_badge_dog0);
        addPet(context, "chick0", R.string.pet_name_chick0, R.drawable.char_badge_chick0);
        addPet(context, "rabbit0", R.string.pet_name_rabbit0, R.drawable.char_badge_rabbit0);
        addPet(context, "fliz0", R.string.pet_name_fliz0, R.drawable.char_badge_fliz0);
    }

    public static PetRepository getInstance(Context context) {
        synchronized (PetRepository.class) {
            if (instance == null)
                instance = new PetRepository(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * For "cat0" this gives resourcePath "char/cat0" and stringKey "strName_cat0". The default
     * name is resolved once here, so a later locale change does not update it.
     */
    private void addPet(Context context, String code, int nameResId, int imageResId) {
        PetEntry entry = new PetEntry();
        entry.code = code;
        entry.resourcePath = "char/" + code;
        entry.defaultName = context.getString(nameResId);
        entry.imageResId = imageResId;
        entry.stringKey = "strName_" + code;
        pets.add(entry);
    }

    /**
     * The live list is returned, so any change a caller makes to it affects every other user of
     * the singleton.
     */
    public ArrayList<PetEntry> getPets() {
        return pets;
    }

    public static class PetEntry {
        public String code;
        public String resourcePath;
        public String defaultName;
        public int imageResId;
        /**
         * Preference key of a name stored by an earlier version; PetListFragment moves it into
         * PetCache.
         */
        public String stringKey;
        /**
         * Every catalogue pet starts out available and not premium, because addPet never changes
         * these fields.
         */
        public boolean available = true;
        public boolean premium = false;
    }
}
