/*
 * Hosts a PhotoViewFragment for a File passed in the launching intent. onCreate stores the
 * activity in a static field that onDestroy clears, marks the package as the app's current
 * instance id, commits the fragment directly and starts analytics and the ads SDK. The public
 * fragment field receives forwarded permission results, and the toolbar home button is handled as
 * back.
 */
package kr.co.talravo.common.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.account.PhotoViewFragment;
import app.base.BaseActivity;

import java.io.File;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;

/**
 * Photo view activity.
 */
public class PhotoViewActivity extends BaseActivity {
  /**
   * Refers to the latest created activity; onDestroy nulls it unconditionally, even if another
   * instance has been created since.
   */
  public static PhotoViewActivity instance;
  public static PhotoViewActivity getInstance() {
    // Gives null before onCreate and after onDestroy.
    return instance;
  }

  public PhotoViewFragment fragment;

  /**
   * Constructor.
   */
  public PhotoViewActivity() {
    super();
  }

  /**
   * Creating photo view activity
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frame_activity_common);

    // Create instance
    instance = this;

    // Set current instance id
    ((App)getApplication()).setCurrentInstanceId(getPackageName());

    // Creating photo view fragment and setting parameters
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    // A missing file extra gives a null File to newInstance; fragment is assigned inside the call,
    // so it is set before commit.
    fragmentTransaction.replace(R.id.container_fragment, fragment = PhotoViewFragment.newInstance((File)getIntent().getSerializableExtra("kr.co.talravo.intent.bundle.file")));
    // commit is asynchronous, so the fragment is attached after onCreate returns.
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
   * Activity terminated.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Unreference instance
    instance = null;
  }

  /**
   * Dispatching menu touch listener.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      // The home button is treated as back, so it follows onBackPressed.
      case android.R.id.home: {
        onBackPressed();
        return true;
      }
    }
    // Unhandled items go to the default implementation.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Called with the results of a permission request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Results reach the fragment only when one is held.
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
