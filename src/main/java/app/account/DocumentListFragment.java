/*
 * Shows a grid of saved document or photo files from app storage and lets the user open,
 * multi-select and delete them. onCreateView picks the module from the arguments, onViewCreated
 * builds the grid and calls reload, and loadFiles lists the files in a background task into a
 * fresh ItemAdapter, then on the main thread attaches it, wires the buttons and builds the delete
 * dialog. Each bound holder queues a keyed TaskQueue task that parses its file away from the
 * views, then fills in the text or thumbnail only if the holder still shows that position.
 * Selection state lives in the adapter, while the fragment's setSelectionMode and selectItem keep
 * the panels and counter in step, and loading with pendingLoads keeps list loads from overlapping.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import d.a.a.d.a.ads.AdHelper;
import app.ui.animation.AnimationHelper;
import app.async.CallbackAsyncTask;
import app.async.TaskQueue;
import d.a.a.d.a.grid.GridLayoutHelper;
import d.a.a.d.a.storage.StorageUtils;
import io.FileUtils;
import protocol.HeaderBuilder;
import d.a.a.d.b.sort.NewestFirstComparator;
import app.data.AppPreferences;
import app.store.ui.BillingManager;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.common.activity.DoodleViewActivity;
import kr.co.talravo.common.activity.PhotoViewActivity;
import kr.co.talravo.engine.art.ArtCodec;
import kr.co.talravo.engine.art.ArtDocument;
import kr.co.talravo.engine.art.ArtRenderer;
import kr.co.talravo.engine.art.ArtTagNames;

/**
 * List screen for one storage module; the module name, the viewer to open and the layout all come
 * from the arguments read in onCreateView.
 */
public class DocumentListFragment extends BaseFragment
{
	/**
	 * Only fixes the CallbackAsyncTask type parameters used here; all of its work comes from the
	 * TaskListener set in loadFiles.
	 */
	private static class ListLoadTask extends CallbackAsyncTask<View, Void, Void, Integer, Void>
	{
	}
	/**
	 * Holds the listed entries, the selected positions and a map from position to the last holder
	 * bound there, which toggleSelection and setSelectionMode use to update checkboxes without
	 * rebinding.
	 */
	private class ItemAdapter extends RecyclerView.Adapter<DocumentListFragment.ItemAdapter.ItemViewHolder>
	{
		/**
		 * Result handed from a holder's background load to its view step; type 0 shows text on a
		 * background color, any other type shows the thumbnail, and the black-on-white defaults
		 * stay when the document gives no colors.
		 */
		public class ItemInfo
		{
			public int type = 0;
			public int textSize;
			public String text = "";
			public String date = "";
			public String textColor = "#000000";
			public String backgroundColor = "#ffffff";
			public Drawable thumbnail = null;
		}

		/*
		 *  File Entry
		 */
		public class FileEntry
		{
			/**
			 * -1 means no type was given, so the loader keeps the type stored in the document
			 * instead.
			 */
			public byte type = -1;
			public File file = null;
			public String name = null;
			
			/**
			 * The photo listing uses this constructor with type 1, which forces the thumbnail
			 * path.
			 */
			public FileEntry(byte type, File f, String name)
			{
				this.type = type;
				this.file = f;
				this.name = name;
			}

			/**
			 * Leaves type at -1 so the parsed document decides its own type; the document listing
			 * uses this constructor.
			 */
			public FileEntry(File f, String name)
			{
				this.file = f;
				this.name = name;
			}
		}
		/*
		 *  Item View Holder
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener
		{
			/**
			 * Clicks and long clicks are attached to container, while contentsView receives the
			 * text items' background color.
			 */
			private View container = null;
			private View contentsView = null;
			private ImageView imageView = null;
			private TextView textView = null;
			private TextView dateView = null;
			private CheckBox checkBox = null;
			
			ItemViewHolder(View itemView)
			{
				super(itemView);
				
				container = itemView.findViewById(R.id.container);
				contentsView = itemView.findViewById(R.id.contentsView);
				imageView = (ImageView) itemView.findViewById(R.id.imageView);
				textView = (TextView) itemView.findViewById(R.id.textView);
				dateView = (TextView) itemView.findViewById(R.id.txtDate);
				checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
			}
			
			/*
			 *  Opens the item, or toggles its selection in selection mode.
			 */
			@Override
			public void onClick(View v)
			{
				// In selection mode a tap toggles the item rather than opening it.
				if(!ItemAdapter.this.isSelectionMode())
				{
					Intent intent = null;
					
					// viewAction is set in onCreateView from the module argument; a value other
					// than "photo" or "draw" makes the tap do nothing.
					switch(viewAction)
					{
						case "photo":
							intent = new Intent(DocumentListFragment.this.getActivity(), PhotoViewActivity.class);
							break;
						case "draw":
							intent = new Intent(DocumentListFragment.this.getActivity(), DoodleViewActivity.class);
							break;
						default:
							return;
					}
					
					// With CLEAR_TOP and SINGLE_TOP, a viewer already in the task is brought
					// forward with activities above it cleared and receives the new intent instead
					// of being stacked again.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The position is read at tap time, so the file handed to the viewer belongs
					// to the row as it is now.
					intent.putExtra("kr.co.talravo.intent.bundle.file", ItemAdapter.this.getFile(this.getAdapterPosition()));
					
					DocumentListFragment.this.startActivity(intent);
				}
				else
				{
					DocumentListFragment.this.selectItem(this.getAdapterPosition());
				}
			}
			
