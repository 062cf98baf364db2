/*
 * Builds banner ad layouts and manages the lifecycle of the AdViews inside them.
 * AdDialogBuilder.build() returns a LinearLayout that holds an AdView with id 1 inside a
 * FrameLayout with id 2, plus optional title and message text, and loads the ad at once, after a
 * delay, or not at all. The pause, resume and destroy helpers work on either of two collections:
 * lists of such built views, where they find the AdView by id 1, or maps of AdContainer, which
 * pair an AdView with the Dialog or DialogFragment that shows it. getAdRequest() hands out one
 * lazily built, child-directed AdRequest that is dropped on timeout and rebuilt on the next call.
 */
package d.a.a.d.a.ads;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.talravo.buddypet.R;
import app.dialog.DialogManager;
import timeout.IdleTimeout;

public class AdHelper {

    /**
     * Callers share one AdRequest until the holder times out, after which the next call builds a
     * fresh one.
     */
    public static AdRequest getAdRequest() {
        return AdRequestHolder.obtainRequest();
    }

    /**
     * Each non-null entry must contain a view with id 1, the id that build() gives the AdView.
     * findViewById searches the entry and its descendants, and if no AdView is found the pause
     * call fails. Null entries are skipped.
     */
    public static void pauseAdViews(ArrayList<View> ads) {
        for(View adParent : ads) {
            if(adParent != null) {
                AdView adView = adParent.findViewById(1);
                adView.pause();
            }
        }
    }
    /**
     * Every map value must be a non-null AdContainer; only containers whose adView is null are
     * skipped.
     */
    public static void pauseAdContainers(HashMap<String, AdContainer> ads) {
        for(String key : ads.keySet()) {
            AdContainer adContainer = ads.get(key);
            AdView adView = adContainer.adView;
            if(adView != null) {
                adView.pause();
            }
        }
    }

    /**
     * Uses the same id-1 lookup and has the same preconditions as pauseAdViews, but resumes each
     * AdView.
     */
    public static void resumeAdViews(ArrayList<View> ads) {
        for(View adParent : ads) {
            if(adParent != null) {
                AdView adView = adParent.findViewById(1);
                adView.resume();
            }
        }
    }
    public static void resumeAdContainers(HashMap<String, AdContainer> ads) {
        for(String key : ads.keySet()) {
            AdContainer adContainer = ads.get(key);
            AdView adView = adContainer.adView;
            if(adView != null) {
                adView.resume();
            }
        }
    }

    /**
     * Uses the same lookup as pauseAdViews. Entries stay in the list after their AdView is
     * destroyed.
     */
    public static void destroyAdViews(ArrayList<View> ads) {
        for(View adParent : ads) {
            if(adParent != null) {
                AdView adView = adParent.findViewById(1);
                adView.destroy();
            }
        }
    }
    public static void destroyAdContainers(HashMap<String, AdContainer> ads) {
        for(String key : ads.keySet()) {
            AdContainer adContainer = ads.get(key);
            AdView adView = null;
            // A container is destroyed only if it has no host or its host is still showing. For
            // example, a container whose Dialog was dismissed gets false from isShowing(), so its
            // AdView is not destroyed.
            if(adContainer.hasNoHost() || adContainer.isHostShowing()) {
                adView = adContainer.adView;
                if(adView != null) {
                    adView.destroy();
                }
            }
        }
    }

    /**
     * On first use, obtainRequest() creates the holder under the class lock; on later uses it
     * calls touch() on the existing holder. onTimeout() clears the static instance, so the next
     * call builds a new holder and request.
     */
    private static class AdRequestHolder extends IdleTimeout {
        private static AdRequestHolder instance = null;
        private AdRequest adRequest = null;

        private AdRequestHolder() {
            AdRequest.Builder builder = new AdRequest.Builder();
            // Every shared request is marked for child-directed treatment.
            builder.tagForChildDirectedTreatment(true);
            adRequest = builder.build();
        }

        private static AdRequest obtainRequest() {
            if(instance != null) {
                instance.touch();
            } else {
                synchronized (AdRequestHolder.class) {
                    if (instance == null) {
                        instance = new AdRequestHolder();
                    }
                }
            }
            return instance.adRequest;
        }

        @Override
        protected void onTimeout() {
            instance = null;
        }
    }

    /**
     * Pairs an AdView with its host so that destroyAdContainers can decide by host state. The
     * DialogEntry constructor copies both the dialog and the fragment from the entry.
     */
    public static class AdContainer {
        public Dialog dialog;
        public androidx.fragment.app.DialogFragment fragment;
        public AdView adView;

        public AdContainer(Dialog dialog, AdView adView) {
            this.dialog = dialog;
            this.adView = adView;
        }

        public AdContainer(androidx.fragment.app.DialogFragment fragment, AdView adView) {
            this.fragment = fragment;
            this.adView = adView;
        }

        public AdContainer(DialogManager.DialogEntry entry, AdView adView) {
            this.dialog = entry.getDialog();
            this.fragment = entry.getFragment();
            this.adView = adView;
        }

        public boolean hasNoHost() {
            return dialog == null && fragment == null;
        }

