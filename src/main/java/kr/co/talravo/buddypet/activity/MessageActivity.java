package kr.co.talravo.buddypet.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.base.BaseActivity;
import app.message.ui.MessageFragment;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;

/**
 * Hosts a single MessageFragment in container_fragment, fed with the launching intent's extras and
 * data.
 */
public class MessageActivity extends BaseActivity {
    private MessageFragment messageFragment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed to the fragment first; if messageFragment is null it is skipped.
        if (messageFragment != null)
            messageFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        try {
            // Back closes the activity only while the fragment reports active; if messageFragment is
            // null the exception path still closes it.
            if(messageFragment.isActive()) super.onBackPressed();
        }catch(Exception e){
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_activity_common);

        ((App)getApplication()).setCurrentInstanceId(getPackageName());

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();

            // Only built when there is no saved state; after recreation the restored fragment is
            // reused and messageFragment is taken from the fragment manager.
            messageFragment = MessageFragment.newInstance(getIntent().getExtras(), getIntent().getData());
            transaction.replace(R.id.container_fragment, messageFragment);
            transaction.commit();
        } else {
            messageFragment = (MessageFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container_fragment);
        }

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
    protected void onResume() {
        super.onResume();
        ((App)getApplication()).setCurrentInstanceId(getPackageName());
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
