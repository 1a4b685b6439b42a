/*
 * Scans /proc/cpuinfo once, under the class lock, for a floating-point feature token and caches
 * the answer for isVFPSupp. Before init runs, or when no token matches, isVFPSupp reports false.
 */
package com.lorlator.mobile.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * CPU features read once from /proc/cpuinfo ("Features" on Arm, "flags" on x86).
 */
public final class CPUFeatures {
    private static final List<String> FP = Arrays.asList("vfp", "vfpv3", "vfpv3d16", "vfpv4", "fp", "sse2");
    private static boolean sInited = false;
    private static boolean sVFP = false;

    public static synchronized void init(Context context) {
        if (sInited) {
            return;
        }
        // Set before the read starts, so a failed or unmatched scan is never repeated by a later
        // init call.
        sInited = true;
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = r.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim();
                if (!key.equals("Features") && !key.equals("flags")) continue;
                // Only "Features" and "flags" lines get here. For example "Features : half thumb
                // vfp neon" splits into half, thumb, vfp and neon, and vfp is in FP.
                for (String f : line.substring(colon + 1).trim().split("\\s+")) {
                    if (FP.contains(f)) {
                        sVFP = true;
                        // The first match ends the scan. Returning inside try-with-resources still
                        // closes the reader.
                        return;
                    }
                }
            }
        } catch (IOException e) {
            // A read failure leaves sVFP false and is only logged.
            Log.w("yy-media", "[CPUFeatures]cannot read /proc/cpuinfo: " + e.getMessage());
        }
    }

    public static boolean isVFPSupp() {
        return sVFP;
    }
}