        /**
         * When both hosts are set, the Dialog decides. With neither set the result is false, which
         * is why destroyAdContainers also checks hasNoHost().
         */
        public boolean isHostShowing() {
            if(dialog != null) {
                return dialog.isShowing();
            } else if(fragment != null) {
                return fragment.isVisible();
            } else {
                return false;
            }
        }

    }

    /**
     * The Context passed to the constructor is used by build() and by the *Res setters to resolve
     * strings. Orientation defaults to vertical, loading to on and the load delay to zero.
     */
    public static class AdDialogBuilder {
        private Context context = null;
        private LinearLayout layout = null;
        private AdRequest adRequest = null;

        private String title = null;
        private String message = null;
        private AdSize adSize = null;
        private View customView = null;
        private int backgroundColor = 0;
        private String adUnitId = null;
        private int orientation = LinearLayout.VERTICAL;
        private boolean loadAd = true;
        private int loadDelayMillis = 0;

        public AdDialogBuilder(Context context, AdRequest adRequest) {
            init(context, adRequest);
        }

        private void init(Context context, AdRequest adRequest) {
            this.context = context;
            this.adRequest = adRequest;
        }

        /**
         * setAdSize must be called first, because build() reads adSize for the slot's pixel size
         * and a null size fails there. The layout is kept in a field, so a second build() on the
         * same builder appends another ad block and its text to the same LinearLayout.
         */
        @SuppressLint("WrongConstant")
        public LinearLayout build() {
            float density = context.getResources().getDisplayMetrics().density;

            final AdView adView = new AdView(context);
            adView.setId(1);
            adView.setAdSize(adSize);
            adView.setAdUnitId(adUnitId);

            if(layout == null) {
                layout = new LinearLayout(context);
                layout.setOrientation(orientation);
            }

            FrameLayout adParent = new FrameLayout(context);
            adParent.setId(2);
            adParent.setBackgroundColor(backgroundColor);

            // The custom view and the AdView share one set of centred params sized to the ad's
            // pixels. The custom view is added first, so it lies beneath the AdView in the
            // FrameLayout.
            FrameLayout.LayoutParams adViewParams = new FrameLayout.LayoutParams(adSize.getWidthInPixels(context), adSize.getHeightInPixels(context));
            adViewParams.gravity = Gravity.CENTER;
            if(customView != null) {
                adParent.addView(customView, adViewParams);
            }
            adParent.addView(adView, adViewParams);

            LinearLayout.LayoutParams adParentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            adParentParams.gravity = Gravity.CENTER;
            layout.addView(adParent, adParentParams);

            // Converts dp to pixels: at density 2.0 the top margin is 16 px and each side margin
            // is 48 px.
            int pullTop = (int) (8 * density);
            int paddingLeft = (int) (24 * density);
            // The title and message rows are added below the ad slot only when their text is
            // non-empty.
            if(title != null && title.length() > 0) {
                TextView titleView = new TextView(context);
                TextViewCompat.setTextAppearance(titleView, R.style.TextAppearance_AppCompat_Medium);
                titleView.setId(3);
                titleView.setText(title);

                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleParams.gravity = Gravity.START;
                titleParams.topMargin = pullTop;
                titleParams.leftMargin = paddingLeft;
                titleParams.rightMargin = paddingLeft;
                layout.addView(titleView, titleParams);
            }

            if(message != null && message.length() > 0) {
                TextView messageView = new TextView(context);
                TextViewCompat.setTextAppearance(messageView, R.style.TextAppearance_AppCompat_Subhead);
                messageView.setId(4);
                messageView.setText(message);

                LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                messageParams.gravity = Gravity.START;
                messageParams.topMargin = pullTop;
                messageParams.leftMargin = paddingLeft;
                messageParams.rightMargin = paddingLeft;
                layout.addView(messageView, messageParams);
            }

            // With loadAd off, the ad is never loaded. A positive loadDelayMillis defers the
            // load by that many milliseconds on the current thread's looper.
            if(loadAd) {
                if (loadDelayMillis <= 0) {
                    adView.loadAd(adRequest);
                } else {
                    // Handler() with no Looper argument throws on a thread that has none, so a
                    // delayed load needs build() to run on a Looper thread such as the main
                    // thread.
                    Handler delayRunner = new Handler();
                    delayRunner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception from the delayed load is swallowed, and the ad stays
                            // unloaded.
                            try {
                                adView.loadAd(adRequest);
                            } catch (Exception e) {}
                        }
                    }, loadDelayMillis);
                }
            }

            return layout;
        }

        // Mutators
        public AdDialogBuilder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public AdDialogBuilder setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }

        /**
         * Resolves the string through the builder's Context, as setMessageRes and setTitleRes also
         * do.
         */
        public AdDialogBuilder setAdUnitIdRes(int resId) {
            return setAdUnitId(context.getString(resId));
        }

        public AdDialogBuilder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public AdDialogBuilder setMessageRes(int resId) {
            return setMessage(context.getString(resId));
        }

        public AdDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public AdDialogBuilder setTitleRes(int resId) {
            return setTitle(context.getString(resId));
        }

        public AdDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

}
