/*
 * Lets the user write or edit one plain-text memo, held as an ArtDocument with a single text
 * element on a colored background layer, and saves it as a .drw file. onViewCreated builds the
 * renderer and a file store with CipherUtils stream wrappers, then either creates an empty
 * document or parses the file passed in the arguments, taking its first sequence as the text
 * element. bindViews, setupListeners and setupBackgroundPicker must run in that order, because
 * each uses views or state set by the one before. Text edits, undo, redo and color changes set the
 * modified flag. save either runs SaveDocumentTask, which writes the document and finishes the
 * activity, or finishes at once when nothing changed.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.data.AppPreferences;
import app.store.ui.BillingManager;
import d.a.a.d.a.ads.AdHelper;
import app.base.AdFragment;
import app.dialog.DialogManager;
import d.a.a.d.a.storage.StorageUtils;
import crypto.CipherUtils;
import io.FileUtils;
import protocol.HeaderBuilder;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.common.activity.DoodleViewActivity;
import kr.co.talravo.common.activity.MainActivity;
import kr.co.talravo.engine.art.ArtAssetRegistry;
import kr.co.talravo.engine.art.ArtCodec;
import kr.co.talravo.engine.art.ArtDocument;
import kr.co.talravo.engine.art.ArtRenderer;
import kr.co.talravo.engine.art.ArtTagNames;

/**
 * The fields below are shared by the setup methods, the click handlers and SaveDocumentTask, which
 * receives their current references when save creates it.
 */
public class TextDocumentFragment extends AdFragment {
	private FileUtils fileStore;
	private ArtDocument document;
	private ArtRenderer drawingEngine;
	private ProgressDialog saveDialog;
	/**
	 * Null for a new memo. It is set only when a file came in the arguments, and then decides the
	 * shown date, the initial focus and whether a color change counts as an edit.
	 */
	private File documentFile;
	/**
	 * Display density, set in onViewCreated. The save task divides the editor's pixel size by it
	 * to store the page size.
	 */
	private float density;
	private byte moduleType = (byte) 1;
	
	private View.OnClickListener buttonListener;
	private DialogManager dialogManager;
	
	private View contentsLayout = null;
	private EditText editText = null;
	private TextView lengthText = null;
	private TextView dateText = null;
	private View resetButton = null;
	
	/**
	 * Set by text changes, undo, redo and, for an existing file, a color change. When it is false,
	 * save finishes without writing.
	 */
	private boolean modified;
	/**
	 * The document's text sequence: the first sequence of a loaded file, or the one placeText adds
	 * on the first save. Null means none exists yet.
	 */
	private ArtDocument.Sequence textElement = null;


	public TextDocumentFragment() {
		modified = false;
		dialogManager = new DialogManager();
		density = (float) 1.0;
		moduleType = (byte) 1;
		contentsLayout = null;
		editText = null;
		lengthText = null;
		dateText = null;
		resetButton = null;
		textElement = null;
	}
	
	/**
	 * Saves in three phases. onPreExecute, on the UI thread, copies the editor size and text into
	 * the document. doInBackground encodes and writes it. onPostExecute closes the screens, or
	 * restores editing on failure.
	 */
	private class SaveDocumentTask extends AsyncTask<String, Integer, Boolean> {
		private Context context;
		private AppCompatActivity activity = null;
		private ProgressDialog progressDialog = null;
		private ArtDocument document = null;

		private ArtRenderer drawingEngine = null;
		private FileUtils fileStore = null;

		private EditText editText = null;
		private float density = (float) 1.0;

