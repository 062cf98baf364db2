/*
 * Static helpers that read and write single values in a named, private SharedPreferences file.
 * Reads swallow every exception and return the supplied default. Writes go through applyEditor,
 * which commits with apply.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so it
     * returns no success result.
     */
    private static void applyEditor(SharedPreferences.Editor editor) {
        editor.apply();
    }

    /**
     * Any failure yields defValue. For example, readInt on a key that holds a String makes getInt
     * throw ClassCastException, and defValue is returned.
     */
    public static int readInt(Context context, String prefsName, String key, int defValue) {
        int value;
        try {
            value = context
                    .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .getInt(key, defValue);
        } catch (Exception e) {
            value = defValue;
        }
        return value;
    }

    public static long readLong(Context context, String prefsName, String key, long defValue) {
        long value;
        try {
            value = context
                    .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .getLong(key, defValue);
        } catch (Exception e) {
            value = defValue;
        }
        return value;
    }

    public static String readString(Context context, String prefsName, String key, String defValue) {
        String value;
        try {
            value = context
                    .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .getString(key, defValue);
        } catch (Exception e) {
            value = defValue;
        }
        return value;
    }

    public static boolean readBoolean(Context context, String prefsName, String key, boolean defValue) {
        boolean value;
        try {
            value = context
                    .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .getBoolean(key, defValue);
        } catch (Exception e) {
            value = defValue;
        }
        return value;
    }

    /**
     * The value passed as defValue is what gets stored. Unlike the reads, writes catch nothing, so
     * a failure in getSharedPreferences or edit reaches the caller.
     */
    public static void writeInt(Context context, String prefsName, String key, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, defValue);
        applyEditor(editor);
    }

    public static void writeLong(Context context, String prefsName, String key, long defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, defValue);
        applyEditor(editor);
    }

    /**
     * putString with null acts as remove, so after writing null, readString returns its default.
     */
    public static void writeString(Context context, String prefsName, String key, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, defValue);
        applyEditor(editor);
    }

    public static void writeBoolean(Context context, String prefsName, String key, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, defValue);
        applyEditor(editor);
    }

}
