/*
 * Shows a grid of pets that the user can switch on, rename or unlock, plus a help pager dialog and
 * a rename dialog, and each dialog can carry a banner ad. onViewCreated builds both dialogs
 * through DialogManager and sizes the grid from the screen width. It then runs a LoadPetsTask
 * whose listener loads the PetCache, builds a PetAdapter and attaches it. The fragment and adapter
 * share petCache and the rename EditText: a card's name click stores the selected position and
 * holder, and the dialog listener reads them back to fill and save the name. Billing updates and
 * permission changes redraw the list through notifyDataSetChanged.
 */
package app.message.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import app.account.BaseFragment;
import d.a.a.d.a.ads.AdHelper;
import app.async.CallbackAsyncTask;
import app.data.AppPreferences;
import app.dialog.DialogManager;
import app.image.DpUtils;
import app.message.data.PetCache;
import app.message.data.PetRepository;
import app.store.ui.BillingManager;
import app.store.ui.CharacterViewManager;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.activity.MessageActivity;
import kr.co.talravo.buddypet.activity.SettingActivity;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.buddypet.service.MainService;
import kr.co.talravo.common.activity.BillingActivity;

public class PetListFragment extends BaseFragment {

    /**
     * Assigned inside the load task's background step, so it stays null until that finishes; the
     * billing listeners and updatePermissionState check for null for this reason.
     */
    private PetAdapter petAdapter;
    /**
     * Owns the "dlHelp" and "dlNames" entries; every lookup in this class goes through these tags,
     * so they must match the tags set on the DialogOptions below.
     */
    private DialogManager dialogManager = new DialogManager();
    /**
     * Its span count is derived from the screen width here and recomputed in
     * onConfigurationChanged; PetItemDecoration reads it to find the first and last rows.
     */
    private GridLayoutManager layoutManager;
    private View permissionLayout;
    private TextView permissionText;
    private ProgressBar progressBar;
    private RecyclerView petList;
    private ImageButton permissionButton;
    /**
     * One instance is shared with PetAdapter; names are written into its entries and persisted
     * only when save() is called.
     */
    private PetCache petCache;
    /**
     * Replaced on each configuration change, so the attached instance must be removed before this
     * field is overwritten, or it would stay on the list with no reference left to remove it.
     */
    private PetItemDecoration itemDecoration;
    private HelpPagerAdapter helpPagerAdapter;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created on the thread running onViewCreated and used only to delay the keyboard runnable
        // below.
        final Handler handler = new Handler();
        // Focuses the rename input and asks the input method to show; it is posted 50 ms after the
        // dialog's onShow instead of being run inside it.
        final Runnable autoShowKeyboard = new Runnable() {
            @Override
            public void run() {
                petAdapter.getNameInput().requestFocus();
                getHostActivity().getInputMethodManager().showSoftInput(petAdapter.getNameInput(), InputMethodManager.SHOW_IMPLICIT);
            }
        };
        App app = (App) getAppInstance();
        // Registered under the key "PetListFragment"; any purchase update redraws every card,
        // because bindPet reads the subscription state for the VIP icon and purchase overlay.
        CharacterViewManager.getInstance(getContext()).getSubscriptionViewer().addListener("PetListFragment", new BillingManager.PurchaseListener() {
            @Override
            public void onBeforeQuery() {

            }

            @Override
            public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> inappPurchaseList) {
                if (petAdapter != null) {
                    petAdapter.notifyDataSetChanged();
                }
            }
        });
        // Dispatches on the dialog tag: "dlNames" gets save and refill handling, "dlHelp" gets a
        // pager refresh, and the ad pause and resume run for whichever tag the event carries.
        this.dialogManager.setListener(new DialogManager.DialogListener() {
            @Override
            public void onClick(String tag, DialogManager.DialogEntry dialogEntry, DialogInterface dialog, int whichButton) {
                super.onClick(tag, dialogEntry, dialog, whichButton);
                if ("dlNames".equals(tag)) {
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        // selectedPosition starts at -1 and is set only by a card's name click
                        // before the dialog is shown, so this path expects the dialog to have been
                        // opened from a card.
                        int position = petAdapter.getNamePosition();
                        String name = petAdapter.getNameInput().getText().toString();
                        // The typed text replaces the cached name as it is, including an empty
                        // string.
                        PetCache.PetCacheEntry item = petCache.getEntry(petAdapter.getPets().get(position).code);
                        item.name = name;
                        // Saved before the card is updated, so the text on screen matches what is
                        // stored.
                        petCache.save();
                        // Only the holder that opened the dialog is refreshed, instead of
                        // rebinding the whole list.
                        petAdapter.getNameHolder().updateName(position);
                        dialogEntry.dismiss();
                    } else {
                        // Any button other than positive, such as the negative one, cancels the
                        // dialog without touching the cache.
                        dialogEntry.cancel();
                    }
                }
            }

            @Override
            public void onDismiss(String tag, DialogManager.DialogEntry dialogEntry, DialogInterface dialog) {
                super.onDismiss(tag, dialogEntry, dialog);
                if ("dlNames".equals(tag)) {
                    // The input is cleared on every dismiss, so a later open never shows a
                    // half-typed name. onShow refills it from the cache.
                    petAdapter.getNameInput().setText(null);
                }
                try {
                    // The dialog's ad is stopped on dismiss and started again in onShow. Dialogs
                    // without an ad, whether premium or failed to load, simply throw and are
                    // ignored.
                    getAd(tag).adView.pause();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onShow(String tag, DialogManager.DialogEntry dialogEntry, DialogInterface dialog) {
                super.onShow(tag, dialogEntry, dialog);
                switch (tag) {
                    case "dlHelp": {
                        // getItemPosition returns POSITION_NONE, so this rebuilds every help page
                        // each time the dialog opens.
                        helpPagerAdapter.notifyDataSetChanged();
                    }
                    break;
                    case "dlNames": {
                        // The input is refilled from the cache, which discards text from an
                        // earlier cancelled session; the selection call puts the cursor after the
                        // last character.
                        PetCache.PetCacheEntry i = petCache.getEntry(petAdapter.getPets().get(petAdapter.getNamePosition()).code);
                        petAdapter.getNameInput().setText(i.name);
                        petAdapter.getNameInput().setSelection(petAdapter.getNameInput().length());
                        handler.postDelayed(autoShowKeyboard, 50);
                    }
                    break;
                }
                try {
                    // Runs for every tag; a tag with no ad registered throws here and the
                    // exception is ignored.
                    getAd(tag).adView.resume();
                } catch (Exception ignored) {
                }
            }
        });

        // find views for later use
        permissionLayout = view.findViewById(R.id.layoutPermissions);
        permissionText = view.findViewById(R.id.txtPermissions);
        progressBar = view.findViewById(R.id.pgrList);
        petList = view.findViewById(R.id.view);
        permissionButton = view.findViewById(R.id.btnPermissions);

        // initialize objects for later use
        petCache = new PetCache(getContext());
        // pd is the half grid margin plus the card margin, each truncated to int before adding;
        // for example 8.5 and 4.5 pixels give 8 + 4 = 12. The same pd is used on every side of a
        // card and twice in the span width.
        int pd = (int) getResources().getDimension(R.dimen.item_grid_margin_half) + (int) getResources().getDimension(R.dimen.card_margin_width);
        // The column count is the screen width divided, through floorDivide, by one item width
        // plus pd on both sides; Math.max keeps it at 1 or more.
        layoutManager = new GridLayoutManager(getContext(), Math.max(DpUtils.floorDivide(app.getScreenWidth(), getResources().getDimension(R.dimen.item_grid_3) + (pd * 2)), 1));
        // All four margins get pd: top, bottom, side and the edge margin used on the last row.
        itemDecoration = new PetItemDecoration(pd, pd, pd, pd);
        ButtonClickListener listener = new ButtonClickListener();

        // find buttons and set listeners
        view.findViewById(R.id.btnHelp).setOnClickListener(listener);
        view.findViewById(R.id.btnText).setOnClickListener(listener);
        view.findViewById(R.id.btnSetting).setOnClickListener(listener);
        AdHelper.getAdRequest();

        // View for help dialog
        View helpView = View.inflate(getContext(), R.layout.contents_help, null);
        final RadioGroup pageListGroup = helpView.findViewById(R.id.pageListGroup);
        final ViewPager pageContents = helpView.findViewById(R.id.pageContents);
        // Both stay null when the app is ad-free or building the banner throws; the AdContainer is
        // then created with a null ad.
        AdView adHelp = null;
        LinearLayout llHelp = null;
        pageContents.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // Page positions map to radio ids named "pg" plus the 1-based page number,
                    // looked up by name; position 0 checks pg1 and position 2 checks pg3.
                    pageListGroup.check(getResources().getIdentifier("pg" + (position + 1), "id", "kr.co.talravo.buddypet"));
                } catch (Exception ignored) {
                }
            }
        });
        // The adapter is stored in the field and set on the pager in one step; its page count
        // comes from pageListGroup's children.
        pageContents.setAdapter(helpPagerAdapter = new HelpPagerAdapter(pageListGroup));
        pageListGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    // The reverse mapping reads only the last character of the resource entry name
                    // as a digit, so "pg3" gives page index 2; this holds for pg1 through pg9.
                    String name = getResources().getResourceEntryName(checkedId);
                    int pos = Integer.parseInt(String.valueOf(name.charAt(name.length() - 1)));
                    // Moving only when the page differs stops the pager and the radio group from
                    // setting each other back and forth through onPageSelected.
                    if (pageContents.getCurrentItem() != pos - 1) {
                        pageContents.setCurrentItem(pos - 1);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // On API 19 and above the content is pushed below the status bar when its top padding is
        // smaller; setPadding also sets the left, right and bottom padding to zero.
        if (Build.VERSION.SDK_INT >= 19) {
            View container = helpView.findViewById(R.id.container);
            if (container.getPaddingTop() < getHostActivity().getStatusBarHeight()) {
                container.setPadding(0, getHostActivity().getStatusBarHeight(), 0, 0);
            }
        }
        helpView.findViewById(R.id.btnClose).setOnClickListener(listener);
        // The banner is built only for users who are not ad-free, and any failure leaves the help
        // dialog without an ad.
        if (!app.getStateHolder().adFree) {
            try {
                llHelp = app.createAdBannerDialog(getActivity(), false, false).build();
                adHelp = (AdView) llHelp.findViewById(1);
                // The view with id 1 in the banner layout is kept as the dialog's AdView, and the
                // view with id 2 is handed to addAdView.
                addAdView(llHelp.findViewById(2));
                FrameLayout adMain = helpView.findViewById(R.id.aside_bottom);
                adMain.addView(llHelp);
            } catch (Exception ignored) {
            }
        }
        DialogManager.DialogOptions dialogOptions = new DialogManager.DialogOptions(getContext());
        dialogOptions.setTag("dlHelp");
        dialogOptions.setThemeRes(R.style.AppTheme_Dialog_Full_Transparent_StatusBar);
        dialogOptions.setView(helpView);
        // Registering the dialog entry with its ad under "dlHelp" is what lets the listener pause
        // and resume the ad by tag.
        putAd(dialogOptions.tag, new AdHelper.AdContainer(dialogManager.createEntry(dialogOptions), adHelp));

        // View for "names" dialog
        final View inputName = View.inflate(getContext(), R.layout.contents_inputname, null);
        AdView adMain = null;
        LinearLayout llMain = null;
        if (!app.getStateHolder().adFree) {
            try {
                // For the rename dialog the banner layout wraps the input: inputName is added
                // inside llMain, which is then set as the custom view; when ad-free llMain stays
                // null.
                llMain = app.createAdBannerDialog(getActivity(), true, false).build();
                adMain = (AdView) llMain.findViewById(1);
                addAdView(llMain.findViewById(2));
                llMain.addView(inputName);
            } catch (Exception ignored) {
            }
        }
        DialogManager.DialogOptions dialogNames = new DialogManager.DialogOptions(getContext());
        dialogNames.setTag("dlNames");
        dialogNames.setCustomView(llMain);
        dialogNames.setView(inputName);
        dialogNames.setPositiveRes(R.string.common_ok);
        dialogNames.setNegativeRes(R.string.common_cancel);
        // The "dlNames" entry must exist before the load task runs, because the task fetches its
        // dialog for the adapter.
        putAd(dialogNames.tag, new AdHelper.AdContainer(dialogManager.createEntry(dialogNames), adMain));
        layoutManager.setItemPrefetchEnabled(true);
        // Declares that adapter changes never change the RecyclerView's own size, so item updates
        // do not trigger a relayout of the list itself.
        petList.setHasFixedSize(true);
        petList.setLayoutManager(layoutManager);
        try {
            petList.addItemDecoration(itemDecoration);
        } catch (Exception ignored) {
        }
        permissionButton.setOnClickListener(listener);

        // The listener below supplies all of the task's behaviour; runInBackground builds the
        // adapter and onResult attaches it.
        LoadPetsTask loadPetsTask = new LoadPetsTask();
        loadPetsTask.setListener(new CallbackAsyncTask.TaskListener<Void, Void>() {
            @Override
            public void onStart(AsyncTask self) {
                try {
                    progressBar.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCancelled(AsyncTask self) {

            }

            @Override
            public void onCancelledWithResult(AsyncTask self, Void result) {

            }

            @Override
            public Void runInBackground(AsyncTask self, Void param, Void... progress) {
                try {
                    // The cache is loaded before the adapter exists, because bindView reads
                    // entries from it.
                    petCache.load();
                    // inputName is passed as the adapter's permissionView; bindNameInput later
                    // finds the EditText inside it. A failure here leaves petAdapter null, and
                    // onResult's try then skips the rest of its setup.
                    petAdapter = new PetAdapter(getContext(), PetRepository.getInstance(getContext()).getPets(), R.layout.item_list_pet, inputName, petCache, dialogManager.getEntry("dlNames").getDialog(), getActivity());
                } catch (Exception ignored) {
                }
                return null;
            }

            @Override
            public void onResult(AsyncTask self, Void param) {
                try {
                    // The input must be bound before any card can be clicked, since
                    // PetViewHolder.onClick and the dialog listener both use getNameInput.
                    petAdapter.bindNameInput();
                    petList.setAdapter(petAdapter);
                    progressBar.setVisibility(View.GONE);
                    boolean denied = false;
                    // This first check covers only the overlay permission; onPermissionsChanged
                    // below recomputes the banner with usage access included.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        denied = !Settings.canDrawOverlays(getActivity());
                    }
                    permissionLayout.setVisibility(denied ? View.VISIBLE : View.GONE);
                } catch (Exception ignored) {
                }
                // Called outside the try so the permission banner and list refresh still run when
                // the setup above failed.
                onPermissionsChanged();
            }
        });
        loadPetsTask.execute();
        // A second purchase listener: ads are paused when a subscription SKU is stored and the
        // payment state equals 1, the same test bindPet uses for premium pets, and resumed
        // otherwise; queryPurchases starts the query that reports back here.
        BillingManager
                .getInstance(getAppContext(), "PetListFragment", new BillingManager.PurchaseListener() {
                    @Override
                    public void onBeforeQuery() {

                    }

                    @Override
                    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> inappPurchaseList) {
                        if (AppPreferences.getSubscriptionSku(getAppContext()) != null && AppPreferences.getSubscribePaymentState(getAppContext()) == 1) {
                            pauseAds();
                        } else {
                            resumeAds();
                        }
                        if (petAdapter != null) {
                            petAdapter.notifyDataSetChanged();
                        }
                    }
                }).queryPurchases();
    }

    @Override
    public void onPermissionsChanged() {
        // The cache is reloaded before the refresh, so the rebinding cards read the stored names
        // and entries again.
        petCache.load();
        updatePermissionState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contents_list_pet, container, false);
    }

    public androidx.appcompat.app.AlertDialog getDialog(String dialogTag) {
        // Looks up a dialog by the same tags used in onViewCreated, such as "dlNames" or "dlHelp".
        return dialogManager.getEntry(dialogTag).getDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void updatePermissionState() {
        // Below API M the overlay permission counts as granted, and below Lollipop usage access
        // counts as granted, so on older devices the banner is always hidden.
        boolean canDraw = true;

        // Check if the application has draw over other apps permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDraw = Settings.canDrawOverlays(getActivity());
        }

        // Check if the application has usage stats permission
        boolean canUsageStats = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canUsageStats = ((App) getAppInstance()).hasUsageAccess();
        }

        // If the application has the needed permissions, hide the warning,
        // otherwise, change the text to indicate which permissions are still needed
        if (canDraw && canUsageStats) {
            permissionLayout.setVisibility(View.GONE);
        } else {
            String permissionsNeeded = null;
            if (!canDraw) {
                permissionsNeeded = getString(R.string.common_display_over_other_apps);
            }
            if (!canUsageStats) {
                // With both missing the text becomes the overlay label, a comma and space, then
                // the usage label; with only usage access missing it is the usage label alone.
                permissionsNeeded = (permissionsNeeded == null ? "" : permissionsNeeded + ", ") + getString(R.string.common_usage_access);
            }
            permissionText.setText(permissionsNeeded);
            permissionLayout.setVisibility(View.VISIBLE);
        }

        // Update the contents of the list
        if (petAdapter != null) {
            petAdapter.notifyDataSetChanged();
        }
        if (petList != null) {
            petList.invalidate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs on a new Handler 200 ms after the change; any failure inside is ignored, leaving
        // the old span count and decoration.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    helpPagerAdapter.notifyDataSetChanged();
                    // The old decoration is removed before a new one is created and added, so
                    // exactly one decoration stays attached.
                    petList.removeItemDecoration(itemDecoration);
                    int pd = (int) getResources().getDimension(R.dimen.item_grid_margin_half) + (int) getResources().getDimension(R.dimen.card_margin_width);
                    // This uses the same span formula as onViewCreated, so the column count matches the new
                    // width.
                    layoutManager.setSpanCount(Math.max(DpUtils.floorDivide(((App) getAppInstance()).getScreenWidth(), getResources().getDimension(R.dimen.item_grid_3) + (pd * 2)), 1));
                    itemDecoration = new PetItemDecoration(pd, pd, pd, pd);
                    petList.addItemDecoration(itemDecoration);
                } catch (Exception ignored) {
                }
            }
        }, 200);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Pages come from nine preloaded image and text resource pairs, while the page count follows
     * the radio group.
     */
    class HelpPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        ArrayList<HelpPage> helpPages;
        RadioGroup radioGroup;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                container.removeView((View) object);
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getCount() {
            // The page count follows the number of radio buttons in the layout, not helpPages.
            // There must be no more buttons than the nine loaded pages, or instantiateItem will ask for a
            // missing index and fail inside its try.
            return radioGroup.getChildCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged destroys and
            // recreates all pages.
            return -2;
        }

        public HelpPagerAdapter(RadioGroup radioGroup) {
            this.radioGroup = radioGroup;
            helpPages = new ArrayList<>();
            // Loads pages 1 to 9 from the drawables "img_help_pageN" and strings
            // "help_descriptionN" by name; getIdentifier returns 0 for a missing resource, and
            // that 0 is stored in the page.
            for (int i = 1; i < 10; i++) {
                helpPages.add(new HelpPage(getResources().getIdentifier("img_help_page" + i, "drawable", "kr.co.talravo.buddypet"),
                        getResources().getIdentifier("help_description" + i, "string", "kr.co.talravo.buddypet")));
            }
        }

        class HelpPage {
            /**
             * The -1 defaults are always replaced by the constructor arguments.
             */
            int imageResId = -1;
            int descriptionResId = -1;

            public HelpPage(int imageResId, int descriptionResId) {
                this.imageResId = imageResId;
                this.descriptionResId = descriptionResId;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with no parent and added to the container by hand; if binding throws, the
            // view is returned without having been added.
            View rootView = getLayoutInflater().inflate(R.layout.page_help, null);
            try {
                ((ImageView) rootView.findViewById(R.id.image)).setImageResource(helpPages.get(position).imageResId);
                ((TextView) rootView.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
                ((TextView) rootView.findViewById(R.id.text)).setText(helpPages.get(position).descriptionResId);
                // The page view itself is the key object, which is why isViewFromObject compares
                // by identity and destroyItem removes that same object.
                container.addView(rootView);
            } catch (Exception ignored) {
            }
            return rootView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * One listener serves all buttons and dispatches on view id; btnPermissions and btnSetting
     * both open SettingActivity. CLEAR_TOP with SINGLE_TOP reuses an existing instance of the
     * target activity in the task and finishes the activities above it.
     */
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.btnHelp:
                    dialogManager.getEntry("dlHelp").show();
                    break;
                case R.id.btnClose:
                    dialogManager.getEntry("dlHelp").dismiss();
                    break;
                case R.id.btnText:
                    intent = new Intent(getActivity(), MessageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                case R.id.btnPermissions:
                case R.id.btnSetting:
                    intent = new Intent(getActivity(), SettingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Static, so it keeps its own context, activity and dialog references; it needs the rename
     * dialog and input to open them from a card.
     */
    public static class PetAdapter extends RecyclerView.Adapter<PetAdapter.PetViewHolder> {

        private Context context;
        private ArrayList<PetRepository.PetEntry> pets;
        private EditText nameInput;
        private int petItemLayout = -1;
        private int blockedItemLayout = -1;
        /**
         * The layout passed as type in the constructor; every pet position inflates it while the
         * two extra layouts stay at -1.
         */
        private int itemLayout = -1;
        private View permissionView;
        private BitmapFactory.Options bitmapOptions;
        private PetCache petCache;
        private Activity activity;
        private androidx.appcompat.app.AlertDialog nameDialog;
        /**
         * -1 until a card's name is tapped; the fragment reads it through getNamePosition when the
         * rename dialog shows or saves.
         */
        private int selectedPosition = -1;
        private PetViewHolder selectedHolder = null;

        /**
         * permissionView is the rename dialog's content view, from which bindNameInput pulls the
         * EditText.
         */
        PetAdapter(Context context, ArrayList<PetRepository.PetEntry> pets, int type, View permissionView, PetCache petCache, androidx.appcompat.app.AlertDialog nameDialog, Activity activity) {
            this.context = context;
            this.pets = pets;
            this.permissionView = permissionView;
            this.petCache = petCache;
            this.nameDialog = nameDialog;
            this.activity = activity;
            this.itemLayout = type;
            this.bitmapOptions = new BitmapFactory.Options();
            this.bitmapOptions.inPurgeable = true;
            this.bitmapOptions.inDither = true;
        }

        public ArrayList<PetRepository.PetEntry> getPets() {
            return pets;
        }

        public EditText getNameInput() {
            return nameInput;
        }

        public int getNamePosition() {
            return selectedPosition;
        }

        public PetViewHolder getNameHolder() {
            return selectedHolder;
        }

        public void bindNameInput() {
            // Must run before any card can open the rename dialog, since PetViewHolder.onClick
            // writes into nameInput.
            nameInput = permissionView.findViewById(R.id.edtTxt);
            nameInput.setSingleLine(true);
        }


        @Override
        public void onBindViewHolder(PetViewHolder holder, int position) {
            holder.bindView();
        }

        @Override
        public PetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            Context c = parent.getContext();
            // viewType -1 inflates petItemLayout, -2 inflates blockedItemLayout, and any other
            // value inflates itemLayout.
            int layout = viewType == -1 ? petItemLayout : (viewType == -2 ? blockedItemLayout : itemLayout);
            v = LayoutInflater.from(c).inflate(layout, parent, false);
            PetViewHolder vh = new PetViewHolder(c, v, viewType);
            return vh;
        }

        @Override
        public int getItemCount() {
            // With 5 pets and both extra layouts at -1 the count is 5; each extra layout that is
            // set adds one.
            int count = pets.size();
            if (petItemLayout != -1) {
                count++;
            }
            if (blockedItemLayout != -1) {
                count++;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Type -1 is only used for position 0, and only when petItemLayout is set. Type -2 is
            // only used for the last pet position, and only when blockedItemLayout is set. Every
            // other position uses type 0 and itemLayout. Both extra layouts start at -1, so getItemCount()
            // then equals pets.size().
            return position == 0 && petItemLayout != -1 ? -1 : (position == pets.size() - 1 && blockedItemLayout != -1 ? -2 : 0);
        }

        /**
         * Each holder is its own click listener for the image, name, off, permission and purchase
         * views.
         */
        public class PetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private Context context;
            private FrameLayout imageFrame;
            private FrameLayout blockedFrame;
            private TextView nameText;
            private CheckBox checkBox;
            public ImageView vipImage;
            private TextView offText;
            private TextView permissionText;
            private TextView comingSoonText;
            private FrameLayout purchaseFrame;
            private ImageView petImage;
            private ProgressBar progressBar;
            private RelativeLayout nameLayout;
            /**
             * Reset to false at the start of every bindPet; each failing check sets it, and it
             * drives blockedFrame's visibility.
             */
            private boolean blocked = false;

            public PetViewHolder(Context c, View itemView, int viewType) {
                super(itemView);
                this.context = c;
                this.progressBar = itemView.findViewById(R.id.progressBar);
                this.imageFrame = itemView.findViewById(R.id.imageFrame);
                this.blockedFrame = itemView.findViewById(R.id.blocked);
                this.checkBox = itemView.findViewById(R.id.check);
                this.checkBox.setChecked(false);
                this.vipImage = itemView.findViewById(R.id.imgVip);
                this.offText = itemView.findViewById(R.id.txtOff);
                this.permissionText = itemView.findViewById(R.id.txtPermissions);
                this.comingSoonText = itemView.findViewById(R.id.txtComingSoon);
                this.purchaseFrame = itemView.findViewById(R.id.purchase);
                this.petImage = itemView.findViewById(R.id.petImage);
                this.nameLayout = itemView.findViewById(R.id.nameLayout);
                this.nameText = itemView.findViewById(R.id.txtName);
            }

            public void bindPet(int currentPosition) {
                // Expects a cache entry for the pet's code, which bindView creates before calling
                // this.
                PetRepository.PetEntry items = pets.get(currentPosition);
                PetCache.PetCacheEntry item = petCache.getEntry(items.code);
                // Example: an available premium pet with the overlay granted, pet use on and no
                // subscription SKU ends with blocked true and both the purchase frame and VIP icon
                // shown.
                blocked = false;
                if (items.available) {
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        try {
                            if (!Settings.canDrawOverlays(context)) {
                                blocked = true;
                                permissionText.setVisibility(View.VISIBLE);      // Need to ask for permissions
                            } else {
                                permissionText.setVisibility(View.GONE);         // Available
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    comingSoonText.setVisibility(View.GONE);                 // Character is currently available and can be used
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(item.name);
                    nameText.setTextColor(Color.parseColor("#000000"));

                    if (AppPreferences.isSettingPetUse(PetAdapter.this.context)) {
                        offText.setVisibility(View.GONE);                    // Character overlay is currently available
                    } else {
                        blocked = true;                                     // Character overlay is currently not available by user setting
                        offText.setVisibility(View.VISIBLE);
                    }

                    // A subscription counts as active only when a SKU is stored and the payment
                    // state equals 1; either failing marks a premium pet blocked.
                    if (items.premium && (AppPreferences.getSubscriptionSku(PetAdapter.this.context) == null || AppPreferences.getSubscribePaymentState(PetAdapter.this.context) != 1)) {
                        blocked = true;
                        purchaseFrame.setVisibility(View.VISIBLE);          // Character requires a subscription that is not active
                        vipImage.setVisibility(View.VISIBLE);               // Character requires a subscription that is not active
                    } else {
                        purchaseFrame.setVisibility(View.GONE);             // Character needs no purchase or the subscription is active
                        vipImage.setVisibility(View.GONE);                  // Character needs no purchase or the subscription is active
                    }

                    petImage.setVisibility(View.VISIBLE);

                    // Re-applies the stored flag on every bind, so binding a card also updates the
                    // overlay service through applyPermission.
                    applyPermission(currentPosition, AppPreferences.isUserFlag(PetAdapter.this.context, items.code));
                } else {
                    blocked = true;                                         // Character is coming soon (not available)
                    comingSoonText.setVisibility(View.VISIBLE);
                    nameText.setVisibility(View.GONE);
                    offText.setVisibility(View.GONE);
                    permissionText.setVisibility(View.GONE);
                    purchaseFrame.setVisibility(View.GONE);
                    vipImage.setVisibility(items.premium && AppPreferences.getSubscriptionSku(PetAdapter.this.context) == null && AppPreferences.getSubscribePaymentState(PetAdapter.this.context) != 1 ? View.VISIBLE : View.GONE);
                    // Show/hide the VIP icon depending on whether the pet is flagged as requiring purchase
                }
                blockedFrame.setVisibility(blocked ? View.VISIBLE : View.GONE);
            }

            void bindView() {
                // The holder's current adapter position is read instead of the position passed to
                // onBindViewHolder.
                int currentPosition = getAdapterPosition();
                PetRepository.PetEntry items = pets.get(currentPosition);
                // A pet with no cache entry gets one with its default name and a null custom name.
                if (petCache.getEntry(items.code) == null) {
                    petCache.createEntry(items.code, items.defaultName, null);
                }
                PetCache.PetCacheEntry item = petCache.getEntry(items.code);
                // The default name is refreshed from the repository on every bind.
                item.defaultName = items.defaultName;

                petImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(PetAdapter.this.context, items.imageResId));
                imageFrame.setOnClickListener(this);

                // Move a name stored in preferences into the cache
                if (AppPreferences.getUserString(PetAdapter.this.context, items.stringKey).length() > 0) {
                    item.name = AppPreferences.getUserString(PetAdapter.this.context, items.stringKey);
                    AppPreferences.setUserString(PetAdapter.this.context, items.stringKey, null);
                    petCache.save();
                }
                nameLayout.setOnClickListener(this);
                offText.setOnClickListener(this);
                permissionText.setOnClickListener(this);
                purchaseFrame.setOnClickListener(this);

                bindPet(currentPosition);

                imageFrame.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            public void updateName(int currentPosition) {
                // Only the name text changes; overlays and flags stay as the last bindPet left
                // them.
                PetRepository.PetEntry items = pets.get(currentPosition);
                PetCache.PetCacheEntry item = petCache.getEntry(items.code);
                nameText.setText(item.name);
            }

            public void applyPermission(int currentPosition, boolean state) {
                PetRepository.PetEntry items = pets.get(currentPosition);
                // The service is fetched from the application by name and cast to MainService;
                // when it does not need a restart, its overlay views are created before the flag
                // is applied.
                MainService mainService = (MainService) ((App) PetAdapter.this.context.getApplicationContext()).getService("MainService");
                if (!mainService.needsRestart()) {
                    mainService.createOverlayViews();
                }
                // Unavailable pets leave their flag, background and checkbox untouched.
                if (items.available) {
                    AppPreferences.setUserFlag(PetAdapter.this.context, items.code, state);
                    if (state) {
                        // Turning a pet on spawns the saved characters only when pet use is
                        // enabled and the service reports it needs a restart; turning it off
                        // removes the character under "char" and the pet code in that same case.
                        if (AppPreferences.isSettingPetUse(PetAdapter.this.context) && mainService.needsRestart()) {
                            mainService.spawnSavedCharacters();
                        }
                    } else {
                        if (mainService.needsRestart()) {
                            mainService.removeCharacter("char", items.code);
                        }
                    }
                    // The card's background and checkbox both follow the new state: yellow and
                    // checked when on, white and unchecked when off.
                    imageFrame.setBackgroundResource(state ? R.color.bgYellow : R.color.bgWhite);
                    checkBox.setChecked(state);
                }
            }

            @Override
            public void onClick(View v) {
                Intent intent;
                int currentPosition = getAdapterPosition();
                // Rejects NO_POSITION (-1), reported while the list is changing, and any position
                // past the pets list.
                if (!(currentPosition >= 0 && currentPosition < pets.size())) {
                    return;
                }
                final PetRepository.PetEntry items = pets.get(currentPosition);
                try {
                    PetCache.PetCacheEntry item = petCache.getEntry(items.code);
                    switch (v.getId()) {
                        case R.id.imageFrame:
                            // A tap on the image toggles the pet's stored flag and applies it at
                            // once.
                            applyPermission(currentPosition, !AppPreferences.isUserFlag(PetAdapter.this.context, items.code));
                            break;
                        case R.id.nameLayout:
                            // An empty or null name leaves the input unchanged, and onShow sets
                            // it from the cache anyway.
                            if (item.name != null && !item.name.isEmpty()) {
                                nameInput.setText(item.name);
                            }
                            // Position and holder are stored before show, because the dialog's
                            // onShow and positive click read them.
                            selectedPosition = currentPosition;
                            selectedHolder = this;
                            nameDialog.show();
                            break;
                        case R.id.txtOff:                                                   // Setting use = off
                            intent = new Intent(activity, SettingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                            break;
                        case R.id.txtPermissions:                                           // Character not available permission
                            intent = new Intent(activity, SettingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            Bundle b = new Bundle();
                            // The settings screen receives this byte extra under the given key
                            // when opened from the permission text.
                            b.putByte("kr.co.talravo.intent.bundle.request", (byte) 100);
                            intent.putExtras(b);
                            activity.startActivity(intent);
                            break;
                        case R.id.purchase:                                                 // Character not available purchase
                            intent = new Intent(activity, BillingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                            break;
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Adds no members; what it does comes from the listener set in onViewCreated.
     */
    private static class LoadPetsTask extends CallbackAsyncTask<Void, Void, Void, Void, Void> {
    }

    /**
     * An inner class so it can read the fragment's layoutManager for the current span count.
     */
    public class PetItemDecoration extends RecyclerView.ItemDecoration {

        private int topMargin = 0;
        private int bottomMargin = 0;
        private int sideMargin = 0;
        private int edgeMargin = 0;

        PetItemDecoration(int top, int bottom, int side, int edge) {
            this.topMargin = top;
            this.bottomMargin = bottom;
            this.sideMargin = side;
            this.edgeMargin = edge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int itemPosition = parent.getChildAdapterPosition(view);
            int spanCount = layoutManager.getSpanCount();
            // The first row gets the side margin on top as extra space; with 3 columns, positions
            // 0, 1 and 2 get topMargin plus sideMargin.
            outRect.top = topMargin + ((itemPosition < spanCount) ? sideMargin : 0);
            // state.getItemCount() is used as the item count. The remainder gives the size of the last,
            // possibly partial, row.
            int mod = state.getItemCount() % spanCount;
            // Items at or after the last row's start get the edge margin below. With 7 items and 3
            // columns mod is 1, so the threshold is 6 and only position 6 gets it; with 6 items
            // mod is 0, the threshold is 3 and positions 3 to 5 get it.
            outRect.bottom = bottomMargin + (itemPosition < (state.getItemCount() - (mod == 0 ? layoutManager.getSpanCount() : mod)) ? 0 : edgeMargin);
        }
    }

}
