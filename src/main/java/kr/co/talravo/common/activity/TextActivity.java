package kr.co.talravo.common.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.account.TextDocumentFragment;
import app.base.BaseActivity;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;

/**
 * Text document view activity.
 */
public class TextActivity extends BaseActivity {
  private TextDocumentFragment fragment;

  /**
   * Constructor.
   */
  public TextActivity() {
    super();
  }

  /**
   * Called when the activity completes.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent extra) {
    super.onActivityResult(requestCode, resultCode, extra);
  }

  /**
   * Called when to go back to previous screen.
   */
  @Override
  public void onBackPressed() {
    // Back only finishes the activity when the fragment does not consume the press; the fragment
    // is set in onCreate.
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
   * Creating document view activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frame_activity_common);

    // Set current instance id
    ((App)getApplication()).setCurrentInstanceId(getPackageName());

    // Creating document fragment and setting parameters
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    // The intent extras, which may be null, configure the document fragment.
    fragmentTransaction.replace(R.id.container_fragment, fragment = TextDocumentFragment.newInstance(getIntent().getExtras()));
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
   * Called with the results of a permission request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Permission results are forwarded to the fragment once it exists.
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
