/*
 * Resolves cache and file locations in app-specific external or internal storage, and deletes
 * directory trees. Several lookups choose a side by preferExternal, which is true, and the cache
 * lookups fall back to the other side when the first choice is missing. getFileInStorage and
 * getDirectory take the side from a caller flag instead. Every method is static synchronized, so
 * all calls are serialised on the class.
 */
package d.a.a.d.a.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
    private static boolean preferExternal = true;

    /**
     * The path must be a directory, because listFiles returns null for a plain file. Failures on
     * children are ignored, so the result is that of deleting the directory itself, and it is
     * false if any child remains or the path is missing.
     */
    public static synchronized boolean deleteRecursive(final String dir) {
        boolean result = false;
        final File fileOrDirectory = new File(dir);


        if (fileOrDirectory.exists()) {
            for (final File child : fileOrDirectory.listFiles()) {
                if (child.isDirectory()) {
                    deleteRecursive(child.getAbsolutePath());
                } else {
                    child.delete();
                }
            }

            result = fileOrDirectory.delete();
        }

        return result;
    }

    public static synchronized File getCacheDir(Context context) {
        File dir = null;
        if (preferExternal) {
            // getExternalCacheDir returns null when external storage is unavailable, and in that
            // case the internal cache is used.
            dir = context.getExternalCacheDir();
            if (dir == null || !dir.exists()) {
                dir = context.getCacheDir();
            }
        } else {
            dir = context.getCacheDir();
            if (!dir.exists()) {
                dir = context.getExternalCacheDir();
            }
        }

        return dir;
    }

    public static synchronized File getCacheFile(Context context, String filename) {
        File file = null;
        if (preferExternal) {
            // The choice depends on the file, not the directory. If the file is absent externally,
            // the internal path is returned even if the file does not exist there either, so a new
            // file goes to the internal cache.
            file = new File(context.getExternalCacheDir(), filename);
            if (!file.exists()) {
                file = new File(context.getCacheDir(), filename);
            }
        } else {
            file = new File(context.getCacheDir(), filename);
            if (!file.exists()) {
                file = new File(context.getExternalCacheDir(), filename);
            }
        }

        return file;
    }

    public static synchronized File getExternalDir(String path) {
        // Points into shared external storage rather than the app's own directories, and any
        // missing directories are created first.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static synchronized File getFilesDir(Context context, String type) {
        File pref = null;
        if (preferExternal) {
            pref = context.getExternalFilesDir(type);
        } else {
            // getDir creates the private directory if needed, whereas getExternalFilesDir can
            // return null when storage is unavailable.
            pref = context.getDir(type, Context.MODE_PRIVATE);
        }

        return pref;
    }


    public static synchronized File getFile(Context context, String type, String name) {
        File pref = null;
        if (preferExternal) {
            pref = new File(context.getExternalFilesDir(type), name);
        } else {
            pref = new File(context.getDir(type, Context.MODE_PRIVATE), name);
        }

        return pref;
    }


    public static synchronized File getFileInStorage(Context context, String type, String filename, boolean external) {
        File file = null;
        if (external) {
            file = new File(context.getExternalFilesDir(type), filename);
        } else {
            file = new File(context.getDir(type, Context.MODE_PRIVATE), filename);
        }

        return file;
    }

    public static synchronized File getDirectory(Context context, String type, boolean external) {
        File dir = null;
        if (external) {
            dir = context.getExternalFilesDir(type);
        } else {
            dir = context.getDir(type, Context.MODE_PRIVATE);
        }

        return dir;
    }

}
