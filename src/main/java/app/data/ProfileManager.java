/*
 * Keeps a profile as an in-memory string map that is saved to and loaded from one file through a
 * FileUtils store; the store's stream filter passes every read and write through CipherUtils with
 * one fixed key string. The text form is "key:value;" pairs, built by serialize and read back by
 * parseValues. load merges the file's pairs into the map and save writes the whole map back, so
 * callers change values with putValue and then call save. Images go another way: saveImage starts
 * a SaveProfileTask that writes bitmaps under the "profile" files directory and calls the
 * registered pre- and post-execute listeners around the work.
 */
package app.data;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.image.BitmapUtils;
import d.a.a.d.a.storage.StorageUtils;
import crypto.CipherUtils;
import io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ProfileManager
{
  private Context context;
  private FileUtils store;
  /**
   * These two lists are passed by reference to every SaveProfileTask, so listeners added or
   * removed later also affect tasks that have not yet reached that callback.
   */
  private ArrayList<PreExecuteListener> preExecuteListeners;
  private ArrayList<PostExecuteListener> postExecuteListeners;
  private File profileFile;
  /**
   * Holds every profile entry; parsed entries are merged into it and are never cleared by this
   * class.
   */
  private HashMap<String, String> values;
  
  /**
   * Does not read the file; load must be called before stored values show up in getValue.
   */
  public ProfileManager(Context paramContext)
  {
    context = paramContext;
    store = new FileUtils();
    store.setFilter(new FileUtils.StreamFilter()
    {
      public InputStream decode(InputStream paramAnonymousInputStream)
      {
        return CipherUtils.decryptStream("datafactory/data", paramAnonymousInputStream);
      }
      
      public InputStream encode(InputStream paramAnonymousInputStream)
      {
        return CipherUtils.encryptStream("datafactory/data", paramAnonymousInputStream);
      }
    });
    preExecuteListeners = new ArrayList();
    postExecuteListeners = new ArrayList();
    profileFile = StorageUtils.getFile(paramContext, "profile", "profile.dat");
    values = new HashMap();
    // Seeds "ver" with "1", so serialize always writes a ver entry, though a parsed "ver" entry
    // replaces it.
    values.put("ver", Byte.toString((byte)1));
  }
  
  /**
   * Duplicates, judged by equals, are ignored, so each listener is called at most once per task.
   */
  public void addPostExecuteListener(PostExecuteListener paramPostExecuteListener)
  {
    if (!postExecuteListeners.contains(paramPostExecuteListener)) {
      postExecuteListeners.add(paramPostExecuteListener);
    }
  }
  
  public void addPreExecuteListener(PreExecuteListener paramPreExecuteListener)
  {
    if (!preExecuteListeners.contains(paramPreExecuteListener)) {
      preExecuteListeners.add(paramPreExecuteListener);
    }
  }
  
  /**
   * HashMap iteration order is unspecified, so the order of pairs can vary, e.g. {ver=1, name=Bo}
   * gives "ver:1;name:Bo;" or "name:Bo;ver:1;". Keys and values are not escaped, so a ':' or ';'
   * inside them changes how parseValues splits the text.
   */
  public String serialize()
  {
    StringBuilder localStringBuilder = new StringBuilder();
    Iterator localIterator = values.keySet().iterator();
    while (localIterator.hasNext())
    {
      String str = (String)localIterator.next();
      localStringBuilder.append(str).append(":").append((String)values.get(str)).append(";");
    }
    return localStringBuilder.toString();
  }
  
  public void load()
  {
    // readFile returns null when the file is absent, and parseValues then leaves the map
    // unchanged.
    parseValues(readFile());
  }
  
  public void parseValues(String paramString)
  {
    if (paramString != null)
    {
      // entries are split on ';' or, when there is none, on the line separator
      String str = ";";
      if (paramString.contains(";")) {
        str = ";";
      } else if (ProfileLineSeparator.lineSeparator != null) {
        str = ProfileLineSeparator.lineSeparator;
      } else {
        str = null;
      }
      String[] arrayOfString = null;
      if (str != null) {
        arrayOfString = paramString.split(str);
      }
      if (arrayOfString != null) {
        try
        {
          int j = arrayOfString.length;
          int i = 0;
          while (i < j)
          {
            // The limit of -1 keeps a trailing empty value, so "name:" stores "". A value holding
            // another colon is cut short: "t:12:30" stores "12".
            String[] entry = arrayOfString[i].split(":", -1);
            values.put(entry[0], entry[1]);
            i += 1;
          }
        }
        catch (Exception localException)
        {
          // An entry with no ':' makes entry[1] throw. The exception ends the loop here, so
          // entries parsed before it are kept and the rest are skipped.
          localException.printStackTrace();
        }
      }
    }
  }
  
  public String getValue(String paramString)
  {
    // Returns null for absent keys; parsed values are never null, since split does not produce
    // null parts.
    if (values.containsKey(paramString)) {
      return (String)values.get(paramString);
    }
    return null;
  }
  
  public void putValue(String paramString1, String paramString2)
  {
    values.put(paramString1, paramString2);
  }
  
  public String readFile()
  {
    if (profileFile.exists()) {
      return store.readFileAsString(profileFile, true);
    }
    return null;
  }
  
  public void removePostExecuteListener(PostExecuteListener paramPostExecuteListener)
  {
    postExecuteListeners.remove(paramPostExecuteListener);
  }
  
  public void removePreExecuteListener(PreExecuteListener paramPreExecuteListener)
  {
    preExecuteListeners.remove(paramPreExecuteListener);
  }
  
  /**
   * Creates a new task on each call, with no progress dialog and with this manager's shared
   * listener lists. It returns before the write happens and changes neither the values map nor the
   * profile file.
   */
  public void saveImage(String paramString, Bitmap paramBitmap)
  {
    SaveProfileTask localSaveProfileTask = new SaveProfileTask(context, null, store, preExecuteListeners, postExecuteListeners);
    SaveProfileTask.ImageRequest[] arrayOfImageRequest = new SaveProfileTask.ImageRequest[1];
    arrayOfImageRequest[0] = localSaveProfileTask.createRequest(paramString, paramBitmap);
    localSaveProfileTask.execute(arrayOfImageRequest);
  }
  
  public void save()
  {
    // Writes the whole map, so anything put with putValue but not saved is lost when this object
    // goes away.
    writeFile(serialize());
  }
  
  public void writeFile(String paramString)
  {
    store.writeString(paramString, profileFile.getAbsolutePath(), true);
  }
  
  /**
   * Writes bitmap requests to storage on a background thread and calls the listener lists on the
   * main thread before and after.
   */
  public static class SaveProfileTask
    extends AsyncTask<SaveProfileTask.ImageRequest, Integer, Boolean>
  {
    @SuppressLint({"StaticFieldLeak"})
    private Context context = null;
    private ProgressDialog progressDialog = null;
    private FileUtils store = null;
    private ArrayList<ProfileManager.PreExecuteListener> preExecuteListeners;
    private ArrayList<ProfileManager.PostExecuteListener> postExecuteListeners;
    
    public SaveProfileTask(Context paramContext, ProgressDialog paramProgressDialog, FileUtils paramFileUtils, ArrayList<ProfileManager.PreExecuteListener> paramArrayList1, ArrayList<ProfileManager.PostExecuteListener> paramArrayList2)
    {
      context = paramContext;
      progressDialog = paramProgressDialog;
      store = paramFileUtils;
      preExecuteListeners = paramArrayList1;
      postExecuteListeners = paramArrayList2;
      // Dismissing the dialog cancels the task with interruption allowed.
      if (paramProgressDialog != null) {
        paramProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
          public void onDismiss(DialogInterface paramAnonymousDialogInterface)
          {
            cancel(true);
          }
        });
      }
    }
    
    public SaveProfileTask.ImageRequest createRequest(String paramString, Bitmap paramBitmap)
    {
      return new SaveProfileTask.ImageRequest(paramString, paramBitmap);
    }
    
    protected Boolean doInBackground(SaveProfileTask.ImageRequest... paramVarArgs)
    {
      // Cancellation is checked once, before the loop; a cancel during the loop does not stop the
      // remaining writes here.
      if (!isCancelled())
      {
        int j = paramVarArgs.length;
        int i = 0;
        while (i < j)
        {
          SaveProfileTask.ImageRequest localImageRequest = paramVarArgs[i];
          // Requests with a null name or bitmap are skipped. The target path is the "profile"
          // files directory plus "/" plus the name, so a name holding "/" reaches into subfolders.
          if ((localImageRequest != null) && (localImageRequest.bitmap != null) && (localImageRequest.name != null)) {
            store.writeBuffer(BitmapUtils.toPngStream(localImageRequest.bitmap), StorageUtils.getFilesDir(context, "profile").getAbsolutePath() + "/" + localImageRequest.name, true);
          }
          i += 1;
        }
      }
      // Returns true whatever happened in the writes.
      return Boolean.valueOf(true);
    }
    
    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so post-execute listeners are
     * not notified in that case.
     */
    protected void onCancelled(Boolean paramBoolean)
    {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    }
    
    protected void onPostExecute(Boolean paramBoolean)
    {
      try
      {
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        // A listener that throws stops the later ones; the exception is printed and not passed on.
        Iterator localIterator = postExecuteListeners.iterator();
        while (localIterator.hasNext()) {
          ((ProfileManager.PostExecuteListener)localIterator.next()).onPostExecute();
        }
        return;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    
    protected void onPreExecute()
    {
      // Runs on the main thread before doInBackground, so pre-execute listeners always see the
      // start before any file is written.
      super.onPreExecute();
      try
      {
        if (progressDialog != null) {
          progressDialog.show();
        }
        Iterator localIterator = preExecuteListeners.iterator();
        while (localIterator.hasNext()) {
          ((ProfileManager.PreExecuteListener)localIterator.next()).onPreExecute();
        }
        return;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    
    /**
     * One image to write: name is the file name inside the profile directory.
     */
    public static class ImageRequest
    {
      public String name;
      public Bitmap bitmap;
      
      public ImageRequest(String paramString, Bitmap paramBitmap)
      {
        name = paramString;
        bitmap = paramBitmap;
      }
    }
  }
  
  public static abstract interface PostExecuteListener
  {
    public abstract void onPostExecute();
  }
  
  public static abstract interface PreExecuteListener
  {
    public abstract void onPreExecute();
  }
  
  public static abstract interface ProfileLineSeparator
  {
    /**
     * Read once when the interface is initialised; parseValues falls back to it only when the text
     * has no ';'.
     */
    public static final String lineSeparator = System.getProperty("line.separator");
  }
}
