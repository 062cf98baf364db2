/*
 * Runs the app's main screen: a three-page pager for the pet list, doodle documents and photo
 * documents, a navigation drawer with a profile header, floating action button groups for each
 * page, ad banners with an exit dialog, and a subscription card dialog. onViewCreated first builds
 * the toolbar, drawer, decrypting file loader and art renderer. It then registers each page
 * through addTab, which adds the pager page and its FabMenuManager entry together. A queued task
 * inflates the info view in the background and finishes on the main thread by building the
 * dialogs, the ads, the page and drawer listeners, and the profile listeners. loadImages decodes
 * the saved profile and wallpaper images when they exist; otherwise it picks a random bundled
 * asset through ProfileGridAdapter or WallpaperAdapter and saves it. Billing updates refresh the
 * card icon and pause or resume ads, and tab reload requests queued by name are flushed only while
 * the fragment is resumed.
 */
package app.account;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import app.async.BitmapDecodeTask;
import app.async.CallbackAsyncTask;
import app.async.TaskQueue;
import app.base.AdFragment;
import app.base.UriFragment;
import app.data.AppPreferences;
import app.data.ProfileManager;
import app.message.ui.PetListFragment;
import d.a.a.d.a.storage.StorageUtils;
import app.store.ui.BillingManager;
import app.store.ui.CharacterViewManager;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.TabPagerAdapter;
import crypto.CipherUtils;
import io.FileUtils;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.common.activity.AccountActivity;
import kr.co.talravo.common.activity.BillingActivity;
import kr.co.talravo.common.activity.CanvasActivity;
import kr.co.talravo.common.activity.CloudActivity;
import kr.co.talravo.common.activity.MainActivity;
import kr.co.talravo.common.activity.TextActivity;
import kr.co.talravo.engine.art.ArtAssetRegistry;
import kr.co.talravo.engine.art.ArtRenderer;
import kr.co.talravo.lb.android.view.ColoredTabLayout;
import kr.co.talravo.lb.android.view.DraggableViewPager;

public class MainFragment extends AdFragment
{
	/**
	 * Groups the floating action buttons of each pager page under the page's position. In a group,
	 * the button at selectedIndex is the toggle and the other buttons are the items it reveals.
	 * The toggle's selected state records whether the group is open; isExpanded and toggleTab read
	 * that state, not the expanded field.
	 */
	private class FabMenuManager
	{
		class FabMenuTab
		{
			/**
			 * Colour for the page's tab indicator; onViewCreated passes all three to the tab
			 * layout.
			 */
			int iconColor = 0;
			/**
			 * Index of the toggle button within buttons; expandTab and collapseTab skip the
			 * selected-state change when it is -1.
			 */
			int selectedIndex = 0;
			/**
			 * Picks the branch selectTab takes for this group. addTab sets it to true only for the
			 * doodle page, and no method here changes it afterwards.
			 */
			boolean expanded = false;

			/**
			 * Filled by addTab in argument order, so the first button passed becomes index 0.
			 */
			ArrayList<FloatingActionButton> buttons = null;

			FabMenuTab( int color )
			{
				iconColor = color;
				buttons = new ArrayList<>();
			}
		}

		/**
		 * Keyed by tab position, not pager index; addTab stores positions 0, 1 and 2.
		 */
		HashMap<Integer,FabMenuTab> tabs = new HashMap<>();

		void addTab( int tabPos, int iconColor )
		{
			tabs.put( tabPos, new FabMenuTab( iconColor ) );
		}

		/**
		 * Called on every page change: shows the group of the chosen page and hides every other
		 * group. For a group flagged expanded, it collapses the group and then shows or hides only
		 * the toggle; other groups show or hide all their buttons. Example: moving to page 2
		 * collapses page 1 (fabDoc and fabDraw hidden, fabAdd rotated back), hides fabAdd, shows
		 * fabPhoto, and does nothing visible for page 0, which has no buttons.
		 */
		void selectTab( int tabPos )
		{
			for( int key: tabs.keySet() )
			{
				FabMenuTab tab = tabs.get( key );

				// Skips keys mapped to null, so one empty entry cannot stop the others being
				// updated.
				if( tab == null )
					continue;

				boolean expanded = tab.expanded;

				if( key == tabPos )
				{
					if( expanded )
					{
						collapseTab( key );

						// collapseTab hides only the non-toggle buttons, so the toggle must be
						// shown here explicitly.
						tab.buttons.get( tab.selectedIndex ).show();
					}
					else
					{
						showButtons( key );
					}
				}
				else
				{
					if( expanded )
					{
						collapseTab( key );

						// For a page that is not selected, the collapse step hides the items, and
						// this hides the toggle too.
						tab.buttons.get( tab.selectedIndex ).hide();
					}
					else
					{
						hideButtons( key );
					}
				}
			}
		}

		FabMenuTab getTab( int tabPos )
		{
			return tabs.get( tabPos );
		}

		/**
		 * Reports open only when the group exists, has a toggle index, and the toggle is in the
		 * selected state that expandTab sets.
		 */
		boolean isExpanded( int tabPos )
		{
			FabMenuTab tab = tabs.get( tabPos );

			return tab != null && tab.selectedIndex > -1 && tab.buttons.get( tab.selectedIndex ).isSelected();
		}

		/**
		 * Opens or closes the group depending on the toggle's selected state. Positions that were
		 * never added are ignored.
		 */
		void toggleTab( int tabPos )
		{
			FabMenuTab tab = tabs.get( tabPos );

			if( tab == null )
				return;

			if( !tab.buttons.get( tab.selectedIndex ).isSelected() )
			{
				expandTab( tabPos );
			}
			else
			{
				collapseTab( tabPos );
			}
		}

		/**
		 * Precondition: tabPos must have been added, because the lookup result is used without a
		 * null check.
		 */
		void showButtons( int tabPos )
		{
			for( FloatingActionButton button: tabs.get( tabPos ).buttons )
				button.show();
		}

		/**
		 * Same precondition as showButtons: tabPos must exist in tabs.
		 */
		void hideButtons( int tabPos )
		{
			for( FloatingActionButton button: tabs.get( tabPos ).buttons )
				button.hide();
		}

		/**
		 * Marks the toggle selected so that later isExpanded and toggleTab calls see the group as
		 * open. It then plays the forward rotation on the toggle and shows each other button.
		 */
		void expandTab( int tabPos )
		{
			FabMenuTab tab = tabs.get( tabPos );

			if( tab == null )
				return;

			if( tab.selectedIndex > -1 )
			{
				tab.buttons.get( tab.selectedIndex ).setSelected( true );
			}

			for( int i = 0; i < tab.buttons.size(); i++ )
			{
				if( tab.selectedIndex == i )
				{
					tab.buttons.get( i ).startAnimation( AnimationUtils.loadAnimation( getAppContext(), R.anim.rotate_forward ) );
				}
				else
				{
					tab.buttons.get( i ).show();
				}
			}
		}

		/**
		 * Mirror of expandTab: clears the toggle's selected state, rotates it back and hides the
		 * item buttons. The toggle itself stays visible.
		 */
		void collapseTab( int tabPos )
		{
			FabMenuTab tab = tabs.get( tabPos );

			if( tab == null )
				return;

			if( tab.selectedIndex > -1 )
			{
				tab.buttons.get( tab.selectedIndex ).setSelected( false );
			}

			for( int i = 0; i < tab.buttons.size(); i++ )
			{
				if( tab.selectedIndex == i )
				{
					tab.buttons.get( i ).startAnimation( AnimationUtils.loadAnimation( getAppContext(), R.anim.rotate_backward ) );
				}
				else
				{
					tab.buttons.get( i ).hide();
				}
			}
		}
	};

