/*
 * Holds a picture's width, height and bitmap, which stay 0, 0 and null until assigned.
 */
package com.velnovo.laoshibang.datastructure;

import android.graphics.Bitmap;

/**
 * 图文提问图片信息
 * 
 */

public class ImageInfo
{
	public int imageWidth = 0;
	public int imageHeight = 0;
	public Bitmap bitmapPhoto = null;
	
}
