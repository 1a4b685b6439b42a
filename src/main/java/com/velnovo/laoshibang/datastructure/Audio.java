/*
 * Attach subtype that adds a long duration, defaulting to 0.
 */
package com.velnovo.laoshibang.datastructure;

public class Audio extends Attach {
	long duration;

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