	/**
	 * Holds bundled profile images keyed by asset path, with itemNames giving each path its
	 * position in insertion order. loadImages fills it and calls loadProfileAt on a random
	 * position; the holders decode small previews asynchronously and save the full image when one
	 * is clicked.
	 */
	class ProfileGridAdapter extends SelectableAdapter<MainFragment.ProfileGridAdapter.ProfileHolder,MainFragment.ProfileGridAdapter.ProfileItem>
    {
        public class ProfileItem extends AdapterItem
        {
        	public String path = null;
        	public Drawable drawable = null;

        	public ProfileItem( String path )
        	{
        		this.path = path;
        	}
		}

		private int layoutRes = -1;
		/**
		 * Adding a path again replaces its map entry, but itemNames keeps a single copy, so
		 * positions stay stable.
		 */
		private HashMap<String, ProfileItem> items2 = null;
		private ArrayList<String> itemNames = null;

        /**
         * Preview decoding uses RGB_565 and a sample size of 2, which halves each side: a 400×400
         * asset decodes to 200×200, a quarter of the pixels.
         */
        private BitmapFactory.Options decodeOptions;

        ProfileGridAdapter( int layoutRes )
		{
			this.layoutRes = layoutRes;

            this.items2 = new HashMap<>();
			this.itemNames = new ArrayList<>();
            this.decodeOptions = new BitmapFactory.Options();
            this.decodeOptions.inDither = true;
            this.decodeOptions.inPurgeable = true;
            this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            this.decodeOptions.inJustDecodeBounds = false;
            this.decodeOptions.inSampleSize = 2;
        }

		public void addItem( String key )
        {
            items2.put( key, new ProfileItem( key ) );
			if( !itemNames.contains( key ) ) itemNames.add( key );
        }

        /**
         * Opens the asset at this position, decrypts the stream and decodes it with the fragment's
         * bitmapOptions. Those options have no sample size, so the saved image keeps full
         * resolution, unlike the previews. The bitmap is stored in profileBitmap and written to
         * img_profile.img, which loadImages reads on later runs. An IOException leaves
         * profileBitmap and the saved file as they were.
         */
        void loadProfileAt( int position )
        {
            ProfileItem item = items2.get( itemNames.get( position ) );

			if( item == null )
				return;

			String path = item.path;

			try
            {
                BufferedInputStream bis = new BufferedInputStream( requireContext().getAssets().open( path ) );
                profileBitmap = BitmapFactory.decodeStream( CipherUtils.decryptStream( "DataFactoryCores", bis ), null, bitmapOptions );
                profileManager.saveImage( "img_profile.img", profileBitmap );
            }
            catch( IOException ignore ){  }
        }

		class ProfileHolder extends MainFragment.ProfileGridAdapter.ItemHolder
		{
			private View contentsView = null;
			private ImageView imageView = null;

			ProfileHolder( View v )
			{
				super( v );

				contentsView = v.findViewById( R.id.contentsView );
				imageView = ( ImageView )v.findViewById( R.id.imageView );
			}

            /**
             * Looks up the item for the holder's current position and starts a BitmapDecodeTask
             * with the preview options. The loop callback wraps the raw asset stream in decryption
             * before it is decoded. The background step turns the first bitmap into a drawable
             * stored on the item, and the result step fades it in.
             */
            @Override
            public void bind()
            {
            	final ProfileItem item = items2.get( itemNames.get( getAdapterPosition() ) );
                BitmapDecodeTask task = new BitmapDecodeTask( decodeOptions );

                // Each stream passed to execute is replaced by its decrypted wrapper before the
                // decode task reads it.
                task.setLoopCallback( new CallbackAsyncTask.LoopCallback<InputStream,InputStream,InputStream>()
                {
                    @Override
                    public InputStream onLoop( AsyncTask task, int i, InputStream back, InputStream... inputStreams )
                    {
						return CipherUtils.decryptStream( "DataFactoryCores", back );
                    }
                });

				task.setListener( new CallbackAsyncTask.TaskListener<InputStream, ArrayList<Bitmap>>()
				{
					@Override
					public void onStart( AsyncTask task ) { }

					@Override
					public ArrayList<Bitmap> runInBackground( AsyncTask task1, ArrayList<Bitmap> result, InputStream... inputStreams )
					{
						// Only the first decoded bitmap is used, because execute receives a single
						// stream.
						if( item != null )
							item.drawable = new BitmapDrawable( getResources(), result.get( 0 ) );

						return null;
					}

					@Override
					public void onCancelled( AsyncTask task ) { }

					@Override
					public void onCancelledWithResult( AsyncTask task, ArrayList<Bitmap> result ) { }

					@Override
					public void onResult( AsyncTask task1, ArrayList<Bitmap> result )
					{
						if( item != null )
						{
							// The transition starts on the transparent layer and cross-fades to
							// the decoded image over 200 ms, so the preview appears without a hard
							// pop.
							TransitionDrawable d = new TransitionDrawable( new Drawable[] { new ColorDrawable( Color.TRANSPARENT ), item.drawable } );

							imageView.setImageDrawable( d );
							d.startTransition( 200 );
						}
					}
				});

                // If the item is missing or the asset cannot be opened, a null stream is still
                // passed to execute.
                InputStream back = null;

                if( item != null )
				{
					try
					{
						back = requireContext().getAssets().open( item.path );
					}
					catch( IOException iox )
					{

					}
				}

				task.execute( back );
                // The click listener is attached on every bind, so a recycled holder acts on its
                // new position.
                contentsView.setOnClickListener( this );
            }

            @Override
            public void setSelected( boolean selected )
			{

			}

            /**
             * Returning false leaves the touch unconsumed, so the click listener still fires.
             */
            @Override
            @SuppressLint( "ClickableViewAccessibility" )
			public boolean onTouch( View view, MotionEvent event )
			{
				return false;
			}

            @Override
            public void onClick( View view )
            {
                // Uses getAdapterPosition at click time, so the choice follows the item currently
                // bound to this holder.
                loadProfileAt( getAdapterPosition() );
            }

            @Override
            public boolean onLongClick( View v )
            {
				return false;
            }
        }

        /**
         * Every item uses the single layout given to the constructor; getItemViewType always
         * returns 0 to match.
         */
        @Override
        public ProfileHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            return new ProfileHolder( LayoutInflater.from( parent.getContext() ).inflate( layoutRes, parent, false ) );
        }

        @Override
        public void onBindViewHolder( ProfileHolder holder, int position )
        {
            holder.bind();
        }

        @Override
        public int getItemViewType( int position )
		{
			return 0;
		}

