/*
 * Bitmap helpers for photos: picking a sample size for decoding, rounding corners, scaling, saving
 * as JPEG and encoding to base64. imgToBase64 chains readBitmap and zoomLoadImg, so a photo is
 * decoded at full size before it is shrunk.
 */
package com.velnovo.laoshibang.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.datastructure.ImageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawableUitls {

	/** Largest power-of-two-or-multiple-of-8 sample size that keeps the image within the limits. */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		// Values of 8 or less round up to a power of two (3 becomes 4, 5 becomes 8); larger values
		// round up to a multiple of 8 (12 becomes 16, 17 becomes 24).
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) roundedSize <<= 1;
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * -1 switches a limit off. lowerBound is the smallest size that meets the pixel limit:
	 * 4000x3000 with 1000000 pixels gives ceil(sqrt(12)) = 4. upperBound is the largest size that
	 * keeps both sides at least minSideLength.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = minSideLength == -1 ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		// When the two limits conflict, the pixel limit wins.
		if (upperBound < lowerBound) return lowerBound;
		if (maxNumOfPixels == -1 && minSideLength == -1) return 1;
		return minSideLength == -1 ? lowerBound : upperBound;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null) return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// The canvas starts fully transparent, so the corners outside the rounded rect stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the photo's pixels only where the rounded rect was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Reads the photo at path (scaled to the question size), fills info and returns it as base64 JPEG. */
	public static String imgToBase64(String path, ImageInfo info) {
		// A missing or unreadable path returns an empty string and leaves info unchanged.
		Bitmap bm = zoomLoadImg(readBitmap(path), Config.DEFAULT_W, Config.DEFAULT_H);
		if (bm == null) return "";
		info.bitmapPhoto = bm;
		info.imageWidth = bm.getWidth();
		info.imageHeight = bm.getHeight();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 80, base64-encoded without line breaks.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static Bitmap readBitmap(String path) {
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/** Writes dir/name.jpg. */
	public static void savePhotoToSDCard(Bitmap bitmap, String dir, String name) {
		if (bitmap == null) return;
		// mkdirs does nothing when the folder exists; write errors are only logged.
		new File(dir).mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".jpg"))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Scales to w x h; a size of 0 keeps the bitmap as it is. */
	public static Bitmap zoomImg(Bitmap bm, int w, int h) {
		if (bm == null || w <= 0 || h <= 0) return bm;
		Matrix m = new Matrix();
		// The two sides scale independently, so the aspect ratio changes unless w:h matches the
		// bitmap.
		m.postScale((float) w / bm.getWidth(), (float) h / bm.getHeight());
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	/** Scales down, keeping the ratio, so the long side fits max(w,h) and the short side min(w,h). */
	public static Bitmap zoomLoadImg(Bitmap bm, int w, int h) {
		if (bm == null) return null;
		int bw = bm.getWidth(), bh = bm.getHeight();
		int longSide = Math.max(w, h), shortSide = Math.min(w, h);
		// The smaller ratio fits both sides: 4000x3000 into 1280x1280 gives min(0.32, 0.427) =
		// 0.32, so 1280x960.
		float scale = Math.min((float) longSide / Math.max(bw, bh), (float) shortSide / Math.min(bw, bh));
		// Never upscales; a bitmap already within the limits is returned as is.
		if (scale >= 1) return bm;
		// max(1, …) keeps a very thin image from getting a width or height of 0.
		return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bw * scale)), Math.max(1, Math.round(bh * scale)), true);
	}
}
