/*
 * Handles screen events and app-defined pet actions for the running MainService. Each broadcast
 * first records the keyguard state in App. It then either toggles a pet setting or forwards a
 * screen event to the service. Toggling a setting needs overlay permission or usage access. If
 * that is missing, the setting is left unchanged and, when the service is running, SettingActivity
 * opens with a request code instead. Most service calls are skipped when MainService is not
 * registered. The service's menu is marked closed after each action.
 */
package kr.co.talravo.buddypet.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import app.base.BaseReceiver;
import app.data.AppPreferences;

import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.buddypet.service.MainService;

public class PetActionReceiver extends BaseReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        int sdkInt = Build.VERSION.SDK_INT;

        if(intent==null || intent.getAction()==null) return;

        App app = (App)context.getApplicationContext();
        MainService service = (MainService)app.getService("MainService");

        // Refreshed before the action switch, so everything handling this broadcast sees the
        // current lock state.
        app.setKeyguardLocked(app.getKeyguardManager().inKeyguardRestrictedInputMode());

        switch(intent.getAction()){
            // From API 23 without overlay permission, the break leaves the setting untoggled.
            // Settings opens with request byte 100 only if the service is running. Otherwise the
            // flag is toggled and the notification refreshed.
            case "kr.co.talravo.buddypet.intent.action.USE_PET": // 펫 사용 설정
            {
                if(sdkInt >= android.os.Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(context) == false) {
                        if(service!=null) {
                            Bundle bundle = new Bundle();
                            bundle.putByte("kr.co.talravo.intent.bundle.request", (byte) 100);
                            app.startSettingActivity(bundle);
                        }
                        break;
                    }
                }

                AppPreferences.toggleSettingPetUse(context);

                if(service!=null) service.updateNotification();
                break; }

            // Same permission gate as USE_PET, also with request byte 100, but it toggles the
            // touch setting.
            case "kr.co.talravo.buddypet.intent.action.USE_TOUCH": // 펫 터치 설정
            {
                if(sdkInt >= android.os.Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(context) == false) {
                        if(service!=null) {
                            Bundle bundle = new Bundle();
                            bundle.putByte("kr.co.talravo.intent.bundle.request", (byte) 100);
                            app.startSettingActivity(bundle);
                        }
                        break;
                    }
                }

                AppPreferences.toggleSettingPetUseTouch(context);

                if(service!=null) service.updateNotification();
                break; }

            // Gated on usage access instead, from API 21, and opens settings with request byte 101
            // when access is missing.
            case "kr.co.talravo.buddypet.intent.action.HIDE_PET_ON_APP": // 앱 사용시 펫 미표시
            {
                if(sdkInt>=Build.VERSION_CODES.LOLLIPOP) {
                    if (app.hasUsageAccess() == false) {
                        if(service!=null) {
                            Bundle bundle = new Bundle();
                            bundle.putByte("kr.co.talravo.intent.bundle.request", (byte) 101);
                            app.startSettingActivity(bundle);
                        }
                        break;
                    }
                }

                AppPreferences.toggleSettingPetHideApp(context);

                if(service!=null) service.updateNotification();
                break; }

            // Unlock and screen-on share one path that lets the service recompute whether the pet
            // is shown.
            case Intent.ACTION_USER_PRESENT: // 장치 잠금 해제
            case Intent.ACTION_SCREEN_ON: // 화면 켜짐
            {
                if(service!=null) service.updatePetVisibility();
                break; }

            case Intent.ACTION_SCREEN_OFF: // 화면 꺼짐
            {
                if(service!=null) service.resetPetState();
                break; }

            // Opens the main activity with module 0 only when the service is running.
            // Close-system-dialogs is sent either way.
            case "kr.co.talravo.buddypet.intent.action.PET": // 펫 실행
            {
                if(service!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("kr.co.talravo.intent.bundle.module", 0);
                    app.startMainActivity(bundle);
                }
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break; }
        }

        // Runs after every action, including any that matched no case.
        if(service!=null) service.setMenuOpen(false);
    }
}
