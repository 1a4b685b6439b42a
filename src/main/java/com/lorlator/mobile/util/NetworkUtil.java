/*
 * Walks the network interfaces, skipping those that are down or loopback, and packs the first IPv4
 * address found into an int, cached in sLocalIp. Every read and write of the cache goes through
 * the class lock.
 */
package com.lorlator.mobile.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The local IPv4 address as an int, first byte lowest (as WifiInfo.getIpAddress gives it);
 * 0 when there is none.
 */
public final class NetworkUtil {
    private static int sLocalIp = 0;

    public static synchronized int refreshAndGetLocalIp() {
        // Reset first, so a scan that fails or finds nothing returns 0 rather than an old address.
        sLocalIp = 0;
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface ni : all == null ? Collections.<NetworkInterface>emptyList() : Collections.list(all)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        byte[] b = a.getAddress();
                        sLocalIp = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
                        return sLocalIp;
                    }
                }
            }
        } catch (SocketException e) {
            Log.w("yy-network", "[NetworkUtil]cannot list interfaces: " + e.getMessage());
        }
        return sLocalIp;
    }

    public static synchronized void clearCachedLocalIp() {
        sLocalIp = 0;
    }
}
