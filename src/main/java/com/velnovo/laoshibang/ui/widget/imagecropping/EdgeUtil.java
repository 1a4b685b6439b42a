/*
 * Works out which grab point of a crop frame a touch lands on and records the touch as that
 * handle's contact point. A band targetRadius wide around each edge counts as that edge or corner,
 * and the remaining inside area counts as the middle. It returns null when the touch is farther
 * than targetRadius outside the frame.
 */
package com.velnovo.laoshibang.ui.widget.imagecropping;

import android.graphics.RectF;

public class EdgeUtil {
	public static EdgeHandle calculateHandle(float x, float y, RectF frame,
			float targetRadius) {

		EdgeHandle handle = null;

		// Example: with a frame from 0 to 100 and targetRadius 10, a touch at (5,50) gives LEFT,
		// (50,50) gives CENTER and (95,5) gives RIGHT_TOP.
		if (x > frame.left - targetRadius && x < frame.right + targetRadius
				&& y > frame.top - targetRadius
				&& y < frame.bottom + targetRadius) {
			// a small frame is moved as a whole when touched inside
			if ((frame.width() <= 2 * targetRadius + 1 || frame.height() <= 2 * targetRadius + 1)
					&& (x > frame.left && x < frame.right && y > frame.top && y < frame.bottom)) {
				// In a frame that is narrow, short or both, a touch strictly inside becomes CENTER
				// when both sides are small. Otherwise it becomes CENTER when the touch is at
				// least targetRadius from the two long edges, so such a frame can still be moved.
				if (frame.width() <= 2 * targetRadius + 1)
					if (frame.height() <= 2 * targetRadius + 1)
						handle = EdgeHandle.CENTER;
					else if (y > frame.top + targetRadius
							&& y < frame.bottom - targetRadius)
						handle = EdgeHandle.CENTER;
					else {
					} else if (x > frame.left + targetRadius
					&& x < frame.right - targetRadius)
						handle = EdgeHandle.CENTER;
				if (handle != null) {
					handle.setContactP(x, y);
					return handle;
				}
			}

			// Touches outside the small-frame rule fall through to a 3x3 grid split at
			// targetRadius inside each edge.
			if (x < frame.left + targetRadius) {
				if (y < frame.top + targetRadius) {
					handle = EdgeHandle.LEFT_TOP;
				} else if (y < frame.bottom - targetRadius) {
					handle = EdgeHandle.LEFT;
				} else {
					handle = EdgeHandle.LEFT_BOTTOM;
				}
			} else if (x < frame.right - targetRadius) {
				if (y < frame.top + targetRadius) {
					handle = EdgeHandle.TOP;
				} else if (y < frame.bottom - targetRadius) {
					handle = EdgeHandle.CENTER;
				} else {
					handle = EdgeHandle.BOTTOM;
				}
			} else {
				if (y < frame.top + targetRadius) {
					handle = EdgeHandle.RIGHT_TOP;
				} else if (y < frame.bottom - targetRadius) {
					handle = EdgeHandle.RIGHT;
				} else {
					handle = EdgeHandle.RIGHT_BOTTOM;
				}
			}

			handle.setContactP(x, y);
		}
		return handle;
	}
}
