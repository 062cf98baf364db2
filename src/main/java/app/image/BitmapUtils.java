/*
 * Helpers for loading, orienting and saving images on Android. decodeSampled reads a content URI
 * in two passes, picking a power-of-two sample size from the bounds. It then gets the file path
 * from getMediaInfo and applies the EXIF rotation through orientationToDegrees and rotate. The
 * save helpers build a timestamped file with createOutputFile and write the compressed bitmap with
 * saveToFile, while getOutputUri wraps the same kind of file in a URI.
 */
package app.image;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class BitmapUtils {

	/**
	 * Returns the input as is for 0 degrees or null. On success the input is recycled once the
	 * rotated copy exists, so callers must use the returned bitmap.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degree) {
		if(degree==0){
			return bitmap;
		}
		if(bitmap==null){
			return bitmap;
		}
		// The source is first centred on a square of side max(width, height), so it stays on the
		// canvas while rotating about the square's centre.
		int w = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
		int h = w;
		Bitmap mutableBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mutableBitmap);
		float cx = mutableBitmap.getWidth() / 2.0f;
		float cy = mutableBitmap.getHeight() / 2.0f;
		int left = (int)((mutableBitmap.getWidth()-bitmap.getWidth())/2.0f);
		int top = (int)((mutableBitmap.getHeight()-bitmap.getHeight())/2.0f);
		canvas.drawBitmap(bitmap, left, top, null);
		Matrix matrix = new Matrix();
		matrix.preRotate(degree, cx, cy);
		if (degree == 90 || degree == 270) {
			// For 90 and 270 the image's offsets swap axes after rotation. Example: 400x300 at 90
			// degrees sits at left 0, top 50 in a 400 square; rotating maps it to x 50..350, y
			// 0..400, and translating by (-50, 0) lands it on the 300x400 output.
			matrix.postTranslate(-top, -left);
		} else {
			matrix.postTranslate(-left, -top);
		}
		// An OutOfMemoryError raised before the source is recycled falls to the catch below, and
		// the source is returned unrotated.
		try {
			int newW = bitmap.getWidth();
			int newH = bitmap.getHeight();
			if (degree == 90 || degree == 270) {
				newW = bitmap.getHeight();
				newH = bitmap.getWidth();
			}
			Bitmap newMutableBitmap = Bitmap.createBitmap(newW, newH, Bitmap.Config.RGB_565);
			Canvas newCanvas = new Canvas(newMutableBitmap);
			newCanvas.drawBitmap(mutableBitmap, matrix, null);
			if (bitmap != newMutableBitmap) {
				bitmap.recycle();
				try {
					bitmap = Bitmap.createBitmap(newMutableBitmap);
				} catch (OutOfMemoryError e) {
					// the source is already recycled, so nothing usable is left
					e.printStackTrace();
					return null;
				}
			}
			mutableBitmap.recycle();
			newMutableBitmap.recycle();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	

	public static int orientationToDegrees(int orientation) {
		// Only the three plain rotation tags map to degrees; normal, flipped, transposed and
		// unknown values all give 0.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	public static Bitmap decodeSampled(Context context, BitmapFactory.Options options, Uri mediaUri) {
		int scale = 1;
		// The caller's own options object: its inSampleSize and inJustDecodeBounds fields are
		// changed.
		options.inSampleSize = scale;
		// The first pass reads only outWidth and outHeight. The stream is opened twice because the
		// bounds pass consumes the first one.
		options.inJustDecodeBounds = true;
		try {
			Bitmap bitmap;
			try (InputStream boundsStream = context.getContentResolver().openInputStream(mediaUri)) {
				bitmap = BitmapFactory.decodeStream(boundsStream, null, options);
			}
			double ratio = 1.0;
			int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
			int imageWidth = options.outWidth;
			int imageHeight = options.outHeight;
			int width = imageWidth;
			int height = imageHeight;
			// Only a side over 2048 causes sampling. Example: 5000x3000 gives a ratio of about
			// 2.44, ceil 3 and floor(log2 3) = 1, so inSampleSize is 2 and the decode is about
			// 2500x1500, while width and height become 2048 and 1228.
			if ((imageWidth > 2048) || (imageHeight > 2048)) {
				if (imageWidth >= imageHeight) {
					width = 2048;
					ratio = imageWidth / 2048.0f;
					height = (int)(width * (imageHeight / (float)imageWidth));
				} else {
					height = 2048;
					ratio = imageHeight / 2048.0f;
					width = (int)(height * (imageWidth / (float)imageHeight));
				}
				scale = (int)Math.pow(2.0d, Math.floor(Math.log(Math.ceil(ratio)) / Math.log(2.0d)));
			}
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			try (InputStream decodeStream = context.getContentResolver().openInputStream(mediaUri)) {
				bitmap = BitmapFactory.decodeStream(decodeStream, null, options);
			}
			HashMap<String, String> mediaInfo = getMediaInfo(context, mediaUri);
			// The EXIF orientation is read only when getMediaInfo found a file path; a failure
			// there leaves the bitmap unrotated.
			if (mediaInfo.get("path") != null) {
				try {
					ExifInterface exif = new ExifInterface(Objects.requireNonNull(mediaInfo.get("path")));
					exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					bitmap = rotate(bitmap, orientationToDegrees(exifOrientation));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// the scaled copy is discarded; the sampled bitmap is returned as is
			Bitmap.createScaledBitmap(bitmap, width, height, true);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@SuppressLint("NewApi")
	public static HashMap<String, String> getMediaInfo(@SuppressLint("NewApi") Context context,
			@SuppressLint("NewApi") Uri mediaUri) {
		// Returns an empty map for a null URI or scheme. It returns null for an unknown scheme, a
		// file URI without a path, or a non-image MIME type.
		HashMap<String, String> mediaInfo = new HashMap<String, String>();
		if ((mediaUri != null) && (mediaUri.getScheme() != null)) {
			switch (mediaUri.getScheme()) {
			case ContentResolver.SCHEME_CONTENT:
				Cursor c = MediaStore.Images.Media.query(context.getContentResolver(), mediaUri, null);
				c.moveToFirst();
				String tempPath = null;
				try {
					// Each column is read in its own try, so a missing column leaves only that
					// value null.
					tempPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				} catch (Exception e) {
					e.printStackTrace();
				}
				String tempFileName = null;
				try {
					tempFileName = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
				} catch (Exception e) {
					e.printStackTrace();
				}
				String tempFileType = null;
				try {
					tempFileType = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
				} catch (Exception e) {
					e.printStackTrace();
				}
				String tempFileSize = null;
				try {
					tempFileSize = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If the MIME type is null the split fails, and this default keeps the row treated
				// as an image.
				String[] typeSplit = new String[] { "image", "jpeg" };
				try {
					typeSplit = tempFileType.split("/");
				} catch (Exception e) {
					e.printStackTrace();
				}
				switch (typeSplit[0]) {
				case "image":
					mediaInfo.put("path", tempPath);
					mediaInfo.put("name", tempFileName);
					mediaInfo.put("type", tempFileType);
					mediaInfo.put("size", tempFileSize);
					break;
				default:
					mediaInfo = null;
					break;
				}
				c.close();
				break;
			case ContentResolver.SCHEME_FILE:
				if (mediaUri.getPath() != null) {
					// For file URIs the name is the last path segment, and type and size are fixed
					// values.
					tempPath = mediaUri.getPath();
					String[] split = tempPath.split("/");
					tempFileName = split[split.length - 1];
					mediaInfo.put("path", tempPath);
					mediaInfo.put("name", tempFileName);
					mediaInfo.put("type", "file");
					mediaInfo.put("size", "0");
				} else {
					mediaInfo = null;
				}
				break;
			default:
				mediaInfo = null;
				break;
		}
		}
		return mediaInfo;
	}

	/**
	 * fileType 0 gives a .jpg under DCIM and 1 gives a .png under Pictures, each optionally in
	 * subdir. contentType 1 names the file IMG_ plus a yyyyMMdd_HHmmss stamp, and 3 names it VID_
	 * with .mp4. Any other code, a directory that cannot be made, or unmounted storage returns
	 * null. Two calls in the same second get the same name.
	 */
	public static File createOutputFile(int fileType, int contentType, String subdir) {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		File resultFile = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File storageDir = null;
			String extension = "";
			switch (fileType) {
			case 0:
				extension = "jpg";
				if (subdir != null) {
					storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
							subdir);
				} else {
					storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				}
				break;
			case 1:
				extension = "png";
				if (subdir != null) {
					storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							subdir);
				} else {
					storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				}
				break;
			default:
				return null;
			}
			switch (contentType) {
			case 1:
				resultFile = new File(
						storageDir.getAbsolutePath() + File.separator + "IMG_" + timeStamp + "." + extension);
				break;
			case 3:
				resultFile = new File(storageDir.getAbsolutePath() + File.separator + "VID_" + timeStamp + ".mp4");
				break;
			default:
				return null;
			}
			// Only the directory is created here; the file itself is not created.
			if (!storageDir.exists()) {
				if (!storageDir.mkdirs()) {
					return null;
				}
			}
		}
		return resultFile;
	}

	/**
	 * The permission a capture into getOutputUri waits for: storage, or from Android Q on, which
	 * never grants storage, the camera.
	 */
	public static String getCapturePermission() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ? Manifest.permission.CAMERA
				: Manifest.permission.WRITE_EXTERNAL_STORAGE;
	}

	public static Uri getOutputUri(Context context, int fileType, int contentType, String subdir) {
		// From Android N on a FileProvider content URI is returned, and a null file from
		// createOutputFile throws NullPointerException instead of being wrapped.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(context, "kr.co.talravo.buddypet.fileprovider",
					(File) Objects.requireNonNull(createOutputFile(fileType, contentType, subdir)));
		}
		return Uri.fromFile(createOutputFile(fileType, contentType, subdir));
	}

	public static OutputStream toPngStream(Bitmap bitmap) {
		return compressToStream(bitmap, "png", (byte) 100);
	}

	/**
	 * Returns an in-memory stream; a format other than jpeg or png returns it empty. PNG output
	 * ignores quality.
	 */
	public static OutputStream compressToStream(Bitmap bitmap, String format, byte quality) {
		OutputStream stream = new ByteArrayOutputStream();
		Bitmap.CompressFormat compressFormat = null;
		switch (format) {
		case "jpeg":
			compressFormat = Bitmap.CompressFormat.JPEG;
			break;
		case "png":
			compressFormat = Bitmap.CompressFormat.PNG;
			break;
		default:
			return stream;
		}
		bitmap.compress(compressFormat, quality, stream);
		return stream;
	}

	public static File saveAsPng(Bitmap bitmap, File file) {
		return saveToFile(bitmap, file, "png", (byte) 100);
	}

	/**
	 * An unknown format still creates or truncates the file and leaves it empty. The file is
	 * returned even when writing failed.
	 */
	public static File saveToFile(Bitmap bitmap, File file, String format, byte quality) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			switch (format) {
			case "jpeg":
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
				break;
			case "png":
				bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
				break;
			default:
				break;
			}
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static File saveToPngFile(Bitmap bitmap, String subdir) {
		return saveImageWithFormat(bitmap, subdir, "png", (byte) 100);
	}

	/**
	 * contentType 1 gives an IMG_ name with the extension of fileType, independent of format.
	 */
	public static File saveImageFile(Bitmap bitmap, String subdir, int fileType, String format, byte quality) {
		File file = createOutputFile(fileType, 1, subdir);
		return saveToFile(bitmap, file, format, quality);
	}

	public static File saveImageWithFormat(Bitmap bitmap, String subdir, String format, byte quality) {
		// fileType 1 fixes the Pictures directory and a .png extension, whatever format is passed.
		return saveImageFile(bitmap, subdir, 1, format, quality);
	}
}
