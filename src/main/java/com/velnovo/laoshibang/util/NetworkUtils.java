/*
 * Static helpers that check the device's network and read an InputStream into a String.
 * getConnectionType and getConnectionState look only at the active network, and count it only when
 * it is connected over Wi-Fi or mobile. isWifiActive instead scans every network the
 * ConnectivityManager reports. convertStreamToString reads whole lines with the default charset
 * and closes the stream, while readIt decodes UTF-8 up to a character limit and leaves the stream
 * open.
 */
package com.velnovo.laoshibang.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Internet call
 */

public class NetworkUtils {

    public static final int HTTP_OK           = 200;
    public static final int GET_METHOD        = 3;
    public static final int POST_METHOD       = 4;
    
    public static final int CONNECTION_TYPE_NULL  = 0;
    public static final int CONNECTION_TYPE_MOBILE  = 1;
    public static final int CONNECTION_TYPE_WIFI    = 2;
    

    public static int getConnectionType(Context context) { // obtain network type of current mobile phone
        // Starts at 0, the value of CONNECTION_TYPE_NULL, so no active network, a network not in
        // CONNECTED state, or a connected network of another type all return it.
        int result = 0; // return value
        // 获取手机的连接服务管理器，这里是连接管理器类
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
            int netType = activeNetInfo.getType();
            if (netType == ConnectivityManager.TYPE_WIFI) {
                result = CONNECTION_TYPE_WIFI;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                result = CONNECTION_TYPE_MOBILE;
            }
        }
        return result;
    }

    public static boolean getConnectionState(Context context) { // whether the phone is connected over wifi or mobile
        boolean result = false; // 返回值
        // 获取手机的连接服务管理器，这里是连接管理器类
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        // Gives true exactly when getConnectionType would give a non-zero value, so a connected
        // network of another type still yields false.
        if (activeNetInfo != null
                && activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
            int netType = activeNetInfo.getType();
            if (netType == ConnectivityManager.TYPE_WIFI) {
                result = true;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                result = true;
            }
        }
                
        return result;
    }
    

	public static String convertStreamToString(InputStream is) {
		if(is == null )
			return null;

		 // No charset is named, so the bytes are decoded with the platform default charset, unlike
		 // readIt, which uses UTF-8.
		 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    // A read failure is only logged: the text collected before it is still returned, and
		    // the stream is closed in finally either way.
		    try {
		        while ((line = reader.readLine()) != null) {
		            // readLine drops line terminators, so each line gets a \n back; the result
		            // therefore ends with a newline even when the input did not, and \r\n endings
		            // come back as \n.
		            sb.append(line + "\n");
		        }
		    } catch (UnsupportedEncodingException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    } finally {
		        try {
		            is.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		    return sb.toString();
	}
	

	// Reads an InputStream and converts it to a String.
	public static String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
		if(stream == null)
			return null;
		Reader reader = null;
		reader = new InputStreamReader(stream, "UTF-8");
		// Reads until len characters are held or the stream ends, whichever comes first. For
		// example, len 10 over a 4-character body returns those 4, and len 0 returns an empty
		// string without reading.
		char[] buffer = new char[len];
		int total = 0;
		int n;
		while (total < len && (n = reader.read(buffer, total, len - total)) != -1) {
			total += n;
		}
		return new String(buffer, 0, total);
	}
	
	
	public static boolean isWifiActive(Context context) {
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivity == null) {
            return false;
        }

        NetworkInfo[] info = mConnectivity.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                // Matches on the type name rather than on the active network, so a connected Wi-Fi
                // network counts even while another network is active.
                if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }
}
