package kr.co.talravo.common.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.account.CanvasFragment;
import app.async.TaskQueue;
import app.base.BaseActivity;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;

/**
 * Canvas activity.
 */
public class CanvasActivity extends BaseActivity {
  private CanvasFragment fragment;

  /**
   * Constructor.
   */
  public CanvasActivity() {
    super();
  }

  /**
   * Called when to go back to previous screen.
   */
  @Override
  public void onBackPressed() {
    // Back only closes the activity when the fragment reports it did not consume the press.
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
  }

  /**
   * Creating Canvas activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frame_activity_common);

    // Set current instance id
    ((App)getApplication()).setCurrentInstanceId(getPackageName());

    // Creating canvas fragment and setting parameters
    fragment = CanvasFragment.newInstance(getIntent().getExtras());

    // Adding canvas fragment
    final FragmentTransaction[] fragmentTransaction = new FragmentTransaction[1];
    // The transaction is built off the main thread and committed on it; the array carries it
    // between the two steps.
    TaskQueue.execute(new TaskQueue.QueueTask() {
      @Override
      protected void onBackground(TaskQueue.QueueThread unsafeQueueThread) {
        fragmentTransaction[0] = replaceFragment(fragment, R.id.container_fragment);
      }

      @Override
      protected void onMainThread() {
        // Commits the transaction prepared in onBackground.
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
   * Called with the results of a permission request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Permission results are forwarded only after the fragment exists.
    if (fragment != null) {
      fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Called when the activity leaves from background.
   */
  @Override
  protected void onResume() {
    super.onResume();

    // Set current instance id
    ((App)getApplication()).setCurrentInstanceId(getPackageName());
  }
}
