/*
 * Resizes or moves a crop frame on the bitmap while a finger drags one of its nine grab points
 * (four corners, four edges and the middle). Each enum constant is a single shared instance, so
 * its contact point and settings persist between calls. A caller picks the constant (EdgeUtil sets
 * its contact point), calls config with the bitmap bounds and sizes, then calls transform on each
 * move event. transform turns the distance from the last contact point into an edge change, then
 * enforces a minimum size and keeps the frame clear of the bitmap borders.
 */
package com.velnovo.laoshibang.ui.widget.imagecropping;

import android.graphics.PointF;
import android.graphics.RectF;

public enum EdgeHandle {
	LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, LEFT, TOP, RIGHT, BOTTOM, CENTER;

	/**
	 * Last touch position seen by this handle; each move is measured from here, and transform
	 * stores the new position after applying it.
	 */
	private PointF contactP = new PointF();

	/**
	 * Called when a touch first grabs this handle, so the first move's offset starts from the
	 * actual touch point.
	 */
	public void setContactP(final float x, final float y) {
		contactP.set(x, y);
	}

	private RectF bitmapRF;
	private float targetRadius;
	private float mSnapRadius;

	private boolean fixAspectRatio;

	private int mAspectRatioX;
	private int mAspectRatioY;

	/**
	 * Stores settings on this shared constant until the next call. It must run before transform,
	 * because checkMaxBoundary always reads bitmapRF. mAspectRatioX and mAspectRatioY are divisors
	 * when fixAspectRatio is set.
	 */
	public void config(final RectF bitmapRF, final float targetRadius,
			final float mSnapRadius, final boolean fixAspectRatio,
			final int mAspectRatioX, final int mAspectRatioY) {
		this.bitmapRF = bitmapRF;
		this.fixAspectRatio = fixAspectRatio;
		this.mAspectRatioY = mAspectRatioY;
		this.mAspectRatioX = mAspectRatioX;
		this.targetRadius = targetRadius;
		this.mSnapRadius = mSnapRadius;

	}

	/**
	 * Grows the frame by dx on both left and right and by dy on both top and bottom, so the centre
	 * stays put and each size grows by twice the amount.
	 */
	private void increaseRect(final float dx, final float dy,
			final RectF frame) {
		frame.left -= dx;
		frame.right += dx;

		frame.top -= dy;
		frame.bottom += dy;
	}

	/**
	 * Applies the move from contactP to (x, y) to the frame in place, then runs the minimum-size
	 * check before the border check.
	 */
	public void transform(float x, float y, final RectF frame) {
		float xOffset = x - contactP.x;
		float yOffset = y - contactP.y;
		// The middle handle shifts the whole frame by the drag without changing its size, in both
		// modes.
		if (this == CENTER)
			frame.offsetTo(frame.left + xOffset, frame.top + yOffset);
		else if (fixAspectRatio) {

			// normalize offsets so that a positive value always grows the frame
			switch (this) {
			case LEFT:
			case LEFT_BOTTOM:
				xOffset = -xOffset;
				break;
			case TOP:
			case RIGHT_TOP:
				yOffset = -yOffset;
				break;
			case LEFT_TOP:
				xOffset = -xOffset;
				yOffset = -yOffset;
				break;
			default:
				break;
			}

			// Example with ratio 2:1 and a 100x50 frame, dragging LEFT 10px outward: xOffset
			// becomes 10, minHeight = 110*1/2 = 55, increaseRect(10, 5) gives 120x60, still 2:1.
			switch (this) {
			case LEFT:
			case RIGHT:
				float minHeight = (frame.width() + xOffset) * mAspectRatioY
						/ mAspectRatioX;
				increaseRect(xOffset, minHeight - frame.height(), frame);
				break;
			case LEFT_BOTTOM:
			case RIGHT_TOP:
			case LEFT_TOP:
			case RIGHT_BOTTOM:
				// For a corner, whichever normalized offset is larger drives the resize and the
				// other side follows the ratio.
				if (xOffset > yOffset) {
					minHeight = (frame.width() + xOffset) * mAspectRatioY
							/ mAspectRatioX;

					increaseRect(xOffset, minHeight - frame.height(), frame);

				} else {
					float minWidth = (frame.height() + yOffset)
							* mAspectRatioX / mAspectRatioY;
					increaseRect(minWidth - frame.width(), yOffset, frame);

				}
				break;
			case TOP:
			case BOTTOM:
				float minWidth = (frame.height() + yOffset) * mAspectRatioX
						/ mAspectRatioY;
				increaseRect(minWidth - frame.width(), yOffset, frame);
				break;
			default:
				break;
			}

		} else
			switch (this) {
			// Without a fixed ratio, only the edges belonging to the handle move, by the raw
			// offsets, and the opposite edges stay fixed.
			case LEFT:
				frame.left += xOffset;
				break;

			case LEFT_BOTTOM:
				frame.left += xOffset;
				frame.bottom += yOffset;
				break;

			case TOP:
				frame.top += yOffset;
				break;
			case RIGHT_TOP:
				frame.right += xOffset;
				frame.top += yOffset;
				break;

			case LEFT_TOP:
				frame.left += xOffset;
				frame.top += yOffset;
				break;

			case RIGHT:
				frame.right += xOffset;
				break;

			case BOTTOM:
				frame.bottom += yOffset;
				break;

			case RIGHT_BOTTOM:
				frame.right += xOffset;
				frame.bottom += yOffset;
				break;
			default:
				break;
			}

		// The minimum-size check runs first, so the border check acts on a frame that is already
		// at least 2*targetRadius wide and high.
		checkMinBoundary(frame);
		checkMaxBoundary(frame);
		// Makes the next move event relative to this one rather than to the original touch.
		contactP.set(x, y);
	}

