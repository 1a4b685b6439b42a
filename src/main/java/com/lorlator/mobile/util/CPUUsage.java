package com.lorlator.mobile.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Cumulative CPU time in clock ticks: of the whole system (/proc/stat) and of this process
 * (utime + stime of /proc/self/stat). Fields keep their last values if a read fails.
 */
public class CPUUsage {
    public long totalCpuTime = 0;
    public long procCpuTime = 0;

    public void updateCpuTime() {
        try {
            // The first line is the aggregate "cpu" line. Index 0 is the label, so the sum starts
            // at 1 and takes in every column. An empty file gives null, which fails and is caught
            // below.
            String[] cpu = readLine("/proc/stat").trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < cpu.length; i++) {
                total += Long.parseLong(cpu[i]);
            }
            String stat = readLine("/proc/self/stat");
            // fields after "(comm)": state is field 3, utime 14, stime 15
            String[] f = stat.substring(stat.lastIndexOf(')') + 2).split("\\s+");
            // Index 0 here is field 3 (state), so index 11 is field 14 (utime) and index 12 is
            // field 15 (stime).
            procCpuTime = Long.parseLong(f[11]) + Long.parseLong(f[12]);
            // Assigned last, after both files have parsed, so a failure leaves the two values from
            // the same earlier read.
            totalCpuTime = total;
        } catch (IOException | RuntimeException e) {
            Log.w("yy-media", "[CPUUsage]cannot read cpu time: " + e.getMessage());
        }
    }

    private static String readLine(String path) throws IOException {
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            return r.readLine();
        }
    }
}
