package kr.co.talravo.common.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.account.AccountFragment;
import app.async.TaskQueue;
import app.base.BaseActivity;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;

/**
 * Account activity.
 */
public class AccountActivity extends BaseActivity {
  private AccountFragment fragment;

  /**
   * Constructor.
   */
  public AccountActivity() {
    super();
  }

  /**
   * Called when the activity completes.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent extra) {
    super.onActivityResult(requestCode, resultCode, extra);
  }

  /**
   * Called when to go back to previous screen.
   */
  @Override
  public void onBackPressed() {
    // The fragment returns true to let the activity handle back; it is assigned in onCreate, so
    // back before then would fail.
    if (fragment.isActive()) {
      super.onBackPressed();
    }
  }

  /**
   * Called when the configuration changes.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Pass the configuration change to the fragment
    fragment.onConfigurationChanged(newConfig);
  }

  /**
   * Creating Account activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frame_activity_common);

    // Set current instance id
    ((App)getApplication()).setCurrentInstanceId(getPackageName());

    // Creating account fragment
    fragment = new AccountFragment();

    // Adding account fragment
    final FragmentTransaction[] fragmentTransaction = new FragmentTransaction[1];
    // The transaction is built in onBackground and committed in onMainThread, so it must be fully
    // set before the main-thread step runs.
    TaskQueue.execute(new TaskQueue.QueueTask() {
      @Override
      protected void onBackground(TaskQueue.QueueThread unsafeQueueThread) {
        // The one-element array lets the anonymous task pass the transaction between its two
        // callbacks.
        fragmentTransaction[0] = replaceFragment(fragment, R.id.container_fragment);
      }

      @Override
      protected void onMainThread() {
        // Commits the transaction prepared in the background step on the UI thread.
        fragmentTransaction[0].commit();
      }
    });

    // Retrieving firebase analytics
    FirebaseAnalytics.getInstance(this);

    // Initializing advertisement
    MobileAds.initialize(this, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initStatus) {
      }
    });
  }

  /**
   * Called when the activity leaves from background.
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Called when the activity is being visible.
   */
  @Override
  public void onStart() {
    super.onStart();
  }
}
