/*
 * Creates dialogs from a DialogOptions description and keeps them in a map keyed by tag.
 * createEntry registers a DialogEntry and wraps the manager's DialogListener in a DialogCallbacks
 * that adds the tag and entry to every callback. It then builds either an AlertDialog or a
 * CustomDialogFragment, depending on the options' type. DialogEntry shows, cancels and dismisses
 * whichever of the two it holds. setListener must be called before createEntry for the listener to
 * reach that entry's callbacks.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

public class DialogManager {
    private DialogListener listener;
    /**
     * Keyed by DialogEntry.tag; entries with a null tag are never stored.
     */
    private HashMap<String, DialogEntry> entries;

    public DialogManager() {
        this.entries = new HashMap<String, DialogEntry>();
    }

    /**
     * Returns null when options is null. A non-null customView replaces the title, message and
     * view options entirely; otherwise title, message and view are each applied only when
     * non-null.
     */
    public static AlertDialog createAlertDialog(DialogCallbacks listener, DialogOptions options) {
        if (null != options) {
            AlertDialog.Builder dialogBuilder;
            int themeResId = options.themeResId;
            if (0 == themeResId)
                dialogBuilder = new AlertDialog.Builder(options.getContext());
            else
                dialogBuilder = new AlertDialog.Builder(options.getContext(), themeResId);

            dialogBuilder.setCancelable(options.cancelable);
            View customView = options.customView;
            if (null == customView) {
                String title = options.title;
                if (null != title) dialogBuilder.setTitle(title);
                String message = options.message;
                if (null != message) dialogBuilder.setMessage(message);
                customView = options.view;
                if (null != customView) dialogBuilder.setView(options.view);
            } else dialogBuilder.setView(customView);

            String positive = options.positive;
            // Buttons are added only when there is a listener, because the listener is the click
            // handler. With a null listener the dialog has no buttons.
            if (null != positive && null != listener) dialogBuilder.setPositiveButton(positive, listener);
            String neutral = options.neutral;
            if (null != neutral && null != listener) dialogBuilder.setNeutralButton(neutral, listener);
            String negative = options.negative;
            if (null != negative && null != listener) dialogBuilder.setNegativeButton(negative, listener);

            // Without a listener the dialog gets no cancel, dismiss, key or item listeners either.
            if(null != listener) { // 공통 리스너 설정
                dialogBuilder.setOnCancelListener(listener);
                dialogBuilder.setOnDismissListener(listener);
                dialogBuilder.setOnKeyListener(listener);
                dialogBuilder.setOnItemSelectedListener(listener);
            }
            AlertDialog dialog = dialogBuilder.create();
            // The show listener is set on the created dialog because AlertDialog.Builder has no
            // method for it.
            if(null != listener) dialog.setOnShowListener(listener);
            return dialog;
        } else {
            return null;
        }
    }

    /**
     * Mirrors createAlertDialog but uses CustomDialogFragment.DialogBuilder. Button texts are
     * passed whether or not a listener exists, and the fragment receives options.fragmentManager
     * for showDialog.
     */
    public static CustomDialogFragment createDialogFragment(DialogCallbacks listener, DialogOptions options) {
        if (null != options) {
            CustomDialogFragment.DialogBuilder dialogBuilder;
            int themeResId = options.themeResId;
            if (0 == themeResId)
                dialogBuilder = new CustomDialogFragment.DialogBuilder(options.getContext());
            else
                dialogBuilder = new CustomDialogFragment.DialogBuilder(options.getContext(), themeResId);

            dialogBuilder.setCancelable(options.cancelable);
            View customView = options.customView;
            if (null == customView) {
                String title = options.title;
                if (null != title) dialogBuilder.setTitle(title);
                String message = options.message;
                if (null != message) dialogBuilder.setMessage(message);
                customView = options.view;
                if (null != customView) dialogBuilder.setCustomView(customView);
            } else dialogBuilder.setCustomView(customView);

            String positive = options.positive;
            if (null != positive) dialogBuilder.setPositiveText(positive);
            String neutral = options.neutral;
            if (null != neutral) dialogBuilder.setNeutralText(neutral);
            String negative = options.negative;
            if (null != negative) dialogBuilder.setNegativeText(negative);

            if(null != listener) dialogBuilder.setListener(listener);
            CustomDialogFragment dialogFragment = dialogBuilder.build();
            dialogFragment.setFragmentManager(options.fragmentManager);
            return dialogFragment;
        } else {
            return null;
        }
    }

    /**
     * The entry is stored before its dialog is built, replacing any earlier entry with the same
     * tag. The listener field is copied into a final local, so a later setListener does not affect
     * this entry's callbacks. Type 0 builds an AlertDialog and type 1 a fragment; any other type
     * leaves both null, so show does nothing and isShowing returns false.
     */
    public DialogEntry createEntry(DialogOptions options) {
        DialogEntry entry = new DialogEntry(options.tag);
        entry.type = options.type;
        final String tag = entry.tag;
        putEntry(entry);
        final DialogListener listener1 = this.listener;
        final DialogEntry entry1 = entry;
        DialogCallbacks callbacks = new DialogCallbacks() {
            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                if (null != listener1)
                    listener1.onCancel(tag, entry1, dialog);
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                super.onClick(dialog, which);
                if (null != listener1)
                    listener1.onClick(tag, entry1, dialog, which);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                if (null != listener1)
                    listener1.onDismiss(tag, entry1, dialog);
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Item-selection callbacks notify the listener before the no-op super call; the
                // other callbacks call super first.
                if (null != listener1)
                    listener1.onItemSelected(tag, entry1, parent, view, position, id);
                super.onItemSelected(parent, view, position, id);
            }

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The listener's return value decides whether the key is consumed; without a
                // listener the super call returns false.
                if (null != listener1)
                    return listener1.onKey(tag, entry1, dialog, keyCode, event);
                else
                    return super.onKey(dialog, keyCode, event);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (null != listener1)
                    listener1.onNothingSelected(tag, entry1, parent);
                super.onNothingSelected(parent);
            }

            @Override
            public void onShow(DialogInterface dialog) {
                super.onShow(dialog);
                if (null != listener1)
                    listener1.onShow(tag, entry1, dialog);
            }
        };
        entry.listener = callbacks;
        switch (entry.type) {
            case 0: { // alert ::
                // The wrapping callbacks are passed here, so every alert event reaches the
                // DialogListener with this entry's tag.
                entry.dialog = createAlertDialog(callbacks, options);
                break;
            }
            case 1: {
                entry.fragment = createDialogFragment(callbacks, options);
                break;
            }
        }
        return entry;
    }

    /**
     * Returns null for unknown keys, including null, because null keys are never stored.
     */
    public DialogEntry getEntry(String key) {
        if (this.entries.containsKey(key))
            return this.entries.get(key);
        else
            return null;
    }

    /**
     * Returns the entry previously stored under the same tag, or null if there was none. A null
     * tag also returns null, and the entry is then not stored.
     */
    public DialogEntry putEntry(DialogEntry entry) {
        String key = entry.tag;
        if (null != key)
            return this.entries.put(key, entry);
        else
            return null;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public static class DialogEntry {
        public int type = 0;
        public String tag;
        public DialogCallbacks listener;
        /**
         * Set only by createEntry; for entries built there, at most one of dialog and fragment is
         * non-null.
         */
        private AlertDialog dialog;
        private CustomDialogFragment fragment;

        public DialogEntry(String tag) {
            this.tag = tag;
        }

        /**
         * The alert is cancelled only while showing, which fires onCancel and then onDismiss. A
         * fragment is dismissed whenever present, so cancelling a fragment entry does not fire
         * onCancel.
         */
        public void cancel() {
            if ((null != this.dialog) && (this.dialog.isShowing())) {
                this.dialog.cancel();
            }
            if (null != this.fragment)
                this.fragment.dismiss();
        }

        public void dismiss() {
            if ((null != this.dialog) && (this.dialog.isShowing())) {
                this.dialog.dismiss();
            }
            if (null != this.fragment)
                this.fragment.dismiss();
        }

        public AlertDialog getDialog() {
            return this.dialog;
        }

        public CustomDialogFragment getFragment() {
            return this.fragment;
        }

        /**
         * A fragment entry counts as showing while it is added to its manager.
         */
        public boolean isShowing() {
            if (null != this.dialog) {
                return this.dialog.isShowing();
            } else if (null != this.fragment) {
                return this.fragment.isDialogShowing();
            } else {
                return false;
            }
        }

        public void show() {
            // Each branch shows only what is not already visible, so repeated calls do not show it
            // twice. The alert takes precedence when both exist.
            if ((null != this.dialog) && (!this.dialog.isShowing()))
                this.dialog.show();
            else if ((null != this.fragment) && (!this.fragment.isDialogShowing()))
                this.fragment.showDialog();
        }
    }

    /**
     * Mutable description shared by both dialog kinds. In createEntry, type 0 means AlertDialog
     * and type 1 means CustomDialogFragment; themeResId 0 selects the default theme.
     */
    public static class DialogOptions {
        private Context context;
        public int type = 0;
        public int themeResId = 0;
        public boolean cancelable = true;
        public String tag;
        public View customView = null;
        public String title = null;
        public String message = null;
        /**
         * Used only when customView is null; customView takes precedence in both create methods.
         */
        public View view = null;
        public String positive = null;
        public String neutral = null;
        public String negative = null;
        /**
         * Needed only for type 1 entries, whose fragment is shown through it.
         */
        public FragmentManager fragmentManager = null;

        public DialogOptions(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return this.context;
        }

        public DialogOptions setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public DialogOptions setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogOptions setMessageRes(int resId) {
            // The string is resolved at once with the stored context, so the Res setters need a
            // non-null context.
            setMessage(this.context.getString(resId));
            return this;
        }

        public DialogOptions setMessage(String text) {
            this.message = text;
            return this;
        }

        public DialogOptions setNegativeRes(int resId) {
            setNegativeText(this.context.getString(resId));
            return this;
        }

        public DialogOptions setNegativeText(String text) {
            this.negative = text;
            return this;
        }

        public DialogOptions setNeutralRes(int resId) {
            setNeutralText(this.context.getString(resId));
            return this;
        }

        public DialogOptions setNeutralText(String text) {
            this.neutral = text;
            return this;
        }

        public DialogOptions setPositiveRes(int resId) {
            setPositiveText(this.context.getString(resId));
            return this;
        }

        public DialogOptions setPositiveText(String text) {
            this.positive = text;
            return this;
        }

        public DialogOptions setThemeRes(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        public DialogOptions setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public DialogOptions setTitleRes(int resId) {
            setTitle(this.context.getString(resId));
            return this;
        }

        public DialogOptions setTitle(String text) {
            this.title = text;
            return this;
        }

        public DialogOptions setView(View view) {
            this.view = view;
            return this;
        }
    }

    /**
     * Tag-aware counterpart of DialogCallbacks with no-op defaults. onKey returns false, so keys
     * go unconsumed unless it is overridden.
     */
    public static class DialogListener {
        public void onCancel(String tag, DialogEntry entry, DialogInterface dialog) {
        }

        public void onClick(String tag, DialogEntry entry, DialogInterface dialog, int which) {
        }

        public void onDismiss(String tag, DialogEntry entry, DialogInterface dialog) {
        }

        public void onItemSelected(String tag, DialogEntry entry, AdapterView<?> parent, View view, int position, long id) {
        }

        public boolean onKey(String tag, DialogEntry entry, DialogInterface dialog, int keyCode, KeyEvent event) {
            return false;
        }

        public void onNothingSelected(String tag, DialogEntry entry, AdapterView<?> parent) {
        }

        public void onShow(String tag, DialogEntry entry, DialogInterface dialog) {
        }
    }
}