		public SaveDocumentTask(Context context, byte moduleType, AppCompatActivity activity, ProgressDialog progressDialog, ArtRenderer drawingEngine, FileUtils fileStore, EditText editText, ArtDocument document, float density) {
			super();
			this.context = context;
			this.activity = activity;
			this.progressDialog = progressDialog;
			this.document = document;

			this.drawingEngine = drawingEngine;
			this.fileStore = fileStore;
			this.editText = editText;
			this.density = density;
			
			// Dismissing the progress dialog requests cancellation of this task.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try
			{
				if (progressDialog != null) {
					progressDialog.show();
				}
				if (document != null) {
					// Stores the page size in density-independent units: an editor 1080 px wide at
					// density 3.0 gives a width of 360.
					document.width = (int)(editText.getWidth() / density);
					document.height = (int)(editText.getHeight() / density);
				}
				// Disabled so the text cannot change while it is saved. The failure branch of
				// onPostExecute and onCancelled enable it again.
				editText.setEnabled(false);
				
				// Runs on the UI thread before the background step, because placeText reads the
				// editor text and updates the renderer that encodes the document.
				placeText(editText.getText().toString());
			} catch (Exception e) {
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String outputStr = "", headerStr, outPath, fileName;
			try
			{
				if (document != null) {
					if (!isCancelled()) {
						fileName = document.title;
						// A new document has no title. One is built from the millisecond clock
						// followed by the nanosecond timer digits, and it becomes the file name.
						if ((fileName == null) || (fileName.isEmpty())) {
							fileName = Long.toString(System.currentTimeMillis()) + Long.toString(System.nanoTime());
							document.title = fileName;
						}
					}
					document.type = 0;
					
					if (!isCancelled()) {
						drawingEngine.trimHidden(document);
						outputStr = ArtCodec.encode(ArtTagNames.getInstance(), document);
						headerStr = HeaderBuilder.buildHeader(outputStr, "document");
						// The file goes into the "document" files folder as title plus ".drw". Its
						// content is the encoded document wrapped by HeaderBuilder with the
						// "document" label.
						outPath = StorageUtils.getFilesDir(context, "document").getAbsolutePath() + "/" + document.title + ".drw";
						fileStore.writeString(headerStr, outPath, true);
						drawingEngine.clearPage(document);
					}
				}
			} catch (Exception e) {
				return false;
			}
			// A failure returns false. onPostExecute then restores editing and keeps the screen
			// open instead of finishing it.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try
			{
				// Any exception in the background step lands here: the dialog closes and editing
				// resumes, and the activity stays open.
				if (!result) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					editText.setEnabled(true);
					return;
				}
				// On success, finishes the drawing viewer if one is open and passes "draw" to the
				// main activity. A failure in that call is ignored so the rest still runs. The
				// task then finishes this activity and shows a done toast.
				if (DoodleViewActivity.getInstance() != null) {
					DoodleViewActivity.getInstance().finish();
				}
				try {
					MainActivity.getInstance().sendToFragment("draw");
				} catch (Exception e) {
				}
				activity.finish();
				Toast.makeText(activity, R.string.common_done, Toast.LENGTH_SHORT).show();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			// Cancellation gets the same UI restore as failure, without finishing anything.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			editText.setEnabled(true);
		}
	};

	private void setupListeners(View rootView) {
		// Every text change updates the counter and marks the document modified. The watcher is
		// added after bindViews filled in any loaded text, so loading does not count as an edit.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateLengthLabel(s.length());
				setModified(true);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Undo and redo act on the renderer's page and set the flag directly. Reset and
				// background only open their dialogs.
				switch (view.getId()) {
					case R.id.btnBackground:
						dialogManager.getEntry("dgBackground").show();
						break;
					case R.id.btnRedo:
						drawingEngine.redoPage(document);
						modified = true;
						break;
					case R.id.btnSave:
						save();
						break;
					case R.id.btnReset:
						dialogManager.getEntry("dgClear").show();
						break;
					case R.id.btnUndo:
						drawingEngine.undoPage(document);
						modified = true;
						break;
				}
			}
		};
		
