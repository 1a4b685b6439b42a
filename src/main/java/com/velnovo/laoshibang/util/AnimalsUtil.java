/*
 * Turns an ImageView half a turn about its centre over 500 ms, either forward from 0 to 180
 * degrees or back from 180 to 0.
 */
package com.velnovo.laoshibang.util;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class AnimalsUtil {
	  public static void rAnimForward(ImageView image){
		  RotateAnimation animation = new RotateAnimation(0f, 180f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		  animation.setDuration(500);
		  // fillAfter keeps the view at 180 degrees once the animation ends, so rAnimReverse
		  // starts from where this one stops.
		  animation.setFillAfter(true);
		  image.startAnimation(animation);
	  }
  
	  public static void rAnimReverse(ImageView image){
		  RotateAnimation animation = new RotateAnimation(180f, 0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		  animation.setDuration(500);
		  animation.setFillAfter(true);
		  image.startAnimation(animation);
	  }
}