			/*
			 *  Toggles the item selection.
			 */
			@Override
			public boolean onLongClick(View v)
			{
				// Goes through selectItem, which turns selection mode on first if needed;
				// returning true consumes the press so no click follows.
				DocumentListFragment.this.selectItem(this.getAdapterPosition());
				
				return(true);
			}
			
			/*
			 *  Bind view holder.
			 */
			public void reset()
			{
				/*
				 * Reset
				 */
				this.imageView.setVisibility(View.GONE);
				// Everything is cleared first because the holder may be recycled, and the async
				// load only refills the views that match the loaded item's type.
				this.textView.setVisibility(View.GONE);
				this.contentsView.setBackgroundColor(Color.TRANSPARENT);
				
				this.textView.setText(null);
				this.dateView.setText(null);
				this.imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
				// Checkbox state comes from selectedPositions, so a recycled holder shows the
				// selection of its new position, not the old one.
				this.checkBox.setChecked(ItemAdapter.this.selectedPositions.contains(this.getAdapterPosition()));
				this.checkBox.setVisibility(ItemAdapter.this.selectionMode ? View.VISIBLE : View.GONE);
				this.container.setOnClickListener(this);
				this.container.setOnLongClickListener(this);
				
				this.container.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				
				// Captured at bind time; onMainThread compares it with the holder's current position
				// so a recycled holder never shows another item's contents.
				final int position = this.getAdapterPosition();
				
				// onBackground reads, parses, corrects and renders the file into info;
				// onMainThread is the only step that touches the holder's views.
				TaskQueue.QueueTask task = new TaskQueue.QueueTask()
				{
					ItemInfo info = new ItemInfo();
					
					/*
					 *  Load task.
					 * @param thread A thread instance.
					 */
					@Override
					protected void onBackground(TaskQueue.QueueThread thread)
					{
						FileEntry item = null;
						ArtDocument doc = null;
						
						try
						{
							/*
							 * Open file.
							 */
							item = (FileEntry) ItemAdapter.this.items.get(position);
							
							/*
							 * Parsing.
							 */
							doc = ArtCodec.parse(ArtTagNames.getInstance(), DocumentListFragment.this.getHostActivity().getFileLoader().readFileAsString(item.file, true));
						}
						catch(Exception ignore)
						{
							ignore.printStackTrace();
						}
						
						try
						{
							if((doc != null) && (item != null))
							{
								/*
								 *  Check title.
								 */
								if((doc.title == null) || doc.title.isEmpty())
									doc.title = item.name;
								
								/*
								 *  Check index.
								 */
								if(doc.focusIndex < 0)
								{
									doc.focusIndex = doc.points.size() - 1;
									doc.lastSequenceIndex = 0;
								}
								
								/*
								 * Rebuild paths.
								 */
								ArtRenderer engine = DocumentListFragment.this.getHostActivity().getArtRenderer();
								
								// Paths are rebuilt before any sequence points are read or the
								// page is drawn.
								engine.rebuildPath(doc);
								
								/*
								 * Resource interfaces.
								 */
								FileUtils ds = DocumentListFragment.this.getHostActivity().getFileLoader();
								ArtTagNames dom = ArtTagNames.getInstance();
								
								// The entry's type wins when set (photos pass 1); otherwise the
								// stored type is used, with negative values turned into 0.
								if(item.type >= 0) doc.type = item.type;
								else if(doc.type < 0) doc.type = 0;
								
								info.type = doc.type;
								
								switch(doc.type)
								{
									/*
									 *  Document type.
									 */
									case 0:
									{
										/*
										 *  Checking.
										 */
										ArtDocument.Sequence seq = doc.sequences.get(0);
										// The first sequence is the one shown; updated records
										// whether its size or position had to be corrected so the
										// file is rewritten only when something changed.
										boolean updated = false;
										
										if(seq.type == dom.getTagIndex("text"))
										{
											/*
											 * Check sequence size.
											 */
											if(seq.size <= 1)
											{
												// A size of 1 or less is replaced with 18, and
												// negative x or y coordinates below are clamped to
												// 0.
												seq.size = 18;
												
												updated = true;
											}
											
											/*
											 * Check sequence position.
											 */
											if(seq.pathPoints.get(0).x < 0)
											{
												seq.pathPoints.get(0).x = 0;
												
												updated = true;
											}
											
											if(seq.pathPoints.get(0).y < 0)
											{
												seq.pathPoints.get(0).y = 0;
												
												updated = true;
											}
											
											if(updated)
											{
												// The corrected document is re-encoded with a
												// "document" header and written to the document
												// directory as name + ".drw", so the correction
												// persists and is not redone next time.
												ds.writeString(
													HeaderBuilder.buildHeader(ArtCodec.encode(dom, doc), "document"),
													StorageUtils.getFilesDir(DocumentListFragment.this.getContext(), "document").getAbsolutePath()
													+ "/" + item.name + ".drw",
													true);
											}
										}
										
										// Date comes from the file's last-modified time in the
										// default locale's date format.
										if(item.file != null)
											info.date = SimpleDateFormat.getDateInstance().format(new Date(item.file.lastModified())).trim();

										// Color, size and text are copied from the first sequence
										// whether or not it is a text sequence.
										info.textColor = seq.color;
										info.textSize = seq.size;
										info.text = seq.text;

										/*
										 *  Set background color.
										 */
										if(	(doc.getLayerCodes().size() > 0) &&
											(doc.getLayer(doc.getLayerCodes().get(0)).color != null))
										{
											info.backgroundColor = doc.getLayer(doc.getLayerCodes().get(0)).color;
										}
									}
									break;

									/*
									 *  Other types: draw a thumbnail.
									 */
									default:
									{
										// Page size is scaled by screen density; a 300 by 200 page
										// at density 2.0 gives a 600 by 400 bitmap, and the
										// division by 3 below yields a 200 by 133 thumbnail.
										float u = DocumentListFragment.this.getResources().getDisplayMetrics().density;
										final int width = (int) (doc.width * u);
										final int height = (int) (doc.height * u);

										// RGB_565 stores no alpha, so the page renders onto an
										// opaque bitmap at half the memory of ARGB_8888.
										Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

										{
											Canvas canvas = new Canvas(bitmap);

											/*
											 * Drawing.
											 */
											engine.drawPage(canvas, doc, DocumentListFragment.this.moduleName);
										}

										try
										{
											// If scaling throws, thumbnail stays null and the
											// image view is left hidden.
											info.thumbnail = new BitmapDrawable(DocumentListFragment.this.getResources(), Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / 3), (int) (bitmap.getHeight() / 3), true));
										}
										catch(Exception ignore)
										{
											ignore.printStackTrace();
										}

										/*
										 *  Clear.
										 */
										engine.clearPage(doc);
										
										if(!bitmap.isRecycled())
											bitmap.recycle();
									}
									break;
								}
							}
						}
						catch(Exception ignore)
						{
							ignore.printStackTrace();
						}
					}
					
