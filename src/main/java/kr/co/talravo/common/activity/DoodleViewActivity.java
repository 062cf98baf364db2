/*
 * Hosts a DoodleViewFragment built from a File passed in the launching intent. onCreate publishes
 * the activity through a static field that onDestroy clears, so other code can reach it and its
 * public fragment. It also marks the package as the app's current instance id, commits the
 * fragment and starts analytics and the ads SDK. Permission results are forwarded to the fragment,
 * and the toolbar home button behaves as back.
 */
package kr.co.talravo.common.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.account.DoodleViewFragment;
import app.base.BaseActivity;

import java.io.File;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;

/**
 * Doodle view activity.
 */
public class DoodleViewActivity extends BaseActivity {
  /**
   * Holds the most recently created activity; onDestroy sets it to null unconditionally, even if a
   * newer instance has replaced it in the meantime.
   */
  public static DoodleViewActivity instance;
  /**
   * Returns null before onCreate has run and after onDestroy.
   */
  public static DoodleViewActivity getInstance() {
    return instance;
  }

  public DoodleViewFragment fragment;

  /**
   * Constructor.
   */
  public DoodleViewActivity() {
    super();
  }

  /**
   * Creating doodle view activity
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frame_activity_common);

    // Create instance
    instance = this;

    // Set current instance id
    ((App)getApplication()).setCurrentInstanceId(getPackageName());

    // Creating doodle view fragment and setting parameters
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    // getSerializableExtra returns null when the extra is absent, so the fragment may be created
    // with a null File; the field is assigned inside the call, before commit.
    fragmentTransaction.replace(R.id.container_fragment, fragment = DoodleViewFragment.newInstance((File)getIntent().getSerializableExtra("kr.co.talravo.intent.bundle.file")));
    // Committed straight from onCreate on the main thread; commit is asynchronous, so the fragment
    // is attached on a later pass of the main loop.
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
      // The action-bar home button is routed to onBackPressed, so it behaves like the system back
      // key.
      case android.R.id.home: {
        onBackPressed();
        return true;
      }
    }
    // Other menu items fall through to the default handling.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Called with the results of a permission request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only forwarded once a fragment is held; otherwise the results stop at the activity.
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
