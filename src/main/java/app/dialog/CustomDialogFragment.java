/*
 * Dialog fragment that builds its content in code from a Bundle of arguments. DialogBuilder
 * collects settings and packs them into the Bundle under string keys in build; it hands over the
 * custom view and callback object directly. onCreate reads the style key. onCreateView reads
 * title, message, cancelable and tag, then stacks a title, a message and the custom view
 * vertically. onCancel and onDismiss forward to the DialogCallbacks listener. showDialog needs
 * setFragmentManager to have been called first.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import kr.co.talravo.buddypet.R;

public class CustomDialogFragment extends DialogFragment {
    /**
     * Must be set before showDialog, which passes it to DialogFragment.show.
     */
    public FragmentManager fragmentManager;
    public String tag;
    public String title = null;
    public String message = null;
    public View customView = null;
    /**
     * Receives onCancel and onDismiss after the fragment's own handling; null means nothing is
     * forwarded.
     */
    public DialogCallbacks listener = null;

    public static CustomDialogFragment newInstance(Bundle args) {
        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Treats the top byte of a resource id as its package part. An id with a non-zero top byte,
     * such as 0x01030000 (top byte 1), is returned unchanged. An id of 0 has top byte 0 and is
     * replaced by the theme's alertDialogTheme attribute, whose resourceId is 0 if the attribute
     * does not resolve.
     */
    static int resolveThemeId(Context context, int themeResId) {
        boolean isValidTheme = (((themeResId >>> 24) & 0x000000FF) >= 1);
        if (isValidTheme) {
            return themeResId;
        } else {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(
                    R.attr.alertDialogTheme, outValue, true);
            return outValue.resourceId;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Reports whether the fragment is added to its manager, not whether the dialog window is
     * visible.
     */
    public boolean isDialogShowing() {
        return this.isAdded();
    }

    public void setListener(DialogCallbacks listener) {
        this.listener = listener;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setCustomView(View view) {
        this.customView = view;
    }

    public void showDialog() {
        // Uses the tag field as currently set; onCreateView assigns it from the arguments.
        this.show(this.fragmentManager, this.tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = this.getArguments();
        // Fragments made by the builder always carry styleResId, so they always get STYLE_NO_TITLE
        // with that theme. The title is instead drawn as a TextView in onCreateView.
        if (null != b && b.containsKey("styleResId"))
            this.setStyle(DialogFragment.STYLE_NO_TITLE, b.getInt("styleResId"));
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = this.getContext();
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        containerLayoutParams.gravity = Gravity.CENTER;
        // Margins are given in dp, scaled to pixels and truncated: at density 2.625, 8 dp gives 21
        // px and 24 dp gives 63 px.
        float screenDensity = getResources().getDisplayMetrics().density;
        int marginVertical = (int) (8 * screenDensity);
        int marginHorizontal = (int) (24 * screenDensity);
        Bundle b = this.getArguments();
        if (null != b) {
            if (b.containsKey("tag")) {
                // build stores the tag even when it is null. Bundle.getString with a default
                // returns the default for a null value, so a null tag becomes this class's name.
                this.tag = b.getString("tag", this.getClass().getName());
            }
            if (b.containsKey("title")) {
                this.title = b.getString("title");
                // A null or empty title adds no view, so the message becomes the first row.
                if (null != this.title) {
                    if (this.title.length() > 0) {
                        TextView titleView = new TextView(context);
                        TextViewCompat.setTextAppearance(titleView, R.style.TextAppearance_AppCompat_Medium);
                        titleView.setId(0);
                        titleView.setText(this.title);
                        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        titleLayoutParams.gravity = Gravity.START;
                        titleLayoutParams.topMargin = marginVertical;
                        titleLayoutParams.leftMargin = marginHorizontal;
                        titleLayoutParams.rightMargin = marginHorizontal;
                        rootLayout.addView(titleView, titleLayoutParams);
                    }
                }
            }
            if (b.containsKey("message")) {
                this.message = b.getString("message");
                if (null != this.message) {
                    if (this.message.length() > 0) {
                        TextView messageView = new TextView(context);
                        TextViewCompat.setTextAppearance(messageView, R.style.TextAppearance_AppCompat_Subhead);
                        messageView.setId(1);
                        messageView.setText(this.message);
                        LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        messageLayoutParams.gravity = Gravity.START;
                        messageLayoutParams.topMargin = marginVertical;
                        messageLayoutParams.leftMargin = marginHorizontal;
                        messageLayoutParams.rightMargin = marginHorizontal;
                        rootLayout.addView(messageView, messageLayoutParams);
                    }
                }
            }
            if (b.containsKey("positive")) {
                b.getString("positive");
            }
            if (b.containsKey("neutral")) {
                b.getString("neutral");
            }
            if (b.containsKey("negative")) {
                b.getString("negative");
            }
            // build always stores this key, so fragments made by the builder get the builder's
            // value, which is true by default.
            if (b.containsKey("cancelable"))
                this.setCancelable(b.getBoolean("cancelable"));
        }
        if (null != this.customView) {
            LinearLayout.LayoutParams customLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            customLayoutParams.gravity = Gravity.START;
            customLayoutParams.topMargin = marginVertical;
            customLayoutParams.leftMargin = marginHorizontal;
            customLayoutParams.rightMargin = marginHorizontal;
            // A View can have only one parent, and addView throws if it already has one. The view
            // is therefore detached from any earlier parent, such as the layout from a previous
            // onCreateView.
            if (this.customView.getParent() instanceof ViewGroup)
                ((ViewGroup) this.customView.getParent()).removeView(this.customView);
            rootLayout.addView(this.customView, customLayoutParams);
        }
        return rootLayout;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (null != this.listener)
            this.listener.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (null != this.listener)
            this.listener.onDismiss(dialog);
    }

    // DialogBuilder ::
    public static class DialogBuilder {
        /**
         * 0 is only the initial value; both constructors overwrite it with the result of
         * resolveThemeId.
         */
        public int themeResId = 0;
        public boolean cancelable = true;
        public String title = null;
        public String message = null;
        public View customView = null;
        public String positive = null;
        public String neutral = null;
        public String negative = null;
        public DialogCallbacks listener = null;
        public String tag;

        public DialogBuilder(Context context) {
            // Resolves the default theme, which the two-argument constructor then passes through
            // resolveThemeId again. A resolved non-zero id passes through unchanged.
            this(context, CustomDialogFragment.resolveThemeId(context, 0));
        }

        public DialogBuilder(Context context, int themeResId) {
            this.setThemeRes(CustomDialogFragment.resolveThemeId(context, themeResId));
        }

        /**
         * Every setting goes into the Bundle, nulls included, so each key is always present.
         * customView and listener are assigned to fields of the fragment rather than stored in the
         * Bundle.
         */
        public CustomDialogFragment build() {
            Bundle b = new Bundle();
            b.putString("tag", this.tag);
            b.putString("title", this.title);
            b.putString("message", this.message);
            b.putString("positive", this.positive);
            b.putString("neutral", this.neutral);
            b.putString("negative", this.negative);
            b.putBoolean("cancelable", this.cancelable);
            b.putInt("styleResId", this.themeResId);
            CustomDialogFragment fragment = CustomDialogFragment.newInstance(b);
            fragment.setCustomView(this.customView);
            fragment.setListener(this.listener);
            return fragment;
        }

        /**
         * Unlike most setters here, this returns void, so it cannot be chained.
         */
        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setNegativeText(String negative) {
            this.negative = negative;
            return this;
        }

        public DialogBuilder setNeutralText(String neutral) {
            this.neutral = neutral;
            return this;
        }

        public void setListener(DialogCallbacks listener) {
            this.listener = listener;
        }

        public DialogBuilder setPositiveText(String positive) {
            this.positive = positive;
            return this;
        }

        public DialogBuilder setThemeRes(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }
    }
}
