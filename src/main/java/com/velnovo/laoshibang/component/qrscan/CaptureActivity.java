/*
 * Opens the camera in onResume and releases it in onPause. The preview starts once both the camera
 * and the surface exist, and whichever arrives second calls startPreview. Each preview frame is
 * decoded by an AsyncTask unless a decode is already running or a result was taken. The first
 * non-null text becomes the activity's result and ends it. The flags decoding and done keep at
 * most one decode in flight and stop work after success.
 */
package com.velnovo.laoshibang.component.qrscan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a code from the camera preview (ZXing decodes each frame) and returns its text as
 * SCAN_RESULT with RESULT_OK.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	public static final String SCAN_RESULT = "SCAN_RESULT";
	/**
	 * One reader is shared by all frames. The decoding flag keeps two decodes from using it at
	 * once.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	Camera camera;
	private SurfaceHolder holder;
	private boolean decoding, done;
	/**
	 * NATIVE_APP_INTENT when the activity was started with the ZXing scan action, otherwise NONE.
	 */
	IntentSource source = IntentSource.NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView sv = new SurfaceView(this);
		setContentView(sv);
		sv.getHolder().addCallback(this);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		reader.setHints(hints);
		if ("com.google.zxing.client.android.SCAN".equals(getIntent().getAction())) source = IntentSource.NATIVE_APP_INTENT;
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			// Turns the on-screen preview for portrait. The frame bytes passed to onPreviewFrame
			// are not rotated by this.
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			// The surface may already exist from before a pause; surfaceCreated covers the other
			// order.
			if (holder != null) startPreview();
		} catch (Exception e) {
			// Any failure to open or set up the camera shows a toast and closes the activity.
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stop and release so no frame is delivered for a
			// released camera; camera = null also makes onPreviewFrame ignore late frames.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		if (camera != null) startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {}

	/**
	 * Cleared so that onResume does not try to start a preview on a destroyed surface.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder h) { holder = null; }

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// Frames that arrive while a decode is running are dropped, not queued.
		if (decoding || done || camera == null) return;
		Camera.Size size = cam.getParameters().getPreviewSize();
		final int w = size.width, h = size.height;
		decoding = true;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) { return decode(data, w, h); }

			@Override
			protected void onPostExecute(String text) {
				// Cleared on the main thread after each decode, so the next incoming frame can be
				// decoded.
				decoding = false;
				if (text != null && !done) {
					done = true;
					// The result Intent keeps the launching action and carries the decoded text
					// under SCAN_RESULT.
					setResult(RESULT_OK, new Intent(getIntent().getAction()).putExtra(SCAN_RESULT, text));
					finish();
				}
			}
		}.execute();
	}

	/** The text of the code in an NV21 frame, or null. */
	String decode(byte[] data, int w, int h) {
		try {
			Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false))));
			return r.getText();
		} catch (Exception e) {
			return null;
		} finally {
			// Clears the reader's state so one frame does not affect the next.
			reader.reset();
		}
	}
}