		@Override
        public int getItemCount()
        {
            return itemNames.size();
        }
    };

	/**
	 * Same structure as ProfileGridAdapter, but for wallpapers. It extends RecyclerView.Adapter
	 * directly, decrypts with its own key, and saves to img_wallpaper.img.
	 */
	class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperHolder>
	{
        public class WallpaperItem
        {
        	public String path = null;
        	public Drawable drawable = null;

        	public WallpaperItem( String path )
        	{
        		this.path = path;
        	}
		}

		private int layoutRes = -1;
		private HashMap<String, WallpaperItem> items = null;
		private ArrayList<String> itemNames = null;
        private BitmapFactory.Options decodeOptions;

        WallpaperAdapter( int layoutRes )
		{
			this.layoutRes = layoutRes;
            this.items = new HashMap<>();
			this.itemNames = new ArrayList<>();
			// Preview options differ from the profile adapter only in sample size, which is 3 here
			// instead of 2.
			this.decodeOptions = new BitmapFactory.Options();
            this.decodeOptions.inDither = true;
            this.decodeOptions.inPurgeable = true;
            this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            this.decodeOptions.inJustDecodeBounds = false;
            this.decodeOptions.inSampleSize = 3;
        }

		public void addItem( String path )
        {
            items.put( path, new WallpaperItem( path ) );
			if( !itemNames.contains( path ) ) itemNames.add( path );
        }

        /**
         * Decrypts and decodes the chosen wallpaper asset with the fragment's full-resolution
         * bitmapOptions, then saves wallpaperBitmap to img_wallpaper.img. The save runs even when
         * no item is found, using whatever wallpaperBitmap holds at that point.
         */
        public void loadWallpaperAt( int position )
        {
            WallpaperItem item = items.get( itemNames.get( position ) );

            try
            {
                if( item != null )
                {
                    BufferedInputStream bis = new BufferedInputStream( requireContext().getAssets().open( item.path ) );
                    wallpaperBitmap = BitmapFactory.decodeStream( CipherUtils.decryptStream( "buddy/memo/drw/x", bis ), null, bitmapOptions );
                }

                profileManager.saveImage( "img_wallpaper.img", wallpaperBitmap );
            }
            catch( IOException ignore ){  }
        }

        class WallpaperHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
		{
			private View contentsView = null;
			private ImageView imageView = null;


			WallpaperHolder( View v )
			{
				super( v );

				contentsView = v.findViewById( R.id.contentsView );
				imageView = ( ImageView )v.findViewById( R.id.imageView );
			}

            /**
             * Same asynchronous preview pipeline as ProfileHolder.bind: decrypt in the loop
             * callback, build the drawable in the background step, fade it in over 200 ms in
             * onResult.
             */
            public void bind()
            {
            	final WallpaperItem item = items.get( itemNames.get( getAdapterPosition() ) );
                BitmapDecodeTask task = new BitmapDecodeTask( decodeOptions );

                task.setLoopCallback( new CallbackAsyncTask.LoopCallback<InputStream,InputStream,InputStream>()
                {
                    @Override
                    public InputStream onLoop( AsyncTask task, int i, InputStream back, InputStream... inputStreams )
                    {
                    	return CipherUtils.decryptStream( "buddy/memo/drw/x", back );
                    }
                });

				task.setListener( new CallbackAsyncTask.TaskListener<InputStream, ArrayList<Bitmap>>()
				{
					@Override
					public void onStart( AsyncTask task ) { }

					@Override
					public ArrayList<Bitmap> runInBackground( AsyncTask task1, ArrayList<Bitmap> result, InputStream... inputStreams )
					{
						if( item != null )
							item.drawable = new BitmapDrawable( getResources(), result.get( 0 ) );

						return null;
					}

					@Override
					public void onCancelled( AsyncTask task ) { }

					@Override
					public void onCancelledWithResult( AsyncTask task, ArrayList<Bitmap> result ) { }

					@Override
					public void onResult( AsyncTask task1, ArrayList<Bitmap> result )
					{
						TransitionDrawable d = new TransitionDrawable( new Drawable[] { new ColorDrawable( Color.TRANSPARENT ), item.drawable } );

						imageView.setImageDrawable( d );
						d.startTransition( 200 );
					}
				});

                InputStream back = null;

                if( item != null )
				{
					try
					{
						back = requireContext().getAssets().open( item.path );
					}
					catch( IOException iox )
					{

					}
				}

				task.execute( back );
                contentsView.setOnClickListener( this );
            }

            @Override
            public void onClick( View view )
            {
                // Picks the wallpaper at the holder's current position and saves it as the user's
                // wallpaper.
                loadWallpaperAt( getAdapterPosition() );
            }

            @Override
            public boolean onLongClick( View v )
            {
            	return false;
            }
        }

        @Override
        public WallpaperAdapter.WallpaperHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            return new WallpaperAdapter.WallpaperHolder( LayoutInflater.from( parent.getContext() ).inflate( layoutRes, parent, false ) );
        }

        @Override
        public void onBindViewHolder( WallpaperAdapter.WallpaperHolder holder, int position )
        {
            holder.bind();
        }

        @Override
        public int getItemViewType( int position )
		{
			return 0;
		}

		@Override
        public int getItemCount()
        {
            return itemNames.size();
        }
    };

	/**
	 * Created in the background step of onViewCreated with no sample size. It is shared by
	 * loadProfileAt, loadWallpaperAt and the saved-image decodes in loadImages.
	 */
	private BitmapFactory.Options bitmapOptions;

	private ImageView wallpaperView;
	private ImageView profileView;
	private TextView nameText;
	private ProgressBar progressBar;

	/**
	 * Hold the latest full-size wallpaper and profile images; loadWallpaperAt and loadProfileAt
	 * save them through profileManager.
	 */
	private Bitmap wallpaperBitmap;
	private Bitmap profileBitmap;

	private ArtRenderer artRenderer;

	/**
	 * Reads and writes files through this fragment's decrypting and encrypting stream filter. The
	 * art renderer uses it for non-asset paths, and getFileLoader exposes it to other code.
	 */
	private FileUtils fileLoader;
	private InputMethodManager inputMethodManager;

	private ProfileManager profileManager;
	/**
	 * Kept as fields so onDestroy can remove the same instances from profileManager.
	 */
	private ProfileManager.PreExecuteListener profilePreExecuteListener;
    private ProfileManager.PostExecuteListener profilePostExecuteListener;
	private BillingManager.PurchaseListener billingListener = null;

	/**
	 * Tab positions in the order addTab registered them; selectTab turns a position into a pager
	 * index with indexOf. With the adds 0, 1 and 2 the mapping is identity.
	 */
	public ArrayList<Integer> tabOrder = null;

	private AlertDialog cardDialog;
	private AlertDialog exitDialog;
	private AlertDialog infoDialog;

	private DraggableViewPager viewPager;

	private com.google.android.gms.ads.AdView topAdBanner;
	private com.google.android.gms.ads.AdView dialogAdBanner;
	private FrameLayout adLayout;
	private FrameLayout badgeLayout;

	private FabMenuManager fabMenu;

	private AppBarLayout appBar;
	private NavigationView navView;

	private View infoView;
	private ImageView vipIcon;
	private ImageView subIcon;

	private MenuItem cardMenuItem;

	/**
	 * Tab names ("char", "draw", "photo") waiting to be reloaded; queueTab removes duplicates.
	 */
	private ArrayList<String> pendingTabs;

	/**
	 * Pager position of the visible page, updated by the page change listener and setCurrentTab.
	 */
	private int currentTab = 0;
	/**
	 * True between onResume and onPause; flushPendingTabs does nothing while it is false.
	 */
	private boolean resumed = false;

	/**
	 * Builds the purchase listener once and reuses it, then fetches the BillingManager registered
	 * under this fragment's tag.
	 */
	private BillingManager createBillingHelper()
	{
		if( this.billingListener == null )
		{
			this.billingListener = new BillingManager.PurchaseListener()
			{
				@Override
				public void onBeforeQuery()
				{

				}

				@Override
				public void onPurchasesUpdated( BillingResult result, List<Purchase> purchases )
				{
					updateCardIcon();

					// A subscription counts as active only when a SKU is stored and the payment
					// state equals 1. The same test appears in isActive, setupAds, openCard and
					// updateCardIcon.
					if( AppPreferences.getSubscriptionSku( getAppContext() ) != null &&
						AppPreferences.getSubscribePaymentState( getAppContext() ) == 1 )
					{
						pauseAds();
					}
					else
					{
						resumeAds();
					}
				}
			};
		}

		return BillingManager.getInstance( getAppContext(), "MainFragment", this.billingListener  );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		/*
		 * Inflate the layout for this fragment
		 */
		return inflater.inflate( R.layout.fragment_main, container, false );
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Set before flushPendingTabs runs below, so reloads queued while paused run now.
		this.resumed = true;

		// nameText, topAdBanner, exitDialog and profileManager are assigned only in the queued
		// main-thread step of onViewCreated, and the ad fields only when ads are enabled. Any of
		// them can still be null here, so the catch absorbs that.
		try
		{
			// On API 19 and up, the app bar is padded by the status bar height so its content sits
			// below the status bar.
			if( Build.VERSION.SDK_INT >= 19 && this.appBar.getPaddingTop() < getStatusBarHeight() )
			{
				this.appBar.setPadding( 0, getStatusBarHeight(), 0, 0 );
			}

			this.nameText.setText( this.profileManager.getValue( "name" ) );

			this.topAdBanner.resume();

			// The dialog banner resumes only if the exit dialog is on screen; otherwise its show
			// listener resumes it later.
			if( this.exitDialog.isShowing() )
			{
				this.dialogAdBanner.resume();
			}

			CharacterViewManager.getInstance( getContext() ).refresh();
		}
		catch( Exception ignore ){  }

		// Outside the try, so queued tab reloads run even when a view above is not ready.
		flushPendingTabs();
	}

	@Override
	public void onDestroy()
	{
		/*
		 * When Activity invoke onDestroy,
		 * clean up resources
		 */

		super.onDestroy();

		try
		{
			// Detaching both listeners stops profileManager from calling loadImages on this
			// destroyed fragment.
			this.profileManager.removePreExecuteListener( this.profilePreExecuteListener );
			this.profileManager.removePostExecuteListener( this.profilePostExecuteListener );

			this.topAdBanner.destroy();
			this.dialogAdBanner.destroy();

			// Releases the badge and card views that CharacterViewManager created under this
			// fragment's tag in onViewCreated.
			CharacterViewManager.getInstance( getContext() ).removeBadgeView( "MainFragment" );
			CharacterViewManager.getInstance( getContext() ).removeCardView( "MainFragment" );
		}
		catch(Exception ignore){

        }
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// From here until the next onResume, queueTab only stores names.
		this.resumed = false;

		try
		{
			this.topAdBanner.pause();

			if( this.exitDialog.isShowing() )
			{
				this.dialogAdBanner.pause();
			}
		}
		catch( Exception ignore ){  }
	}

	@Override
	public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		// Builds the toast text from the GET_ACCOUNTS permission's label; if that permission's
		// info cannot be found, the text stays null.
		PackageManager pm = requireContext().getPackageManager();
		PermissionInfo pi = null;
		String permMsg = null;

		try
		{
			pi = pm.getPermissionInfo( Manifest.permission.GET_ACCOUNTS, PackageManager.GET_META_DATA );
		}
		catch( PackageManager.NameNotFoundException nnfex ){  }

		if( pi != null )
		{
			permMsg = getString( R.string.common_need_permissions ) + ": " + pi.loadLabel( pm );
		}

		// Only request code 1000 is handled, and within it only the GET_ACCOUNTS entry: granted
		// refreshes the account, denied shows the toast.
		if( requestCode == 1000 )
		{
			for( int i = 0; i < permissions.length; i++ )
			{
				if( permissions[i].equals( Manifest.permission.GET_ACCOUNTS ) )
				{
				    // Check for granted permission
					if( grantResults[i] == PackageManager.PERMISSION_GRANTED )
					{
						this.refreshAccount();
					}
					// Permission denied: show a notice
					else
					{
						Toast.makeText( getContext(), permMsg, Toast.LENGTH_SHORT ).show();
					}
				}
			}
		}
	}

	/**
	 * Each step below that handles the request returns false; super.isActive is reached only when
	 * none applies. The checks run in order: open drawer, then the current page's fragment, then
	 * the open doodle FAB group, then the exit dialog. Example on page 1 with its group open and
	 * no subscription: the first call collapses the group, the second shows the exit dialog, and a
	 * call while it is showing goes to super.
	 */
	@Override
	public boolean isActive()
	{
		/*
		 * Check activate state,
		 * Return the activate state
		 */

		DrawerLayout drawerLayout = ( DrawerLayout )findViewByIdSafe( R.id.drawerLayout );

		if( drawerLayout.isDrawerOpen( GravityCompat.START ) )
		{
			drawerLayout.closeDrawer( GravityCompat.START );

			return false;
		}
		else
		{
	        // The visible page's fragment gets the request before this fragment does.
	        if( !( ( UriFragment )( ( TabPagerAdapter )this.viewPager.getAdapter() ).getItem( this.currentTab ) ).isActive() )
				return false;

	        if( this.currentTab == 1 && this.fabMenu.isExpanded( 1 ) )
			{
				this.fabMenu.collapseTab( 1 );

				return false;
			}

			// exitDialog is created only when ads are enabled, so ad-free users without a
			// subscription go straight to super.
			if( this.exitDialog != null && !this.exitDialog.isShowing() && AppPreferences.getSubscriptionSku( getContext() ) == null && AppPreferences.getSubscribePaymentState( getContext() ) != 1 )
			{
				this.exitDialog.show();

				return false;
			}

			return super.isActive();
		}
	}

	@SuppressLint( "RtlHardcoded" )
	@Override
	public void onViewCreated( View v, Bundle savedInstanceState )
	{
		this.pendingTabs = new ArrayList<>();
		this.inputMethodManager = ( InputMethodManager )requireContext().getSystemService( Context.INPUT_METHOD_SERVICE );

		// The FAB items start an editor with a module byte: 1 for doodle (TextActivity or
		// CanvasActivity) and 2 for photo (CanvasActivity). Each then turns off selection mode in
		// the matching document list. The doodle items also collapse their FAB group.
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@SuppressLint( "NonConstantResourceId" )
			@Override
			public void onClick( View view )
			{
				switch( view.getId() )
				{
					case R.id.btnAccountInfo:
					{
						startActivity( new Intent( getActivity(), AccountActivity.class ).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ) );

						break;
					}

					case R.id.btnMember:
					{
						openCard();

						break;
					}

					case R.id.btnBackup:
					{
						startActivity( new Intent( getActivity(), CloudActivity.class ).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ) );

						break;
					}

					case R.id.fabAdd:
					{
						fabMenu.toggleTab( 1 );

						break;
					}

					case R.id.fabDoc:
					{
						Bundle args = new Bundle();

						// Module 1 matches the arguments addTab gives the doodle
						// DocumentListFragment.
						args.putByte( "kr.co.talravo.intent.bundle.module", ( byte )1 );

						startActivity( new Intent( getActivity(), TextActivity.class ).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ).putExtras( args ) );

						try
						{
							( ( DocumentListFragment )( ( TabPagerAdapter )viewPager.getAdapter() ).getItem( 1 ) ).setSelectionMode( false );
						}
						catch( Exception ignore )
						{

						}

						fabMenu.collapseTab( 1 );

						break;
					}

					case R.id.fabDraw:
					{
						Bundle args = new Bundle();

						args.putByte( "kr.co.talravo.intent.bundle.module", ( byte )1 );

						startActivity( new Intent( getActivity(), CanvasActivity.class ).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ).putExtras( args ) );

						try
						{
							( ( DocumentListFragment )( ( TabPagerAdapter )viewPager.getAdapter() ).getItem( 1 ) ).setSelectionMode( false );
						}
						catch( Exception ignore )
						{

						}

						fabMenu.collapseTab( 1 );

						break;
					}

					case R.id.fabPhoto:
					{
						Bundle args = new Bundle();

						// Module 2 matches the photo DocumentListFragment. fabPhoto is that page's
						// only button, so there is no group to collapse.
						args.putByte( "kr.co.talravo.intent.bundle.module", ( byte )2 );

						startActivity( new Intent( getActivity(), CanvasActivity.class ).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ).putExtras( args ) );

						try
						{
							( ( DocumentListFragment )( ( TabPagerAdapter )viewPager.getAdapter() ).getItem( 2 ) ).setSelectionMode( false );
						}
						catch( Exception ignore )
						{

						}

						break;
					}
				}
			}
		};

		// The toolbar badge (membership and account buttons) is inflated into the container and
		// set as the action bar's custom view, aligned to the end.
		View toolbarBadge = View.inflate( getContext(), R.layout.part_main_actionbar, getContainer() );
		ViewGroup layoutBar = v.findViewById( R.id.layoutToolbar );
		Toolbar toolBar = v.findViewById( R.id.toolbar );

		attachToolbar( layoutBar, toolBar );

		try
		{
			getActionBar().setDisplayShowCustomEnabled( true );
			getActionBar().setCustomView( toolbarBadge, new Toolbar.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.END ) );
		}
		catch( Exception ignore ){  }

		DrawerLayout drawer = v.findViewById( R.id.drawerLayout );
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle( getBaseActivity(), drawer, toolBar, R.string.navigation_drawer_open, R.string.navigation_drawer_close );

		// syncState runs after the listener is added so the drawer icon matches the drawer's
		// current open state.
		drawer.addDrawerListener( toggle );
		toggle.syncState();

		this.subIcon = toolbarBadge.findViewById( R.id.imgSub );
		this.vipIcon = toolbarBadge.findViewById( R.id.imgVip );

		toolbarBadge.findViewById( R.id.btnMember ).setOnClickListener( clickListener );

		toolbarBadge.findViewById( R.id.btnAccountInfo ).setOnClickListener( clickListener );

		fileLoader = new FileUtils();
		fileLoader.setFilter( new FileUtils.StreamFilter()
		{
			@Override
			public InputStream decode( InputStream in )
			{
				return CipherUtils.decryptStream( "buddy/memo/drw/x", in );
			}

			@Override
			public InputStream encode( InputStream out )
			{
				return CipherUtils.encryptStream( "buddy/memo/drw/x", out );
			}
		});

		// The renderer receives the screen density and dpi, plus the art registry's entries as
		// resource groups.
		artRenderer = new ArtRenderer( getContext(), getResources().getDisplayMetrics().density, getResources().getDisplayMetrics().densityDpi );
		artRenderer.setResourceGroups( ArtAssetRegistry.getInstance( getContext() ).entries );
		// Internal resources are opened from the app assets and decrypted. Other resources are
		// read through fileLoader from the files directory for the given location. Any failure
		// returns null.
		artRenderer.setResourceOpener(new ArtRenderer.ResourceOpener()
		{
			@Override
			public InputStream open(String location, String path, boolean internal )
			{
				try
				{
					return ( internal ? CipherUtils.decryptStream( "buddy/memo/drw/x", new BufferedInputStream( getAppContext().getAssets().open( path ) ) ) : fileLoader.openPath( StorageUtils.getFilesDir( getContext(), location ).getAbsolutePath() + "/" + path, true ) );
				}
				catch( Exception ignore )
				{

				}

				return null;
			}
		});

		this.appBar = v.findViewById( R.id.appbar );
		this.navView = v.findViewById( R.id.nav_view );
		// The first drawer menu item is the card entry whose icon updateCardIcon swaps.
		this.cardMenuItem = this.navView.getMenu().getItem( 0 );

		TextView accountText = this.navView.getHeaderView( 0 ).findViewById( R.id.txtAccount );

		refreshAccount();

		TabPagerAdapter tabAdapter = new TabPagerAdapter( getChildFragmentManager() );

		viewPager = v.findViewById( R.id.viewPager );

		ColoredTabLayout tabLayout = v.findViewById( R.id.tabs );

		// A limit of 3 keeps all three pages' fragments alive while switching pages.
		viewPager.setOffscreenPageLimit( 3 );

		// fabMenu and tabOrder must exist before the addTab calls below, which write into both.
		fabMenu = new FabMenuManager();
		tabOrder = new ArrayList<>();

		CollapsingToolbarLayout collapseLayout = v.findViewById( R.id.collapse );

		if( Build.VERSION.SDK_INT >= 19 && this.appBar.getPaddingTop() < getStatusBarHeight() )
		{
			this.appBar.setPadding( 0, getStatusBarHeight(), 0, 0 );
		}

		addTab( 0, tabAdapter );

		v.findViewById( R.id.fabAdd ).setOnClickListener( clickListener );
		v.findViewById( R.id.fabDoc ).setOnClickListener( clickListener );
		v.findViewById( R.id.fabDraw ).setOnClickListener( clickListener );
		v.findViewById( R.id.fabPhoto ).setOnClickListener( clickListener );

		// Argument order sets the doodle group: fabAdd is index 0 and acts as the toggle; fabDoc
		// and fabDraw are the items it reveals.
		addTab( 1, tabAdapter, (FloatingActionButton)v.findViewById( R.id.fabAdd ), (FloatingActionButton)v.findViewById( R.id.fabDoc ), (FloatingActionButton)v.findViewById( R.id.fabDraw ) );
		addTab( 2, tabAdapter, (FloatingActionButton)v.findViewById( R.id.fabPhoto ) );

		viewPager.setAdapter( tabAdapter );
		tabLayout.setupWithViewPager( viewPager );
		tabLayout.setDividerColors( Color.TRANSPARENT );
		// Reads the colours addTab stored, so this must follow all three addTab calls.
		tabLayout.setIndicatorColors( this.fabMenu.getTab( 0 ).iconColor, this.fabMenu.getTab( 1 ).iconColor, this.fabMenu.getTab( 2 ).iconColor );

		for( int i = 0; i < tabLayout.getTabCount(); i++ )
		{
			try
			{
				tabLayout.setTabView( i, tabAdapter.getTab( i ).view );
			}
			catch( Exception ignore ){  }
		}

		this.adLayout = ( FrameLayout )findViewByIdSafe( R.id.layoutAdv );

		// The background step prepares bitmapOptions and the info view with the version name. If
		// the package info lookup fails, the queue thread is cancelled.
		TaskQueue.execute( new TaskQueue.QueueTask()
		{
			@SuppressLint( "SetTextI18n" )
			@Override
			protected void onBackground( TaskQueue.QueueThread queueThread )
			{
				try
				{
					bitmapOptions = new BitmapFactory.Options();

					bitmapOptions.inDither = true;
					bitmapOptions.inPurgeable = true;

					infoView = View.inflate( getContext(), R.layout.contents_info, null );

					TextView text = infoView.findViewById(R.id.txtVersion);
					PackageInfo info = requireContext().getPackageManager().getPackageInfo( requireContext().getPackageName(), 0 );

					if( info != null )
						text.setText( "Ver. " + info.versionName );
				}
				catch( PackageManager.NameNotFoundException nnfex )
				{
					queueThread.cancel();
				}
			}

			@Override
			protected void onMainThread()
			{
				// Runs on the main thread after the background step. It assigns infoDialog,
				// cardDialog, exitDialog, the ad banners, the header views and profileManager,
				// which onResume, onDestroy, isActive and loadImages rely on.
				final CharacterViewManager viewManager = CharacterViewManager.getInstance( getContext() );

				AlertDialog.Builder infoBuilder = new AlertDialog.Builder( requireContext() );

				infoBuilder.setView( infoView );
				infoBuilder.setPositiveButton( R.string.common_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialogInterface, int i )
					{

					}
				});

				infoDialog = infoBuilder.create();

				AlertDialog.Builder builder = new AlertDialog.Builder( requireContext() );

				// Uses the card view registered under this fragment's tag; onDestroy removes it
				// under the same tag. Showing the dialog refreshes the view, and tapping the card
				// closes it.
				builder.setView( viewManager.getCardView( "MainFragment" ) );

				cardDialog = builder.create();
				cardDialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow( DialogInterface dialogInterface )
					{
						viewManager.refresh();
					}
				});

				(( View )viewManager.getCardView( "MainFragment" )).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick( View view )
					{
						cardDialog.dismiss();
					}
				});

				// The transparent window background leaves only the card view visible around the
				// dialog.
				cardDialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );

				setupAds();

				viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener()
				{
					@Override
					public void onPageScrolled( int i, float v, int i1 ){ }

					@Override
					public void onPageScrollStateChanged( int i )
					{

					}

					// Each page change stores the last tab in preferences, switches the visible
					// FAB group, records currentTab and reapplies the status bar padding.
					@Override
					public void onPageSelected( int i )
					{
						AppPreferences.setAppLastTab( getContext(), i );

						fabMenu.selectTab( i );

						currentTab = i;

						if( Build.VERSION.SDK_INT >= 19 && appBar.getPaddingTop() < getStatusBarHeight() )
						{
							appBar.setPadding( 0, getStatusBarHeight(), 0, 0 );
						}
					}
				});

				// Brings the FAB groups in line with the starting page before any page change has
				// fired.
				fabMenu.selectTab( currentTab );

				try
				{
					navView.setNavigationItemSelectedListener( new NavigationView.OnNavigationItemSelectedListener()
					{
						@Override
						public boolean onNavigationItemSelected( MenuItem menuItem )
						{
							switch( menuItem.getItemId() )
							{
								case R.id.nav_profile:
								{
									startActivity( new Intent( getActivity(), AccountActivity.class ).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ) );

									break;
								}
								case R.id.nav_backup:
								{
									startActivity( new Intent( getActivity(), CloudActivity.class ).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ) );

									break;
								}

								case R.id.nav_privacy:
								{
									startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse("http://www.petcompanion.example/privacy.html") ) );

									break;
								}

								case R.id.nav_info:
								{
									infoDialog.show();

									break;
								}

								case R.id.nav_card: //MEMO: Card
								{
									openCard();
								}

								case R.id.nav_pet:
								{
									selectTab( 0 );

									break;
								}

								case R.id.nav_doodle:
								{
									selectTab( 1 );

									break;
								}

								case R.id.nav_photo:
								{
									selectTab( 2 );

									break;
								}
							}

							( ( DrawerLayout )findViewByIdSafe( R.id.drawerLayout ) ).closeDrawer(GravityCompat.START);

							return true;
						}
					});
				}
				catch( Exception ignore ){  }

				navView.getHeaderView( 0 ).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick( View view )
					{
						startActivity( new Intent( getActivity(), AccountActivity.class ).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ) );
					}
				});

				try
				{
					wallpaperView = navView.getHeaderView( 0 ).findViewById( R.id.imgWallpaper );
					profileView = navView.getHeaderView( 0 ).findViewById( R.id.imgProfile );
					nameText = navView.getHeaderView( 0 ).findViewById( R.id.txtName );

					nameText.setHint( "[" + getString( R.string.common_name ) + "]" );

					progressBar = navView.getHeaderView( 0 ).findViewById( R.id.prgAccount );
					badgeLayout = navView.getHeaderView( 0 ).findViewById( R.id.panelBadge );

					// The badge view comes from CharacterViewManager under this fragment's tag and
					// is removed in onDestroy.
					badgeLayout.addView( viewManager.getBadgeView( "MainFragment", R.layout.contents_badge_small ) );
				}
				catch( Exception ignore )
				{

				}

				try
				{
					profileManager = (( App )getAppInstance() ).getProfileManager();
					// Shows the header spinner when profileManager starts work and reloads the
					// images when it finishes; loadImages hides the spinner again.
					profilePreExecuteListener = new ProfileManager.PreExecuteListener()
					{
						@Override
						public void onPreExecute()
						{
							progressBar.setVisibility( View.VISIBLE );
						}
					};

					profilePostExecuteListener = new ProfileManager.PostExecuteListener()
					{
						@Override
						public void onPostExecute()
						{
							loadImages();
						}
					};

					profileManager.addPreExecuteListener( profilePreExecuteListener );
					profileManager.addPostExecuteListener( profilePostExecuteListener );

					/********************************************

					 MEMO: 프로필 이미지 사용자 로딩
					 MEMO: 프로필 이미지 사용자 로딩

					 ********************************************/

					loadImages();
				}
				catch( Exception ignore )
				{

				}

				// Applies currentTab to the pager; setCurrentTab may have changed it before the
				// pager was ready.
				selectTab( currentTab );

				( ( MainActivity )getBaseActivity() ).setCoverVisible( false );

				// The tutorial help dialog on the pet page appears once, 500 ms later, and the
				// flag is cleared right away so it never appears again.
				if( AppPreferences.isAppTutorial( getContext() ) )
				{
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								( ( PetListFragment )( ( TabPagerAdapter )viewPager.getAdapter() ).getFragment( "char" ) ).getDialog( "dlHelp" ).show();
							}
							catch( Exception ignore ){}
						}
					}, 500);

					AppPreferences.setAppTutorial( getContext(), false );
				}
			}
		} );

		// Queries purchases right away; the billing listener then updates the card icon and the ad
		// state.
		createBillingHelper().queryPurchases();
	}

	/**
	 * Creates the page fragment for position 0 (pet), 1 (doodle) or 2 (photo) and registers it
	 * with its title, icon, tab view and tag. The tags "char", "draw" and "photo" are the names
	 * flushPendingTabs understands. The page's FAB group is registered with its colour. Only these
	 * three positions create a group, and the addAll below needs one.
	 */
	private void addTab( int tabPos, TabPagerAdapter adapter, FloatingActionButton... buttons )
	{
		switch( tabPos )
		{
			case 0: //MEMO: Pet Tab  [START]
			{
				BaseFragment fragment = new PetListFragment();

				fragment.setOwnerFragment( MainFragment.this );
				adapter.addTab( new TabPagerAdapter.TabInfo( getString( R.string.pet_title ), R.drawable.ic_menu_pet, View.inflate( getContext(), R.layout.item_menu_pet, null ), fragment, "char" ));
				fabMenu.addTab( tabPos, ContextCompat.getColor( requireContext(), R.color.controlNormal ) );
				break;
			}

			case 1: //MEMO: Doodle Tab [START]
			{
				Bundle args = new Bundle();

				args.putByte( "kr.co.talravo.intent.bundle.module", ( byte )1 );

				BaseFragment fragment = DocumentListFragment.newInstance( args );

				fragment.setOwnerFragment( MainFragment.this );
				adapter.addTab( new TabPagerAdapter.TabInfo( getString( R.string.doodle_title ), R.drawable.ic_menu_doodle, View.inflate( getContext(), R.layout.item_menu_doodle, null ), fragment, "draw" ));
				fabMenu.addTab( tabPos, ContextCompat.getColor( requireContext(), R.color.tab_doodle ) );
				// The doodle group's toggle is its first button, and the expanded flag makes
				// selectTab use the collapse path for it.
				fabMenu.getTab( tabPos ).selectedIndex = 0;
				fabMenu.getTab( tabPos ).expanded = true;

				break;
			}

			case 2: //MEMO: Photo Tab [START]
			{
				Bundle args = new Bundle();

				args.putByte( "kr.co.talravo.intent.bundle.module", ( byte )2 );

				BaseFragment fragment = DocumentListFragment.newInstance( args );

				fragment.setOwnerFragment( MainFragment.this );
				adapter.addTab( new TabPagerAdapter.TabInfo( getString( R.string.photo_title ), R.drawable.ic_menu_photo, View.inflate( getContext(), R.layout.item_menu_photo, null ), fragment, "photo" ));
				fabMenu.addTab( tabPos, ContextCompat.getColor( requireContext(), R.color.tab_photo ) );

				break;
			}
		}

		// Appends the buttons in argument order, so the first one passed is at index 0.
		Collections.addAll(fabMenu.getTab(tabPos).buttons, buttons);

		tabOrder.add(tabPos);
	}

	/**
	 * When the app is not ad-free, builds a top banner in the ad layout and an exit dialog
	 * carrying a second banner, registering the view with id 2 of each through addAdView. The exit
	 * dialog's positive button finishes the activity, and any other button cancels the dialog. In
	 * every case, ads are then paused for an active subscription and resumed otherwise.
	 */
	private void setupAds()
	{
		App app = ( App )getAppInstance();

		if( !app.getStateHolder().adFree )
		{
			/********************************************

			 MEMO: 광고 [START]
			 MEMO: 광고 [START]

			 ********************************************/

		    View adRoot = app.createAdBannerDialog( getActivity(), false, false ).build();

			topAdBanner = ( com.google.android.gms.ads.AdView )adRoot.findViewById( 1 );

			addAdView( adRoot.findViewById( 2 ) );

			adLayout.addView( adRoot );
			adLayout.setVisibility( View.VISIBLE );

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
			    public void onClick( DialogInterface dialogInterface, int i )
			    {
			        switch( i )
			        {
			            case DialogInterface.BUTTON_POSITIVE:
			            {
			                finishActivity();

			                break;
			            }

			            default:
			            {
			            	dialogInterface.cancel();

			                break;
			            }
			        }
			    }
			};

			View dialogRoot = app.createAdBannerDialog( getActivity(), true, true ).build();

			dialogAdBanner = ( com.google.android.gms.ads.AdView )dialogRoot.findViewById( 1 );

			addAdView( dialogRoot.findViewById( 2 ) );

			AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );

			builder.setView( dialogRoot );
			builder.setNegativeButton( R.string.common_cancel, listener );
			builder.setPositiveButton( R.string.main_exit, listener );

			exitDialog = builder.create();
			// The dialog banner runs only while the exit dialog is visible: it resumes on show and
			// pauses on dismiss.
			exitDialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow( DialogInterface dialog )
				{
					try
					{
						dialogAdBanner.resume();
					}
					catch( Exception ignore )
					{

					}
				}
			});
			exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss( DialogInterface dialogInterface )
				{
					try
					{
						dialogAdBanner.pause();
					}
					catch( Exception ignore )
					{

					}
				}
			});

			/********************************************

			 MEMO: 광고 종료
			 MEMO: 광고 종료

			 ********************************************/
		}

		if( AppPreferences.getSubscriptionSku( getAppContext() ) != null &&
			AppPreferences.getSubscribePaymentState( getAppContext() ) == 1 )
		{
			pauseAds();
		}
		else
		{
			resumeAds();
		}
	}

	/**
	 * Takes a pager index, not a tab position; the two match only while tabOrder is 0, 1, 2.
	 */
	public Fragment getFragmentAt( int i )
	{
		return( ( TabPagerAdapter )viewPager.getAdapter() ).getItem( i );
	}

	/**
	 * Active subscribers see the card dialog; everyone else is sent to the billing screen.
	 */
	private void openCard()
	{
		if( AppPreferences.getSubscriptionSku( getContext() ) != null &&
			AppPreferences.getSubscribePaymentState( getContext() ) == 1 )
		{
			cardDialog.show();
		}
		else
		{
			startActivity( new Intent( getActivity(), BillingActivity.class ).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ) );
		}
	}

	/**
	 * Picks icons from the stored SKU. Example: SKU "subscribe6m2" with payment state 1 shows the
	 * 6-month badge on subIcon, gives the menu the subscription card icon and hides vipIcon. An
	 * unknown SKU uses the VIP icon for both. Without an active subscription, the add-VIP icon
	 * goes on both, subIcon is hidden and vipIcon is shown.
	 */
	private void updateCardIcon()
	{
		boolean online = ( AppPreferences.getSubscriptionSku( getContext() ) != null && AppPreferences.getSubscribePaymentState( getContext() ) == 1 );
		int cardRes;
		int iconRes;

		if( online )
		{
			switch( AppPreferences.getSubscriptionSku( getContext() ) )
			{
				case "subscribe1m2":
				{
					cardRes = R.drawable.ic_purchase_1m_48dp;
					iconRes = R.drawable.ic_card_sub_white;

					break;
				}

				case "subscribe6m2":
				{
					cardRes = R.drawable.ic_purchase_6m_48dp;
					iconRes = R.drawable.ic_card_sub_white;

					break;
				}

				case "subscribe12m2":
				{
					cardRes = R.drawable.ic_purchase_12m_48dp;
					iconRes = R.drawable.ic_card_sub_white;

					break;
				}

				case "subscribe3m3":
				{
					cardRes = R.drawable.ic_purchase_3m_48dp;
					iconRes = R.drawable.ic_card_sub_white;

					break;
				}

				default:
				{
					iconRes = cardRes = R.drawable.ic_card_vip_white_24dp;

					break;
				}
			}
		}
		else
		{
			iconRes = cardRes = R.drawable.ic_card_vip_add_white_24dp;
		}

		this.subIcon.setVisibility( !online ? View.GONE : View.VISIBLE );
		this.vipIcon.setVisibility( online ? View.GONE : View.VISIBLE );
		this.subIcon.setImageDrawable( getDrawableCompat( cardRes ) );
		this.cardMenuItem.setIcon( getDrawableCompat( iconRes ) );
	}

	/**
	 * Converts a tab position to its pager index through tabOrder and scrolls there. It does
	 * nothing until onViewCreated has created both the pager and tabOrder.
	 */
	private void selectTab( int index )
	{
		if( this.viewPager != null && this.tabOrder != null )
		{
			this.viewPager.setCurrentItem( this.tabOrder.indexOf( index ), true );
		}
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name and returns 0 when it is not
	 * defined, which leaves the padding checks without effect.
	 */
	public int getStatusBarHeight()
	{
		int result = 0;
		int resourceId = getResources().getIdentifier( "status_bar_height", "dimen", "android" );

		if( resourceId > 0 )
		{
			result = getResources().getDimensionPixelSize( resourceId );
		}

		return result;
	}

	public void refreshAccount()
	{
	}

	/**
	 * Processes queued names oldest first, reloading the page each one names. Example: ["photo",
	 * "char"] reloads page 2, then page 0. A name not listed keeps the previous index, which
	 * starts at 0. Each entry is removed even if its reload throws, so the loop always ends.
	 */
	public void flushPendingTabs()
	{
		if( this.resumed )
		{
			int tabIndex = 0;

			while( this.pendingTabs.size() > 0 )
			{
				switch( this.pendingTabs.get( 0 ) )
				{
					case "char":
					{
						tabIndex = 0;

						break;
					}

					case "draw":
					{
						tabIndex = 1;

						break;
					}

					case "photo":
					{
						tabIndex = 2;

						break;
					}
				}

				try
				{
					( ( BaseFragment )( ( TabPagerAdapter )viewPager.getAdapter() ).getItem( tabIndex ) ).reload();
				}
				catch( Exception ignore )
				{

				}

				this.pendingTabs.remove( 0 );
			}
		}
	}

	/**
	 * Queues a name once, then flushes at once if resumed; otherwise the name waits for onResume.
	 */
	public void queueTab( String name )
	{
		if( !this.pendingTabs.contains( name ) )
		{
			this.pendingTabs.add( name );
		}

		flushPendingTabs();
	}

	public FileUtils getFileLoader()
	{
		return fileLoader;
	}

	public InputMethodManager getInputMethodManager()
	{
		return inputMethodManager;
	}

	public ArtRenderer getArtRenderer()
	{
		return artRenderer;
	}

	/**
	 * Loads the profile data first, then restores both images. A saved file is decoded
	 * asynchronously with its own decrypting loader, which uses a different key from the
	 * fragment's fileLoader. A missing file leads to a random bundled asset, which loadProfileAt
	 * or loadWallpaperAt saves for later runs. Call this only after the main-thread step of
	 * onViewCreated, since it uses profileManager, nameText, progressBar and the header image
	 * views.
	 */
	public void loadImages()
	{
        this.profileManager.load();

		FileUtils fileLoader = new FileUtils();

		fileLoader.setFilter( new FileUtils.StreamFilter()
		{
			@Override
			public InputStream decode( InputStream in )
			{
				return CipherUtils.decryptStream( "datafactory/data", in );
			}

			@Override
			public InputStream encode( InputStream out )
			{
				return CipherUtils.encryptStream( "datafactory/data", out );
			}
		});

        /********************************************

         MEMO: 프로필 이미지 사용자 로딩
         MEMO: 프로필 이미지 사용자 로딩

         ********************************************/

		File file = StorageUtils.getFile( getContext(), "profile", "img_profile.img" );

		if( !file.exists() || file.isDirectory() )
		{
			ProfileGridAdapter adapter = new ProfileGridAdapter( R.layout.item_box_grid_profile );
			ArrayList<String> paths = new ArrayList<>();

			try
			{
				// Lists the bundled profile images and adds each under its full asset path.
				Collections.addAll( paths, requireContext().getAssets().list( "profile/image/common_00" ) );

				for( String name: paths )
				{
					adapter.addItem( "profile/image/common_00/" + name );
				}
			}
			catch( Exception ignore ){  }

			adapter.loadProfileAt( new Random().nextInt( adapter.getItemCount() ) );
		}
		else
		{
			BitmapDecodeTask task = new BitmapDecodeTask( bitmapOptions );

			task.setListener(new CallbackAsyncTask.TaskListener<InputStream, ArrayList<Bitmap>>()
			{
				@Override
				public void onStart( AsyncTask task )
				{

				}

				@Override
				public ArrayList<Bitmap> runInBackground( AsyncTask task1, ArrayList<Bitmap> result, InputStream... inputStreams )
				{
					return result;
				}

				@Override
                public void onCancelled( AsyncTask task ) { }

                @Override
                public void onCancelledWithResult( AsyncTask task, ArrayList<Bitmap> result ) { }

				@Override
				public void onResult( AsyncTask task1, ArrayList<Bitmap> result )
				{
					Bitmap back = null;

					// Keeps the last bitmap in the result list; a single stream normally yields
					// one.
					for( Bitmap bitmap: result )
					{
						back = bitmap;
					}

					if( back != null )
					{
						profileBitmap = back;
						profileView.setImageBitmap( profileBitmap );

						// Draws the profile image above its sibling views in the drawer header.
						profileView.bringToFront();
					}
				}
			});

			task.execute( fileLoader.openFile( file, true ) );
		}

		file = StorageUtils.getFile( getContext(), "profile", "img_wallpaper.img" );

		if( !file.exists() || file.isDirectory() )
		{
			WallpaperAdapter adapter = new WallpaperAdapter( R.layout.item_box_grid_profile );
			ArrayList<String> ids = new ArrayList<>();
			ArtAssetRegistry info = ArtAssetRegistry.getInstance( getContext() );

			try
			{
				// Wallpaper choices are the registry IDs listed under "common_00"; each maps to
				// the value of its entry's first item under art/wallpaper/.
				ids.addAll( info.wallpaperIds.get( "common_00" ) );

				for( String id: ids )
				{
					adapter.addItem( "art/wallpaper/" + info.entries.get( id ).items.get( 0 ).value );
				}
			}
			catch( Exception ignore ){  }

			adapter.loadWallpaperAt( new Random().nextInt( adapter.getItemCount() ) );
		}
		else
		{
			BitmapDecodeTask task = new BitmapDecodeTask( bitmapOptions );

			task.setListener(new CallbackAsyncTask.TaskListener<InputStream, ArrayList<Bitmap>>()
			{
				@Override
				public void onStart( AsyncTask task )
				{

				}

				@Override
				public ArrayList<Bitmap> runInBackground( AsyncTask task1, ArrayList<Bitmap> result, InputStream... inputStreams )
				{
					return result;
				}

				@Override
				public void onCancelled( AsyncTask task ) { }

				@Override
				public void onCancelledWithResult( AsyncTask task, ArrayList<Bitmap> result ) { }

				@Override
				public void onResult( AsyncTask task1, ArrayList<Bitmap> result )
				{
					Bitmap back = null;

					for( Bitmap bitmap: result )
					{
						back = bitmap;
					}

					if( back != null )
					{
						wallpaperBitmap = back;
						wallpaperView.setImageBitmap( wallpaperBitmap );;
					}
				}
			});

			task.execute( fileLoader.openFile( file, true ) );
		}

		/********************************************

		 MEMO: 프로필 이름 사용자 로딩
		 MEMO: 프로필 이름 사용자 로딩

		 ********************************************/

		this.nameText.setText( this.profileManager.getValue( "name" ) );

		// The spinner shown by the pre-execute listener is hidden here, after the decode tasks
		// have only been started.
		this.progressBar.setVisibility( View.GONE );
	}

	/**
	 * Stores the pager position and applies it now if the pager exists; otherwise the main-thread
	 * step of onViewCreated applies it later.
	 */
	public void setCurrentTab( int index )
	{
		this.currentTab = index;

		selectTab( this.currentTab );
	}
}
