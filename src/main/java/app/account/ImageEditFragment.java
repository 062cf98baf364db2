/*
 * Loads an image from the fragment's content Uri off the UI thread and lets the user drag it,
 * rotate it in 90-degree steps and flip it. ArtPreviewRenderer holds the source and pending
 * transforms and draws the preview into ArtView. Done crops the result, saves it as a PNG cache
 * file and returns its Uri to the host activity. onViewCreated wires the views and starts
 * LoadTask; each button queues a transform and starts RenderTask, and Done starts SaveTask. All
 * three tasks share one progress dialog, and each new task makes itself the dialog's dismiss
 * listener, so dismissal cancels the most recently constructed task.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.Objects;

import app.base.UriFragment;
import app.image.BitmapUtils;
import d.a.a.d.a.storage.StorageUtils;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.common.activity.ImageEditActivity;
import kr.co.talravo.engine.art.ArtPreviewRenderer;
import kr.co.talravo.engine.art.ArtView;

public class ImageEditFragment extends UriFragment
{
	/**
	 * Built in onViewCreated and passed to BitmapUtils.decodeSampled by LoadTask; RGB_565 stores
	 * two bytes per pixel and no alpha.
	 */
	private BitmapFactory.Options decodeOptions = null;

	private ArtView artView = null;
	private ArtPreviewRenderer artEditor = null;
	/**
	 * Written on LoadTask's background thread, handed to the renderer in LoadTask.onPostExecute,
	 * and recycled by SaveTask after the result is set.
	 */
	private Bitmap originalBitmap;
	private Bitmap editedBitmap;

	private ProgressDialog progressDialog;

	/**
	 * Updated on every touch event so that the next ACTION_MOVE drags by the distance moved since
	 * the previous event.
	 */
	private PointF lastTouchPoint = null;

	private View.OnClickListener buttonClickListener;

	/**
	 * With a null uri no content Uri is set, so LoadTask decodes nothing and Done falls through to
	 * Cancel.
	 */
	public static ImageEditFragment newInstance(Bundle args, Uri uri)
	{
		ImageEditFragment f = new ImageEditFragment();
		f.setArguments(args);
		if (uri != null)
		{
			f.setContentUri(uri);
		}

		return f;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Toolbar toolbar = (Toolbar) findViewByIdSafe(R.id.toolbar);
		getBaseActivity().setSupportActionBar(toolbar);

		try
		{
			// requireNonNull throws when there is no action bar; the exception is ignored and the
			// up arrow is simply not shown.
			Objects.requireNonNull(getBaseActivity().getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception e)
		{

		}

		// Captured here because SaveTask is created inside the listener and needs this context to
		// locate the cache file.
		Context context = getContext();
		buttonClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				switch (view.getId())
				{
					case R.id.btnDone:
						// No break outside this block: with no Uri, control falls into the Cancel
						// case and finishes without saving.
						if (getContentUri() != null)
						{
							new SaveTask(context, progressDialog).execute();
							break;
						}
						// without an image, Done behaves like Cancel.

					case R.id.btnCancel:
						view.setEnabled(false);

						getBaseActivity().finish();

						view.setEnabled(true);
						break;

					case R.id.btnRotate:
						// The new rotation is the current one plus 90, e.g. 90 becomes 180;
						// RenderTask then redraws with the pending value.
						artEditor.setPendingRotation(artEditor.getRotation() + 90);

						// render.
						new RenderTask(progressDialog, artView).execute();
						break;

					case R.id.btnSwapHorizontal:
						// Each tap toggles the pending horizontal flip, so two taps restore the
						// original orientation.
						artEditor.setPendingFlipH(!artEditor.isFlipH());

						// render.
						new RenderTask(progressDialog, artView).execute();
						break;

					case R.id.btnSwapVertical:
						artEditor.setPendingFlipV(!artEditor.isFlipV());

						// render.
						new RenderTask(progressDialog, artView).execute();
						break;

					default:
						break;
				}
			}
		};

		// init progress dialog.
		progressDialog = new ProgressDialog(getContext());
		// The dialog cannot be cancelled by the user, so it is only dismissed by the tasks' own
		// callbacks.
		progressDialog.setMessage(getString(R.string.common_processing));
		progressDialog.setCancelable(false);

		lastTouchPoint = new PointF();

		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inDither = true;
		decodeOptions.inPurgeable = true;
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		// init manual renderer.
		artView = (ArtView) findViewByIdSafe(R.id.artView);
		// Both stay 0 when no arguments were supplied; they are passed to the renderer through
		// setSize.
		int width = 0;
		int height = 0;
		if (getArguments() != null)
		{
			width = getArguments().getInt(ImageEditActivity.widthKey);
			height = getArguments().getInt(ImageEditActivity.heightKey);
		}
		artEditor = new ArtPreviewRenderer(getResources().getDisplayMetrics().density);
		artEditor.setSize(width, height);
		artView.setOnDrawListener(new ArtView.OnDrawListener()
		{
			@Override
			public void draw(Canvas canvas, View container, Object tag)
			{
				artEditor.draw(canvas);
			}
		});

		artView.setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Only moves drag the image. A down event just records its point, so the first
				// move is measured from where the finger landed: down at (100,200), then move to
				// (110,195), gives drag(10,-5).
				if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
				{
					artEditor.drag(motionEvent.getX() - lastTouchPoint.x, motionEvent.getY() - lastTouchPoint.y);
					// During a drag the preview is rendered directly on the UI thread, without
					// RenderTask or the progress dialog.
					artEditor.render(artView);

					view.invalidate();
				}

				lastTouchPoint.set(motionEvent.getX(), motionEvent.getY());
				return true;
			}
		});

		findViewByIdSafe(R.id.btnDone).setOnClickListener(buttonClickListener);
		findViewByIdSafe(R.id.btnCancel).setOnClickListener(buttonClickListener);
		findViewByIdSafe(R.id.btnRotate).setOnClickListener(buttonClickListener);
		findViewByIdSafe(R.id.btnSwapHorizontal).setOnClickListener(buttonClickListener);
		findViewByIdSafe(R.id.btnSwapVertical).setOnClickListener(buttonClickListener);

		// Started last because its onPostExecute uses artEditor and artView, which must already be
		// set up.
		new LoadTask(progressDialog).execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_image_edit, container, false);
	}

	/**
	 * @description 현재 에디팅된 Art 를 그린.
	 */
	@SuppressLint("StaticFieldLeak")
	private class RenderTask extends AsyncTask<String, Integer, Boolean>
	{
		private ProgressDialog progressDialog = null;
		private View view = null;

		public RenderTask(ProgressDialog progressDialog, View view)
		{
			super();
			this.progressDialog = progressDialog;
			this.view = view;

			// Replaces any listener an earlier task set on the shared dialog, so dismissal now
			// cancels this task.
			this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialogInterface)
				{
					cancel(true);
				}
			});
		}

		@Override
		protected Boolean doInBackground(String... strings)
		{
			try
			{
				// Render failures are ignored and true is always returned, so onPostExecute still
				// invalidates the view.
				artEditor.render(view);
			}
			catch (Exception e)
			{

			}

			return true;
		}

		@Override
		protected void onCancelled(Boolean toReuse)
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// Asks the view to redraw, which calls artEditor.draw through the OnDrawListener.
			view.invalidate();

			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (progressDialog != null)
			{
				progressDialog.show();
			}
		}
	}
	// region SaveTask[Private Class]

	/**
	 * @description 에디팅된 Art 정해진 cache path 에 **.png File 로 저장한 후 해당 File 의 Uri 를 호출한 Activity 에 전달한 후 종료.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SaveTask extends AsyncTask<String, Integer, Boolean>
	{
		private Context context = null;
		private ProgressDialog progressDialog = null;

		public SaveTask(Context context, ProgressDialog progressDialog)
		{
			super();
			this.context = context;
			this.progressDialog = progressDialog;

			this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialogInterface)
				{
					cancel(true);
				}
			});
		}

		@Override
		protected Boolean doInBackground(String... strings)
		{
			try
			{
				File outputFile = null;

				// Cancellation is checked before each stage (crop and save, set result, finish and
				// recycle), so a cancelled task stops before the next stage.
				if (isCancelled() == false)
				{
					// render.
					editedBitmap = artEditor.cropBitmap();

					// save.
					outputFile = StorageUtils.getCacheFile(context, "imageEditCache.png");
					// Always the same cache file name, so each save overwrites the previous one.
					BitmapUtils.saveAsPng(editedBitmap, outputFile);
				}

				if (isCancelled() == false)
				{
					// result.
					Intent outputIntent = requireActivity().getIntent();
					if (outputFile != null)
					{
						outputIntent.setData(Uri.fromFile(outputFile));

						// return data.
						requireActivity().setResult(Activity.RESULT_OK, outputIntent);
					}
					else
					{
						requireActivity().setResult(Activity.RESULT_CANCELED, outputIntent);
					}
				}

				if (isCancelled() == false)
				{

					// The renderer's bitmaps and both bitmap fields are recycled only after the
					// result has been set and finish has been requested.
					getBaseActivity().finish();

					// recycle.
					artEditor.recycleBitmaps();

					if (editedBitmap != null)
					{
						editedBitmap.recycle();
					}

					if (originalBitmap != null)
					{
						originalBitmap.recycle();
					}
				}
			}
			catch (Exception e)
			{

			}

			// Any exception from the stages above is swallowed, and true is returned in every
			// case.
			return true;
		}

		@Override
		protected void onCancelled(Boolean toReuse)
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (progressDialog != null)
			{
				progressDialog.show();
			}
		}
	}
	// endregion

	/**
	 * @description 전달된 Uri 의 원본 Art 를 Loading 해오는 Task.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadTask extends AsyncTask<String, Integer, Boolean>
	{
		private ProgressDialog progressDialog = null;

		public LoadTask(ProgressDialog progressDialog)
		{
			super();
			this.progressDialog = progressDialog;
			this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialogInterface)
				{
					cancel(true);
				}
			});
		}

		@Override
		protected Boolean doInBackground(String... strings)
		{
			try
			{
				// 미디어 스캐너에 재스캔.
				if (getContentUri() != null)
				{
					// Sends a media-scanner broadcast for the Uri before decoding it.
					requireContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, getContentUri()));

					// 원본 editable art loading.
					originalBitmap = BitmapUtils.decodeSampled(getContext(), decodeOptions, getContentUri());
				}
			}
			catch (Exception e)
			{

			}

			return true;
		}

		@Override
		protected void onCancelled(Boolean toReuse)
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			if (getContentUri() != null)
			{
				// The renderer gets a source only when decoding produced a bitmap; otherwise the
				// preview stays empty while the dialog closes.
				if (originalBitmap != null)
				{
					artEditor.setSource(originalBitmap);
					artEditor.render(artView);
					artView.invalidate();
				}
			}

			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (progressDialog != null)
			{
				progressDialog.show();
			}
		}
	}
}
