/*
 * Runs the back camera behind a SurfaceView and keeps its buttons turned to match the phone.
 * openCamera sets focus and display orientation, then enables the orientation listener. The
 * preview starts through startPreview only once both the camera is open and the surface exists,
 * whichever comes second. The listener feeds rotateButtons, which animates both button groups and
 * records phoneRotation; takePicture later writes that rotation into the JPEG. releaseCamera
 * undoes openCamera.
 */
package com.velnovo.laoshibang.ui.widget.takephoto;

import android.app.Activity;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.velnovo.laoshibang.R;

import java.io.IOException;

/**
 * The back camera shown in a SurfaceView: preview, torch and taking a JPEG that is saved upright
 * (the rotation of the phone is written into the picture). While the camera is open, the buttons
 * are turned against the phone's rotation through the two animation callbacks.
 */
public class CameraManager implements SurfaceHolder.Callback {

	private final Activity activity;
	private final SurfaceHolder holder;
	private final MyCameraButtonAnimation buttonAnimation;
	private final MyCameraButtonAnimationForFather fatherAnimation;
	private final OrientationEventListener orientationListener;
	private Camera camera;
	private boolean surfaceReady, flashOn;
	private int phoneRotation; // 0, 90, 180 or 270, clockwise
	/**
	 * Angle the buttons were last animated to, kept within (-360, 360) so the next turn is
	 * measured from it.
	 */
	private float buttonAngle;

	@SuppressWarnings("deprecation")
	public CameraManager(Activity activity, SurfaceView surfaceView, MyCameraButtonAnimation buttonAnimation,
			MyCameraButtonAnimationForFather fatherAnimation) {
		this.activity = activity;
		this.buttonAnimation = buttonAnimation;
		this.fatherAnimation = fatherAnimation;
		holder = surfaceView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);
		orientationListener = new OrientationEventListener(activity) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Snaps the raw angle to the nearest quarter turn: 300 gives 345/90 = 3, so 270;
				// 350 gives 395/90 = 4, %4 = 0, so 0.
				if (orientation != ORIENTATION_UNKNOWN) rotateButtons((orientation + 45) / 90 % 4 * 90);
			}
		};
	}

	private void rotateButtons(int rotation) {
		// Readings within the same quarter don't restart the animation.
		if (rotation == phoneRotation) return;
		phoneRotation = rotation;
		float to = -rotation; // the buttons turn against the phone, the short way round
		while (to - buttonAngle > 180) to -= 360;
		while (buttonAngle - to > 180) to += 360;
		// Example: from buttonAngle 0 with rotation 270, to starts at -270, which is 270 below, so
		// 360 is added and the buttons turn +90 instead of -270. Each listener gets its own
		// RotateAnimation from rotate().
		buttonAnimation.executeAnimation(rotate(buttonAngle, to));
		fatherAnimation.executeAnimation(rotate(buttonAngle, to));
		// The modulo keeps the stored angle from growing after many turns in one direction.
		buttonAngle = to % 360;
	}

	private static RotateAnimation rotate(float from, float to) {
		// Pivots on each view's centre; fillAfter keeps the view at the end angle after the 500 ms
		// turn instead of snapping back.
		RotateAnimation a = new RotateAnimation(from, to, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		a.setDuration(500);
		a.setFillAfter(true);
		return a;
	}

	/** Opens the back camera; throws when it can't be had (no camera, in use, no permission). */
	public void openCamera() {
		// Calling it again while the camera is open does nothing.
		if (camera != null) return;
		camera = Camera.open();
		// Camera.open() returns null on a device without a back-facing camera.
		if (camera == null) throw new RuntimeException("no back camera");
		Camera.Parameters p = camera.getParameters();
		// Continuous picture focus is set only when the device lists it, since setParameters
		// rejects unsupported values.
		if (p.getSupportedFocusModes() != null
				&& p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(p);
		}
		// Turns the preview to match the screen: a sensor mounted at 90 gives 90 with the display
		// at 0, and (90 - 270 + 360) % 360 = 180 with the display at 270.
		camera.setDisplayOrientation((backCameraInfo().orientation - displayDegrees() + 360) % 360);
		// A newly opened camera has the torch off, so the flag is reset to match.
		flashOn = false;
		startPreview();
		// On devices that can't detect orientation, the buttons stay as they are.
		if (orientationListener.canDetectOrientation()) orientationListener.enable();
	}

	/**
	 * Fills info camera by camera and stops at the first back-facing one.
	 */
	private Camera.CameraInfo backCameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
		}
		return info;
	}

	/**
	 * Maps the display's Surface.ROTATION_* constant to degrees.
	 */
	private int displayDegrees() {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90: return 90;
		case Surface.ROTATION_180: return 180;
		case Surface.ROTATION_270: return 270;
		default: return 0;
		}
	}

	private void startPreview() {
		// If either precondition is missing, the other event (openCamera or surfaceCreated) calls
		// this again later.
		if (camera == null || !surfaceReady) return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void releaseCamera() {
		// The listener is disabled first, so no button animation fires after release.
		orientationListener.disable();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void takePicture(Camera.PictureCallback jpeg) {
		// Ignored when no camera is open.
		if (camera == null) return;
		Camera.Parameters p = camera.getParameters();
		// Orientation written into the JPEG: a sensor at 90 gives 90 with the phone at 0, and (90
		// + 270) % 360 = 0 with the phone at 270.
		p.setRotation((backCameraInfo().orientation + phoneRotation) % 360);
		camera.setParameters(p);
		// Only the JPEG callback is passed; the shutter and raw callbacks are null.
		camera.takePicture(null, null, jpeg);
	}

	/** Switches the torch on or off and shows its state on the icon. */
	public void setFlashLight(ImageView icon) {
		setFlash(!flashOn, icon);
	}

	public void closeFlashLight(ImageView icon) {
		setFlash(false, icon);
	}

	/**
	 * Without an open camera only the icon is refreshed from the current flag. An unsupported mode
	 * returns before either the flag or the icon changes.
	 */
	private void setFlash(boolean on, ImageView icon) {
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
			if (p.getSupportedFlashModes() == null || !p.getSupportedFlashModes().contains(mode)) return;
			p.setFlashMode(mode);
			camera.setParameters(p);
			flashOn = on;
		}
		icon.setImageResource(flashOn ? R.drawable.flash_on : R.drawable.flash_off);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Surface readiness and camera opening can arrive in either order; this side starts the
		// preview if the camera is already open.
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag keeps a later openCamera from attaching the preview to a destroyed
		// surface.
		surfaceReady = false;
	}
}
