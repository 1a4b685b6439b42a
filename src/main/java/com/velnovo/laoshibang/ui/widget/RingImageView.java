package com.velnovo.laoshibang.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's layouts name this class; the drawing is the chat library's.
 */
public class RingImageView extends com.zalletix.xmpp.activity.widget.RingImageView {
	/**
	 * Only forwards to the library's constructors and adds no behaviour.
	 */
	public RingImageView(Context context) {
		super(context);
	}

	public RingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
