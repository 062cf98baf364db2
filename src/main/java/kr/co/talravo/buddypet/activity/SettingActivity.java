/*
 * Hosts the settings fragment in the shared frame layout and keeps it in step with new launches.
 * Each onCreate records the package name as the current instance id in App, builds a fresh
 * SettingFragment from the launch extras, and starts analytics and ad SDK setup. When the activity
 * is reused, onNewIntent passes the new extras to the same fragment through handleArguments.
 */
package kr.co.talravo.buddypet.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.base.BaseActivity;
import app.message.ui.SettingFragment;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;

public class SettingActivity extends BaseActivity {
    public SettingFragment settingFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The fragment is built and swapped in on every onCreate, including after recreation with
     * saved state, so the one shown always comes from the current intent's extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame_activity_common);
        ((App)getApplication()).setCurrentInstanceId(getPackageName());

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        settingFragment = SettingFragment.newInstance(getIntent().getExtras());
        transaction.replace(R.id.container_fragment, settingFragment);
        transaction.commit();

        // FIREBASE ANALYTICS
        FirebaseAnalytics.getInstance(this);

        // 광고 SDK 초기화
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Any exception here is dropped, including one from a null settingFragment, and in that
        // case the new extras are ignored.
        try {
            super.onNewIntent(intent);
            if(intent!=null) {
                settingFragment.handleArguments(intent.getExtras());
            }
        }catch(Exception e){
        }
    }

    @Override
    protected void onResume() {
        // The id is set again on resume, so it is restored after another screen has changed it.
        super.onResume();
        ((App)getApplication()).setCurrentInstanceId(getPackageName());
    }
}
