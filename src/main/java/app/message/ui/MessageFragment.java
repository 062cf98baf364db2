/*
 * Shows the text messages stored per character in the app's pet session and lets the user pick a
 * character, add, view, edit and delete messages, and set two speech preferences. onViewCreated
 * builds everything in one pass: the character picker, four message dialogs registered with one
 * DialogManager under string tags, optional ad banners, and the two RecyclerViews with their
 * adapters. Tapping a message row stores its position in selectedIndex and opens "dlView"; the
 * modify and remove dialogs then read and change that same position, write the change to the
 * session, save it and mirror it into TextAdapter with item notifications. Picking a character
 * calls showCharacter, which refills TextAdapter through populateTexts only when the code changes.
 * A billing query at the end switches ads on or off and redraws the character lock overlays.
 */
package app.message.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.common.activity.BillingActivity;

import app.base.AdFragment;
import app.dialog.DialogManager;
import app.userdata.UserDataStore;
import app.data.AppPreferences;
import app.store.ui.BillingManager;
import app.ui.adapter.SelectableAdapter;
import app.image.DpUtils;
import d.a.a.d.a.ads.AdHelper;
import app.message.data.PetRepository;

/**
 * Relies on AdFragment for the ad bookkeeping used below (putAd, getAd, addAdView, resumeAds,
 * pauseAds) and for the toolbar, action bar and app helpers.
 */
public class MessageFragment extends AdFragment {

    /**
     * Grid for the character picker; it starts with one column, and its span count is recomputed
     * from the dialog width each time "dlChars" is shown.
     */
    private GridLayoutManager characterLayoutManager = null;
    private CharacterAdapter characterAdapter = null;
    private TextAdapter textAdapter = null;
    private RecyclerView characterList = null;
    private RecyclerView messageList = null;
    private ImageView userImage;
    private TextView userName;
    private View speechLayout = null;
    private SwitchCompat speechSwitch = null;
    private AppCompatSpinner frequencySpinner = null;
    private View frequencyLayout = null;
    private ProgressDialog progressDialog = null;
    /**
     * Adapter position of the message row last tapped; the view, modify and remove dialogs all act
     * on this position, so it must be set before any of them is shown.
     */
    private int selectedIndex = 0;
    /**
     * Code of the character whose messages are listed; it starts empty so that the first
     * showCharacter call with any non-empty code always refills the list.
     */
    private String currentCode = "";
    private InputMethodManager inputMethodManager;
    /**
     * Holds every dialog of this screen by tag ("dlChars", "dlView", "dlAdd", "dlmodify",
     * "dlRemove"); the tags used in the listener and the click handlers must match those set in
     * onViewCreated.
     */
    private DialogManager dialogManager = new DialogManager();
    private View.OnClickListener clickListener;

    /**
     * Rebuilds TextAdapter from the session for one character, or for all characters; it does
     * nothing until the adapter exists.
     */
    private void populateTexts(UserDataStore session, String code) {
        if (this.textAdapter == null)
            return;
        // A null, empty or "_all" code lists every entry. Each entry is inserted at position 0, so
        // the list shows the session's order reversed: entries A, B, C become C, B, A.
        if (code == null || code.equals("_all") || code.isEmpty()) {
            this.textAdapter.clear();
            for (UserDataStore.UserEntry entry : session.getEntries())
                this.textAdapter.insertItem(0, entry);
        } else {
            this.textAdapter.clear();
            // An unknown code leaves the list empty rather than falling back to all entries.
            if (session.hasUser(code)) {
                for (UserDataStore.UserEntry entry : session.getEntriesForUser(code)) {
                    // Entries are checked again against the code, so only entries whose user field
                    // equals the code are shown even if getEntriesForUser returns others.
                    if (entry.user.equals(code))
                        this.textAdapter.insertItem(0, entry);
                }
            }
        }
        // The whole list was replaced, so a full refresh is sent instead of per-item
        // notifications.
        this.textAdapter.notifyDataSetChanged();
    }

    /**
     * The given bundle becomes the fragment arguments; onViewCreated reads the "code" and "resId"
     * keys from it to choose the first character shown.
     */
    public static MessageFragment newInstance(Bundle savedInstanceState, Uri contentUri) {
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(savedInstanceState);
        if (contentUri != null)
            fragment.setContentUri(contentUri);
        return fragment;
    }

    /**
     * Entry point used by the character picker; it passes the app's current pet session to
     * showCharacter.
     */
    private void selectCharacter(String code, int resId) {
        this.showCharacter(((App) getAppInstance()).getPetSession(), code, resId);
    }

    /**
     * Updates the action bar and the message list for a character, but only when TextAdapter
     * exists and the code differs from currentCode, so choosing the same character again keeps the
     * list as it is.
     */
    private void showCharacter(UserDataStore userDataStore, String code, int resId) {
        boolean b = (this.textAdapter == null);
        if (!b) {
            b = this.currentCode.equals(code);
            if (!b) {
                // A resource id of -1 hides the image and shows the name view instead; any other
                // id is shown as the character image.
                if (resId == -1) {
                    this.userImage.setVisibility(View.GONE);
                    this.userName.setVisibility(View.VISIBLE);
                } else {
                    this.userImage.setImageResource(resId);
                    this.userImage.setVisibility(View.VISIBLE);
                    this.userName.setVisibility(View.GONE);
                }
                this.currentCode = code;
                this.populateTexts(userDataStore, code);
            }
        }
    }

