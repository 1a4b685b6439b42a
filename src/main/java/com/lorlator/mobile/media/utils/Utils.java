/*
 * Static helpers for device and file state. They classify the active network as Wi-Fi, 2G, 3G or
 * unknown, using two sets of mobile subtypes filled at class load. They also format an int IPv4
 * address, read CPU0's maximum frequency, check whether a second CPU exists, and read or write
 * whole files with a .bak copy. The file pair works together: a write parks the old file as the
 * backup until it succeeds, and a read that finds a backup restores it first.
 */
package com.lorlator.mobile.media.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lorlator.mobile.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.regex.Pattern;

@SuppressLint("InlinedApi")
public class Utils
{
	private static final String TAG = "Utils";

	public final static int NET_WIFI = 1;
	public final static int NET_2G = 2;
	public final static int NET_3G = 3;
	public final static int NET_LEGACY = 4;
	public final static int NET_UNKNOWN_TYPE = 5;
	public final static int NET_WWAN = 6; // the mobile network.

	public static final HashSet<Integer> MODE_SET_3G = new HashSet<Integer>();
	public static final HashSet<Integer> MODE_SET_2G = new HashSet<Integer>();

	static
	{
		MODE_SET_2G.add(TelephonyManager.NETWORK_TYPE_GPRS);
		MODE_SET_2G.add(TelephonyManager.NETWORK_TYPE_EDGE);
		MODE_SET_2G.add(TelephonyManager.NETWORK_TYPE_CDMA);
		MODE_SET_2G.add(TelephonyManager.NETWORK_TYPE_1xRTT);
		if (Build.VERSION.SDK_INT >= 8)
			MODE_SET_2G.add(TelephonyManager.NETWORK_TYPE_IDEN);

		MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_UMTS);
		MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_EVDO_0);
		MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_EVDO_A);
		MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_HSDPA);
		MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_HSUPA);
		MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_HSPA);
		if (Build.VERSION.SDK_INT >= 9)
			MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_EVDO_B);
		// Set membership depends on the running API level: below 11, an LTE subtype is in neither
		// set and getMyNetworkType returns NET_UNKNOWN_TYPE.
		if (Build.VERSION.SDK_INT >= 11)
		{
			MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_LTE);
			MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_EHRPD);// only add
																	// for sdk
																	// level 11+
		}
		if (Build.VERSION.SDK_INT >= 13)
		{
			MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_HSPAP); // only add for
																// sdk level 13+
		}
	}
	
    public static String getIpString(int ip) {
        return (ip & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "."
                   + ((ip >>> 16) & 0xFF) + "." + (ip >>> 24);
    }	
    
	public static int getMyNetworkType(Context context)
	{
		int netType = NET_UNKNOWN_TYPE;

		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		try
		{
			// A failure here is only logged and leaves networkInfo null, so the result is
			// NET_UNKNOWN_TYPE.
			networkInfo = cm.getActiveNetworkInfo();
		} catch (Exception e)
		{
			Log.i("yy-network",
					"Exception thrown when getActiveNetworkInfo. "
							+ e.getMessage());
		}
		if (networkInfo != null)
		{
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				netType = NET_WIFI;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				// LTE counts as 3G here, and a mobile subtype in neither set stays
				// NET_UNKNOWN_TYPE; this method never returns NET_LEGACY or NET_WWAN.
				int subType = networkInfo.getSubtype();
				if (MODE_SET_2G.contains(subType))
					netType = NET_2G;
				else if (MODE_SET_3G.contains(subType))
					netType = NET_3G;
			}
		}

		return netType;
	}

	public static int getMaxCpuFreq()
	{
		int result = -1;
		String line = "";
		String cmd = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

		{
			BufferedReader cpureader = null;
			try
			{
				cpureader = new BufferedReader(new FileReader(cmd));
				line = cpureader.readLine();
			} catch (IOException e)
			{
				e.printStackTrace();
			} finally
			{
				if (cpureader != null)
				{
					try
					{
						cpureader.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		// only parse a plain, reasonably short integer
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
		// An empty line passes the pattern but makes parseInt throw, as do a lone sign and values
		// outside int range. Each of these cases, a missing file or an empty file ends as -1.
		if (line != null && pattern.matcher(line).matches() && line.length() <= 32)
		{
			try
			{
				result = Integer.parseInt(line);
			} catch (NumberFormatException e)
			{
			}
		}

		return result;
	}// end getMaxCpuFreq()

	public static boolean isSingleCpu()
	{
		try
		{
			// Reports a single CPU whenever cpu1 is absent or checking for it throws.
			if (new File("/sys/devices/system/cpu/cpu1").exists())
			{
				return false;
			} else
			{
				return true;
		  	}
		} catch (Exception e)
		{
			// default to single cpu
			return true;
		}
	}

	public static byte[] readFileLocked(File file)
	{
		final String tag = TAG;
		File backup;
		FileInputStream fis = null;
		byte[] data = null;

		// A leftover backup is taken to mean the last write did not complete, so the backup
		// replaces the main file before the read.
		backup = makeBackupFile(file);
		if (backup.exists())
		{
			file.delete();
			backup.renameTo(file);
		}
		if (!file.exists())
		{
			return null;
		}
		try
		{
			fis = new FileInputStream(file);
			// The buffer is sized to the file's current length, and any read failure yields null
			// rather than partial data.
			data = new byte[(int) file.length()];
			fis.read(data);
		} catch (Exception e)
		{
			Log.e(tag, "read file " + file.getPath() + " failed", e);
			data = null;
		} finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				} catch (IOException e)
				{
					Log.w(tag, "close file " + file.getPath() + " failed", e);
				}
			}
		}

		return data;
	}

	public static void writeFileLocked(File file, byte[] data)
	{
		final String tag = TAG;
		File backup;
		FileOutputStream fos;

		backup = makeBackupFile(file);
		// Rename the current file so it may be used as a backup during the
		// next read
		if (file.exists())
		{
			// An existing backup is kept as the last good copy and the newer file is discarded, so
			// repeated failed writes leave that backup in place.
			if (!backup.exists())
				file.renameTo(backup);
			else
				file.delete();
		}

		try
		{
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();

			// The backup is removed only after the new contents are fully written and closed.
			backup.delete();
		} catch (Exception e)
		{
			// Clean up an unsuccessfully written file
			Log.e(tag, "write file " + file.getPath() + " failed", e);
			// On failure the partial file is removed, which leaves the backup for readFileLocked
			// to restore.
			if (file.exists())
				file.delete();
		}
	}

	private static File makeBackupFile(File base)
	{
		// For example, data/config becomes data/config.bak.
		return new File(base.getPath() + ".bak");
	}
}