	private void moveBottom(final float y, final RectF frame) {
		float minBottom = Math.max(frame.top, bitmapRF.top);
		if (y < minBottom)
			frame.bottom = minBottom + 1;
		else if (y > bitmapRF.bottom)
			frame.bottom = bitmapRF.bottom - 1;
		else
			frame.bottom = y;
	}

	private void moveTop(final float y, final RectF frame) {
		float maxTop = Math.min(frame.bottom, bitmapRF.bottom);
		if (y > maxTop)
			frame.top = maxTop - 1;
		else if (y < bitmapRF.top)
			frame.top = bitmapRF.top + 1;
		else
			frame.top = y;
	}

	private void moveRight(final float x, final RectF r) {
		float minRight = Math.max(r.left, bitmapRF.left);
		if (x < minRight)
			r.right = minRight + 1;
		else if (x > bitmapRF.right)
			r.right = bitmapRF.right - 1;
		else
			r.right = x;
	}

	private void moveLeft(final float x, final RectF r) {
		float maxLeft = Math.min(r.right, bitmapRF.right);
		if (x > maxLeft)
			r.left = maxLeft - 1;
		else if (x < bitmapRF.left)
			r.left = bitmapRF.left + 1;
		else
			r.left = x;
	}

	private void aspectRatioTransform(final float x, final float y,
			final RectF frame) {
		float xOffset = x - contactP.x;
		float yOffset = x - contactP.y;
		frame.offset(xOffset / 2, yOffset / 2);
	}

	/**
	 * Keeps the frame at least 2*targetRadius wide and high, so it stays large enough to grab. The
	 * middle handle never changes the size, so it is skipped.
	 */
	private void checkMinBoundary(final RectF frame) {

		if (this != CENTER) {
			float Min = 2 * targetRadius;

			float frameW = frame.width();
			float frameH = frame.height();
			if (fixAspectRatio) {

				// With a fixed ratio, the too-small side is set to Min around the current centre
				// and the other side is derived from the ratio. Example: with Min 40 and ratio
				// 2:1, a width of 30 becomes 40 and the height becomes 20.
				if (frameW < Min) {
					float offset = Min * mAspectRatioY / mAspectRatioX;

					frame.left = frame.centerX() - Min / 2;
					frame.right = frame.left + Min;

					frame.top = frame.centerY() - offset / 2;
					frame.bottom = frame.top + offset;
				} else if (frameH < Min) {
					float offset = Min * mAspectRatioX / mAspectRatioY;

					frame.left = frame.centerX() - offset / 2;
					frame.right = frame.left + offset;

					frame.top = frame.centerY() - Min / 2;
					frame.bottom = frame.top + Min;
				}
			} else {

				// Without a fixed ratio, only the edge being dragged is pushed back to Min from
				// the opposite edge; a pure TOP or BOTTOM handle never changes the width.
				if (frameW < Min) {
					switch (this) {
					case RIGHT_TOP:
					case RIGHT:
					case RIGHT_BOTTOM:
						frame.right = frame.left + Min;
						break;
					case LEFT:
					case LEFT_BOTTOM:
					case LEFT_TOP:
						frame.left = frame.right - Min;
						break;

					default:
						break;

					}
				}

				if (frameH < Min) {
					switch (this) {
					case LEFT_BOTTOM:
					case BOTTOM:
					case RIGHT_BOTTOM:
						frame.bottom = frame.top + Min;
						break;

					case TOP:
					case RIGHT_TOP:
					case LEFT_TOP:
						frame.top = frame.bottom - Min;
					default:
						break;

					}

				}
			}

		}

	}

