package com.velnovo.laoshibang.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

	/** PNG bytes of bmp (for WeChat thumbnails); recycles bmp when asked. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Recycled only after compressing; callers must not use bmp afterwards when needRecycle is
		// true.
		if (needRecycle) bmp.recycle();
		return out.toByteArray();
	}
}
