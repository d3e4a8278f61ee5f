/*
 * Wrappers around BitmapFactory and Bitmap that read image bounds, decode files or streams,
 * transform bitmaps through a Matrix and compress them to bytes. The decode and create helpers
 * catch OutOfMemoryError and return null. The bounds readers catch Exception and return null.
 */
package com.talrifen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapUtils {
	private static final String LOGTAG = "talrifenBitmapUtils";

	public static BitmapFactory.Options getBitmapOption(String fileName) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// inJustDecodeBounds makes the decode fill only the size and mime fields of opt
			// without allocating pixels, so the filled options object itself is the result.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, opt);
			return opt;
		} catch (Exception e) {
			Log.e(LOGTAG, "getBitmapOption(String) error!", e);
			return null;
		}
	}

	/**
	 * Reading bounds consumes bytes from the stream, so a later decode needs a fresh or reset
	 * stream.
	 */
	public static BitmapFactory.Options getBitmapOption(InputStream is) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opt);
			return opt;
		} catch (Exception e) {
			Log.e(LOGTAG, "getBitmapOption(String) error!", e);
			return null;
		}
	}

	/**
	 * Null comes back both when BitmapFactory cannot decode the file and after an
	 * OutOfMemoryError.
	 */
	public static Bitmap decodeFile(String imagePath) {
		try {
			return BitmapFactory.decodeFile(imagePath);
		} catch (OutOfMemoryError e) {
			Log.e(LOGTAG, "decodeFile() OOM!");
			return null;
		}
	}

	public static Bitmap decodeStream(InputStream is) {
		try {
			return BitmapFactory.decodeStream(is);
		} catch (OutOfMemoryError e) {
			Log.e(LOGTAG, "decodeStream() OOM!");
			return null;
		}
	}

	public static Bitmap decodeStream(InputStream is, BitmapFactory.Options opts) {
		try {
			return BitmapFactory.decodeStream(is, null, opts);
		} catch (OutOfMemoryError e) {
			Log.e(LOGTAG, "decodeStream() OOM!");
			return null;
		}
	}

	/**
	 * Copies the whole bitmap through matrix with filtering on. bmp must be non-null.
	 */
	public static Bitmap createBitmap(Bitmap bmp, Matrix matrix) {
		try {
			return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			Log.e(LOGTAG, "createBitmap() OOM!");
			return null;
		}
	}

	/**
	 * A null bitmap returns null. qulity is handed to Bitmap.compress unchanged, and PNG ignores
	 * it.
	 */
	public static byte[] compressBitmap(Bitmap bitmap, int format, int qulity) {
		if (bitmap == null)
			return null;

		Bitmap.CompressFormat compressFomat = Bitmap.CompressFormat.JPEG;
		// Maps format to a codec: 0 is JPEG, 1 is PNG, 2 is WEBP, and any other value falls back
		// to JPEG.
		switch (format) {
		case 0:
			compressFomat = Bitmap.CompressFormat.JPEG;
			break;

		case 1:
			compressFomat = Bitmap.CompressFormat.PNG;
			break;

		case 2:
			compressFomat = Bitmap.CompressFormat.WEBP;
			break;

		default:
			compressFomat = Bitmap.CompressFormat.JPEG;
			break;

		}
		// The encoded image is built fully in memory and then copied out by toByteArray.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(compressFomat, qulity, baos);

		return baos.toByteArray();
	}
}
