/*
 * Stacks a graffiti overlay and a crop overlay from one inflated layout and uses a mode to decide
 * which of them receives touches, by enabling only that one. setImageBitmap hands the image to the
 * graffiti overlay and relays the on-screen image rectangle it computes to the crop overlay. build
 * always saves through the graffiti overlay and uses the crop frame only in crop mode.
 */
package com.velnovo.laoshibang.ui.widget.imagecropping;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.util.AlertUtil;

public class ImageProcessView extends FrameLayout{

	private CropOverLayView cropLay;
	private GraffitiOverLayView graffitiLay;
	
	public static enum Mode{
		NORMAL,
		CROP,
		GRAFFITI
	}
	
	private Mode mode = Mode.NORMAL;
	
	public ImageProcessView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public ImageProcessView(Context context) {
		super(context);
		init(context);
	}

	public ImageProcessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		View view = LayoutInflater.from(context).inflate(R.layout.crop_image_view, this, true);
		graffitiLay = (GraffitiOverLayView) view.findViewById(R.id.graffiti_overlay);
		cropLay = (CropOverLayView) view.findViewById(R.id.crop_overlay);
		
		// Both start disabled, matching the initial NORMAL mode.
		graffitiLay.setEnabled(false);
		cropLay.setEnabled(false);
	}
	
	public void setImageBitmap(Bitmap bitmap){
		graffitiLay.setImageBitmap(bitmap,new GraffitiOverLayView.StatueListener() {
			
			@Override
			public void pictureReady(final RectF pictureRect) {
				
				// The callback comes from the background fit task, so posting moves the crop
				// overlay update onto the UI thread.
				post(new Runnable() {

					@Override
					public void run() {
						cropLay.setBitmapRect(pictureRect);
					}
				});
			}
			
			@Override
			public void onError(int errorCode, final String errorContent) {
				post(new Runnable() {
					
					@Override
					public void run() {
						Context context = getContext();
						// A load error, such as an image too small to fit, shows its message and
						// closes the hosting Activity.
						AlertUtil.showToast(context, errorContent);
						if(context instanceof Activity){
							((Activity)context).finish();
						}
					}
				});
			}
		});
	}
	
	public void setMode(Mode mode){
		if(mode != this.mode){
			if(mode == Mode.NORMAL){
				graffitiLay.setEnabled(false);
				cropLay.setEnabled(false);
			}else{
				graffitiLay.setEnabled(mode == Mode.GRAFFITI);
				cropLay.setEnabled(mode == Mode.CROP);
			}
			this.mode = mode;
		}
	}
	
	public void startStopAnimation(){
		if(mode == Mode.CROP){
			cropLay.disShow();
		}
	}
	
	/**
	 * Goes from NORMAL to CROP, then alternates between CROP and GRAFFITI; NORMAL is reached again
	 * only through setMode.
	 */
	public Mode switchMode(){
		if(mode == Mode.NORMAL){
			graffitiLay.setEnabled(false);
			cropLay.setEnabled(true);
			mode = Mode.CROP;
		}else{
			boolean isGraffiti = mode == Mode.GRAFFITI;
			if(mode == Mode.GRAFFITI){
				mode = Mode.CROP;
			}else{
				mode = Mode.GRAFFITI;
			}
			graffitiLay.setEnabled(!isGraffiti);
			cropLay.setEnabled(isGraffiti);
		}
		return mode;
	}
	
	public void rotate(){
		graffitiLay.rotate();
	}
	
	public void rollBack(){
		if(mode == Mode.GRAFFITI){
			graffitiLay.rollBack();
		}
	}
	
	public Mode getMode(){
		return mode;
	}
	
	public boolean build(String path){
		// Crop mode saves only the crop frame's region. Other modes save the displayed image
		// rectangle, and the write is skipped when there are no strokes and no rotation.
		return mode == Mode.GRAFFITI ? graffitiLay.build(path) : (mode == Mode.CROP? graffitiLay.build(path, cropLay.getCropFrame()) : graffitiLay.build(path));
	}
	
	public GraffitiOverLayView getLayView(){
		return graffitiLay;
	}
}
