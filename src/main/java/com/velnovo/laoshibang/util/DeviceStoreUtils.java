/*
 * Reads total and available external storage through StatFs and formats the byte count in the
 * largest unit it reaches.
 */
package com.velnovo.laoshibang.util;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

/**
 * Size of the external storage, as text such as "3.52GB".
 */
public class DeviceStoreUtils {

	public static String getSDAllSize() {
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are long, so sizes beyond 2 GB don't overflow.
		return format(sf.getBlockCountLong() * sf.getBlockSizeLong());
	}

	public static String getSDFreeSize() {
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return format(sf.getAvailableBlocksLong() * sf.getBlockSizeLong());
	}

	private static String format(long bytes) {
		// 1610612736 bytes gives 1.50GB; Locale.US keeps a dot as the decimal separator.
		if (bytes >= 1L << 30) return String.format(Locale.US, "%.2fGB", bytes / (double) (1L << 30));
		if (bytes >= 1L << 20) return String.format(Locale.US, "%.2fMB", bytes / (double) (1L << 20));
		return String.format(Locale.US, "%.2fKB", bytes / 1024.0);
	}
}
