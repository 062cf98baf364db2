/*
 * Holds user text entries in memory and persists them to an encrypted file in app storage. Entries
 * live both in one flat list and in per-user lists that share the same objects, and the add,
 * insert and remove methods keep the two in step. load reads the file through the decrypting
 * filter and parse rebuilds both collections. save serializes the flat list and writes it through
 * the encrypting filter. Each user and value is Base64-encoded, so the ';' and ':' separators of
 * the text format cannot appear inside a field.
 */
package app.userdata;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import d.a.a.d.a.storage.StorageUtils;
import crypto.CipherUtils;
import io.FileUtils;

public class UserDataStore {
    private File file;
    private FileUtils store;
    /**
     * Flat list of all entries; addEntry and prependEntry put the newest at index 0.
     */
    private ArrayList<UserEntry> entries = null;
    /**
     * The same entry objects grouped by user name; every entry sits in both collections.
     */
    private HashMap<String, ArrayList<UserEntry>> entriesByUser = null;

    public UserDataStore(Context ctx) {
        entries = new ArrayList<>();
        entriesByUser = new HashMap<>();

        file = StorageUtils.getFileInStorage(ctx, "data", "user.dat", false);
        store = new FileUtils();
        // The same label is used in both directions, so a file written through encode can be read
        // back through decode.
        store.setFilter(new FileUtils.StreamFilter() {
            @Override
            public InputStream decode(InputStream is) {
                return CipherUtils.decryptStream("buddy/data/users", is);
            }

            @Override
            public InputStream encode(InputStream is) {
                return CipherUtils.encryptStream("buddy/data/users", is);
            }
        });
    }

    public void prependEntry(UserEntry entry) {
        insertEntry(0, entry);
    }

    public void addEntry(String user, String value) {
        insertEntry(0, new UserEntry(user, value));
    }

    /**
     * A null user is stored as "_common". The index applies to both the flat list and the user's
     * own list, so it must be valid for each; for a user with no entries yet only 0 is, and
     * otherwise ArrayList.add throws IndexOutOfBoundsException after the flat list has already
     * changed.
     */
    public void insertEntry(int index, UserEntry entry) {
        if (entry.user == null) entry.user = "_common";

        entries.add(index, entry);

        if (!entriesByUser.containsKey(entry.user)) {
            entriesByUser.put(entry.user, new ArrayList<UserEntry>());
        }

        entriesByUser.get(entry.user).add(index, entry);
    }

    /**
     * The entry must already be in the store, because an unknown user gives null from the map and
     * a NullPointerException. UserEntry does not override equals, so removal matches this exact
     * object.
     */
    public void removeEntry(UserEntry item) {
        entriesByUser.get(item.user).remove(item);
        entries.remove(item);
    }

    /**
     * Returns the live list, or null for a user with no entries.
     */
    public ArrayList<UserEntry> getEntriesForUser(String userName) {
        return entriesByUser.get(userName);
    }

    public ArrayList<UserEntry> getEntries() {
        return entries;
    }

    public boolean hasUser(String userName) {
        return entriesByUser.containsKey(userName);
    }

    /**
     * Returns null when no file exists, which parse treats as an empty store.
     */
    public String readFile() {
        if (file.exists()) {
            return store.readFileAsString(file, true);
        } else {
            return null;
        }
    }

    public void writeFile(String data) {
        store.writeString(data, file.getAbsolutePath(), true);
    }

    /**
     * Replaces everything in memory with the file's content; a missing file leaves the store
     * empty.
     */
    public void load() {
        String data = readFile();
        parse(data);
    }

    public void save() {
        String data = serialize();
        writeFile(data);
    }

    public void parse(String data) {
        entries.clear();
        entriesByUser.clear();

        if (data != null) {
            // Doubles the '=' at the end of a field before splitting. Trace for "user:YQ==",
            // newline, ";": it becomes "user:YQ===" plus newline, '=' to ':' then "::" to ':'
            // gives "user:YQ::" plus newline, and split(":") yields "user", "YQ", "" and the
            // newline, so ii[1] is the Base64 text without its padding.
            data = data.replace("=" + System.getProperty("line.separator") + ";",
                    "==" + System.getProperty("line.separator") + ";");
            data = data.replace("=;", "==;");
            String[] entryStrs = data.split(";");
            String lastItem = "";
            UserEntry current = null;
            for (String entryStr : entryStrs) {
                String[] ii = entryStr.replace("=", ":").replace("::", ":").split(":");
                // "ver" is skipped, and "category" lines fall to the default branch, where the
                // inner switch ignores them.
                switch (ii[0]) {
                    case "ver":
                        break;

                    case "userText":
                        // Set once and never reset, so every user and value line after the first
                        // userText marker is read.
                        lastItem = "userText";
                        break;

                    default:
                        // A key with nothing after it splits to one element and is skipped.
                        if ("userText".equals(lastItem) && ii.length > 1) {
                            switch (ii[0]) {
                                case "user":
                                    // A user line opens an entry; if another user line comes
                                    // before a value, it overwrites this user.
                                    if (current == null) current = new UserEntry();
                                    current.user = new String(Base64.decode(ii[1], 0));
                                    break;

                                case "value":
                                    // A value closes the entry; without a preceding user line, the
                                    // entry belongs to "_common".
                                    if (current == null) current = new UserEntry();
                                    if(current.user == null) current.user = "_common";
                                    current.value = new String(Base64.decode(ii[1], 0));
                                    // Each parsed entry is appended, so the newest-first order of
                                    // the file is kept across a load followed by a save.
                                    entries.add(current);
                                    if (!entriesByUser.containsKey(current.user)) {
                                        entriesByUser.put(current.user, new ArrayList<UserEntry>());
                                    }
                                    entriesByUser.get(current.user).add(current);
                                    current = null;
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder();

        // format: "ver:1;" then per entry "userText;category:common;user:<Base64>;value:<Base64>;"
        sb.append("ver:" + 1 + ";");
        // An empty store serializes to the version header alone.
        if(!entries.isEmpty()) {
            for (UserEntry entry : entries) {
                sb.append("userText" + ";");

                sb.append("category" + ":" + "common" + ";");
                // Null users are written, and also set in memory, as "_common", matching how parse
                // and insertEntry treat them.
                if (entry.user == null) entry.user = "_common";
                sb.append("user" + ":" + Base64.encodeToString(entry.user.getBytes(), Base64.DEFAULT) + ";");
                sb.append("value" + ":" + Base64.encodeToString(entry.value.getBytes(), Base64.DEFAULT) + ";");
            }
        }

        return sb.toString();
    }

    /**
     * A plain holder with no equals override, so list removal compares entries by identity.
     */
    public static class UserEntry {
        public String user = null;
        public String value = null;

        public UserEntry() {}

        public UserEntry(String user, String value) {
            this.user = user;
            this.value = value;
        }
    }
}
