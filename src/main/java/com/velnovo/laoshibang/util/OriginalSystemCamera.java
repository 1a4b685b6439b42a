/*
 * Gets a picture from the camera app or a picker and stores it shrunk in a file. takePicture or
 * selectPicture remembers the target Uri and has the host start the activity through
 * IntentDispatcher. The host forwards its result to onActivityResult, which decodes in two passes
 * and writes the JPEG to that Uri. getUri reads the target and reset forgets it.
 */
package com.velnovo.laoshibang.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the system camera or picks one from the gallery into a file Uri, then
 * shrinks it to a JPEG of at most MAX_SIDE pixels on its long side.
 */
public class OriginalSystemCamera {
	/**
	 * Lets the host start the intent so the result returns to it; the host must pass the request
	 * code through to onActivityResult unchanged.
	 */
	public interface IntentDispatcher {
		void startActivityForResultIntent(Intent intent, int requestCode);
	}

	private static final int TAKE_PICTURE = 0x5301;
	private static final int SELECT_PICTURE = 0x5302;
	private static final int MAX_SIDE = 1280;
	private final Activity activity;
	private final IntentDispatcher dispatcher;
	private Uri uri;

	public OriginalSystemCamera(Activity activity, IntentDispatcher dispatcher) {
		this.activity = activity;
		this.dispatcher = dispatcher;
	}

	public void takePicture(Uri output) {
		// The camera app writes the full photo straight into output; it is later read back and
		// overwritten with the shrunk version.
		uri = output;
		dispatcher.startActivityForResultIntent(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output), TAKE_PICTURE);
	}

	public void selectPicture(Uri output) {
		uri = output;
		// The picked image arrives as data.getData(); output is only the destination.
		dispatcher.startActivityForResultIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), SELECT_PICTURE);
	}

	public boolean isActivityResult(int requestCode) {
		return requestCode == TAKE_PICTURE || requestCode == SELECT_PICTURE;
	}

	/**
	 * Writes the result to getUri() as a shrunk JPEG (run it off the UI thread).
	 * @throws IllegalStateException when the picture cannot be read or written
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for a cancelled result, a foreign request code or no pending target.
		if (resultCode != Activity.RESULT_OK || !isActivityResult(requestCode) || uri == null) return false;
		Uri source = requestCode == SELECT_PICTURE ? (data == null ? null : data.getData()) : uri;
		if (source == null) throw new IllegalStateException("no picture");
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The bounds-only pass fills outWidth and outHeight without allocating pixels; a
			// non-image yields no positive size.
			decode(source, opts);
			int side = Math.max(opts.outWidth, opts.outHeight);
			if (side <= 0) throw new IllegalStateException("not a picture: " + source);
			opts.inJustDecodeBounds = false;
			// The sample size doubles while the halved side still reaches MAX_SIDE. A 4000 px side
			// stops at 2, since 4000/4 = 1000, so it decodes at 2000 and zoomLoadImg brings it to
			// 1280.
			opts.inSampleSize = 1;
			while (side / (opts.inSampleSize * 2) >= MAX_SIDE) opts.inSampleSize *= 2;
			Bitmap bm = decode(source, opts);
			if (bm == null) throw new IllegalStateException("not a picture: " + source);
			bm = DrawableUitls.zoomLoadImg(bm, MAX_SIDE, MAX_SIDE);
			// uri.getPath() treats the target as a file path, so output must be a file Uri.
			File f = new File(uri.getPath());
			// Creates missing folders so that a target in a new directory works.
			f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			// I/O errors come out as IllegalStateException, like the other failures.
			throw new IllegalStateException(e);
		}
	}

	private Bitmap decode(Uri source, BitmapFactory.Options opts) throws IOException {
		// The stream is opened again for each pass because decodeStream consumes it.
		InputStream in = activity.getContentResolver().openInputStream(source);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	public Uri getUri() {
		return uri;
	}

	public void reset() {
		uri = null;
	}
}
