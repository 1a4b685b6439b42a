/*
 * Receives connectivity broadcasts and forwards one available/unavailable flag to registered
 * INetworkStateListener objects. Listeners are held through weak references, so registering a
 * listener does not keep it alive, and collected entries are skipped when notifying. Add, remove
 * and notify all lock on the listener list, and release empties it.
 */
package com.lorlator.mobile.video.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorlator.mobile.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private final static String TAG = "yy-audio";

    private List<WeakReference<INetworkStateListener>> mListeners;

    public NetworkChangeReceiver() {
        mListeners = new ArrayList<WeakReference<INetworkStateListener>>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Availability is the inverse of EXTRA_NO_CONNECTIVITY, so when the extra is absent, the
        // default false tells listeners the network is available.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
        notifyChanged(!noConnectivity);
    }

    /**
     * Clears every reference and empties the list, so later broadcasts reach no listener until new
     * ones are added.
     */
    public void release() {
        if(mListeners != null) {
            for(WeakReference<INetworkStateListener> next : mListeners) {
                next.clear();
            }
            mListeners.clear();
        }
    }

    /**
     * Ignores null, and ignores a listener that equals one already held, so each live listener is
     * stored at most once.
     */
    public void addNetworkStateListener(INetworkStateListener l) {
        synchronized (mListeners) {
            if(l == null || mListeners == null) {
                return;
            }
            for(WeakReference<INetworkStateListener> next : mListeners) {
                if(l.equals(next.get())) {
                    return;
                }
            }
            WeakReference<INetworkStateListener> wl = new WeakReference<INetworkStateListener>(l);
            mListeners.add(wl);
        }
    }

    /**
     * Removes only the first entry whose referent equals l; entries whose listener was already
     * collected stay in the list.
     */
    public void removeNetworkStateListener(INetworkStateListener l) {
        synchronized (mListeners) {
            if(l == null || mListeners == null) {
                return;
            }
            Iterator<WeakReference<INetworkStateListener>> it = mListeners.iterator();
            while(it.hasNext()) {
                WeakReference<INetworkStateListener> next = it.next();
                if(l.equals(next.get())) {
                    next.clear();
                    it.remove();
                    break;
                }
            }
        }
    }

    private void notifyChanged(boolean available) {
        Log.w(TAG, "[network-change-receiver]set notifyChanged available=" + available);
        // Callbacks run over a copy of the list, so a listener may add or remove itself here.
        synchronized (mListeners) {
            for(WeakReference<INetworkStateListener> wl : new ArrayList<WeakReference<INetworkStateListener>>(mListeners)) {
                // get returns null once the listener has been collected; such entries are skipped
                // but not removed.
                INetworkStateListener l = wl.get();
                if(l != null) {
                    l.onNetworkStateChanged(available);
                }
            }
        }
    }
}
