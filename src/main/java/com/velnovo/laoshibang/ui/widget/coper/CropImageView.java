package com.velnovo.laoshibang.ui.widget.coper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.velnovo.laoshibang.ui.widget.imagecropping.ImageProcessView;

import java.io.File;

/**
 * The picture processing view held in crop mode: the user drags the crop frame over the image and
 * getCroppedImage() returns the framed part (rotated as set by rotateImage).
 */
public class CropImageView extends ImageProcessView {

	public CropImageView(Context context) {
		super(context);
		// Crop mode is set in both constructors, so the view is in crop mode however it is built.
		setMode(Mode.CROP);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMode(Mode.CROP);
	}

	/** The crop frame draws no guidelines, which is the only setting (0, off) the callers use. */
	public void setGuidelines(int guidelines) {
	}

	public void rotateImage(int degrees) {
		getLayView().rotate(degrees);
	}

	/** Cuts the frame out through build() into a cache file and reads it back; null on failure. */
	public Bitmap getCroppedImage() {
		// One fixed cache file, so each crop overwrites the one before.
		File f = new File(getContext().getCacheDir(), "crop_image.png");
		// The crop is read back from that file; a failed build() gives null without decoding.
		return build(f.getPath()) ? BitmapFactory.decodeFile(f.getPath()) : null;
	}
}
