/*
 * Stores Serializable objects as files named by key in the app's private files directory. Each key
 * has one file, and each write overwrites it.
 */
package com.velnovo.laoshibang.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one serialized object per key in the app's files folder.
 */
public class ObjectSerializableUtil {

	public static boolean writeObject(Context context, Serializable obj, String key) {
		// Any failure, such as a non-serializable field, is logged and reported as false.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), key)))) {
			out.writeObject(obj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The object stored under key, or null. */
	public static Object readObject(Context context, String key) {
		File f = new File(context.getFilesDir(), key);
		if (!f.exists()) return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			// Also returns null for a corrupt file or a stored class that no longer matches;
			// callers cast the result.
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
