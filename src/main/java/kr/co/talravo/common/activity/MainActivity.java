/*
 * Entry screen that picks a seasonal cover layout from the current month and hosts a MainFragment
 * whose starting tab comes from the intent's module extra. The fragment's arguments, tab and
 * transaction are prepared in a TaskQueue background step and committed in its main-thread step.
 * onNewIntent re-reads the module when the activity is already running. Other code reaches the
 * activity through the static getInstance and drives the fragment through sendToFragment and
 * refreshFragment, which do nothing without a fragment and swallow its exceptions.
 */
package kr.co.talravo.common.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.account.MainFragment;
import app.async.TaskQueue;
import app.base.BaseActivity;
import app.ui.animation.AnimationHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;

/**
 * Main activity.
 */
public class MainActivity extends BaseActivity {
  /**
   * The static field holds an Activity, hence the lint suppression; onDestroy clears it so the
   * destroyed activity is no longer reachable through getInstance.
   */
  @SuppressLint("StaticFieldLeak")
  private static MainActivity instance;
  public static MainActivity getInstance() {
    return instance;
  }

  /**
   * Each theme pairs with one cover layout and container id in onCreate.
   */
  private enum CoverTheme {
    NORMAL,
    XMAS,
    NEWYEAR,
    VALENTINE
  }

  private View coverView;
  /**
   * Tab selected from the module extra; 0 and 2 pick those tabs, and 1 or any other value picks
   * tab 1.
   */
  private int module = 1;
  private MainFragment contentFragment = null;

  public MainFragment getContentFragment() {
    return contentFragment;
  }

  /**
   * Getting cover theme for the current month.
   */
  public MainActivity.CoverTheme getCoverTheme() {
    // Uses the default locale and time zone, so the theme follows the device's local date.
    GregorianCalendar gcalendar = new GregorianCalendar(Locale.getDefault());
    switch (gcalendar.get(Calendar.MONTH)) {
      // default shares the NORMAL branch, so any month value not listed gets NORMAL; for example
      // December yields XMAS, January NEWYEAR and March VALENTINE.
      default:
      case Calendar.APRIL:
      case Calendar.MAY:
      case Calendar.JUNE:
      case Calendar.JULY:
      case Calendar.AUGUST:
      case Calendar.SEPTEMBER:
      case Calendar.OCTOBER:
      case Calendar.NOVEMBER: {
        return MainActivity.CoverTheme.NORMAL;
      }
      case Calendar.DECEMBER: {
        return MainActivity.CoverTheme.XMAS;
      }
      case Calendar.JANUARY: {
        return MainActivity.CoverTheme.NEWYEAR;
      }
      case Calendar.FEBRUARY:
      case Calendar.MARCH: {
        return MainActivity.CoverTheme.VALENTINE;
      }
    }
  }

  /**
   * Send to fragment.
   */
  public void sendToFragment(String path) {
    // Any exception from queueTab is caught and dropped, so the caller learns nothing when the
    // path is not queued.
    try {
      if (contentFragment != null) {
        contentFragment.queueTab(path);
      }
    }
    catch(Exception ex) { }
  }

  /**
   * Refresh fragment.
   */
  public void refreshFragment() {
    try {
      if (contentFragment != null) {
        contentFragment.loadImages();
      }
    }
    catch(Exception ex) { }
  }

  /**
   * Animating the cover visibility.
   */
  public void setCoverVisible(boolean visible) {
    // coverView is only set in onCreate from the themed layout, so this depends on onCreate having
    // run.
    AnimationHelper.getInstance().animateView(coverView, (byte) 0, visible);
  }

  /**
   * Constructor.
   */
  public MainActivity() {
    super();
  }