		resetButton.setOnClickListener(buttonListener);
		rootView.findViewById(R.id.btnBackground).setOnClickListener(buttonListener);
		rootView.findViewById(R.id.btnSave).setOnClickListener(buttonListener);
		rootView.findViewById(R.id.btnUndo).setOnClickListener(buttonListener);
		rootView.findViewById(R.id.btnRedo).setOnClickListener(buttonListener);
		// The counter shows the loaded length, and modified starts false, so a memo opened and
		// closed unchanged is not rewritten.
		updateLengthLabel(editText.length());
		setModified(false);
		// Only a new memo takes focus at once.
		if (documentFile == null) {
			editText.requestFocus();
			editText.requestFocusFromTouch();
		}
	}
	
	private void setupBackgroundPicker(View rootView) {
		// One listener serves both dialogs; they are told apart by their tags "dgClear" and
		// "dgBackground".
		dialogManager.setListener(new DialogManager.DialogListener() {
			@Override
			public boolean onKey(String tag, DialogManager.DialogEntry entry, DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					entry.dismiss();
				}
				return super.onKey(tag, entry, dialog, keyCode, event);
			}
			
			@Override
			public void onShow(String tag, DialogManager.DialogEntry entry, DialogInterface dialog) {
				super.onShow(tag, entry, dialog);
				try
				{
					// Each dialog's ad is looked up under the tag it was stored with through
					// putAd. It resumes while shown and pauses on dismiss, and a missing entry is
					// ignored through the caught exception.
					AdHelper.AdContainer container = TextDocumentFragment.this.getAd(tag);
					container.adView.resume();
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onDismiss(String tag, DialogManager.DialogEntry entry, DialogInterface dialog) {
				super.onDismiss(tag, entry, dialog);
				try
				{
					AdHelper.AdContainer container = TextDocumentFragment.this.getAd(tag);
					container.adView.pause();
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onClick(String tag, DialogManager.DialogEntry entry, DialogInterface dialog, int which) {
				super.onClick(tag, entry, dialog, which);
				if (tag.equals("dgClear")) {
					// Only the positive button of the clear dialog empties the editor and the
					// page.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						editText.setText(null);
						drawingEngine.clearPage(document);
						// the cleared page no longer holds the old text element: the next save adds one
						textElement = null;
					}
				}
			}
		});

		DialogManager.DialogOptions options;
		RecyclerView colorListView;
		GridLayoutManager gridLayoutManager;
		LinearLayout adContainer = null, dlgLayout;
		ColorPalette colorPalette;
		View dialogView;
		ImageView imgBgColor;
		AdHelper.AdDialogBuilder adBuilder;
		com.google.android.gms.ads.AdView adView, appAdView = null;
		MarginDecoration margins;
		
		AdHelper.getAdRequest();
		// Ad-free users get no container, so the clear dialog's custom view is null and it shows
		// only its message and buttons.
		if (!((App) getAppInstance()).getStateHolder().adFree) {
			try
			{
				adBuilder = ((App) getAppInstance()).createAdBannerDialog(getActivity(), true, false);
				adBuilder.setMessageRes(R.string.common_delete_answer);
				adContainer = adBuilder.build();
				// The view with id 1 is taken as the AdView, and the view with id 2 is registered
				// through addAdView.
				appAdView = (com.google.android.gms.ads.AdView) adContainer.findViewById(1);
				addAdView(adContainer.findViewById(2));
			} catch (Exception e) {
			}
		}

		dialogView = View.inflate(getContext(), R.layout.part_doc_edit_background, null);
		options = new DialogManager.DialogOptions(getContext());
		options.setTag("dgClear");
		options.setCustomView(adContainer);
		options.setMessageRes(R.string.common_delete_answer);
		options.setPositiveRes(R.string.common_ok);
		options.setNegativeRes(R.string.common_cancel);
		// Stores the dialog entry together with its AdView under the tag, for onShow and onDismiss
		// to find.
		putAd(options.tag, new AdHelper.AdContainer(dialogManager.createEntry(options), appAdView));

		imgBgColor = (ImageView) rootView.findViewById(R.id.imgBackgroundColor);
		
		// The background color is the first layer's color. A new document gets that layer from
		// addUniqueLayer.
		ArtDocument.Layer layer = document.getLayer(document.getLayerCodes().get(0));
		colorListView = (RecyclerView) dialogView.findViewById(R.id.listColor);
		gridLayoutManager = new GridLayoutManager(getContext(), 5);
		colorListView.setHasFixedSize(true);
		colorListView.setLayoutManager(gridLayoutManager);
		margins = new MarginDecoration(
			(int)getResources().getDimension(R.dimen.item_margin_tiny),
			(int)getResources().getDimension(R.dimen.item_margin_tiny),
			(int)getResources().getDimension(R.dimen.item_margin_tiny),
			(int)getResources().getDimension(R.dimen.item_margin_tiny));
		colorListView.addItemDecoration(margins);

		colorPalette = new ColorPalette(0, R.layout.item_box_grid_text);
		imgBgColor.setImageDrawable(new ColorDrawable(Color.parseColor(layer.color)));
		contentsLayout.setBackgroundColor(Color.parseColor(layer.color));
		// select clamps its index. A layer color missing from the palette, or written in
		// lowercase, gives indexOfColor -1, so index 0, white, is marked. The listener is attached
		// after this call, so the initial selection neither dismisses the dialog nor marks the
		// document modified.
		colorPalette.select(colorPalette.indexOfColor(layer.color));
		colorPalette.setOnColorSelectedListener(new ColorPalette.OnColorSelectedListener() {
			@Override
			public void onColorSelected(ColorPalette palette, int newIndex) {
				String hex = palette.getColorHex(newIndex);
				Drawable colorDrawable = palette.getDrawable(newIndex);
				imgBgColor.setImageDrawable(colorDrawable);
				contentsLayout.setBackgroundColor(Color.parseColor(hex));
				// Compares parsed values, so "#fff59d" and "#FFF59D" count as the same color. Only
				// a real change updates the layer, and only an existing file is then marked
				// modified.
				if (Color.parseColor(layer.color) != Color.parseColor(hex)) {
					layer.color = hex;
					if (documentFile != null) {
						setModified(true);
					}
				}
				dialogManager.getEntry("dgBackground").dismiss();
			}
		});
		colorListView.setAdapter(colorPalette);

		// With ads, the palette view is added below the banner inside dlgLayout. Ad-free leaves
		// dlgLayout null, so only the palette view is set on the dialog.
		if (!((App) getAppInstance()).getStateHolder().adFree) {
			dlgLayout = null;
			adView = null;
			try
			{
				dlgLayout = ((App) getAppInstance()).createAdBannerDialog(getActivity(), true, false).build();
				adView = (com.google.android.gms.ads.AdView) dlgLayout.findViewById(1);
				addAdView(dlgLayout.findViewById(2));
				dlgLayout.addView(dialogView);
			} catch (Exception e) {
			}
		} else {
			adView = null;
			dlgLayout = null;
		}
		
		options = new DialogManager.DialogOptions(getContext());
		options.setTag("dgBackground");
		options.setCustomView(dlgLayout);
		options.setView(dialogView);
		putAd(options.tag, new AdHelper.AdContainer(dialogManager.createEntry(options), adView));
	}

	/**
	 * Adapter for 20 fixed colors, shown five per row. The colors, drawables and selected index
	 * are static, and current points at the most recently built palette. View holders read them
	 * without an adapter reference, and building a new palette replaces the state of any earlier
	 * one.
	 */
	public static class ColorPalette extends RecyclerView.Adapter<ColorPalette.ColorViewHolder> {
		// Palette state is shared with the view holders through static fields
		private static ArrayList<String> colors;
		private static ArrayList<Drawable> drawables;
		private static int selectedIndex;
		private OnColorSelectedListener listener = null;
		private int layoutId = -1;

		private static ColorPalette current;

		public ColorPalette(int selectIndex, int layoutResId) {
			super();
			selectedIndex = selectIndex;
			current = this;
			layoutId = layoutResId;
			
			colors = new ArrayList<String>();
			drawables = new ArrayList<Drawable>();
			
			addColor("#FFFFFF");
			addColor("#FFF59D");
			addColor("#FFE082");
			addColor("#FFCC80");
			addColor("#FFAB91");
			addColor("#BDBDBD");
			addColor("#E6EE9C");
			addColor("#C5E1A5");
			addColor("#A5D6A7");
			addColor("#80CBC4");
			addColor("#B0BEC5");
			addColor("#80DEEA");
			addColor("#81D4FA");
			addColor("#90CAF9");
			addColor("#9FA8DA");
			addColor("#BCAAA4");
			addColor("#EF9A9A");
			addColor("#F48FB1");
			addColor("#CE93D8");
			addColor("#B39DDB");
		}

		/**
		 * Keeps colors and drawables index-aligned, so one position selects both the hex string
		 * and its swatch.
		 */
		private void addColor(String newColor) {
			colors.add(newColor);
			drawables.add(new ColorDrawable(Color.parseColor(newColor)));
		}

		public Drawable getDrawable(int index) {
			return drawables.get(index);
		}

		public String getColorHex(int index) {
			return colors.get(index);
		}

		@Override
		public void onBindViewHolder(ColorViewHolder holder, int index) {
			holder.bindColor();
		}

		@Override
		public int getItemViewType(int index) {
			return 0;
		}

		@Override
		public ColorViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
			return new ColorViewHolder(LayoutInflater.from(parentView.getContext()).inflate(layoutId, parentView, false));
		}

		/**
		 * Clamps the index into range: with 20 colors, -1 becomes 0 and 25 becomes 19. It redraws
		 * the old and new items so the selected state moves, then notifies the listener even when
		 * the index is unchanged.
		 */
		public int select(int newIndex) {
			if (newIndex < 0) {
				newIndex = 0;
			} else if (newIndex >= getItemCount()) {
				newIndex = getItemCount() - 1;
			}
			int oldIndex = selectedIndex;
			selectedIndex = newIndex;
			notifyItemChanged(oldIndex);
			notifyItemChanged(selectedIndex);
			if (listener != null) {
				listener.onColorSelected(this, newIndex);
			}
			return selectedIndex;
		}

		public void setOnColorSelectedListener(OnColorSelectedListener colorListener) {
			listener = colorListener;
		}
		
		@Override
		public int getItemCount() {
			return colors.size();
		}
		
		public int indexOfColor(String hex) {
			return colors.indexOf(hex);
		}

		public static class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
			private ImageView imageView = null;

			ColorViewHolder(View itemView) {
				super(itemView);
				imageView = (ImageView) itemView.findViewById(R.id.imageView);
			}
			
			/**
			 * Uses the holder's adapter position for the swatch and the selected state. A click
			 * routes back through current.select.
			 */
			public void bindColor() {
				imageView.setImageDrawable(drawables.get(getAdapterPosition()));
				itemView.setSelected(selectedIndex == getAdapterPosition());
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				current.select(getAdapterPosition());
			}

			@Override
			public boolean onLongClick(View view) {
				onClick(view);
				return true;
			}
		}
		
		public interface OnColorSelectedListener {
			void onColorSelected(ColorPalette palette, int selIndex);
		}
	}

	/**
	 * Gives every grid item the same fixed offsets on each side, overwriting whatever the super
	 * call set.
	 */
	private class MarginDecoration extends RecyclerView.ItemDecoration {
		private int top = 0;
		private int left = 0;
		private int right = 0;
		private int bottom = 0;

		public MarginDecoration(int left, int top, int right, int bottom) {
			super();
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		@Override
		public void getItemOffsets(Rect rect, View view, RecyclerView rView, RecyclerView.State astate) {
			super.getItemOffsets(rect, view, rView, astate);
			rect.left = left;
			rect.top = top;
			rect.right = right;
			rect.bottom = bottom;
		}
	}

	/**
	 * The arguments may carry the file to open and a module byte, both read by key later in the
	 * lifecycle.
	 */
	public static TextDocumentFragment newInstance(Bundle args) {
		TextDocumentFragment fragment = new TextDocumentFragment();
		fragment.setArguments(args);

		return fragment;
	}

	private void bindViews(View rootView) {
		contentsLayout = rootView.findViewById(R.id.layoutContents);
		editText = (EditText) rootView.findViewById(R.id.edtTxt);

		// Loaded text is copied only when the element's type matches the "text" tag index;
		// otherwise the editor starts empty.
		if (textElement != null) {
			if (textElement.type == ArtTagNames.getInstance().getTagIndex("text")) {
				editText.setText(textElement.text);
			}
		}

		// The 1000-character limit matches the maximum shown by updateLengthLabel.
		InputFilter[] inputFilters = {new InputFilter.LengthFilter(1000)};
		editText.setFilters(inputFilters);

		lengthText = (TextView) rootView.findViewById(R.id.txtLength);

		dateText = (TextView) rootView.findViewById(R.id.txtDate);
		String dateString = null;
		// Shows the file's last-modified time in the locale's default date-time format. A new memo
		// shows no date.
		if (documentFile != null) {
			dateString = SimpleDateFormat.getDateTimeInstance().format(new Date(documentFile.lastModified())).trim();
		}
		dateText.setText(dateString);
		resetButton = (View)rootView.findViewById(R.id.btnReset);
	}

	/**
	 * Moves an existing element back to the origin (0, 0) and replaces its text, or adds a new
	 * element there. Both paths use size 18 and black. The element is then selected and its bounds
	 * refreshed.
	 */
	private void placeText(String text) {
		if (textElement != null) {
			textElement.pathPoints.get(0).x = 0.0f;
			textElement.pathPoints.get(0).y = 0.0f;
			drawingEngine.updateText(document, textElement, text, 18, "#000000", false, false);
		} else {
			textElement = drawingEngine.addText(
				document,
				text,
				12,
				(float)0.0,
				(float)0.0,
				18,
				"#000000",
				false,
				false);
		}
		selectTextElement();
		if (textElement != null) {
			drawingEngine.refreshBounds(textElement);
		}
	}

	/**
	 * Each call with modified set starts a new SaveDocumentTask, which moves its own dismiss
	 * listener onto the shared save dialog.
	 */
	private void save() {
		if (modified) {
			new SaveDocumentTask(getContext(), moduleType, getBaseActivity(), saveDialog, drawingEngine, fileStore, editText, document, density).execute();
		} else {
			getBaseActivity().finish();
		}
	}

	private void selectTextElement() {
		if (textElement != null) {
			drawingEngine.selectElement(document, textElement);
		}
	}

	/**
	 * Formats both numbers with the locale's grouping: a length of 57 shows "57 / 1,000" in an
	 * English locale.
	 */
	private void updateLengthLabel(int length) {
		lengthText.setText(NumberFormat.getInstance().format(length) + " / " + NumberFormat.getInstance().format(1000));
	}

	private void setModified(boolean isModified) {
		modified = isModified;
	}

	@Override
	public void onViewCreated(View view,  Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
		getBaseActivity().setSupportActionBar(toolbar);
		try
		{
			getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
		getBaseActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getBaseActivity().getSupportActionBar().setCustomView(View.inflate(getContext(), R.layout.part_doc_panel_start, null), layoutParams);
		density = getResources().getDisplayMetrics().density;

		// Not cancelable, so the back key cannot dismiss the dialog and thereby cancel a running
		// save.
		saveDialog = new ProgressDialog(getContext());
		saveDialog.setMessage(getString(R.string.common_saving));
		saveDialog.setCancelable(false);
		InputMethodManager imm = (InputMethodManager) getSystemServiceByName(Context.INPUT_METHOD_SERVICE);
		fileStore = new FileUtils();
		drawingEngine = new ArtRenderer(getContext(), getResources().getDisplayMetrics().density, getResources().getDisplayMetrics().densityDpi);
		// The file store is given CipherUtils wrappers for decoding and encoding its streams, both
		// using the same fixed string.
		fileStore.setFilter(new FileUtils.StreamFilter() {
			@Override
			public InputStream decode(InputStream in) {
				return CipherUtils.decryptStream("buddy/memo/drw/x", in);
			}

			@Override
			public InputStream encode(InputStream in) {
				return CipherUtils.encryptStream("buddy/memo/drw/x", in);
			}
		});
		drawingEngine.setResourceGroups(ArtAssetRegistry.getInstance(getContext()).entries);
		final Context resContext = getContext();
		// The renderer opens assets through the same decryption wrapper. Other resources come from
		// the named files folder through the file store. Any failure returns null.
		drawingEngine.setResourceOpener(new ArtRenderer.ResourceOpener() {
			@Override
			public InputStream open(String folder, String filename, boolean isAsset) {
				InputStream returnStream=null;
				try {
					if(isAsset){
						returnStream=CipherUtils.decryptStream("buddy/memo/drw/x", new BufferedInputStream(getAppContext().getAssets().open(filename)));
					} else {
						returnStream = fileStore.openPath(StorageUtils.getFilesDir(resContext, folder).getAbsolutePath() + "/" + filename, true);
					}
				} catch (Exception e) {
				}
				return returnStream;
			}
		});
		
		File originalFile = null;
		if (getArguments() != null) {
			if (getArguments().containsKey("kr.co.talravo.intent.bundle.file")) {
				originalFile = (File)getArguments().getSerializable("kr.co.talravo.intent.bundle.file");
			}
		}
		// Without a file argument, a blank document with one layer is created. Otherwise the file
		// is read through the store and parsed.
		if (originalFile == null) {
			document = new ArtDocument();
			document.addUniqueLayer();
		} else {
			documentFile = originalFile;
			String fileName = originalFile.getName();
			document = ArtCodec.parse(ArtTagNames.getInstance(), fileStore.readFileAsString(originalFile, true));
			// Drops the last four characters when the name contains ".drw": "memo.drw" becomes
			// "memo", so a save writes back to the same file.
			document.title = fileName.contains(".drw") ? fileName.substring(0, fileName.length() - 4) : fileName;

			// A negative focus index is moved to the last point and the sequence index reset to 0.
			// With 5 points, focusIndex becomes 4.
			if(document.focusIndex < 0){
				document.focusIndex = document.points.size() - 1;
				document.lastSequenceIndex = 0;
			}
			
			if (document.sequences.size() > 0) {
				textElement = document.sequences.get(0);
			}
			drawingEngine.rebuildPath(document);
		}
		// Both paths force type 0, the same value the save task writes.
		document.type = 0;

		bindViews(view);
		setupListeners(view);
		setupBackgroundPicker(view);
		// Once purchases are queried, ads pause when a subscription SKU is stored and the payment
		// state equals 1, and resume otherwise.
		BillingManager.getInstance(getAppContext(), "TextFragment", new BillingManager.PurchaseListener() {
			@Override
			public void onBeforeQuery() {
			}

			@Override
			public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchaseList) {
				if (AppPreferences.getSubscriptionSku(getAppContext()) != null && AppPreferences.getSubscribePaymentState(getAppContext()) == 1) {
					pauseAds();
				} else {
					resumeAds();
				}
			}
		}).queryPurchases();
	}

	@Override
	public boolean isActive() {
		save();
		return super.isActive();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the module byte, defaulting to 1, then nests the editor layout inside the toolbar
		// frame's content container.
		if (getArguments() != null) {
			if (getArguments().containsKey("kr.co.talravo.intent.bundle.module")) {
				moduleType = getArguments().getByte("kr.co.talravo.intent.bundle.module", (byte) 1);
			}
		}

		View returnView = inflater.inflate(R.layout.frame_toolbar, container, false);
		((ViewGroup) returnView.findViewById(R.id.container_contents)).addView(inflater.inflate(R.layout.contents_editor_document, container, false));

		return returnView;
	}

	@Override
	public void onDestroy() {
		// Clears the renderer's page for this document before the fragment is destroyed.
		drawingEngine.clearPage(document);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
