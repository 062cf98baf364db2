package kr.co.talravo.common.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.lib.core.pet.account.BillingFragment;
import app.async.TaskQueue;
import app.base.BaseActivity;

import kr.co.talravo.buddypet.R;

/**
 * Billing activity
 */
public class BillingActivity extends BaseActivity {
  private BillingFragment fragment;

  /**
   * Constructor.
   */
  public BillingActivity() {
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
    // The fragment decides whether back leaves the activity; it is null until onCreate runs.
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
    if (fragment != null) {
      fragment.onConfigurationChanged(newConfig);
    }
  }

  /**
   * Creating Billing activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frame_activity_common);

    // Creating billing fragment
    fragment = new BillingFragment();

    // Adding billing fragment
    final FragmentTransaction[] fragmentTransaction = new FragmentTransaction[1];
    // The replace transaction is built in the background and committed on the main thread in that
    // order.
    TaskQueue.execute(new TaskQueue.QueueTask() {
      @Override
      protected void onBackground(TaskQueue.QueueThread unsafeQueueThread) {
        fragmentTransaction[0] = replaceFragment(fragment, R.id.container_fragment);
      }

      @Override
      protected void onMainThread() {
        // Commits the transaction built in onBackground.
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

    // Permission results are forwarded so the fragment can act on its own requests.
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
  }
}
