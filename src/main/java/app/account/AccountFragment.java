/*
 * Runs the account screen, where the user sets a profile image, a wallpaper, a display name and a
 * badge color and character, and where ad banners sit inside the pop-up dialogs. onViewCreated
 * builds the views, the two image grids (wallpapers from the art registry, profile pictures from
 * encrypted bundled assets) and the dialogs around them, then calls loadProfileImages. That method
 * restores the saved encrypted images from storage or, when none exist, applies a random grid
 * entry. Gallery and camera picks come back through onActivityResult under request codes that
 * select the profile or wallpaper path. Every path stores its result through the shared
 * ProfileManager and puts it into the shared profileBitmap or wallpaperBitmap field.
 */
package app.account;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import d.a.a.d.a.storage.StorageUtils;
import io.FileUtils;
import crypto.CipherUtils;
import app.async.BitmapDecodeTask;
import app.async.CallbackAsyncTask;
import app.base.AdFragment;
import app.data.AppPreferences;
import app.data.ProfileManager;
import app.dialog.DialogCallbacks;
import app.dialog.DialogManager;
import app.image.BitmapUtils;
import app.image.DpUtils;
import app.store.ui.BadgeSelector;
import app.store.ui.BillingManager;
import app.store.ui.CharacterViewManager;
import app.ui.adapter.SelectableAdapter;
import kr.co.talravo.engine.art.ArtAssetRegistry;
import kr.co.talravo.engine.art.ArtDocument;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.common.activity.BillingActivity;

/**
 * Builds on AdFragment, whose addAdView, pauseAds, resumeAds, attachToolbar, getActionBar and
 * getAppContext calls this class uses for banner and toolbar handling.
 */
public class AccountFragment extends AdFragment {
    
    private InputMethodManager inputMethodManager = null;
    private ProfileManager profileStore = null;
    /**
     * Both listeners are kept in fields so that onDestroy can remove the same instances it
     * registered with the ProfileManager.
     */
    private ProfileManager.PreExecuteListener storeEmptyListener = null;
    private ProfileManager.PostExecuteListener storeChangedListener = null;

    /**
     * Holds the last decoded wallpaper, whether it came from the camera, the gallery, a grid tap
     * or the stored file.
     */
    private Bitmap wallpaperBitmap = null;
    private Bitmap profileBitmap = null;
    /**
     * These options are shared with WallpaperAdapter.applyWallpaper and
     * AssetImageAdapter.applyAsset through AccountFragment.this. They set no inSampleSize, so
     * those full-image decodes are not subsampled, unlike the adapters' own thumbnail options.
     */
    private BitmapFactory.Options decodeOptions = null;
    
    /**
     * Each dialog is built once in onViewCreated and then reused. It is shown again from the click
     * handler and dismissed by the adapters and by onActivityResult.
     */
    private AlertDialog wallpaperDialog = null;
    private AlertDialog profileDialog = null;
    private AlertDialog nameDialog = null;
    private AlertDialog badgeColorDialog = null;
    private AlertDialog badgeInfoDialog = null;

    /**
     * Each ad view stays null when the app is ad-free. Every pause, resume and destroy call on
     * them therefore sits inside a try block.
     */
    private com.google.android.gms.ads.AdView wallpaperDialogAd = null;
    private com.google.android.gms.ads.AdView profileDialogAd = null;
    private com.google.android.gms.ads.AdView nameDialogAd = null;
    
    private BadgeSelector badgeEditor = null;

    /**
     * Holds the output URI of the last camera launch. onActivityResult falls back to it whenever
     * the result intent carries no data URI.
     */
    private Uri pendingPhotoUri = null;
    /**
     * These two asset folders are listed with AssetManager.list to fill the profile-picture grid.
     * The vip folder is added only for an active subscriber.
     */
    private String commonAssetDir = "profile/image/common_00";
    private String vipAssetDir = "profile/image/vip_00";

    private View profilePanel = null;
    private ImageView profileView = null;
    private TextView nameView = null;
    private View namePanel = null;
    private View wallpaperButton = null;
    private ImageView wallpaperView = null;
    private View googlePanel = null;
    private FrameLayout badgePanel = null;
    private AssetImageAdapter assetAdapter = null;
    private WallpaperAdapter wallpaperAdapter = null;

    /**
     * Serves as the key under which CharacterViewManager hands out and later removes this
     * fragment's badge and card views, and under which BillingManager registers the purchase
     * listener.
     */
    public String fragmentTag = "AccountFragment";
    
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The input method manager is used only by the delayed runnable that raises the keyboard
        // for the name dialog.
        inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        App app = (App) getAppInstance();

        storeEmptyListener = new ProfileManager.PreExecuteListener() {

            @Override
            public void onPreExecute() {
            }
        };
        // Whenever the profile store finishes an operation, the images and name are reloaded from
        // it, so the screen follows changes made elsewhere.
        storeChangedListener = new ProfileManager.PostExecuteListener() {

            @Override
            public void onPostExecute() {
                loadProfileImages();
            }
        };

        // The store comes from the App singleton, so the listeners registered here outlive the
        // view and must be removed in onDestroy.
        profileStore = app.getProfileManager();
        profileStore.addPreExecuteListener(storeEmptyListener);
        profileStore.addPostExecuteListener(storeChangedListener);

        TextView txtDriveList = (TextView) view.findViewById(R.id.txtDriveList);
        TextView txtRootList = (TextView) view.findViewById(R.id.txtRootList);
        