	/**
	 * Each side is tested against an inset line rf, which lies mSnapRadius inside the bitmap edge.
	 * An edge that comes within mSnapRadius of that line, or passes it, is placed exactly on it.
	 * Example: with bitmap left 0 and snap 10, rf = 10, so a left edge of 15 becomes 10.
	 */
	private void checkMaxBoundary(final RectF frame) {

		if (fixAspectRatio && this != CENTER) {

			float left = frame.left;
			float rf = bitmapRF.left + mSnapRadius;
			if (left < rf + mSnapRadius) {

				// If the frame fits inside the inset area in both directions, it is only shifted,
				// keeping its size and ratio.
				if (frame.width() < bitmapRF.width() - 2 * mSnapRadius
						&& frame.height() < bitmapRF.height() - 2 * mSnapRadius)
					frame.offset(rf - frame.left, 0);
				else {
					// Otherwise the frame is resized around its centre so this edge sits on rf,
					// with the other size taken from the ratio. This keeps the ratio but can make
					// the frame smaller.
					float cX = frame.centerX();
					float cY = frame.centerY();
					float minWidth = 2 * (cX - rf);
					float minHeight = minWidth * mAspectRatioY / mAspectRatioX;
					frame.left = rf;
					frame.right = frame.left + minWidth;
					frame.top = cY - minHeight / 2;
					frame.bottom = frame.top + minHeight;
				}

			}

			float right = frame.right;
			rf = bitmapRF.right - mSnapRadius;
			if (right > rf - mSnapRadius) {

				if (frame.width() < bitmapRF.width() - 2 * mSnapRadius
						&& frame.height() < bitmapRF.height() - 2 * mSnapRadius)
					frame.offset(rf - frame.right, 0);
				else {
					float cX = frame.centerX();
					float cY = frame.centerY();
					float minWidth = 2 * (rf - cX);
					float minHeight = minWidth * mAspectRatioY / mAspectRatioX;
					frame.right = rf;
					frame.left = frame.right - minWidth;
					frame.top = cY - minHeight / 2;
					frame.bottom = frame.top + minHeight;
				}

			}

			float top = frame.top;
			rf = bitmapRF.top + mSnapRadius;
			if (top < rf + mSnapRadius) {

				if (frame.width() < bitmapRF.width() - 2 * mSnapRadius
						&& frame.height() < bitmapRF.height() - 2 * mSnapRadius)
					frame.offset(0, rf - frame.top);
				else {
					float cX = frame.centerX();
					float cY = frame.centerY();
					float minHeight = 2 * (cY - rf);
					float minWidth = minHeight * mAspectRatioX / mAspectRatioY;
					frame.top = rf;
					frame.bottom = frame.top + minHeight;
					frame.left = cX - minWidth / 2;
					frame.right = frame.left + minWidth;
				}

			}

			float bottom = frame.bottom;
			rf = bitmapRF.bottom - mSnapRadius;
			if (bottom > rf - mSnapRadius) {

				if (frame.width() < bitmapRF.width() - 2 * mSnapRadius
						&& frame.height() < bitmapRF.height() - 2 * mSnapRadius)
					frame.offset(0, rf - frame.bottom);
				else {
					float cX = frame.centerX();
					float cY = frame.centerY();
					float minHeight = 2 * (rf - cY);
					float minWidth = minHeight * mAspectRatioX / mAspectRatioY;
					frame.bottom = rf;
					frame.top = frame.bottom - minHeight;
					frame.left = cX - minWidth / 2;
					frame.right = frame.left + minWidth;
				}
			}
		} else {
			// Without a fixed ratio, or for the middle handle, each side is handled on its own.
			float left = frame.left;
			float rf = bitmapRF.left + mSnapRadius;
			if (left < rf + mSnapRadius) {
				// The middle handle moves the whole frame back from the border, keeping its size;
				// other handles clamp just the one edge.
				if (this == CENTER)
					frame.offsetTo(rf, frame.top);
				else
					frame.left = rf;
			}

			float right = frame.right;
			rf = bitmapRF.right - mSnapRadius;
			if (right > rf - mSnapRadius) {
				if (this == CENTER)
					frame.offsetTo(rf - frame.width(), frame.top);
				else
					frame.right = rf;
			}

			float top = frame.top;
			rf = bitmapRF.top + mSnapRadius;
			if (top < rf + mSnapRadius) {
				if (this == CENTER)
					frame.offsetTo(frame.left, rf);
				else
					frame.top = rf;
			}

			float bottom = frame.bottom;
			rf = bitmapRF.bottom - mSnapRadius;
			if (bottom > rf - mSnapRadius) {
				if (this == CENTER)
					frame.offsetTo(frame.left, rf - frame.height());
				else
					frame.bottom = rf;
			}
		}

	}

}
