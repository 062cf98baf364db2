/*
 * Holds per-user pet assignments and a list of unlocked image names in one process-wide instance,
 * saved to the "user.cfg" file through a FileUtils store whose stream filter passes data through
 * CipherUtils. getInstance builds the instance on first use, and the IdleTimeout hook drops the
 * shared reference; the next getInstance then builds a fresh, empty instance that must be loaded
 * again. serialize writes "ver:1;", then a "pet_instance" marker with one "name:type,variant;"
 * entry per pet, then "memo_com_unlocked_img:" with comma-joined names. parseConfig reads that
 * layout back.
 */
package app.data;

import android.content.Context;

import d.a.a.d.a.storage.StorageUtils;
import crypto.CipherUtils;
import io.FileUtils;
import timeout.IdleTimeout;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class UserConfig
  extends IdleTimeout
{
  private static UserConfig instance;
  private File configFile;
  private HashMap<String, PetInstance> pets = null;
  private ArrayList<String> unlockedImages = null;
  private FileUtils store;
  
  /**
   * Does not read the file; load must be called after construction.
   */
  private UserConfig(Context paramContext)
  {
    pets = new HashMap();
    unlockedImages = new ArrayList();
    configFile = StorageUtils.getFileInStorage(paramContext, "config", "user.cfg", false);
    store = new FileUtils();
    store.setFilter(new FileUtils.StreamFilter()
    {
      public InputStream decode(InputStream paramAnonymousInputStream)
      {
        return CipherUtils.decryptStream("<config-cipher-key>", paramAnonymousInputStream);
      }
      
      public InputStream encode(InputStream paramAnonymousInputStream)
      {
        return CipherUtils.encryptStream("<config-cipher-key>", paramAnonymousInputStream);
      }
    });
  }
  
  /**
   * The context is used only when the instance is built; each lookup of an existing instance calls
   * touch on it.
   */
  public static UserConfig getInstance(Context paramContext)
  {
    UserConfig localUserConfig = instance;
    if (localUserConfig != null) {
      localUserConfig.touch();
    } else {
      synchronized (UserConfig.class)
      {
        if (instance == null) {
          instance = new UserConfig(paramContext);
        }
      }
    }
    return instance;
  }
  
  @Override
  protected void onTimeout()
  {
    // A holder keeping the old object still sees its data, but isExpired reports true and
    // getInstance no longer returns it.
    instance = null;
  }
  
  public void addUnlockedImage(String paramString)
  {
    // Ignores names already present; parseConfig does not do this check.
    if (unlockedImages.contains(paramString)) {
      return;
    }
    unlockedImages.add(paramString);
  }
  
  public String serialize()
  {
    StringBuilder localStringBuilder = new StringBuilder();
    // For pets {p1=(cat,2)} and images [a,b] this method yields
    // "ver:1;pet_instance;p1:cat,2;memo_com_unlocked_img:a,b".
    localStringBuilder.append("ver").append(":").append(1).append(";");
    if (!pets.isEmpty())
    {
      localStringBuilder.append("pet_instance").append(";");
      Iterator localIterator = pets.keySet().iterator();
      while (localIterator.hasNext())
      {
        String str = (String)localIterator.next();
        PetInstance localPetInstance = (PetInstance)pets.get(str);
        if (localPetInstance != null) {
          localStringBuilder.append(str).append(":").append(localPetInstance.petType).append(",").append(localPetInstance.petVariant).append(";");
        }
      }
    }
    if (!unlockedImages.isEmpty())
    {
      localStringBuilder.append("memo_com_unlocked_img").append(":");
      int i = 0;
      while (i < unlockedImages.size())
      {
        localStringBuilder.append((String)unlockedImages.get(i));
        if (i < unlockedImages.size() - 1) {
          localStringBuilder.append(",");
        }
        i += 1;
      }
    }
    return localStringBuilder.toString();
  }
  
  public void clearUnlockedImages()
  {
    unlockedImages.clear();
  }
  
  public void clearPets()
  {
    pets.clear();
  }
  
  public void reset()
  {
    clearUnlockedImages();
    clearPets();
  }
  
  /**
   * True once the idle timeout has dropped this instance as the shared one.
   */
  public boolean isExpired()
  {
    return instance != this;
  }
  
  public void load()
  {
    parseConfig(readFile());
  }
  
  public void parseConfig(String paramString)
  {
    if (paramString != null)
    {
      String[] arrayOfString1 = null;
      // If the line-separator property is null, nothing is parsed, even when the text contains
      // ';'.
      if (UserConfigLineSeparator.lineSeparator != null) {
        if (paramString.contains(";")) {
          arrayOfString1 = paramString.split(";");
        } else {
          arrayOfString1 = paramString.split(UserConfigLineSeparator.lineSeparator);
        }
      }
      if (arrayOfString1 != null)
      {
        // entries after a "pet_instance" marker are read as pets
        String section = "";
        int j = 0;
        while (j < arrayOfString1.length)
        {
          // Results are added to the current pets and image list, so loading twice repeats image
          // names.
          String[] entry = arrayOfString1[j].split(":");
          switch (entry[0])
          {
          default: 
            if ("pet_instance".equals(section))
            {
              // A pet value without a comma makes arrayOfString2[1] throw, and nothing here
              // catches it.
              String[] arrayOfString2 = entry[1].split(",");
              pets.put(entry[0], new PetInstance(arrayOfString2[0], arrayOfString2[1]));
            }
            break;
          case "memo_com_unlocked_img": 
            Collections.addAll(unlockedImages, entry[1].split(","));
            break;
          case "ver": 
            break;
          case "pet_instance": 
            section = "pet_instance";
          }
          j += 1;
        }
      }
    }
  }
  
  public ArrayList<String> getUnlockedImages()
  {
    // Returns the live list, so callers' changes are saved by the next save.
    return unlockedImages;
  }
  
  public boolean exists()
  {
    return configFile.exists();
  }
  
  public String readFile()
  {
    if (configFile.exists()) {
      return store.readFileAsString(configFile, true);
    }
    return null;
  }
  
  public void save()
  {
    writeFile(serialize());
  }
  
  public void writeFile(String paramString)
  {
    store.writeString(paramString, configFile.getAbsolutePath(), true);
  }
  
  private static class PetInstance
  {
    public String petType = null;
    public String petVariant = null;
    
    public PetInstance(String paramString1, String paramString2)
    {
      petType = paramString1;
      petVariant = paramString2;
    }
  }
  
  public static abstract interface UserConfigLineSeparator
  {
    public static final String lineSeparator = System.getProperty("line.separator");
  }
}
