package com.velnovo.laoshibang.ui.widget.takephoto;

import android.view.animation.Animation;

/** Turns the side buttons of the camera screen with the phone. */
public interface MyCameraButtonAnimation {
	/**
	 * Called with a new Animation each time the phone turns a quarter.
	 */
	void executeAnimation(Animation animation);
}
