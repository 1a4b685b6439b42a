/*
 * Holds a recording's length as a float and its file path in public fields that can be changed.
 */
package com.velnovo.laoshibang.datastructure;

public class Recorder {
	public float time;
	public String filePath;

	public Recorder(float time, String filePath) {
		this.time = time;
		this.filePath = filePath;
	}
}
