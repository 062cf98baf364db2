package kr.co.talravo.common.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.account.ImageEditFragment;
import app.base.BaseActivity;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;

/**
 * Image edit activity.
 */
public class ImageEditActivity extends BaseActivity {
  public static String widthKey = "width";
  public static String heightKey = "height";
  private ImageEditFragment fragment;

  /**
   * Constructor.
   */
  public ImageEditActivity() {
    super();
  }

  /**
   * Called when the activity completes.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results go to the fragment before the base class sees them.
    if (fragment != null) {
      fragment.onActivityResult(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Called when to go back to previous screen.
   */
  @Override
  public void onBackPressed() {
    // Back only finishes the activity when the fragment allows it.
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
   * Creating image edit activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frame_activity_common);

    // Set current instance id
    ((App)getApplication()).setCurrentInstanceId(getPackageName());

    // Creating edit fragment and setting parameters
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    // Both the extras and the intent data URI, either of which may be null, go to the fragment
    // factory.
    fragmentTransaction.replace(R.id.container_fragment, fragment = ImageEditFragment.newInstance(getIntent().getExtras(), getIntent().getData()));
    // The fragment is committed synchronously during onCreate.
    fragmentTransaction.commit();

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
