/*
 * Encodes text into a black-and-white QR bitmap of the requested size and can draw a logo over its
 * centre.
 */
package com.velnovo.laoshibang.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR code bitmaps (ZXing), with an optional logo in the middle.
 */
public class QRCodeUtil {

	/** A w x h QR code of content, or null when it cannot be encoded. */
	public static Bitmap createImage(String content, int w, int h, Bitmap logo) {
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// Level H, the highest error correction, keeps the code readable when the logo covers
			// its middle.
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			// One module of quiet zone around the code.
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
			// Pixels are row-major (y * w + x); set modules are black and the rest white.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					pixels[y * w + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			if (logo != null) {
				// The logo takes a fifth of each side, centred and stretched to fit: for 500x500
				// the rect runs from 200,200 to 300,300.
				int lw = w / 5, lh = h / 5;
				new Canvas(bitmap).drawBitmap(logo, null, new Rect((w - lw) / 2, (h - lh) / 2, (w + lw) / 2, (h + lh) / 2), null);
			}
			return bitmap;
		} catch (WriterException e) {
			// An encoding failure is logged and returns null.
			e.printStackTrace();
			return null;
		}
	}
}