    /**
     * The order of steps matters: TextAdapter must exist before showCharacter runs, or that call
     * does nothing and currentCode stays empty; the listener is set before the dialogs are
     * created; and bindSettings needs the switch, the spinner and the "dlChars" dialog already in
     * place.
     */
    @Override
    @SuppressLint("RtlHardcoded")
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        View petListView;
        super.onViewCreated(view, savedInstanceState);

        // Created on the main thread here, so the delayed keyboard runnables run on the UI thread
        // after the dialog has been shown.
        final Handler mHandler = new Handler();

        final View actionbarView = View.inflate(this.getContext(), R.layout.contents_message_actionbar, this.getContainer());

        attachToolbar((ViewGroup) view.findViewById(R.id.layoutToolbar), (Toolbar) view.findViewById(R.id.toolbar));
        // Action bar setup failures are swallowed so the rest of the screen is still built.
        try {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
            this.getActionBar().setTitle(R.string.talk_title);
            this.getActionBar().setDisplayShowTitleEnabled(true);
            this.getActionBar().setDisplayShowCustomEnabled(true);
            this.getActionBar().setCustomView(actionbarView, new Toolbar.LayoutParams(-2, -1, Gravity.END));
        } catch (Exception e) {

        }
        this.userImage = (ImageView) actionbarView.findViewById(R.id.imgUser);
        this.userName = (TextView) actionbarView.findViewById(R.id.txtName);
        ((App) getAppInstance()).getPetSession().load();

        // One character cell is the icon size plus the grid margin on both sides; the picker later
        // divides the dialog width by this plus the two tiny margins that MarginDecoration adds to
        // each cell.
        final int itemSize = (int) getResources().getDimension(R.dimen.icon_size_11) + (((int) getResources().getDimension(R.dimen.item_grid_margin)) * 2);
        final int tiny_margin = (int) getResources().getDimension(R.dimen.item_margin_tiny);
        // held in an array so the dialog listener can replace it
        final MarginDecoration[] petItemDecoration = {new MarginDecoration(tiny_margin, tiny_margin, tiny_margin, tiny_margin)};

        // Inflated without a parent because it becomes the content of the "dlChars" dialog, not of
        // this fragment's layout.
        petListView = View.inflate(this.getContext(), R.layout.contents_list_pet_msg, null);
        this.characterList = (RecyclerView) petListView.findViewById(R.id.list);
        this.characterLayoutManager = new GridLayoutManager(this.getContext(), 1);
        this.characterAdapter = new CharacterAdapter(R.layout.item_list_pet_msg);

        // region dialog content views
        final View part_view = View.inflate(this.getContext(), R.layout.part_view_text, null);
        // Each dialog body is inflated once and reused on every show; add and modify use the same
        // layout but separate instances, so their edit fields never share text.
        final View part_add = View.inflate(this.getContext(), R.layout.part_input_text, null);
        final View part_modify = View.inflate(this.getContext(), R.layout.part_input_text, null);
        final View part_delete = View.inflate(this.getContext(), R.layout.part_view_text, null);
        // endregion dialog content views

        // region keyboards
        inputMethodManager = (InputMethodManager) getSystemServiceByName(Context.INPUT_METHOD_SERVICE);
        // Focuses the add field and asks for the soft keyboard; it is posted with a delay from
        // onShow so it runs once the dialog window is up.
        final Runnable showaddKeyboard = new Runnable() {
            @Override
            public void run() {
                final TextInputEditText edtAdd = part_add.findViewById(R.id.edtTxt);
                edtAdd.requestFocus();
                inputMethodManager.showSoftInput(part_add.findViewById(R.id.edtTxt), InputMethodManager.SHOW_IMPLICIT);
            }
        };
        final Runnable showmodifyKeyboard = new Runnable() {
            public void run() {
                final TextInputEditText edtModify = part_modify.findViewById(R.id.edtTxt);
                edtModify.requestFocus();
                inputMethodManager.showSoftInput(part_modify.findViewById(R.id.edtTxt), InputMethodManager.SHOW_IMPLICIT);
            }
        };
        // endregion keyboards

