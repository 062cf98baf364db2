/*
 * Process-wide application object that sets up the pet app when the process starts and offers
 * helpers to other components. onCreate seeds first-run preferences and loads the profile and user
 * data stores. It then registers PetActionReceiver for screen events and app-defined actions,
 * starts MainService if it is not running, and begins a cache-clearing loop. Other code reads the
 * loaded stores, the state holder and the keyguard flag through getters. It also uses the launch,
 * billing and ad-banner helpers.
 */
package kr.co.talravo.buddypet.application;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdSize;

import app.base.AppApplication;
import d.a.a.d.a.ads.AdHelper;
import common.app.core.base.state.holder.StateHolder;
import app.data.AppPreferences;
import app.data.ProfileManager;
import app.userdata.UserDataStore;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.activity.SettingActivity;
import kr.co.talravo.buddypet.receiver.PetActionReceiver;
import kr.co.talravo.buddypet.service.MainService;
import kr.co.talravo.common.activity.BillingActivity;
import kr.co.talravo.common.activity.MainActivity;

public class App extends AppApplication {
    private StateHolder stateHolder = new StateHolder();

    static {
        // Runs once when the class loads, before any App instance exists, so vector resources work
        // in every activity.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public StateHolder getStateHolder() {
        return stateHolder;
    }

    /**
     * Returns a configured but unshown builder, so the caller must build and show it. The inflated
     * banner view opens billing when clicked. isDialogBanner picks the ad unit id: true gives the
     * dialog unit and false gives the bottom unit.
     */
    public AdHelper.AdDialogBuilder createAdBannerDialog(final Activity activity, boolean isDialogBanner, boolean cancelable) {
        View view = View.inflate(activity, R.layout.part_ad_banner, null);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBillingIfNeeded(activity);
            }
        });

        AdHelper.AdDialogBuilder builder = new AdHelper.AdDialogBuilder(activity, AdHelper.getAdRequest());
        builder.setCustomView(view);
        builder.setAdSize(AdSize.BANNER);
        builder.setAdUnitIdRes(isDialogBanner?R.string.admob_banner_dialog_unit_id:R.string.admob_banner_bottom_unit_id);

        return builder;
    }

    /**
     * Stays false until PetActionReceiver has handled its first broadcast; after that it holds the
     * keyguard state read on the latest broadcast.
     */
    private boolean keyguardLocked = false;

    public ProfileManager getProfileManager() {
        return profileManager;
    }

    public UserDataStore getPetSession() {
        return petSession;
    }

    public boolean isKeyguardLocked() {
        return keyguardLocked;
    }

    public void startMainActivity(Bundle bundle){
        launchActivity(MainActivity.class, bundle);
        // Each launch also collapses the status bar, closing the notification shade.
        collapseStatusBar();
    }

    public void startSettingActivity(Bundle bundle){
        launchActivity(SettingActivity.class, bundle);
        collapseStatusBar();
    }

    /**
     * Billing opens only when no subscription SKU is stored and the payment state is not 1. For
     * example, a null SKU with state 0 opens it, while a null SKU with state 1, or any stored SKU,
     * does not. NEW_TASK is needed because startActivity is called on the application context, not
     * on the activity.
     */
    public void startBillingIfNeeded(Activity activity) {
        if (AppPreferences.getSubscriptionSku(activity) == null && AppPreferences.getSubscribePaymentState(activity)!=1) {
            Intent billingIntent = new Intent(activity, BillingActivity.class);
            billingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(billingIntent);
        }
    }

    private ProfileManager profileManager;
    /**
     * Null until onCreate runs, so getPetSession returns null before then.
     */
    private UserDataStore petSession = null;
    private PetActionReceiver screenReceiver = null;

    public void setKeyguardLocked(boolean keyguardLocked) {
        this.keyguardLocked = keyguardLocked;
    }

    /**
     * The hasService check by name avoids starting the service twice. From API 26 it must be
     * started as a foreground service. Any failure is dropped silently, which leaves no service
     * running.
     */
    public void startMainService() {
        try {
            if (!hasService("MainService")) {
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(new Intent(this, MainService.class));
                } else {
                    startService(new Intent(this, MainService.class));
                }
            }
        }catch(Exception e){

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The first-run flag is cleared right after the "cat0" user flag is set, so this seeding
        // happens only once per install.
        if (AppPreferences.isApplicationFirstRun(this)) {
            AppPreferences.setUserFlag(this, "cat0", true);
            AppPreferences.setApplicationFirstRun(this, false);
        }

        // Both stores are loaded before the receiver is registered and the service is started
        // below, so their data is in place when those begin.
        profileManager = new ProfileManager(this);
        profileManager.load();

        petSession = new UserDataStore(this);
        petSession.load();

        screenReceiver = new PetActionReceiver();

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_SCREEN_OFF);
        ifilter.addAction(Intent.ACTION_SCREEN_ON);
        ifilter.addAction(Intent.ACTION_USER_PRESENT);

        // App-defined actions handled by PetActionReceiver, in the same registration as the system
        // screen events.
        ifilter.addAction("kr.co.talravo.buddypet.intent.action.USE_PET");
        ifilter.addAction("kr.co.talravo.buddypet.intent.action.HIDE_PET_ON_APP");
        ifilter.addAction("kr.co.talravo.buddypet.intent.action.USE_TOUCH");
        ifilter.addAction("kr.co.talravo.buddypet.intent.action.PET");

        // Screen broadcasts can only be received by a receiver registered at runtime, so this is
        // done for the whole process here.
        // From API 33 a receiver of the app's own broadcasts is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(screenReceiver, ifilter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(screenReceiver, ifilter);

        startMainService();

        // 6시간마다 반복 실행
        final Handler handler = new Handler();
        // The first run is posted to the main looper straight away. Each run then reposts itself
        // after 21600000 ms (6 × 3,600,000), so the loop lasts as long as the process.
        handler.post(new Runnable() {
            @Override
            public void run() {
                clearCacheFiles(null);

                handler.postDelayed(this, 21600000);
            }
        });
    }

    @Override
    public void onTerminate() {
        // Removes the receiver registered in onCreate.
        unregisterReceiver(screenReceiver);

        super.onTerminate();
    }
}
