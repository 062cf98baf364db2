/*
 * Typed static getters and setters over PrefsUtil, split into two key categories: "strCatSetting"
 * for the setting keys and "strCatUser" for user and subscription state. Each getter passes its
 * own fixed fallback as the last argument, so that value decides what callers see until a setter
 * has written the key. The generic flag and string methods take caller-chosen key names in the
 * "strCatUser" category, so they share one key space with the named user keys. The toggle methods
 * combine one getter and one setter.
 */
package app.data;

import android.content.Context;

import app.prefs.PrefsUtil;

public class AppPreferences
{
  /**
   * Passes 10 as the fallback, unlike the other int settings here, which use 0 or 75.
   */
  public static int getSettingFrequencyTalk(Context paramContext)
  {
    return PrefsUtil.readInt(paramContext, "strCatSetting", "intSettingFrequencyTalk", 10);
  }
  
  public static int getSettingResolution(Context paramContext)
  {
    return PrefsUtil.readInt(paramContext, "strCatSetting", "intSettingResolution", 0);
  }
  
  public static int getSettingSizeZoom(Context paramContext)
  {
    // Fallback is 75; setSettingSizeZoom writes the same key in the same category.
    return PrefsUtil.readInt(paramContext, "strCatSetting", "intSettingSizeZoom", 75);
  }
  
  /**
   * Fallback 0; the int is stored exactly as setSubscribePaymentState gives it, and no constants
   * in this class limit its range.
   */
  public static int getSubscribePaymentState(Context paramContext)
  {
    return PrefsUtil.readInt(paramContext, "strCatUser", "intSubscribePaymentState", 0);
  }
  
  /**
   * The only long key here, read with readLong and a fallback of -1, and written only through
   * setSubscriptionTime's writeLong.
   */
  public static long getSubscriptionTime(Context paramContext)
  {
    return PrefsUtil.readLong(paramContext, "strCatUser", "lngSubscriptionTime", -1L);
  }
  
  public static int getSettingQualityAnimation(Context paramContext)
  {
    return PrefsUtil.readInt(paramContext, "strCatSetting", "intSettingQualityAnimation", 0);
  }
  
  public static String getMemberChar(Context paramContext)
  {
    // Fallback is null, so callers must handle null before anything is written; getUserString uses
    // "" instead.
    return PrefsUtil.readString(paramContext, "strCatUser", "strMemberChar", null);
  }
  
  public static String getMemberColor(Context paramContext)
  {
    return PrefsUtil.readString(paramContext, "strCatUser", "strMemberColor", null);
  }
  
  public static String getSubscriptionSku(Context paramContext)
  {
    return PrefsUtil.readString(paramContext, "strCatUser", "strSubscriptionSku", null);
  }
  
  public static String getUserString(Context paramContext, String paramString)
  {
    return PrefsUtil.readString(paramContext, "strCatUser", paramString, "");
  }
  
  public static boolean isAppTutorial(Context paramContext)
  {
    // Fallback true, so this reads true until setAppTutorial(false) is written.
    return PrefsUtil.readBoolean(paramContext, "strCatUser", "blAppTutorial", true);
  }
  
  public static boolean isApplicationFirstRun(Context paramContext)
  {
    // Fallback true, so this reads true until setApplicationFirstRun(false) is written.
    return PrefsUtil.readBoolean(paramContext, "strCatUser", "blApplicationFirstRun", true);
  }
  
  public static boolean isAutoStart(Context paramContext)
  {
    // Fallback true; this class has no setter for "blAutoStart".
    return PrefsUtil.readBoolean(paramContext, "strCatSetting", "blAutoStart", true);
  }
  
  public static boolean isSettingPetHideApp(Context paramContext)
  {
    // Fallback false, as for the notification setting, while the use, speech, touch, vibrate and
    // locked-screen settings fall back to true.
    return PrefsUtil.readBoolean(paramContext, "strCatSetting", "blSettingPetHideApp", false);
  }
  
  public static boolean isSettingPetUse(Context paramContext)
  {
    return PrefsUtil.readBoolean(paramContext, "strCatSetting", "blSettingPetUse", true);
  }
  
  public static boolean isSettingPetUseNotificationApp(Context paramContext)
  {
    return PrefsUtil.readBoolean(paramContext, "strCatSetting", "blSettingPetUseNotificationApp", false);
  }
  
  public static boolean isSettingPetUseSpeechApp(Context paramContext)
  {
    return PrefsUtil.readBoolean(paramContext, "strCatSetting", "blSettingPetUseSpeechApp", true);
  }
  
  public static boolean isSettingPetUseTouch(Context paramContext)
  {
    return PrefsUtil.readBoolean(paramContext, "strCatSetting", "blSettingPetUseTouch", true);
  }
  
  public static boolean isSettingPetUseVibrate(Context paramContext)
  {
    return PrefsUtil.readBoolean(paramContext, "strCatSetting", "blSettingPetUseVibrate", true);
  }
  
  public static boolean isSettingPetViewOnLocked(Context paramContext)
  {
    return PrefsUtil.readBoolean(paramContext, "strCatSetting", "blSettingPetViewOnLocked", true);
  }
  
  /**
   * Reads any caller-named key in "strCatUser" with fallback false. Because the category is
   * shared, isUserFlag(c, "blAppTutorial") reads the same stored value as isAppTutorial, but gives
   * false rather than true when the key is unset.
   */
  public static boolean isUserFlag(Context paramContext, String paramString)
  {
    return PrefsUtil.readBoolean(paramContext, "strCatUser", paramString, false);
  }
  
