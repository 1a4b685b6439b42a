package com.velnovo.laoshibang.ui.widget.takephoto;

import android.view.animation.Animation;

/** Turns the shutter button of the camera screen with the phone (its own Animation instance). */
public interface MyCameraButtonAnimationForFather {
	/**
	 * Called with a new Animation each time the phone turns a quarter.
	 */
	void executeAnimation(Animation animation);
}