  /**
   * Called when the activity completes.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent extra) {
    super.onActivityResult(requestCode, resultCode, extra);

    // Only request code 100 is handled; for it the package is marked as current instance id again
    // on Marshmallow and later, and other codes are ignored.
    switch (requestCode) {
      case 100: {
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((App)getApplication()).setCurrentInstanceId(getPackageName());
          }
        }
        catch(Exception ex) { }
        break;
      }
    }
  }

  /**
   * Called when to go back to previous screen.
   */
  @Override
  public void onBackPressed() {
    // While the fragment reports itself inactive, the back press is consumed and nothing happens.
    if (contentFragment.isActive()) {
      super.onBackPressed();
    }
  }

  /**
   * Creating main activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Create instance
    instance = this;

    // Set instance content view
    int containerFragment = 0;
    // The theme picks both the layout and the id used for coverView, so each layout must contain
    // the container id paired with it here.
    switch (getCoverTheme()) {
      default:
      case NORMAL: {
        setContentView(R.layout.frame_activity_cover);
        containerFragment = R.id.container_cover;
        break;
      }
      case XMAS: {
        setContentView(R.layout.frame_activity_cover_xmas);
        containerFragment = R.id.container_cover_xmas;
        break;
      }
      case NEWYEAR: {
        setContentView(R.layout.frame_activity_cover_newyear);
        containerFragment = R.id.container_cover_newyear;
        break;
      }
      case VALENTINE: {
        setContentView(R.layout.frame_activity_cover_valentine);
        containerFragment = R.id.container_cover_valentine;
        break;
      }
    }

    coverView = findViewById(containerFragment);

    // Set current instance id
    ((App)getApplication()).setCurrentInstanceId(getPackageName());

    // Creating main fragment
    contentFragment = new MainFragment();

    // Adding main fragment
    final FragmentTransaction[] fragmentTransaction = new FragmentTransaction[1];
    // Only commit runs on the main thread; onBackground stores the transaction in the one-element
    // array so the anonymous class can hand it to onMainThread.
    TaskQueue.execute(new TaskQueue.QueueTask() {
      @Override
      protected void onBackground(TaskQueue.QueueThread unsafeQueueThread) {
        // Arguments are set before the fragment is added, as Fragment.setArguments requires.
        contentFragment.setArguments(getIntent().getExtras());

        module = 1;
        if (getIntent().getExtras() != null) {
          // For example, an extra of 2 selects tab 2, a missing extra keeps 1, and 5 falls into
          // default and selects tab 1.
          module = getIntent().getExtras().getInt("kr.co.talravo.intent.bundle.module", 1);
        }
        if (contentFragment != null) {
          switch (module) {
            default:
            case 1: {
              contentFragment.setCurrentTab(1);
              break;
            }
            case 0: {
              contentFragment.setCurrentTab(0);
              break;
            }
            case 2: {
              contentFragment.setCurrentTab(2);
              break;
            }
          }
        }

        fragmentTransaction[0] = replaceFragment(contentFragment, R.id.container_fragment);
      }

      @Override
      protected void onMainThread() {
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
   * Called when the activity terminates.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Unreference instance
    instance = null;
  }

  /**
   * Called when new intent is triggered.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    // Exceptions raised while handling the new intent are caught and dropped.
    try {
      super.onNewIntent(intent);
      if (intent != null) {
        // setIntent makes later getIntent calls, including the module lookup below, return the new
        // intent rather than the launching one.
        setIntent(intent);
        // Reset to 1 so a new intent without extras returns to the default tab instead of keeping
        // the previous module.
        module = 1;
        if (getIntent().getExtras() != null) {
          module = getIntent().getExtras().getInt("kr.co.talravo.intent.bundle.module", 1);
        }
        if (contentFragment != null) {
          switch (module) {
            default:
            case 1: {
              contentFragment.setCurrentTab(1);
              break;
            }
            case 0: {
              contentFragment.setCurrentTab(0);
              break;
            }
            case 2: {
              contentFragment.setCurrentTab(2);
              break;
            }
          }
        }
      }
    }
    catch(Exception ex) { }
  }

  /**
   * Called with the results of a permission request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Permission results go on to the main fragment whenever one is held.
    if (contentFragment != null) {
      contentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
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