					/*
					 *  Set an item contents.
					 */
					@Override
					protected void onMainThread()
					{
						// Skips the update when the holder has been rebound to another position
						// since this task was queued.
						if((info != null) && (ItemViewHolder.this.getAdapterPosition() == position))
						{
							try
							{
								// parseColor throws on an unparseable color string; the catch
								// below then leaves the holder in its reset state or partly
								// filled.
								if(info.type == 0)
								{
									if(info.text != null)
									{
										ItemViewHolder.this.contentsView.
											setBackgroundColor(Color.parseColor(info.backgroundColor));
										ItemViewHolder.this.textView.setVisibility(ImageView.VISIBLE);
										ItemViewHolder.this.textView.setTextColor(Color.parseColor(info.textColor));
										ItemViewHolder.this.textView.setText(info.text);
									}
								}
								else
								{
									if(info.thumbnail != null)
									{
										ItemViewHolder.this.imageView.setVisibility(ImageView.VISIBLE);

										// Fades from transparent to the thumbnail over 200 ms
										// instead of popping it in.
										TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
											new ColorDrawable(Color.TRANSPARENT), info.thumbnail });

										ItemViewHolder.this.imageView.setImageDrawable(drawable);
										drawable.startTransition(200);
									}
								}

								// Only type 0 sets a date; other types keep the empty default, so
								// their date view stays blank.
								if(info.date != null)
									ItemViewHolder.this.dateView.setText(info.date);
							}
							catch(Exception ignore)
							{
								ignore.printStackTrace();
							}
						}
					}
				};
				
				// The key joins a fixed prefix with sessionId, which onCreateView regenerates each
				// time the view is created.
				TaskQueue.executeKeyed("docList" + DocumentListFragment.this.sessionId, task);
			}
		}
		
		/*
		 *  Private fields.
		 */
		private int layoutRes = -1;
		
		/**
		 * Ordered as listed from disk, newest first; positions in holders and selectedPositions
		 * index into this list.
		 */
		private ArrayList<FileEntry> items = null;
		/**
		 * An entry is replaced when another holder binds the same position and entries are never
		 * removed.
		 */
		private HashMap<Integer, ItemAdapter.ItemViewHolder> holders = null;
		/**
		 * Holds boxed positions; toggleSelection checks contains first, so a position appears at
		 * most once.
		 */
		private ArrayList<Integer> selectedPositions = null;
		
		/**
		 * Read by reset on each bind to show or hide the checkbox.
		 */
		private boolean selectionMode = false;
		
		/*
		 *  Constructor
		 */
		public ItemAdapter(int layoutRes)
		{
			this.layoutRes = layoutRes;
			this.items = new ArrayList<>();
			this.holders = new HashMap<>();
			this.selectedPositions = new ArrayList<>();
		}
		
		/*
		 *  Add File Entry.
		 */
		public void addFile(byte type, File file, String name)
		{
			// Appends, so the adapter order follows the order the listing walks the files.
			this.items.add(new FileEntry(type, file, name));
		}
		
		/*
		 *  Add File Entry.
		 */
		public void addDocument(File file, String name)
		{
			this.items.add(new FileEntry(file, name));
		}
		
		/*
		 *  Delete selected item.
		 */
		public void deleteSelected(String directory)
		{
			// Entries are collected before any removal so the stored positions still point at the
			// right items; removal then goes by object.
			ArrayList<FileEntry> selected = new ArrayList<FileEntry>();
			
			for(int position : this.selectedPositions)
				selected.add(this.items.get(position));
			
			this.selectedPositions.clear();
			
			for(FileEntry item : selected)
			{
				/*
				 * A item file AND directory need to be deleted.
				 */
				if(item.file.exists())
					item.file.delete();
				
				// The caller passes the base path; for the fragment it is the module directory
				// plus "/res", so item "cat" maps to ".../res/cat".
				File dir = new File(directory + "/" + item.name);
				
				if(dir.exists())
				{
					if(dir.isDirectory())
					{
						// Only the direct children are deleted before the directory itself.
						for(File f : dir.listFiles())
							f.delete();
					}
					
					dir.delete();
				}
				
				// FileEntry does not override equals, so this removes exactly the collected
				// instance.
				this.items.remove(item);
			}
		}
		/*
		 *  Returns an item.
		 * @param position Item position.
		 */
		public File getFile(int position)
		{
			// Throws if position is outside the current list.
			return(this.items.get(position).file);
		}
		/*
		 *  Return select count.
		 */
		public int getSelectedCount()
		{
			return(this.selectedPositions.size());
		}
		/*
		 *  Returns is selection mode.
		 */
		public boolean isSelectionMode()
		{
			return(this.selectionMode);
		}
		/*
		 *  Returns the item count.
		 */
		@Override
		public int getItemCount()
		{
			return(this.items.size());
		}
		/*
		 *  Returns the view type; all items share one.
		 */
		@Override
		public int getItemViewType(int position)
		{
			// Every row uses the same layout, given by layoutRes.
			return(0);
		}
		
		/*
		 *  Binds a holder and remembers it by position.
		 */
		@Override
		public void onBindViewHolder(DocumentListFragment.ItemAdapter.ItemViewHolder holder, int position)
		{
			holder.reset();
			// Remembers the holder so selection changes can reach its checkbox later.
			this.holders.put(position, holder);
		}
		/*
		 *  Creates a holder from the item layout.
		 */
		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false);
			
			return(new ItemViewHolder(view));
		}
		/*
		 *  Toggle selection mode.
		 * @param position Item position.
		 */
		public void toggleSelection(int position)
		{
			// The Integer cast makes remove match the value; remove(int) would drop the element at
			// that index instead.
			if(this.selectedPositions.contains(position))
				this.selectedPositions.remove((Integer) position);
			else
				this.selectedPositions.add(position);
			
			// Updates the checkbox directly, relying on a holder having been bound at this
			// position.
			this.holders.get(position).checkBox.setChecked(this.selectedPositions.contains(position));
		}
		/*
		 *  Set selection mode.
		 * @param mode Selection mode.
		 */
		public void setSelectionMode(boolean mode)
		{
			this.selectionMode = mode;
			
			int visibility = this.selectionMode ? View.VISIBLE : View.GONE;
			
			// Each remembered holder's checkbox is shown or hidden and unchecked, then the whole
			// selection is cleared; rows bound later pick the mode up in reset.
			for(int position : this.holders.keySet())
			{
				this.holders.get(position).checkBox.setVisibility(visibility);
				this.holders.get(position).checkBox.setChecked(false);
			}
			
			this.selectedPositions.clear();
		}
	}
	
	/**
	 * Replaced in onCreateView; used to key the thumbnail tasks.
	 */
	private String sessionId = "-1";
	/**
	 * Chooses the storage directory to list and is passed to drawPage; "document" stays when no
	 * module argument is given.
	 */
	private String moduleName = "document";
	/**
	 * Chooses which viewer activity a tap opens.
	 */
	private String viewAction = "draw";
	
	private RecyclerView recyclerView = null;
	private ItemAdapter adapter = null;
	private GridLayoutHelper gridHelper = null;
	private ProgressBar progressBar = null;
	/**
	 * True while a load task runs; loadFiles does nothing while it is set.
	 */
	private boolean loading = false;
	private int pendingLoads = 0;
	private AlertDialog deleteDialog = null;
	/**
	 * Comes from the delete dialog's ad box; it stays null when no ad box was built, so every call
	 * on it is wrapped in a try block.
	 */
	private com.google.android.gms.ads.AdView adView = null;
	
	private View selectButton = null;
	private View menuPanel = null;
	private View selectPanel = null;
	
	private TextView selectedText = null;
	private ImageButton closeButton = null;
	private View deleteButton = null;
	
	public static DocumentListFragment newInstance(Bundle args)
	{
		DocumentListFragment fragment = new DocumentListFragment();
		
		fragment.setArguments(args);
		
		return(fragment);
	}
	
	/*
	 *  Load files.
	 */
	private void loadFiles()
	{
		// Only one load task runs at a time; further requests are recorded in pendingLoads and
		// served by the reload in onResult.
		if(!this.loading)
		{
			this.loading = true;
			
			ListLoadTask task = new ListLoadTask();
			
			task.setListener(new CallbackAsyncTask.TaskListener<View, Void>()
			{
				/*
				 * Before loading.
				 */
				@Override
				public void onStart(AsyncTask task)
				{
					try
					{
						DocumentListFragment.this.progressBar.setVisibility(View.VISIBLE);
						// Each load starts with a new adapter, so entries, holders and selection
						// from the previous list are dropped.
						DocumentListFragment.this.adapter = DocumentListFragment.this.
							new ItemAdapter(R.layout.item_list_doodle);
						// Requests made before this task started are served by this pass.
						DocumentListFragment.this.pendingLoads = 0;
						
						// Runs on the new adapter, resetting the panels and the counter to zero.
						DocumentListFragment.this.setSelectionMode(false);
					}
					catch(Exception ignore)
					{
						ignore.printStackTrace();
					}
				}
				
				@Override
				public void onCancelled(AsyncTask task)
				{
					
				}
				
				@Override
				public void onCancelledWithResult(AsyncTask task, Void contents)
				{
					
				}
				
				/*
				 * Loads the file list.
				 */
				@Override
				public Void runInBackground(AsyncTask task, Void contents, View... extras)
				{
					// Lists the files once; reloads requested meanwhile are served by onResult
					// with a fresh adapter.
					{
						Context p = DocumentListFragment.this.getContext();
						
						switch(DocumentListFragment.this.moduleName)
						{
							// Both module names list the document directory, after first moving
							// files from the doodle directory into it.
							case "document":
							case "doodle":
							
								try
								{
									/*
									 * Load files from local storage.
									 */
									FileUtils ds = DocumentListFragment.this.getHostActivity().getFileLoader();
									ArtRenderer engine = DocumentListFragment.this.getHostActivity().getArtRenderer();

									File docPathFile = StorageUtils.getFilesDir(p, "document");
									File dirDoodle = StorageUtils.getFilesDir(p, "doodle");
									
									/*
									 *  Move old type doodle to new directory.
									 */
									File[] oldFiles = dirDoodle.listFiles();
									
									if((oldFiles != null) && (oldFiles.length > 0))
									{
										final String documentDirectory = docPathFile.getAbsolutePath();
										
										for(File f : oldFiles)
										{
											ArtTagNames dom = ArtTagNames.getInstance();
											String path = f.getAbsolutePath();
											String name = f.getName();
											
											// Each old file is parsed, given rebuilt paths and
											// type 2, rewritten in place with a "doodle" header,
											// then moved into the document directory under a
											// unique name.
											ArtDocument doc = ArtCodec.parse(dom, ds.readFileAsString(f, true));
											
											engine.rebuildPath(doc);
											
											doc.type = 2;
											
											/*
											 * Serialize and add header.
											 */
											ds.writeString(HeaderBuilder.buildHeader(ArtCodec.encode(dom, doc), "doodle"), path, true);

											/*
											 * Move to the document directory.
											 */
											FileUtils.moveToUnique(path, documentDirectory + "/" + name, true);
										}
									}
									
									/*
									 * List files.
									 */
									File[] list = docPathFile.listFiles();
									
									if(list != null)
									{
										// Sorted with NewestFirstComparator so the newest file
										// lands at position 0.
										Arrays.sort(list, new NewestFirstComparator());
										
										for(File f: list)
										{
											// Subdirectories are skipped; the display name is the
											// part before the first dot, so "cat.v2.drw" shows as
											// "cat".
											if(f.isDirectory()) continue;
											
											/*
											 * Add item.
											 */
											DocumentListFragment.this.adapter.addDocument(f.getAbsoluteFile(), f.getName().split("\\.")[0]);
										}
									}
								}
								catch(Exception ignore)
								{
									ignore.printStackTrace();
								}

								break;

							default:

								/*
								 *  Photo.
								 */
								try
								{
									// Any other module lists its own directory, and entries get
									// type 1 so each holder draws a thumbnail.
									File dirPhoto = StorageUtils.getFilesDir(p, DocumentListFragment.this.moduleName);

									/*
									 * List files.
									 */
									File[] list = dirPhoto.listFiles();

									if(list != null)
									{
										Arrays.sort(list, new NewestFirstComparator());
										
										for(File f: list)
										{
											if(f.isDirectory()) continue;

											/*
											 * Add item.
											 */
											DocumentListFragment.this.adapter.addFile((byte) 1, f.getAbsoluteFile(), f.getName().split("\\.")[0]);
										}
									}
								}
								catch(Exception ignore)
								{
									ignore.printStackTrace();
								}

								break;
						}
					}
					
					return(null);
				}
				
				/*
				 * After loading.
				 */
				@Override
				public void onResult(AsyncTask task, Void contents)
				{
					try
					{
						// The adapter filled in the background is attached only now.
						DocumentListFragment.this.gridHelper.setAdapter(DocumentListFragment.this.adapter);
						DocumentListFragment.this.adapter.notifyDataSetChanged();
						
						/*
						 * Set button listeners.
						 */
						View.OnClickListener buttonClicked = new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								switch(v.getId())
								{
									/*
									 * Delete panel buttons.
									 */
									case R.id.btnSelectClose:
									{
										DocumentListFragment.this.setSelectionMode(false);
									}
									break;

									case R.id.btnDelete:
									{
										// deleteDialog is built later in this same onResult,
										// before any click can reach this listener.
										DocumentListFragment.this.deleteDialog.show();
									}
									break;
									
									case R.id.btnSelect:
									{
										// The select button toggles selection mode rather than
										// only turning it on.
										DocumentListFragment.this.setSelectionMode(!DocumentListFragment.this.adapter.isSelectionMode());
									}
									break;

									case R.id.btnListStyle:
									{
										// Uses the item_grid_3 dimension with the screen width to
										// size the grid.
										GridLayoutHelper.GridParams params = new GridLayoutHelper.GridParams(
											(int) DocumentListFragment.this.getResources().getDimension(R.dimen.item_grid_3),
											((App)DocumentListFragment.this.getAppInstance()).getScreenWidth());

										// Cycle the layout type: 0 -> 1 -> 2 -> 0.
										switch(DocumentListFragment.this.gridHelper.getLayoutType())
										{
											case 0:
											{
												params.layoutType = 1;
											}
											break;

											case 1:
											{
												params.layoutType = 2;
											}
											break;

											default:
											{
												params.layoutType = 0;
											}
										}

										DocumentListFragment.this.gridHelper.configureLayoutManager(DocumentListFragment.this.getContext(), params);
									}
									break;
								}
							}
						};
						
						DocumentListFragment.this.closeButton.setOnClickListener(buttonClicked);
						DocumentListFragment.this.deleteButton.setOnClickListener(buttonClicked);
						DocumentListFragment.this.selectButton.setOnClickListener(buttonClicked);

						// Disabled in onViewCreated and enabled only once a load has finished.
						DocumentListFragment.this.selectButton.setEnabled(true);
						
						// Kept in its own try block so a failure here does not skip the dialog
						// setup that follows.
						try
						{
							DocumentListFragment.this.findViewByIdSafe(R.id.btnListStyle).setOnClickListener(buttonClicked);
						}
						catch(Exception ignore)
						{
							ignore.printStackTrace();
						}
						
						DialogInterface.OnKeyListener keyEvent = new DialogInterface.OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								// Back dismisses on key up; returning false still lets normal key
								// handling run.
								if((keyCode == KeyEvent.KEYCODE_BACK) &&
									(event.getAction() == KeyEvent.ACTION_UP))
								{
									dialog.dismiss();
								}

								return(false);
							}
						};
						
						/*
						 * Make a delete dialog.
						 */
						DialogInterface.OnClickListener dialogClicked = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Only the positive button deletes; the negative button just
								// closes the dialog.
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										DocumentListFragment.this.deleteSelected();
										
										break;
								}
							}
						};

						AlertDialog deleteDialog = null;
						View adBox = null;
						App application = (App) getAppInstance();

						// The ad banner dialog is built only when the app state is not ad free;
						// the ad view and the view passed to addAdView are looked up in the built
						// box by fixed ids.
						if(!application.getStateHolder().adFree)
						{
							try
							{
								AdHelper.AdDialogBuilder builder = application.createAdBannerDialog(getActivity(), true, false);

								builder.setMessageRes(R.string.common_delete_answer);

								adBox = builder.build();
								DocumentListFragment.this.adView = (com.google.android.gms.ads.AdView) adBox.findViewById(1);

								DocumentListFragment.this.addAdView(adBox.findViewById(2));
							}
							catch(Exception ignore)
							{
								ignore.printStackTrace();
							}
						}

						// adBox is null when ads are off or building failed, and a plain message
						// dialog is made instead.
						if(adBox != null)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(DocumentListFragment.this.requireContext());
							
							builder.setOnKeyListener(keyEvent);
							builder.setView(adBox);
							builder.setPositiveButton(R.string.common_yes, dialogClicked);
							builder.setNegativeButton(R.string.common_no, dialogClicked);
							
							deleteDialog = builder.create();
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(DocumentListFragment.this.requireContext());
							
							builder.setOnKeyListener(keyEvent);
							builder.setMessage(R.string.common_delete_answer);
							builder.setPositiveButton(R.string.common_yes, dialogClicked);
							builder.setNegativeButton(R.string.common_no, dialogClicked);
							
							deleteDialog = builder.create();
						}
						
						/*
						 * Set dialog.
						 */
						DocumentListFragment.this.deleteDialog = deleteDialog;
						// The ad resumes while the dialog is shown and pauses on dismiss.
						DocumentListFragment.this.deleteDialog.setOnShowListener(new DialogInterface.OnShowListener()
						{
							@Override
							public void onShow(DialogInterface dialog)
							{
								try
								{
									DocumentListFragment.this.adView.resume();
								}
								catch(Exception ignore)
								{
									ignore.printStackTrace();
								}
							}
						});

						DocumentListFragment.this.deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								try
								{
									DocumentListFragment.this.adView.pause();
								}
								catch(Exception ignore)
								{
									ignore.printStackTrace();
								}
							}
						});

						/*
						 *  Force update recycler view.
						 */
						DocumentListFragment.this.recyclerView.invalidate();

						// Hidden only when the setup above finished; an exception earlier leaves
						// the bar visible.
						DocumentListFragment.this.progressBar.setVisibility(View.GONE);
					}
					catch(Exception ignore)
					{
						ignore.printStackTrace();
					}

					// Cleared before the pending check so the loadFiles call below is not ignored.
					DocumentListFragment.this.loading = false;
					
					/*
					 * Reload from pending.
					 */
					if(DocumentListFragment.this.pendingLoads > 0)
						DocumentListFragment.this.loadFiles();

					/*
					 * Create subscribe.
					 */
					BillingManager mgr = BillingManager.getInstance(
						DocumentListFragment.this.requireContext(), "DocumentListFragment",
						new BillingManager.PurchaseListener()
						{
							@Override
							public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result,
								List<Purchase> purchases)
							{
								if(AppPreferences.getSubscriptionSku(requireContext()) != null)
									pauseAds();
								else
									resumeAds();
							}
							
							@Override
							public void onBeforeQuery()
							{
								
							}
						});

					/*
					 * Request records.
					 */
					mgr.queryPurchases();
				}
			});
			
			// Starts the task; the listener's callbacks drive everything above.
			task.execute();
		}
	}
	
	/*
	 *  Select and deselect item.
	 */
	@SuppressLint("SetTextI18n")
	private void selectItem(int position)
	{
		try
		{
			// The first selection turns selection mode on, which clears the selection, so the
			// toggle below then adds this position.
			if(!this.adapter.isSelectionMode())
				this.setSelectionMode(true);
			
			this.adapter.toggleSelection(position);
			
			// The count uses the locale's number format, so 1200 shows as "1,200" in an English
			// locale.
			this.selectedText.setText(getString(R.string.common_select) + ": " +
			NumberFormat.getInstance().format(this.adapter.getSelectedCount()));
			
			AnimationHelper animator = AnimationHelper.getInstance();
			boolean selected = (this.adapter.getSelectedCount() > 0);
			
			// The delete button is shown only while at least one item is selected, and the menu
			// panel is animated the opposite way.
			animator.animateView(this.deleteButton, (byte) 0, selected);
			animator.animateView(this.menuPanel, (byte) 2, !selected);
		}
		catch(Exception ignore)
		{
			ignore.printStackTrace();
		}
	}
	
	/*
	 *  Notifies the ad view while the delete dialog is showing.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		try
		{
			// The ad is resumed only if the delete dialog was left open while the fragment was
			// paused.
			if(this.deleteDialog.isShowing())
				this.adView.resume();
		}
		catch(Exception ignore)
		{
			ignore.printStackTrace();
		}
	}
	
	@SuppressLint("SetTextI18n")
	@Override
	public void onViewCreated(View v, Bundle b)
	{
		/*
		 * Left button panel.
		 */
		this.selectButton = v.findViewById(R.id.btnSelect);
		// Stays disabled until the first load finishes in onResult.
		this.selectButton.setEnabled(false);

		this.menuPanel = v.findViewById(R.id.panelMenu);
		this.selectPanel = v.findViewById(R.id.panelSelect);
		
		this.selectedText = (TextView) v.findViewById(R.id.txtSelected);
		this.selectedText.setText(getString(R.string.common_select) + ": " + NumberFormat.getInstance().format(0));
		this.closeButton = (ImageButton) v.findViewById(R.id.btnSelectClose);
		this.deleteButton = v.findViewById(R.id.btnDelete);
		
		// Hidden until an item is selected.
		this.deleteButton.setVisibility(View.GONE);
		
		/*
		 * Other objects.
		 */
		this.progressBar = (ProgressBar) v.findViewById(R.id.pgrList);
		/*
		 * Setting recycler view.
		 */
		this.recyclerView = (RecyclerView) v.findViewById(R.id.view);
		// The grid's size does not depend on its contents.
		this.recyclerView.setHasFixedSize(true);

		/*
		 * Set grid layout.
		 */
		int fm = (int) getResources().getDimension(R.dimen.item_grid_margin_half);
		
		GridLayoutHelper.GridParams params = new GridLayoutHelper.GridParams(
			(int) getResources().getDimension(R.dimen.item_grid),
			((App) getAppInstance()).getScreenWidth());

		// The list starts in layout type 1; the list style button then cycles through the types.
		params.layoutType = 1;
		
		this.gridHelper = new GridLayoutHelper(getContext(), this.recyclerView, new Rect(0, 0, 0, 0), new Rect(0, fm, 0, (int) getResources().getDimension(R.dimen.fab_frame)), params);

		// Counts and starts the first load.
		this.reload();
	}
	
	/*
	 *  Leaves selection mode first, if active.
	 */
	@Override
	public boolean isActive()
	{
		// While selection mode is on, leaves it and returns false instead of the base result.
		if((this.adapter != null) && this.adapter.isSelectionMode())
		{
			this.setSelectionMode(false);

			return(false);
		}

		return(super.isActive());
	}

	/*
	 *  Queues a reload of the list.
	 */
	@Override
	public void reload()
	{
		// Counts the request before starting; if a load is already running, loadFiles() returns at
		// once and the running task's onResult picks the count up.
		this.pendingLoads++;
		// Starts a load now or, if one is running, leaves the request counted in pendingLoads.
		this.loadFiles();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Milliseconds and nanoseconds are joined into a new id each time the view is created.
		this.sessionId = Long.toString(System.currentTimeMillis()) + Long.toString(System.nanoTime());

		/*
		 * Analyze intent extra.
		 */
		int resource = R.layout.fragment_list_doodle;

		// Module 2 selects photos with the photo layout and module 1 selects documents; any other
		// value keeps the defaults.
		if((this.getArguments() != null) && this.getArguments().containsKey("kr.co.talravo.intent.bundle.module"))
		{
			switch(this.getArguments().getByte("kr.co.talravo.intent.bundle.module", (byte) 1))
			{
				case 2:
				{
					this.moduleName = "photo";
					this.viewAction = "photo";
					resource = R.layout.fragment_list_photo;
				}
				break;
				case 1:
				{
					this.moduleName = "document";
					this.viewAction = "draw";
				}
				break;
			}
		}

		return(inflater.inflate(resource, container, false));
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			// adView is null when no ad box was built; the exception is caught.
			this.adView.destroy();
		}
		catch(Exception ignore)
		{
			ignore.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		
		// Span count is recomputed from the new screen width after rotation or resizing.
		this.gridHelper.setSpanCount(((App) getAppInstance()).getScreenWidth());
	}
	
	/*
	 *  Delete selected items.
	 */
	public void deleteSelected()
	{
		try
		{
			if(this.adapter != null)
				this.adapter.deleteSelected(StorageUtils.getFilesDir(this.getContext(), this.moduleName).getAbsolutePath() + "/res");
			
			// Leaving selection mode resets the panels, and reload rebuilds the list from disk.
			this.setSelectionMode(false);
			this.reload();
		}
		catch(Exception ignore)
		{
			ignore.printStackTrace();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		try
		{
			this.adView.pause();
		}
		catch(Exception ignore)
		{
			ignore.printStackTrace();
		}
	}

	/*
	 *  Set selection mode.
	 */
	@SuppressLint("SetTextI18n")
	public void setSelectionMode(boolean selectionMode)
	{
		try
		{
			// The adapter clears the selection here, so the count shown below is 0.
			this.adapter.setSelectionMode(selectionMode);
			
			this.selectedText.setText(getString(R.string.common_select) + ": " + NumberFormat.getInstance().format(this.adapter.getSelectedCount()));

			AnimationHelper animator = AnimationHelper.getInstance();
			boolean mode = this.adapter.isSelectionMode();
			
			animator.animateView(this.selectPanel, (byte) 0, mode);
			animator.animateView(this.menuPanel, (byte) 2, !mode);
			
			// With the selection just cleared this is false, so the delete button is animated with
			// false and the menu panel with true.
			mode = (this.adapter.getSelectedCount() > 0);
			
			animator.animateView(this.deleteButton, (byte) 0, mode);
			animator.animateView(this.menuPanel, (byte) 2, !mode);
		}
		catch(Exception ignore)
		{
			ignore.printStackTrace();
		}
	}
}