  public static void setAppLastTab(Context paramContext, int paramInt)
  {
    // Write-only in this class; no getter for "intAppLastTab" is defined here.
    PrefsUtil.writeInt(paramContext, "strCatUser", "intAppLastTab", paramInt);
  }
  
  public static void setAppTutorial(Context paramContext, boolean paramBoolean)
  {
    PrefsUtil.writeBoolean(paramContext, "strCatUser", "blAppTutorial", paramBoolean);
  }
  
  public static void setApplicationFirstRun(Context paramContext, boolean paramBoolean)
  {
    PrefsUtil.writeBoolean(paramContext, "strCatUser", "blApplicationFirstRun", paramBoolean);
  }
  
  public static void setMemberChar(Context paramContext, String paramString)
  {
    PrefsUtil.writeString(paramContext, "strCatUser", "strMemberChar", paramString);
  }
  
  public static void setMemberColor(Context paramContext, String paramString)
  {
    PrefsUtil.writeString(paramContext, "strCatUser", "strMemberColor", paramString);
  }
  
  public static void setSettingFrequencyTalk(Context paramContext, int paramInt)
  {
    PrefsUtil.writeInt(paramContext, "strCatSetting", "intSettingFrequencyTalk", paramInt);
  }
  
  public static void setSettingPetHideApp(Context paramContext, boolean paramBoolean)
  {
    PrefsUtil.writeBoolean(paramContext, "strCatSetting", "blSettingPetHideApp", paramBoolean);
  }
  
  public static void setSettingPetUse(Context paramContext, boolean paramBoolean)
  {
    PrefsUtil.writeBoolean(paramContext, "strCatSetting", "blSettingPetUse", paramBoolean);
  }
  
  public static void setSettingPetUseNotificationApp(Context paramContext, boolean paramBoolean)
  {
    PrefsUtil.writeBoolean(paramContext, "strCatSetting", "blSettingPetUseNotificationApp", paramBoolean);
  }
  
  public static void setSettingPetUseSpeechApp(Context paramContext, boolean paramBoolean)
  {
    PrefsUtil.writeBoolean(paramContext, "strCatSetting", "blSettingPetUseSpeechApp", paramBoolean);
  }
  
  public static void setSettingPetUseTouch(Context paramContext, boolean paramBoolean)
  {
    PrefsUtil.writeBoolean(paramContext, "strCatSetting", "blSettingPetUseTouch", paramBoolean);
  }
  
  public static void setSettingPetUseVibrate(Context paramContext, boolean paramBoolean)
  {
    PrefsUtil.writeBoolean(paramContext, "strCatSetting", "blSettingPetUseVibrate", paramBoolean);
  }
  
  public static void setSettingPetViewOnLocked(Context paramContext, boolean paramBoolean)
  {
    PrefsUtil.writeBoolean(paramContext, "strCatSetting", "blSettingPetViewOnLocked", paramBoolean);
  }
  
  public static void setSettingQualityAnimation(Context paramContext, int paramInt)
  {
    PrefsUtil.writeInt(paramContext, "strCatSetting", "intSettingQualityAnimation", paramInt);
  }
  
  public static void setSettingResolution(Context paramContext, int paramInt)
  {
    PrefsUtil.writeInt(paramContext, "strCatSetting", "intSettingResolution", paramInt);
  }
  
  public static void setSettingSizeZoom(Context paramContext, int paramInt)
  {
    PrefsUtil.writeInt(paramContext, "strCatSetting", "intSettingSizeZoom", paramInt);
  }
  
  public static void setSubscribePaymentState(Context paramContext, int paramInt)
  {
    // Stores the int as given; getSubscribePaymentState reads it back with fallback 0.
    PrefsUtil.writeInt(paramContext, "strCatUser", "intSubscribePaymentState", paramInt);
  }
  
  public static void setSubscriptionSku(Context paramContext, String paramString)
  {
    PrefsUtil.writeString(paramContext, "strCatUser", "strSubscriptionSku", paramString);
  }
  
  public static void setSubscriptionTime(Context paramContext, long paramLong)
  {
    PrefsUtil.writeLong(paramContext, "strCatUser", "lngSubscriptionTime", paramLong);
  }
  
  public static void setUserFlag(Context paramContext, String paramString, boolean paramBoolean)
  {
    // Writes to a caller-named key in "strCatUser", so a name such as "blApplicationFirstRun"
    // overwrites the value that isApplicationFirstRun reads.
    PrefsUtil.writeBoolean(paramContext, "strCatUser", paramString, paramBoolean);
  }
  
  public static void setUserString(Context paramContext, String paramString1, String paramString2)
  {
    // Same shared key space as setUserFlag; getUserString reads it back with fallback "".
    PrefsUtil.writeString(paramContext, "strCatUser", paramString1, paramString2);
  }
  
  /**
   * Reads and then writes in two separate calls. On an unset key the read gives the fallback
   * false, so the first toggle writes true.
   */
  public static void toggleSettingPetHideApp(Context paramContext)
  {
    setSettingPetHideApp(paramContext, isSettingPetHideApp(paramContext) ^ true);
  }
  
  /**
   * On an unset key the read gives the fallback true, so the first toggle writes false.
   */
  public static void toggleSettingPetUse(Context paramContext)
  {
    setSettingPetUse(paramContext, isSettingPetUse(paramContext) ^ true);
  }
  
  /**
   * Same read-then-write pattern; an unset key falls back to true, so the first toggle writes
   * false.
   */
  public static void toggleSettingPetUseTouch(Context paramContext)
  {
    setSettingPetUseTouch(paramContext, isSettingPetUseTouch(paramContext) ^ true);
  }
}