        // If any toolbar step throws, the toolbar setup stops there and the rest of onViewCreated
        // still runs.
        try
        {
            ViewGroup barLayout = (ViewGroup) view.findViewById(R.id.layoutToolbar);
            Toolbar actionbar = (Toolbar)view.findViewById(R.id.toolbar);
    
            attachToolbar(barLayout, actionbar);
    
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.profile_title);
            getActionBar().setDisplayShowTitleEnabled(true);
        }
        catch ( Exception e)
        {
            
        }
        
        // These options carry no sample size or config, so decodes that use them keep the source's
        // full dimensions.
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inDither = true;
        decodeOptions.inPurgeable = true;

        profilePanel = view.findViewById(R.id.panelProfileImage);
        profileView = (ImageView)view.findViewById(R.id.imgProfile);
        nameView = (TextView)view.findViewById(R.id.txtName);
        // The edit icon is drawn at the end of the name text to show that the name can be tapped.
        nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_brush_edit_black_24dp), null);
        nameView.setHint("[" + getString(R.string.common_name) + "]");
        namePanel = view.findViewById(R.id.panelProfileName);
        wallpaperView = (ImageView)view.findViewById(R.id.imgWallpaper);
        wallpaperButton = view.findViewById(R.id.btnWallpaperImage);
        
        googlePanel = view.findViewById(R.id.panelGoogleAccount);
        ImageView imgAccount = (ImageView)view.findViewById(R.id.imgAccount);
        TextView txtAccountName = (TextView)view.findViewById(R.id.txtAccountName);
        TextView txtEmail = (TextView)view.findViewById(R.id.txtEmail);

        badgePanel = (FrameLayout)view.findViewById(R.id.panelBadge);

        // The wallpaper picker panel is inflated detached, because it becomes the content of
        // wallpaperDialog and not part of the fragment view.
        View wallpaperPanel = View.inflate(getContext(), R.layout.contents_list_profile, null);
        RecyclerView wallpaperRecycler = (RecyclerView)wallpaperPanel.findViewById(R.id.list);
        int metricValue = 0;
        final int scrWidth = app.getScreenWidth();
        final int margin = (int) getResources().getDimension(R.dimen.item_margin_tiny);
        final int minValue = (int) getResources().getDimension(R.dimen.ic_xlarge2);
        // The column count is the screen width divided by one cell, which is the icon size plus a
        // margin on each side. For example, a 1080 px screen with 120 px icons and 4 px margins
        // gives 1080 / 128 = 8 columns. The next line raises a result of 0 to 1.
        metricValue = scrWidth / ( minValue + ( margin * 2 ));
        metricValue = metricValue > 0 ? metricValue:1;
        final GridLayoutManager wallpaperLayout = new GridLayoutManager(this.getContext(), metricValue);
        wallpaperRecycler.setHasFixedSize(true);
        wallpaperRecycler.setLayoutManager(wallpaperLayout);
        // The decoration is held in a one-element array so that the final array can be captured by
        // the show listener, which swaps in a new decoration.
        final GridSpacingDecoration decorations[] = {new GridSpacingDecoration(margin, margin, margin, margin)};
        wallpaperRecycler.addItemDecoration(decorations[0]);
        wallpaperAdapter = new WallpaperAdapter(R.layout.item_box_grid_profile);
        wallpaperRecycler.setAdapter(wallpaperAdapter);
        // 공통 이미지 추가
        ArtAssetRegistry artAssetRegistry = ArtAssetRegistry.getInstance(getContext());
        
        try
        {
            // Each wallpaper id maps to an ArtDocument group, and the first item's value names the
            // file under art/wallpaper/. If anything throws, filling stops and the paths already
            // added stay in the adapter.
            for ( String id : artAssetRegistry.wallpaperIds.get("common_00"))
            {
                ArtDocument.Group group = artAssetRegistry.entries.get(id);
                
                wallpaperAdapter.addPath("art/wallpaper/" + group.items.get(0).value);
            }
            
            // An active subscription is a stored SKU together with a payment state of exactly 1.
            // The same test gates the vip profile assets, the badge editor and the ad state.
            if ( AppPreferences.getSubscriptionSku(getAppContext()) != null && AppPreferences.getSubscribePaymentState(getAppContext()) == 1)
            {
                for ( String id : artAssetRegistry.vipWallpaperIds.get("vip_00"))
                {
                    ArtDocument.Group group = artAssetRegistry.entries.get(id);
                    
                    wallpaperAdapter.addPath("art/wallpaper/" + group.items.get(0).value);
                }
            }
        }
        catch (Exception e)
        {
            
        }
        
        wallpaperPanel.findViewById(R.id.btnAlbum).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Request code 201 marks a gallery pick for the wallpaper. onActivityResult groups
                // it with 200, the camera code on the next button.
                startActivityForResult(new Intent().setAction(Intent.ACTION_PICK).setType("image/*"), 201);
            }
        });
        wallpaperPanel.findViewById(R.id.btnCamera).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openCamera(200);
            }
        });
        wallpaperPanel.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        });

        // createAdBannerDialog returns a LinearLayout in which the view with id 1 is the AdView
        // and the view with id 2 is registered through addAdView. The picker panel is appended
        // below them.
        LinearLayout adLayout = null;
        try
        {
            if (!app.getStateHolder().adFree)
            {
                adLayout = app.createAdBannerDialog(getActivity(), true, false).build();
            }
        }
        catch (Exception e)
        {
           // A failed build counts as ad-free, so the dialog below falls back to the bare panel.
           adLayout = null;
        }
        if (adLayout != null)
        {
            try
            {
                // If this block throws after adLayout was created, adLayout is still non-null and
                // is still used as the dialog content.
                wallpaperDialogAd = (com.google.android.gms.ads.AdView)adLayout.findViewById(1);
                this.addAdView(adLayout.findViewById(2));
                adLayout.addView(wallpaperPanel);
            }
            catch (Exception e)
            {
                
            }
        }
        // The dialog shows the ad wrapper when one exists and otherwise the panel alone, so a
        // panel is never attached to two parents.
        AlertDialog.Builder wallpaperDialogBuilder = new AlertDialog.Builder(requireContext());
        wallpaperDialogBuilder.setView((adLayout != null ? adLayout : wallpaperPanel));
        wallpaperDialog = wallpaperDialogBuilder.create();
        wallpaperDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            
            @Override
            public void onShow(DialogInterface dialog)
            {
                try
                {
                    // On show, the wallpaper grid is forced to 5 columns and the decoration is
                    // replaced. The ad resume comes last, so a null ad view does not stop the grid
                    // change.
                    wallpaperLayout.setSpanCount(5);
                    wallpaperRecycler.removeItemDecoration(decorations[0]);
                    decorations[0] = new GridSpacingDecoration(margin, margin, margin, margin);
                    wallpaperRecycler.addItemDecoration(decorations[0]);
                    wallpaperDialogAd.resume();
                }
                catch (Exception e)
                {
                    
                }
            }
        });
        
        // Dismissing the dialog calls pause() on its ad view, and showing it calls resume(); the
        // fragment's own onPause/onResume follow the same pairing.
        wallpaperDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                try
                {
                    wallpaperDialogAd.pause();
                }
                catch (Exception e)
                {
                    
                }
            }
        });
        
        // Shared by the profile-picture panel's buttons. Album sends request code 101 and camera
        // sends 100, and onActivityResult treats both as profile-image results. Ids without a case
        // here do nothing.
        View.OnClickListener dialogClicked = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.btnAlbum:
                    startActivityForResult(new Intent().setAction(Intent.ACTION_PICK).setType("image/*"), 101);
                    break;
                case R.id.btnCamera:
                    openCamera(100);
                    break;
                }
            }

        };
        
        // This second panel reuses the same list layout for the profile-picture grid, with its own
        // layout manager, decoration and adapter.
        View assetPanel = View.inflate(getContext(), R.layout.contents_list_profile, null);
        RecyclerView assetRecycler = (RecyclerView)assetPanel.findViewById(R.id.list);
        final int margin2 = (int) getResources().getDimension(R.dimen.item_margin_tiny);
        final int minValue2 = (int) getResources().getDimension(R.dimen.ic_xlarge2);

        // Same column formula as the wallpaper grid. The dimensions are read again, so both grids
        // start with equal counts, for example 8 on a 1080 px screen.
        metricValue = scrWidth / ( minValue2 + ( margin2 * 2 ));
        metricValue = metricValue > 0 ? metricValue:1;
        final GridLayoutManager assetLayout = new GridLayoutManager(this.getContext(), metricValue);
        assetRecycler.setHasFixedSize(true);
        assetRecycler.setLayoutManager(assetLayout);
        final GridSpacingDecoration assetDecorations[] = {new GridSpacingDecoration(margin2, margin2, margin2, margin2)};
        assetRecycler.addItemDecoration(assetDecorations[0]);
        assetAdapter = new AssetImageAdapter(R.layout.item_box_grid_profile);
        assetRecycler.setAdapter(assetAdapter);

        // 공통 이미지 추가
        
        ArrayList<String> assetList = new ArrayList<>();
        
        try
        {
            // AssetManager.list returns bare file names, so each one is joined to its folder to
            // form the asset path that applyAsset and bind open later.
            String[] paths = requireContext().getAssets().list(commonAssetDir);
            Collections.addAll(assetList, paths);
            
            for (String name : assetList)
            {
                assetAdapter.addAsset(commonAssetDir + "/" + name);
            }
            
            if ( AppPreferences.getSubscriptionSku(getAppContext()) != null && AppPreferences.getSubscribePaymentState(getAppContext()) == 1)
            {
                // The list is cleared before the vip names are added, so common entries are not
                // added a second time. addAsset would skip a repeated path anyway.
                assetList.clear();
                
                String[] paths2 = requireContext().getAssets().list(vipAssetDir);
                Collections.addAll(assetList, paths2);
                
                for (String name : assetList)
                {
                    assetAdapter.addAsset(vipAssetDir + "/" + name);
                }
            }
        }
        catch (Exception e)
        {
            
        }


        assetPanel.findViewById(R.id.btnAlbum).setOnClickListener(dialogClicked);
        assetPanel.findViewById(R.id.btnCamera).setOnClickListener(dialogClicked);
        assetPanel.findViewById(R.id.btnDelete).setOnClickListener(dialogClicked);

        // Each dialog needs its own banner, because a view can have only one parent. The builder
        // is therefore called again, and the ad view it creates goes into profileDialogAd.
        adLayout = null;
        try
        {
            if (!app.getStateHolder().adFree)
            {
                adLayout = app.createAdBannerDialog(getActivity(), true, false).build();
            }
        }
        catch (Exception e)
        {
            adLayout = null;
        }
        if (adLayout != null)
        {
            try
            {
                profileDialogAd = (com.google.android.gms.ads.AdView)adLayout.findViewById(1);
                this.addAdView(adLayout.findViewById(2));
                adLayout.addView(assetPanel);
            }
            catch (Exception e)
            {
                
            }
        }

        AlertDialog.Builder profileDialogBuilder = new AlertDialog.Builder(requireContext());
        profileDialogBuilder.setView((adLayout != null ? adLayout : assetPanel));
        profileDialog = profileDialogBuilder.create();
        profileDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            
            @Override
            public void onShow(DialogInterface dialog) {
                // The window's decor width exists only once the dialog is laid out, so the column
                // count is worked out here and not at creation. For example, a 900 px wide dialog
                // with 128 px cells gives floorDivide(900, 128) = 7 columns, and a result of 0
                // becomes 1.
                assetLayout.setSpanCount(Math.max(DpUtils.floorDivide(((Window) Objects.requireNonNull(profileDialog.getWindow())).getDecorView().getWidth(), minValue2 + margin2 * 2), 1));
                try
                {
                    assetRecycler.removeItemDecoration(assetDecorations[0]);
                    assetDecorations[0] = new GridSpacingDecoration(margin2, margin2, margin2, margin2);
                    assetRecycler.addItemDecoration(assetDecorations[0]);
                    profileDialogAd.resume();
                }
                catch (Exception e)
                {
                    
                }
          }
        });
        
        profileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                try
                {
                    profileDialogAd.pause();
                }
                catch (Exception e)
                {
                    
                }
            }
        });
        
        // 닉네임 입력창
        View namePanel2 = View.inflate(getContext(), R.layout.contents_inputname, null);
        
        // The name is entered as one line, so Enter does not add line breaks to the stored value.
        final EditText edtTxt = (EditText)namePanel2.findViewById(R.id.edtTxt);
        edtTxt.setSingleLine(true);

        // The runnable focuses the field and asks for the keyboard. onShow posts it 50 ms later,
        // after the dialog is on screen.
        final Handler handler = new Handler();
        final Runnable showIme = new Runnable() {
            @Override
            public void run() {
                edtTxt.requestFocus();
                inputMethodManager.showSoftInput(edtTxt, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        // Positive stores the text, including an empty string, under the key "name", saves the
        // store and updates the label. Any other button cancels and leaves the stored name as it
        // was.
        DialogCallbacks nameDialogCallback = new DialogCallbacks() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    String userName = edtTxt.getText().toString();
                    nameView.setText(userName);
                    profileStore.putValue("name", userName);
                    profileStore.save();
                    dialog.dismiss();
                }
                else
                {
                    dialog.cancel();
                }
            }
            @Override
            public void onDismiss(DialogInterface dialog) {
                try
                {
                    nameDialogAd.pause();
                }
                catch (Exception e)
                {
                }
            }
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // A back key release dismisses the dialog explicitly, and the event is then passed
                // on to the default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return super.onKey(dialog, keyCode, event);
            }
            @Override
            public void onShow(DialogInterface dialog) {
                // The field is refilled from the current label on every show, and the cursor moves
                // to the end, so text that was typed and then cancelled is not shown again.
                edtTxt.setText(nameView.getText());
                edtTxt.setSelection(edtTxt.length());
                handler.postDelayed(showIme, 50);
                try
                {
                    nameDialogAd.resume();
                }
                catch (Exception e)
                {
                    
                }
            }
        };
        // A third banner is built for the name dialog. It stays null when ad-free, and
        // setCustomView then receives null.
        adLayout = null;
        try
        {
            if (!app.getStateHolder().adFree)
            {
                adLayout = app.createAdBannerDialog(getActivity(), true, false).build();
            }
        }
        catch (Exception e)
        {
            adLayout = null;
        }
        if (adLayout != null)
        {
            try
            {
                nameDialogAd = (com.google.android.gms.ads.AdView)adLayout.findViewById(1);
                this.addAdView(adLayout.findViewById(2));  
                adLayout.addView(namePanel2);
            }
            catch (Exception e)
            {
                
            }
        }
        DialogManager.DialogOptions nameDialogOptions = new DialogManager.DialogOptions(getContext());
        nameDialogOptions.setCustomView(adLayout);
        nameDialogOptions.setView(namePanel2);
        nameDialogOptions.setPositiveRes(R.string.common_ok);
        nameDialogOptions.setNegativeRes(R.string.common_cancel);
        nameDialog = DialogManager.createAlertDialog(nameDialogCallback, (DialogManager.DialogOptions)nameDialogOptions);

        // A fourth banner with different builder flags is placed in the fragment's own layoutAdv
        // container. That container becomes visible only when this block gets that far.
        try
        {
            if (!app.getStateHolder().adFree)
            {
                adLayout = app.createAdBannerDialog(getActivity(), false, false).build();
                
                final com.google.android.gms.ads.AdView mPlayerAdView = (com.google.android.gms.ads.AdView)adLayout.findViewById(1);
                this.addAdView(adLayout.findViewById(2));
                FrameLayout adLayDialog = view.findViewById(R.id.layoutAdv);
                adLayDialog.addView(adLayout);
                adLayDialog.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            
        }
        // The color row is laid out from small icon plus margin cells and the badge row from large
        // icon plus margin cells, both against the full screen width, with the content margin as
        // the last argument.
        badgeEditor = new BadgeSelector(getContext());
        int smcSize = (int) getResources().getDimension(R.dimen.ic_small2);
        int lgSize = (int) getResources().getDimension(R.dimen.ic_large);
        int smMargin = (int) getResources().getDimension(R.dimen.item_margin_tiny);
        int smMargin2 = (int) getResources().getDimension(R.dimen.item_margin_tiny);
        int lgMargin = (int) getResources().getDimension(R.dimen.margin_contents);
        badgeEditor.initColorList(getContext(), R.drawable.ic_palette_black_36dp, R.layout.contents_badge_color_list, R.layout.item_badge_color,
                scrWidth, smcSize + smMargin, 0, lgMargin);
        badgeEditor.initBadgeList(getContext(), R.drawable.ic_em_pets_black_36dp, R.layout.contents_badge_image_list, R.layout.item_badge_image,
                scrWidth, lgSize + smMargin2, 0, lgMargin);
        
        // The badge view is created under fragmentTag and placed in the panel's extra slot.
        // onDestroy removes it under the same tag.
        final CharacterViewManager characterViews = CharacterViewManager.getInstance(getContext());
        FrameLayout badgeContainer = badgePanel.findViewById(R.id.extra);
        badgeContainer.addView(characterViews.getBadgeView(fragmentTag, R.layout.contents_badge));
        badgePanel.findViewById(R.id.img).setVisibility(View.VISIBLE);

        // setup() runs after the color and image lists are configured and before the editor view
        // is handed to the dialog options.
        badgeEditor.setup();
        
        DialogManager.DialogOptions badgeDialogOptions = new DialogManager.DialogOptions(getContext());
        badgeDialogOptions.setView(badgeEditor.getRootView());
        badgeDialogOptions.setThemeRes(R.style.AppThemeDark_Dialog_Full);
        badgeDialogOptions.setPositiveRes(R.string.common_ok);
        badgeDialogOptions.setNegativeRes(R.string.common_cancel);
        // On OK, the chosen color and badge are saved and the views are refreshed. If saving
        // throws, the dialog is still dismissed. Cancel keeps the saved values.
        badgeColorDialog = DialogManager.createAlertDialog(new DialogCallbacks() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                super.onClick(dialog, which);
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    try
                    {
                        characterViews.saveColor(badgeEditor.getDefaultColor());
                        characterViews.saveCharacter(badgeEditor.getDefaultBadge());
                        characterViews.refresh();
                    }
                    catch (Exception e)
                    {
                        
                    }
                    dialog.dismiss();
                }
                else
                {
                    dialog.cancel();
                }
            }
        }, badgeDialogOptions);
        badgeColorDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                try
                {
                    // The selection is reset and then set from the saved color and character, so a
                    // choice left by a cancelled edit does not show the next time the dialog
                    // opens.
                    badgeEditor.resetSelection();
                    badgeEditor.selectColor(characterViews.getColor());
                    badgeEditor.selectBadge(characterViews.getCharacter());
                }
                catch (Exception e)
                {
                    
                }
            }
        });
        // The info dialog shows this fragment's card view and refreshes it on each show, so it
        // reflects the latest saved badge.
        DialogManager.DialogOptions badgeDialogOptions2 = new DialogManager.DialogOptions(getContext());
        badgeDialogOptions2.setView(characterViews.getCardView(this.fragmentTag));
        badgeDialogOptions2.setPositiveRes(R.string.common_ok);
        badgeInfoDialog = DialogManager.createAlertDialog(new DialogCallbacks() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                super.onClick(dialog, which);
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    dialog.dismiss();
                }
                else
                {
                    dialog.cancel();
                }
            }
        }, badgeDialogOptions2);
        badgeInfoDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                characterViews.refresh();
            }
        });
        // Maps each tappable panel to its dialog. The badge panel is gated on a subscription:
        // other users are sent to BillingActivity and no dialog opens.
        View.OnClickListener clicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog showDialog = null;
                switch (v.getId()) {
                case R.id.panelProfileImage:
                    showDialog = profileDialog;
                    break;

                case R.id.panelProfileName:
                    showDialog = nameDialog;
                    break;
                case R.id.panelBadge:
                    
                    if ( AppPreferences.getSubscriptionSku(getContext()) != null && AppPreferences.getSubscribePaymentState(getAppContext()) == 1)
                    {
                        showDialog = badgeColorDialog;
                    }
                    else
                    {
                        // CLEAR_TOP and SINGLE_TOP bring an existing BillingActivity forward
                        // instead of stacking a second one.
                        startActivity(new Intent(getActivity(), BillingActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        
                        return;
                    }
                    break;
                case R.id.btnWallpaperImage:
                    showDialog = wallpaperDialog;
                    break;
                }

                if (showDialog != null) {
                    showDialog.show();
                }
            }
        };
     
        profilePanel.setOnClickListener(clicked);
        wallpaperButton.setOnClickListener(clicked);
        namePanel.setOnClickListener(clicked);
        badgePanel.setOnClickListener(clicked);
        
        // Runs after both adapters are filled, because loadProfileImages falls back to a random
        // index into them when no saved image exists.
        loadProfileImages();
        
        // After each purchase update, ads are paused for an active subscriber and resumed
        // otherwise. queryPurchases on the next line starts that check at once.
        BillingManager billingManager = BillingManager.getInstance(getAppContext(), fragmentTag, new BillingManager.PurchaseListener() {

            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                if ( AppPreferences.getSubscriptionSku(getAppContext()) != null && AppPreferences.getSubscribePaymentState(getAppContext()) == 1)
                {
                    pauseAds();
                }
                else
                {
                    resumeAds();
                }
            }

            @Override
            public void onBeforeQuery() {
                
            }
        });
        billingManager.queryPurchases();
    }

    /**
     * Launches the camera with a pre-made output URI, kept in pendingPhotoUri because the capture
     * intent may return no data. Without the storage permission (from Android Q on, which never
     * grants it, the camera permission) it requests storage and camera under code 103 and does not
     * launch. The user has to tap again after granting it.
     */
    public void openCamera(int nRequestCode) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this.requireContext(),
                BitmapUtils.getCapturePermission()) == PackageManager.PERMISSION_GRANTED) {
            // The camera is launched only with mounted external storage, because the output URI
            // that pendingPhotoUri holds is created there.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                pendingPhotoUri = BitmapUtils.getOutputUri(this.getContext(),
                        0, 1, "BuddyPet/Profile");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
                startActivityForResult(intent, nRequestCode);
            } else {
                Toast.makeText(
                        this.getContext(),
                        R.string.common_mount_external_storage,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // Request code 103 asks for both permissions at once, and openCamera does nothing more
            // until it is called again.
            ActivityCompat.requestPermissions(getBaseActivity(),
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    },
                    103);
        }
    }

    @Override
    public void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
        super.onActivityResult(nRequestCode, nResultCode, data);
        Uri outputUri = null;
        AppCompatDialog dialog = null;
        // Only RESULT_OK is handled. A cancelled pick or capture leaves the open dialog in place
        // and the images unchanged.
        if (nResultCode == Activity.RESULT_OK) {
            switch (nRequestCode) {
            // Codes 0 and 1 go down the profile path together with 100 and 101.
            case 0:
            case 1:
            case 100:
            case 101:
                // A gallery pick returns its content URI in the intent, and a camera capture with
                // EXTRA_OUTPUT may return none.
                if (data != null && data.getData() != null) {
                    outputUri = data.getData();
                }
                // The camera may return no data; the photo is then at the requested output URI
                if (outputUri == null) {
                    outputUri = pendingPhotoUri;
                }
                // The picked image is decoded, shown and written to img_profile.img, which
                // loadProfileImages reads on its next run.
                if (outputUri != null) {
                    profileBitmap = BitmapUtils.decodeSampled(this.getContext(),
                            decodeOptions, outputUri);
                    profileView.setImageBitmap(profileBitmap);
                    profileStore
                            .saveImage("img_profile.img", profileBitmap);
                }
                dialog = profileDialog;
                break;
            case 200:
            case 201:
                if (data != null && data.getData() != null) {
                    outputUri = data.getData();
                }
                if (outputUri == null) {
                    outputUri = pendingPhotoUri;
                }
                // Same flow as the profile case, but it fills wallpaperBitmap and writes
                // img_wallpaper.img.
                if (outputUri != null) {
                    wallpaperBitmap = BitmapUtils.decodeSampled(this.getContext(),
                            decodeOptions, outputUri);
                    wallpaperView.setImageBitmap(wallpaperBitmap);
                    profileStore.saveImage("img_wallpaper.img",
                            wallpaperBitmap);
                }
                dialog = wallpaperDialog;
                break;
            // Unknown codes return here before the dismiss below, which would otherwise be called
            // on a null dialog.
            default:
                return;
            }

            // The dialog matching the request is closed once the result is handled, even when no
            // URI was found.
            dialog.dismiss();
        }
    }

    private void loadProfileImages() {
        // The store is loaded first, so the name read at the end and any stored state are current.
        profileStore.load();

        BitmapDecodeTask task = null;
        // The filter wraps stream reads and writes with CipherUtils under a fixed key, so the
        // image files in storage stay encrypted.
        FileUtils imageStream = new FileUtils();
        
        imageStream.setFilter(new FileUtils.StreamFilter() {
            
            @Override
            public InputStream encode(InputStream stream) {
                return CipherUtils.encryptStream("datafactory/data", stream);
            }
            
            @Override
            public InputStream decode(InputStream stream) {
                return CipherUtils.decryptStream("datafactory/data", stream);
            }
        });
        Context context = getContext();
        File profileFile = StorageUtils.getFile(context, "profile", "img_profile.img");
        // A saved profile image is decoded off the main thread. Otherwise a random bundled asset
        // is applied, which also saves it, so later loads find the file.
        if (profileFile.exists() && !profileFile.isDirectory()) {
            task = new BitmapDecodeTask(decodeOptions);
            task.setListener(new CallbackAsyncTask.TaskListener() {

                @Override
                public void onStart(AsyncTask task) {

                }

                @Override
                public void onResult(AsyncTask task, Object result) {
                    // The task result is a list, and the last element is kept. An empty list
                    // leaves bitmap null, and the view keeps what it showed.
                    Iterator i = ((ArrayList) result).iterator();
                    Bitmap bitmap = null;
                    while (i.hasNext()) {
                        bitmap = (Bitmap) i.next();
                    }
                    if (bitmap != null) {
                        profileBitmap = bitmap;
                        profileView.setImageBitmap(profileBitmap);
                    }

                }

                @Override
                public void onCancelled(AsyncTask task) {

                }

                @Override
                public void onCancelledWithResult(AsyncTask task, Object result) {

                }

                @Override
                public Object runInBackground(AsyncTask task, Object result,
                        Object... params) {
                    // The decoded list from the task is passed on unchanged to onResult.
                    return result;
                }

            });

            task.execute(imageStream.openFile(profileFile, true));
        } else {
            // nextInt takes the adapter's count as its bound, so the index always falls in 0 to
            // count - 1. applyAsset also dismisses profileDialog, which has no effect when it is
            // not showing.
            assetAdapter.applyAsset((new Random()).nextInt(assetAdapter.getItemCount()));
        }

        File wallpaperFile = StorageUtils.getFile(context, "profile", "img_wallpaper.img");
        // Same restore-or-random choice for the wallpaper, with the random pick drawn from the
        // wallpaper grid.
        if (wallpaperFile.exists() && !wallpaperFile.isDirectory()) {
            task = new BitmapDecodeTask(decodeOptions);
            task.setListener(new CallbackAsyncTask.TaskListener() {

                @Override
                public void onStart(AsyncTask task) {
                }

                @Override
                public void onResult(AsyncTask task, Object result) {
                    Iterator i = ((ArrayList) result).iterator();
                    Bitmap bitmap = null;
                    while (i.hasNext()) {
                        bitmap = (Bitmap) i.next();
                    }
                    if (bitmap != null) {
                        wallpaperBitmap = bitmap;
                        wallpaperView.setImageBitmap(wallpaperBitmap);
                    }

                }

                @Override
                public void onCancelled(AsyncTask task) {

                }

                @Override
                public void onCancelledWithResult(AsyncTask task, Object result) {

                }

                @Override
                public Object runInBackground(AsyncTask task, Object result,
                        Object... params) {
                    return result;
                }

            });

            task.execute(imageStream.openFile(wallpaperFile, true));
        } else
        {
            int check = wallpaperAdapter.getItemCount();
            wallpaperAdapter.applyWallpaper((new Random()).nextInt(check));
        }

        // The name label is filled from the store's "name" value, which the name dialog writes.
        nameView.setText(profileStore.getValue("name"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The shared app-bar frame is inflated first, and the account content is added into its
        // container_contents slot.
        View view = inflater.inflate(R.layout.frame_appbar, container, false);
        ViewGroup content = (ViewGroup) view.findViewById(R.id.container_contents);
        content.addView(inflater.inflate(R.layout.contents_account, container, false));
        
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The badge editor is given the new orientation so its lists can relayout.
        badgeEditor.applyOrientation(newConfig.orientation);
    }

   /**
    * All three dialog banners are paused together in one try block when the fragment pauses.
    */
   @Override
    public void onPause() {
        super.onPause();
        try
        {
            wallpaperDialogAd.pause();
            profileDialogAd.pause();
            nameDialogAd.pause();
        }
        catch (Exception e)
        {
            
        }
    }

   @Override
    public void onResume() {
        super.onResume();
        
        try
        {
            // Only the banner of a dialog that is on screen is resumed, which keeps the pairing
            // that the show and dismiss listeners set up.
            if (wallpaperDialog.isShowing())
            {
                wallpaperDialogAd.resume();
            }
    
            if (profileDialog.isShowing())
            {
                profileDialogAd.resume();
            }
    
            if (nameDialog.isShowing())
            {
                nameDialogAd.resume();
            }
        }
        catch (Exception e)
        {
            
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The exact listener instances added in onViewCreated are removed, so the store stops
        // calling into this destroyed fragment.
        profileStore.removePreExecuteListener(storeEmptyListener);
        profileStore.removePostExecuteListener(storeChangedListener);
        try
        {
            wallpaperDialogAd.destroy();
            profileDialogAd.destroy();
            nameDialogAd.destroy();
        }
        catch (Exception e)
        {
            
        }
        // Both views were created under fragmentTag, and they are released here under the same
        // key.
        CharacterViewManager.getInstance(getContext()).removeBadgeView(this.fragmentTag);
        CharacterViewManager.getInstance(getContext()).removeCardView(this.fragmentTag);
    }

    /**
     * Gives every grid cell the same fixed padding on all four sides. With 4 px each side,
     * neighbouring cells end up 8 px apart, since their offsets add up.
     */
    private static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int top = 0;
        private int left = 0;
        private int right = 0;
        private int bottom = 0;
        
        public GridSpacingDecoration(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.left = this.left;
            outRect.top = this.top;
            outRect.right = this.right;
            outRect.bottom = this.bottom;
        }
    }

    /**
     * Backs the wallpaper grid. A map from path to item is paired with an ordered list of paths,
     * and adapter positions index that list.
     */
    class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder> {
        private int layoutRes = -1;
        private HashMap<String, WallpaperItem> itemMap = null;
        private ArrayList<String> itemPaths = null;
        private BitmapFactory.Options decodeOptions = null;

        class WallpaperViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnLongClickListener {
            private View contentsView = null;
            private ImageView thumbnail = null;

            WallpaperViewHolder(View view) {
                super(view);
                contentsView = view.findViewById(R.id.contentsView);
                thumbnail = view.findViewById(R.id.imageView);
            }

            /**
             * The item is looked up through the holder's adapter position. Each bind starts a new
             * decode, whose background step stores the drawable on the item and whose result step
             * shows it.
             */
            public void bindItem() {
                WallpaperItem item = itemMap.get(itemPaths.get(this.getAdapterPosition()));
                BitmapDecodeTask task = new BitmapDecodeTask(decodeOptions);
                // The loop callback wraps each input stream in decryption before the task decodes
                // it, because the assets are stored encrypted.
                task.setLoopCallback(new CallbackAsyncTask.LoopCallback() {
                    @Override
                    public Object onLoop(AsyncTask task, int index, Object item,
                                         Object... params) {
                        return CipherUtils.decryptStream("buddy/memo/drw/x",
                                (InputStream) item);
                    }
                });
                task.setListener(new CallbackAsyncTask.TaskListener() {

                    @Override
                    public void onStart(AsyncTask task) {

                    }

                    @Override
                    public void onResult(AsyncTask task, Object result) {
                        if (item != null) {
                            // The thumbnail fades in over 200 ms from transparent to the drawable
                            // that runInBackground stored on the item.
                            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                                    new ColorDrawable(Color.TRANSPARENT), item.drawable});
                            thumbnail.setImageDrawable(transition);
                            transition.startTransition(200);
                        }
                    }

                    @Override
                    public void onCancelled(AsyncTask task) {

                    }

                    @Override
                    public void onCancelledWithResult(AsyncTask task, Object result) {

                    }

                    @Override
                    public Object runInBackground(AsyncTask task, Object result,
                                                  Object... params) {
                        if (item != null) {
                            // Only the first bitmap of the result list is used. A new
                            // BitmapDrawable replaces any earlier one on each bind.
                            item.drawable =
                                    new BitmapDrawable(getResources(), (Bitmap) ((ArrayList) result).get(0));
                        }
                        return null;
                    }

                });
                if (item != null) {
                    try {
                        // The click listener is attached only after the asset opened, so a cell
                        // whose file failed to open does not react to taps.
                        task.execute(requireContext().getAssets().open(item.path));
                        contentsView.setOnClickListener(this);
                    } catch (IOException e) {
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // A tap applies the wallpaper at this holder's current adapter position.
                applyWallpaper(getAdapterPosition());
            }

            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        }

        public class WallpaperItem {
            public String path = null;
            public Drawable drawable = null;

            public WallpaperItem(String path) {
                this.path = path;
            }
        }

        public WallpaperAdapter(int layoutRes) {
            this.layoutRes = layoutRes;
            this.itemMap = new HashMap<String, WallpaperItem>();
            this.itemPaths = new ArrayList<String>();
            // Thumbnail options: inSampleSize above 1 asks for a subsampled bitmap, and RGB_565
            // takes 2 bytes per pixel instead of 4. A 300 by 300 thumbnail therefore takes 180,000
            // bytes instead of 360,000.
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPurgeable = true;
            decodeOptions.inDither = true;
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inSampleSize = 3;
        }

        /**
         * A repeated path replaces its map entry but keeps its single place in the list, so the
         * count is not raised twice.
         */
        public void addPath(String path) {
            itemMap.put(path, new WallpaperItem(path));

            if (!itemPaths.contains(path)) {
                itemPaths.add(path);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull WallpaperViewHolder holder, int position) {
            holder.bindItem();
        }

        @NonNull
        @Override
        public WallpaperViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WallpaperViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(layoutRes, parent, false));
        }

        /**
         * Decodes the full asset on the calling thread with the fragment's shared options, saves
         * it as img_wallpaper.img and shows it. The dialog is dismissed even when decoding throws.
         */
        public void applyWallpaper(int position) {
            WallpaperItem item = itemMap.get(itemPaths.get(position));
            if (item != null) {
                try {
                    BufferedInputStream stream = new BufferedInputStream(requireContext().getAssets().open(item.path));
                    wallpaperBitmap =
                            BitmapFactory.decodeStream(CipherUtils
                                            .decryptStream("buddy/memo/drw/x", stream),
                                    null, AccountFragment.this.decodeOptions);
                    profileStore.saveImage(
                            "img_wallpaper.img", wallpaperBitmap);
                    wallpaperView.setImageBitmap(wallpaperBitmap);
                } catch (Exception e) {

                }
            }

            wallpaperDialog.dismiss();
        }

        @Override
        public int getItemCount() {
            // The count comes from the ordered path list, which matches the distinct paths added.
            return itemPaths.size();
        }

        @Override
        public int getItemViewType(int position) {
            // All cells share one layout, so the view type is always 0.
            return 0;
        }
    }

    /**
     * Backs the profile-picture grid with the same map and list pairing as WallpaperAdapter.
     * Holder and item types come from SelectableAdapter's ItemHolder and AdapterItem.
     */
    class AssetImageAdapter extends
            SelectableAdapter<AssetImageAdapter.AssetViewHolder, AssetImageAdapter.AssetItem> {
        private int layoutRes = -1;
        private HashMap<String, AssetItem> itemMap = null;
        private ArrayList<String> itemPaths = null;
        private BitmapFactory.Options decodeOptions = null;

        public AssetImageAdapter(int layoutRes) {
            this.layoutRes = layoutRes;
            this.itemMap = new HashMap<String, AssetItem>();
            this.itemPaths = new ArrayList<String>();
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPurgeable = true;
            decodeOptions.inDither = true;
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inJustDecodeBounds = false;
            // Same thumbnail settings as the wallpaper grid, but with inSampleSize 2.
            decodeOptions.inSampleSize = 2;
        }

        public void addAsset(String assetPath) {
            itemMap.put(assetPath, new AssetItem(assetPath));

            if (!itemPaths.contains(assetPath)) {
                itemPaths.add(assetPath);
            }
        }

        /**
         * Decrypts and decodes the chosen asset at full size, then saves it as img_profile.img and
         * shows it. requireNonNull throws on a missing item, and the catch turns that into no
         * change. The profile dialog closes either way.
         */
        public void applyAsset(int position) {
            try {
                profileBitmap = BitmapFactory.decodeStream(CipherUtils.decryptStream("DataFactoryCores", new BufferedInputStream(requireContext().getAssets().open(Objects.requireNonNull(itemMap.get(itemPaths.get(position))).assetPath))), null, AccountFragment.this.decodeOptions);
                profileStore.saveImage("img_profile.img", profileBitmap);
                profileView.setImageBitmap(profileBitmap);
            } catch (Exception e) {

            }

            profileDialog.dismiss();
        }

        @Override
        public void onBindViewHolder(AssetViewHolder holder, int position) {
            holder.bind();
        }

        @Override
        public AssetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AssetViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false));
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return itemPaths.size();
        }

        class AssetViewHolder extends ItemHolder {
            private View contentsView = null;
            private ImageView thumbnail = null;

            AssetViewHolder(View view) {
                super(view);
                contentsView = view.findViewById(R.id.contentsView);
                thumbnail = (ImageView) view.findViewById(R.id.imageView);
            }

            @Override
            public void bind() {
                // The item is looked up through the current adapter position, and the decode below
                // runs on the task's background path.
                AssetItem tmpData = itemMap.get(itemPaths.get(this.getAdapterPosition()));

                BitmapDecodeTask task = new BitmapDecodeTask(decodeOptions);
                task.setLoopCallback(new CallbackAsyncTask.LoopCallback() {

                    @Override
                    public Object onLoop(AsyncTask task, int index, Object item,
                            Object... params) {
                        // Profile assets use a different decryption key string from the wallpaper
                        // assets.
                        return CipherUtils.decryptStream("DataFactoryCores",
                                (InputStream) item);
                    }
                });
                task.setListener(new CallbackAsyncTask.TaskListener() {

                    @Override
                    public void onStart(AsyncTask task) {

                    }

                    @Override
                    public void onResult(AsyncTask task, Object result) {
                        // Fades the thumbnail in over 200 ms once the background step has set
                        // tmpData.drawable.
                        if (tmpData != null) {
                            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                                    new ColorDrawable(Color.TRANSPARENT), tmpData.drawable});
                            thumbnail.setImageDrawable(transition);
                            transition.startTransition(200);
                        }
                    }

                    @Override
                    public void onCancelled(AsyncTask task) {

                    }

                    @Override
                    public void onCancelledWithResult(AsyncTask task, Object result) {

                    }

                    @Override
                    public Object runInBackground(AsyncTask task, Object result, Object... params) {
                        if (tmpData != null) {
                            tmpData.drawable =
                                    new BitmapDrawable(getResources(), (Bitmap) ((ArrayList) result).get(0));
                        }
                        return null;
                    }

                });
                if (tmpData != null) {
                    try {
                        // As in the wallpaper grid, the click listener is attached only when the
                        // asset stream opened.
                        task.execute(requireContext().getAssets().open(tmpData.assetPath));
                        contentsView.setOnClickListener(this);
                    } catch (IOException e) {
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // A tap applies the profile image at this holder's current adapter position.
                applyAsset(this.getAdapterPosition());
            }

            @Override
            public boolean onLongClick(View v) {
                return false;
            }

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touch events to the normal click handling.
                return false;
            }
        }

        /**
         * Holds one asset path and its decoded thumbnail, which bind fills in from the background
         * decode.
         */
        public class AssetItem extends AdapterItem {
            public String assetPath = null;
            public Drawable drawable = null;

            public AssetItem(String assetPath) {
                this.assetPath = assetPath;
            }
        }
    }
}