        // region dialog events
        final DialogManager.DialogListener iDialogListener = new DialogManager.DialogListener() {

            // One listener serves all dialogs and branches on the tag; the base implementation is
            // called first in each callback.
            @Override
            public void onShow(String tag, DialogManager.DialogEntry entry, DialogInterface dlg) {
                super.onShow(tag, entry, dlg);
                int w;
                // Tags without a case here get only the ad resume below.
                switch (tag) {
                    case "dlmodify":
                        // The modify field is prefilled with the selected message and the cursor
                        // is placed at its end; a failure, such as an out-of-range selectedIndex,
                        // leaves the field as it was.
                        try {
                            final TextInputEditText edtTitle = part_modify.findViewById(R.id.edtTxt);
                            edtTitle.setText(MessageFragment.this.textAdapter.getItem(MessageFragment.this.selectedIndex).value);
                            edtTitle.setSelection(edtTitle.length());
                        } catch (Exception ignored) {
                        }
                        // A 50 ms delay lets the dialog finish showing before the keyboard is
                        // requested.
                        mHandler.postDelayed(showmodifyKeyboard, 50);
                        break;
                    case "dlAdd":
                        final TextInputEditText edtTitle = part_add.findViewById(R.id.edtTxt);
                        // The add field starts empty on every show, even when the previous add was
                        // cancelled.
                        edtTitle.setText(null);
                        mHandler.postDelayed(showaddKeyboard, 50);
                        break;
                    case "dlView":
                        ((TextView) part_view.findViewById(R.id.textView)).setText(MessageFragment.this.textAdapter.getItem(MessageFragment.this.selectedIndex).value);
                        break;
                    case "dlChars":
                        // The decor view width is known only once the dialog is shown, so the
                        // column count is computed here. Math.max keeps at least one column when
                        // the width is smaller than one cell.
                        w = Math.max(DpUtils.floorDivide(dialogManager.getEntry("dlChars").getDialog().getWindow().getDecorView().getWidth(), itemSize + tiny_margin * 2), 1);
                        MessageFragment.this.characterLayoutManager.setSpanCount(w);
                        try {
                            // The decoration is removed and a new one is added so that
                            // RecyclerView lays the cells out again with the new span count.
                            MessageFragment.this.characterList.removeItemDecoration(petItemDecoration[0]);
                            petItemDecoration[0] = new MarginDecoration(tiny_margin, tiny_margin, tiny_margin, tiny_margin);
                            MessageFragment.this.characterList.addItemDecoration(petItemDecoration[0]);
                        } catch (Exception ignored) {
                        }
                }
                // Resumes the ad registered under this dialog's tag; dialogs without an ad throw
                // here and are ignored.
                try {
                    getAd(tag).adView.resume();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onDismiss(String tag, DialogManager.DialogEntry entry, DialogInterface dlg) {
                super.onDismiss(tag, entry, dlg);
                // Clearing the fields on dismiss keeps old text from flashing when the dialog is
                // shown again.
                switch (tag) {
                    case "dlAdd":
                        ((TextInputEditText) part_add.findViewById(R.id.edtTxt)).setText(null);
                        break;
                    case "dlmodify":
                        ((TextInputEditText) part_modify.findViewById(R.id.edtTxt)).setText(null);
                        break;
                }
                // Pauses the ad of the dialog being dismissed, matching the resume in onShow.
                try {
                    getAd(tag).adView.pause();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onClick(String tag, DialogManager.DialogEntry entry, DialogInterface dlg, int action) {
                super.onClick(tag, entry, dlg, action);
                DialogManager.DialogEntry entry2;
                TextInputEditText edtAdd;
                TextInputEditText edtModify;

                switch (tag) {
                    case "dlAdd":
                        // An empty field on OK adds nothing; the dialog simply closes.
                        if (action == DialogInterface.BUTTON_POSITIVE) {
                            edtAdd = part_add.findViewById(R.id.edtTxt);
                            if (edtAdd.getText().length() > 0) {
                                // The new entry belongs to the character currently shown, so it
                                // passes the filter in populateTexts on a later reload.
                                UserDataStore.UserEntry added = new UserDataStore.UserEntry(MessageFragment.this.currentCode, edtAdd.getText().toString());
                                ((App) getAppInstance()).getPetSession().prependEntry(added);
                                ((App) getAppInstance()).getPetSession().save();
                                // The adapter gets the same entry object that was put into the
                                // session, and it appears at the top of the list.
                                MessageFragment.this.textAdapter.insertItem(0, added);
                                MessageFragment.this.textAdapter.notifyItemInserted(0);
                                // The last two rows are refreshed because ListSpacingDecoration
                                // gives extra bottom space only to the last row, and which row is
                                // last can change when the count changes.
                                MessageFragment.this.textAdapter.notifyItemChanged(MessageFragment.this.textAdapter.getItemCount() - 2);
                                MessageFragment.this.textAdapter.notifyItemChanged(MessageFragment.this.textAdapter.getItemCount() - 1);
                            }
                        }
                        break;
                    case "dlmodify":
                        if (action == DialogInterface.BUTTON_POSITIVE) {
                            edtModify = part_modify.findViewById(R.id.edtTxt);
                            // Confirming an empty text does not store an empty message; it opens
                            // the delete confirmation for the selected message instead.
                            if (edtModify.getText().length() > 0) {
                                // The text is written into the adapter's entry object, and then
                                // the session is saved.
                                MessageFragment.this.textAdapter.getItem(MessageFragment.this.selectedIndex).value = edtModify.getText().toString();
                                ((App) getAppInstance()).getPetSession().save();
                                MessageFragment.this.textAdapter.notifyItemChanged(MessageFragment.this.selectedIndex);
                                MessageFragment.this.textAdapter.notifyItemChanged(MessageFragment.this.textAdapter.getItemCount() - 2);
                                MessageFragment.this.textAdapter.notifyItemChanged(MessageFragment.this.textAdapter.getItemCount() - 1);
                            } else {
                                // region delete message
                                try {
                                    ((TextView) part_delete.findViewById(R.id.textView)).setText(MessageFragment.this.textAdapter.getItem(MessageFragment.this.selectedIndex).value);
                                } catch (Exception x) {
                                }
                                // Opens the delete confirmation on top of the modify dialog;
                                // "dlRemove" acts on the same selectedIndex.
                                entry2 = MessageFragment.this.dialogManager.getEntry("dlRemove");
                                entry2.show();
                                // endregion delete message
                            }
                        }
                        break;
                    case "dlRemove":
                        if (action == DialogInterface.BUTTON_POSITIVE) {
                            // Session removal, save and adapter removal run in sequence inside one
                            // try, so an exception at any step leaves the later steps undone and
                            // is ignored.
                            try {
                                ((App) getAppInstance()).getPetSession().removeEntry(MessageFragment.this.textAdapter.getItem(MessageFragment.this.selectedIndex));
                                ((App) getAppInstance()).getPetSession().save();
                                MessageFragment.this.textAdapter.removeItem(MessageFragment.this.selectedIndex);
                                MessageFragment.this.textAdapter.notifyItemRemoved(MessageFragment.this.selectedIndex);
                                MessageFragment.this.textAdapter.notifyItemChanged(MessageFragment.this.textAdapter.getItemCount() - 2);
                                MessageFragment.this.textAdapter.notifyItemChanged(MessageFragment.this.textAdapter.getItemCount() - 1);
                            } catch (Exception x) {
                            }
                        }
                        break;
                    case "dlView":
                        // In the view dialog the positive button leads to editing and the neutral
                        // button to deleting, matching the button labels set when "dlView" is
                        // created.
                        switch (action) {
                            case DialogInterface.BUTTON_POSITIVE:
                                entry2 = dialogManager.getEntry("dlmodify");
                                entry2.show();
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                // region delete message
                                try {
                                    ((TextView) part_delete.findViewById(R.id.textView)).setText(MessageFragment.this.textAdapter.getItem(MessageFragment.this.selectedIndex).value);
                                } catch (Exception x) {
                                }
                                entry2 = MessageFragment.this.dialogManager.getEntry("dlRemove");
                                entry2.show();
                                // endregion delete message
                                break;
                        }
                        break;
                }
            }

            @Override
            public boolean onKey(String tag, DialogManager.DialogEntry entry, DialogInterface dlg, int arg1, KeyEvent arg2) {
                // Back on key-up dismisses the dialog itself; this matters for the add, modify and
                // remove dialogs, which are created as not cancelable.
                if (arg1 == KeyEvent.KEYCODE_BACK && arg2.getAction() == KeyEvent.ACTION_UP) {
                    entry.dismiss();
                }
                return super.onKey(tag, entry, dlg, arg1, arg2);
            }
        };
        // endregion dialog events

        // region contents views
        this.clickListener = new View.OnClickListener() {
            // Shared by the speech row, the frequency row, the user icon in the action bar and the
            // floating button; it dispatches on the view id.
            @Override
            public void onClick(final View view) {
                DialogManager.DialogEntry entry;
                switch (view.getId()) {
                    case R.id.layoutUseSpeech:
                        // Tapping the row toggles the switch, and the switch's own listener set in
                        // bindSettings writes the new value to preferences.
                        MessageFragment.this.speechSwitch.setChecked(!MessageFragment.this.speechSwitch.isChecked());
                        break;
                    case R.id.layoutFreqSpeech:
                        MessageFragment.this.frequencySpinner.performClick();
                        break;
                    case R.id.btnUser: //usericon
                        dialogManager.getEntry("dlChars").show();
                        break;
                    case R.id.fab:
                        entry = dialogManager.getEntry("dlAdd");
                        entry.show();
                        break;
                    default:
                        break;
                }
            }
        };
        // endregion contents views

        this.progressDialog = new ProgressDialog(this.getContext());
        // Not cancelable, so the user cannot close it by tapping outside it or pressing back.
        this.progressDialog.setCancelable(false);
        // Card margins used as the left/right and top/bottom spacing between message rows.
        final int l = (int) this.requireContext().getResources().getDimension(R.dimen.card_margin_width);
        final int t = (int) this.requireContext().getResources().getDimension(R.dimen.card_margin_height);
        // region user lists
        this.messageList = (RecyclerView) view.findViewById(R.id.list);
        this.messageList.setHasFixedSize(true);
        this.messageList.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // The icon size is passed as the extra bottom space for the last row.
        this.messageList.addItemDecoration(new MessageFragment.ListSpacingDecoration(l, t, l, t, (int) this.requireContext().getResources().getDimension(R.dimen.icon_size_11)));
        this.textAdapter = new TextAdapter(R.layout.item_list_text);

        // Without arguments, the common character and its image are shown. The session was loaded
        // earlier in this method, and since currentCode is still empty this call always fills the
        // list.
        this.showCharacter(((App) getAppInstance()).getPetSession(), (this.getArguments() == null ? "_common" : this.getArguments().getString("code", "_common")),
                (this.getArguments() == null ? R.drawable.char_small_common : this.getArguments().getInt("resId", R.drawable.char_small_common)));
        this.messageList.setAdapter(this.textAdapter);
        // endregion user lists

        this.dialogManager.setListener(iDialogListener);
        AdHelper.getAdRequest();

        // region dialogs
        AdHelper.AdDialogBuilder dialogBuilder;
        com.google.android.gms.ads.AdView adView = null;

        // region contents views
        LinearLayout view_pets = null;
        dialogBuilder = null;
        // With the ad-free flag set, no banner is built and the dialog uses only its plain content
        // view.
        if (!((App) this.getAppInstance()).getStateHolder().adFree) {
            try {
                dialogBuilder = ((App) this.getAppInstance()).createAdBannerDialog(this.getActivity(), false, false);
                view_pets = dialogBuilder.build();
                // The view with id 1 is used as this dialog's AdView, and the view with id 2 is
                // handed to addAdView.
                adView = view_pets.findViewById(1);
                this.addAdView(view_pets.findViewById(2));
                // The character list sits inside the banner layout, so that layout is the dialog's
                // custom view.
                view_pets.addView(petListView);
            } catch (Exception x) {
            }
        }
        // endregion contents views

        // region petlists
        DialogManager.DialogOptions options = new DialogManager.DialogOptions(this.getContext());
        options.setTag("dlChars");
        // Both the banner layout, which may be null, and the bare content view are passed;
        // DialogManager receives both and chooses how to use them.
        options.setCustomView(view_pets);
        options.setView(petListView);
        // Each dialog's ad is registered under the dialog tag, which onShow and onDismiss use to
        // resume and pause that ad.
        this.putAd(options.tag, new AdHelper.AdContainer(this.dialogManager.createEntry(options).getDialog(), adView));
        // endregion petlists

        // region dialog view
        View view_content = null;
        dialogBuilder = null;
        if (!((App) this.getAppInstance()).getStateHolder().adFree) {
            try {
                dialogBuilder = ((App) this.getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                view_pets = dialogBuilder.build();
                adView = view_pets.findViewById(1);
                this.addAdView(view_pets.findViewById(2));
                // Whether the banner build succeeds or fails, the content view is always
                // part_view, so the dialog keeps its body either way.
                view_content = part_view;
                view_pets.addView(view_content);
            } catch (Exception x) {
                view_content = part_view;
            }
        } else
            view_content = part_view;

        // region view text
        options = new DialogManager.DialogOptions(this.getContext());
        options.setTag("dlView");
        options.setCustomView(view_pets);
        options.setView(view_content);
        options.setPositiveRes(R.string.common_modify);
        options.setNeutralRes(R.string.common_delete);
        options.setNegativeRes(R.string.common_cancel);
        // The button order (modify, delete, cancel) must stay in line with the BUTTON_POSITIVE and
        // BUTTON_NEUTRAL cases in the "dlView" branch of onClick.
        this.putAd(options.tag, new AdHelper.AdContainer(this.dialogManager.createEntry(options).getDialog(), adView));
        // endregion view text
        // endregion dialog view

        // region add dialog
        view_pets = null;
        dialogBuilder = null;
        View view_content2 = null;
        adView = null;
        if (!((App) this.getAppInstance()).getStateHolder().adFree) {
            try {
                // region dialog with adds
                dialogBuilder = ((App) this.getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                dialogBuilder.setTitleRes(R.string.common_add);
                view_pets = dialogBuilder.build();
                adView = view_pets.findViewById(1);
                this.addAdView(view_pets.findViewById(2));
                view_content2 = part_add;
                view_pets.addView(view_content2);
                // endregion dialog with adds
            } catch (Exception x) {
                view_content2 = part_add;
            }
        } else
            view_content2 = part_add;
        options = new DialogManager.DialogOptions(this.getContext());
        options.setTag("dlAdd");
        // Not cancelable by touch; the back key is handled in onKey instead.
        options.setCancelable(false);
        options.setTitleRes(R.string.common_add);
        options.setCustomView(view_pets);
        options.setView(view_content2);
        options.setPositiveRes(R.string.common_ok);
        options.setNegativeRes(R.string.common_cancel);
        this.putAd(options.tag, new AdHelper.AdContainer(this.dialogManager.createEntry(options).getDialog(), adView));
        // endregion add dialog

        // region modify dialog
        view_pets = null;
        dialogBuilder = null;
        View view_content3 = null;
        adView = null;
        if (!((App) this.getAppInstance()).getStateHolder().adFree) {
            try {
                // region dialog with adds
                dialogBuilder = ((App) this.getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                dialogBuilder.setTitleRes(R.string.common_modify);
                view_pets = dialogBuilder.build();
                adView = view_pets.findViewById(1);
                this.addAdView(view_pets.findViewById(2));
                view_content3 = part_modify;
                view_pets.addView(view_content3);
                // endregion dialog with adds
            } catch (Exception x) {
                view_content3 = part_modify;
            }
        } else
            view_content3 = part_modify;
        options = new DialogManager.DialogOptions(this.getContext());
        options.setTag("dlmodify");
        options.setCancelable(false);
        options.setTitleRes(R.string.common_modify);
        options.setCustomView(view_pets);
        options.setView(view_content3);
        options.setPositiveRes(R.string.common_ok);
        options.setNegativeRes(R.string.common_cancel);
        this.putAd(options.tag, new AdHelper.AdContainer(this.dialogManager.createEntry(options).getDialog(), adView));
        // endregion modify dialog

        // region delete answer
        view_pets = null;
        dialogBuilder = null;
        View view_content4 = null;
        adView = null;
        if (!((App) this.getAppInstance()).getStateHolder().adFree) {
            try {
                // region dialog with adds
                dialogBuilder = ((App) this.getAppInstance()).createAdBannerDialog(this.getActivity(), true, false);
                dialogBuilder.setTitleRes(R.string.common_delete_answer);
                view_pets = dialogBuilder.build();
                adView = view_pets.findViewById(1);
                this.addAdView(view_pets.findViewById(2));
                view_content4 = part_delete;
                view_pets.addView(view_content4);
                // endregion dialog with adds
            } catch (Exception x) {
                view_content4 = part_delete;
            }
        } else
            view_content4 = part_delete;
        options = new DialogManager.DialogOptions(this.getContext());
        options.setTag("dlRemove");
        options.setCancelable(false);
        options.setTitleRes(R.string.common_delete_answer);
        options.setCustomView(view_pets);
        options.setView(view_content4);
        options.setPositiveRes(R.string.common_ok);
        options.setNegativeRes(R.string.common_cancel);
        this.putAd(options.tag, new AdHelper.AdContainer(this.dialogManager.createEntry(options).getDialog(), adView));
        // endregion delete answer
        // endregion dialogs

        // region bottom adsview
        if (!((App) this.getAppInstance()).getStateHolder().adFree) {
            // Bottom banner for the main screen; the ad container is shown only when building the
            // banner succeeds.
            try {
                dialogBuilder = ((App) this.getAppInstance()).createAdBannerDialog(this.getActivity(), false, false);
                LinearLayout layout = dialogBuilder.build();
                adView = layout.findViewById(1);
                this.addAdView(layout.findViewById(2));

                FrameLayout layoutAd = (FrameLayout) view.findViewById(R.id.layoutAdv);
                layoutAd.addView(layout);
                layoutAd.setVisibility(View.VISIBLE);
            } catch (Exception x) {
            }
        }
        // endregion bottom adsview

        // region main layout views
        this.characterLayoutManager.setItemPrefetchEnabled(true);
        this.characterList.setHasFixedSize(true);
        this.characterList.setLayoutManager(this.characterLayoutManager);
        try {
            this.characterList.addItemDecoration(petItemDecoration[0]);
        } catch (Exception x) {
        }
        // endregion main layout views

        // region other views
        actionbarView.findViewById(R.id.btnUser).setOnClickListener(this.clickListener);
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(this.clickListener);

        this.speechLayout = view.findViewById(R.id.layoutUseSpeech);
        this.speechLayout.setOnClickListener(this.clickListener);
        this.speechSwitch = (SwitchCompat) view.findViewById(R.id.chkUseSpeech);
        TextView txtSpeech = (TextView) view.findViewById(R.id.txtUseSpeech);
        this.frequencyLayout = view.findViewById(R.id.layoutFreqSpeech);
        this.frequencyLayout.setOnClickListener(this.clickListener);
        this.frequencySpinner = (AppCompatSpinner) view.findViewById(R.id.spnTalk);
        TextView txtView = (TextView) view.findViewById(R.id.txtTalkFreq);
        // endregion other views

        // region character list
        try {
            // The common character always comes first, followed by available pets in the
            // repository's order. Premium pets are marked locked, and any failure while reading
            // the repository leaves only what was added so far.
            this.characterAdapter.addCharacter("_common", R.drawable.char_small_common, false);
            for (PetRepository.PetEntry entry : PetRepository.getInstance(getContext()).getPets()) {
                if (entry.available) {
                    this.characterAdapter.addCharacter(entry.code, entry.imageResId, entry.premium);
                }
            }
        } catch (Exception x) {
        }
        // endregion character list

        this.characterList.setAdapter(characterAdapter);
        this.bindSettings();

        // Billing results decide whether ads run and whether lock overlays show; both use the same
        // subscription check.
        final BillingManager.PurchaseListener purchaseListener = new BillingManager.PurchaseListener() {

            @Override
            public void onBeforeQuery() {
            }

            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

                // With no subscription SKU, or a payment state other than 1, ads are resumed;
                // otherwise they are paused.
                if (AppPreferences.getSubscriptionSku(MessageFragment.this.getAppContext()) == null || AppPreferences.getSubscribePaymentState(MessageFragment.this.getAppContext()) != 1) {
                    MessageFragment.this.resumeAds();
                } else {
                    MessageFragment.this.pauseAds();
                }
                // Lock overlays are computed in CharacterHolder.bind from the same preferences, so
                // a full refresh redraws them after the purchase state changes.
                MessageFragment.this.characterAdapter.notifyDataSetChanged();
            }
        };
        // Purchases are queried once per view creation, and the result arrives in the listener
        // above.
        BillingManager.getInstance(this.getAppContext(), "MessageFragment", purchaseListener).queryPurchases();
    }

    /**
     * Restores the speech switch and the frequency spinner from preferences and then attaches
     * listeners that write changes back. The switch is set before its listener is attached, so
     * restoring it writes nothing back.
     */
    public void bindSettings() {
        Context context = this.getContext();
        this.speechSwitch.setChecked(AppPreferences.isSettingPetUseSpeechApp(context));
        int frequency = AppPreferences.getSettingFrequencyTalk(context);
        // Maps the stored frequency to a spinner position: up to 10 gives 3, up to 20 gives 2, up
        // to 30 gives 1, and anything larger gives 0. For example, a stored 25 selects position 1.
        this.frequencySpinner.setSelection((frequency <= 10 ? 3 : (frequency <= 20 ? 2 : (frequency <= 30 ? 1 : 0))));
        this.speechSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                AppPreferences.setSettingPetUseSpeechApp(context, arg1);
            }
        });
        this.frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The reverse mapping stores only 10, 20, 30 or 40, so a stored 25 becomes 30 once
                // position 1 is selected again.
                AppPreferences.setSettingFrequencyTalk(context, (arg2 == 3 ? 10 : (arg2 == 2 ? 20 : (arg2 == 1 ? 30 : 40))));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Opens the character picker as soon as the screen is set up.
        this.dialogManager.getEntry("dlChars").show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The app bar frame is inflated first, and the message screen layout is placed into its
        // content container.
        View view = inflater.inflate(R.layout.frame_appbar, container, false);
        final ViewGroup vg_contents = view.findViewById(R.id.container_contents);
        vg_contents.addView(inflater.inflate(R.layout.contents_usertext, container, false));
        return view;
    }

    // region inner classes
    class CharacterAdapter extends SelectableAdapter<CharacterAdapter.CharacterHolder, CharacterAdapter.CharacterItem> {

        /**
         * Adapter for the character picker: codes keeps the display order, and characters maps
         * each code to its item.
         */
        private int layoutRes = -1;
        private HashMap<String, CharacterItem> characters = null;
        private ArrayList<String> codes = null;
        private BitmapFactory.Options decodeOptions;

        CharacterAdapter(int layoutRes) {
            this.layoutRes = layoutRes;
            this.characters = new HashMap<String, CharacterItem>();
            this.codes = new ArrayList<String>();
            this.decodeOptions = new BitmapFactory.Options();
            this.decodeOptions.inPurgeable = true;
            this.decodeOptions.inDither = true;
            this.decodeOptions.inJustDecodeBounds = false;
        }

        /**
         * Adding an existing code replaces its item but keeps its original position in the list.
         */
        public void addCharacter(String code, int resId, boolean locked) {
            this.characters.put(code, new CharacterItem(code, resId, locked));
            if (!this.codes.contains(code))
                this.codes.add(code);
        }

        @Override
        public void onBindViewHolder(CharacterHolder holder, int position) {
            holder.bind();
        }

        @Override
        public CharacterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CharacterHolder(LayoutInflater.from(parent.getContext()).
                    inflate(this.layoutRes, parent, false));
        }

        @Override
        public int getItemCount() {
            // The count comes from the ordered code list, which has one entry per distinct code.
            return this.codes.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * One picker entry: the code passed to showCharacter, the drawable shown, and whether it
         * needs a subscription.
         */
        public class CharacterItem extends SelectableAdapter.AdapterItem {

            int resId;
            public String code;
            public boolean locked = false;

            public CharacterItem(String code, int resId, boolean locked) {
                super();
                this.code = code;
                this.resId = resId;
                this.locked = locked;
            }
        }

        /**
         * Row of the character picker; the same holder listens to both the image area and the lock
         * overlay and tells them apart by view id.
         */
        class CharacterHolder extends SelectableAdapter.ItemHolder {

            private View contentLayout = null;
            private ImageView imageView = null;
            private View blockedView = null;

            CharacterHolder(View itemView) {
                super(itemView);
                this.contentLayout = itemView.findViewById(R.id.contentsView);
                this.imageView = (ImageView) itemView.findViewById(R.id.imageView);
                this.blockedView = itemView.findViewById(R.id.blocked);
            }

            @Override
            public void bind() {

                // Looks the item up by code at the adapter position, so a position without a
                // mapped item leaves the row unbound.
                CharacterItem item = characters.get(codes.get(this.getAdapterPosition()));
                if (item != null) {
                    this.imageView.setImageDrawable(ContextCompat.getDrawable(MessageFragment.this.requireContext(), item.resId));
                    this.contentLayout.setOnClickListener(this);
                    this.blockedView.setOnClickListener(this);
                    // The lock overlay shows only for locked items when there is no subscription
                    // SKU and the payment state is not 1.
                    this.blockedView.setVisibility((item.locked && AppPreferences.getSubscriptionSku(MessageFragment.this.getAppContext()) == null
                            && AppPreferences.getSubscribePaymentState(MessageFragment.this.getAppContext()) != 1 ? View.VISIBLE : View.GONE));
                }
            }

            @Override
            public void setSelected(boolean selected) {
            }

            @Override
            public void onClick(final View view) {

                // A tap on the overlay opens the billing screen; a tap on the image selects the
                // character and closes the picker.
                CharacterItem item = characters.get(codes.get(this.getAdapterPosition()));
                switch (view.getId()) {
                    case R.id.blocked:
                        Intent intent = new Intent(MessageFragment.this.getActivity(), BillingActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing billing screen on the task
                        // back to the front instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        MessageFragment.this.startActivity(intent);
                        break;
                    case R.id.contentsView:
                        if (item != null) {
                            MessageFragment.this.selectCharacter(item.code, item.resId);
                        }
                        // The picker closes even if no item was found for this position.
                        MessageFragment.this.dialogManager.getEntry("dlChars").dismiss();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public boolean onLongClick(View view) {
                // Long presses and touches are not consumed, so they keep their default handling.
                boolean val = false;
                return val;
            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean val = false;
                return val;
            }
        }
    }

    /**
     * Adapter for the message list; it holds its own list of session entries, and callers send the
     * RecyclerView notifications themselves after changing it.
     */
    private class TextAdapter extends RecyclerView.Adapter<TextAdapter.TextHolder> {

        private int layoutRes = -1;
        private ArrayList<UserDataStore.UserEntry> items = null;
        /**
         * Maps the position last bound to the holder bound there.
         */
        private HashMap<Integer, TextHolder> holders = null;

        public TextAdapter(int viewResId) {
            this.layoutRes = viewResId;
            this.items = new ArrayList<>();
            this.holders = new HashMap<>();
            new ArrayList<>();
        }

        public UserDataStore.UserEntry getItem(int index) {
            return this.items.get(index);
        }

        @Override
        public void onBindViewHolder(TextHolder holder, int position) {
            holder.bind();
            // A position that is bound again overwrites the earlier holder in the map.
            this.holders.put(position, holder);
        }

        @Override
        public TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TextHolder(LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false));
        }

        public void removeItem(int index) {
            this.items.remove(index);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Changes only the backing list; the caller must notify the change, as populateTexts and
         * the add dialog do.
         */
        public void insertItem(int position, UserDataStore.UserEntry item) {
            this.items.add(position, item);
        }

        public void clear() {
            this.items.clear();
        }

        public class TextHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private View itemContent = null;
            private TextView label = null;

            TextHolder(View itemView) {
                super(itemView);
                this.itemContent = itemView.findViewById(R.id.contentView);
                this.label = (TextView) itemView.findViewById(R.id.textView);
            }

            /**
             * Reads the text at the holder's current adapter position and attaches this holder as
             * click and long-click listener on each bind.
             */
            public void bind() {
                this.label.setText(TextAdapter.this.items.get(this.getAdapterPosition()).value);
                itemContent.setOnClickListener(this);
                itemContent.setOnLongClickListener(this);
                // Haptic feedback is triggered each time a row is bound.
                itemContent.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }

            @Override
            public void onClick(final View view) {
                // Stores the tapped position in selectedIndex before opening "dlView", which reads
                // the message text from it in onShow.
                int n = this.getAdapterPosition();
                MessageFragment.this.selectedIndex = n;
                DialogManager.DialogEntry entry = MessageFragment.this.dialogManager.getEntry("dlView");
                entry.show();
            }

            @Override
            public boolean onLongClick(View view) {
                // A long press opens the same view dialog as a tap and consumes the event.
                this.onClick(view);
                return true;

            }
        }
    }

    /**
     * Gives every cell the same fixed insets on all four sides; the picker uses tiny_margin for
     * each side.
     */
    private static class MarginDecoration extends RecyclerView.ItemDecoration {
        private int marginTop = 0;
        private int marginLeft = 0;
        private int marginRight = 0;
        private int marginBottom = 0;

        MarginDecoration(int l, int t, int r, int b) {
            this.marginLeft = l;
            this.marginTop = t;
            this.marginRight = r;
            this.marginBottom = b;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // We can supply forced insets for each item view here in the Rect
            super.getItemOffsets(outRect, view, parent, state);
            outRect.left = this.marginLeft;
            outRect.top = this.marginTop;
            outRect.right = this.marginRight;
            outRect.bottom = this.marginBottom;
        }

    }

    /**
     * Spacing for message rows: fixed left, top and right insets, and a bottom inset that grows
     * for the last row.
     */
    public static class ListSpacingDecoration extends RecyclerView.ItemDecoration {
        private int marginTop = 0;
        private int marginLeft = 0;
        private int marginRight = 0;
        private int marginBottom = 0;
        private int bottomExtra = 0;

        public ListSpacingDecoration(int l, int t, int r, int b, int bExtra) {
            super();
            this.marginLeft = l;
            this.marginTop = t;
            this.marginRight = r;
            this.marginBottom = b;
            this.bottomExtra = bExtra;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // We can supply forced insets for each item view here in the Rect
            super.getItemOffsets(outRect, view, parent, state);
            outRect.left = this.marginLeft;
            outRect.top = this.marginTop;
            outRect.right = this.marginRight;
            // the last item gets extra space at the bottom
            outRect.bottom = (parent.getChildAdapterPosition(view) < (state.getItemCount() - 1) ? this.marginBottom : this.marginBottom + this.bottomExtra);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Draws nothing beyond the default; all spacing comes from getItemOffsets.
            super.onDraw(c, parent, state);
        }

    }
    // endregion inner classes
}
