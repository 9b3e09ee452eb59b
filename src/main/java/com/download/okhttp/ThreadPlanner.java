/*
 * Decides how many threads one download uses by taking the smaller of two limits. One limit comes
 * from heap headroom and the live thread count. The other comes from file size, looked up in a
 * device table keyed by CPU cores and total RAM. planThreadForRequest is the entry point and never
 * returns less than 1.
 */
package com.download.okhttp;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

//线程规划
public class ThreadPlanner {

    public static final int THREAD_STACK_SIZE = 1081344;
    public final static int MIN_THREAD_NUMBER = 2;
    public static final int TOTAL_10M = 10 * 1024 * 1024;
    public static final int TOTAL_50M = 50 * 1024 * 1024;
    public static final int TOTAL_500M = 500 * 1024 * 1024;
    public static final int TOTAL_1G = 1024 * 1024 * 1024;
    /**
     * Rows are checked in order and the first match wins. The last row has zero thresholds, so any
     * device passes it.
     */
    public static ArrayList<ThreadStrategy> strategies = new ArrayList<>();

    static {
        //参数依次为: 最少cpu核数, 最少总内存(G), 大于1G, 500M, 50M 文件的线程数
        strategies.add(new ThreadStrategy(8, 8, 4, 3, 2));
        strategies.add(new ThreadStrategy(8, 6, 4, 3, 2));
        strategies.add(new ThreadStrategy(8, 4, 4, 3, 2));
        strategies.add(new ThreadStrategy(6, 6, 4, 3, 2));
        strategies.add(new ThreadStrategy(6, 4, 4, 3, 2));
        strategies.add(new ThreadStrategy(6, 3, 4, 3, 2));
        strategies.add(new ThreadStrategy(4, 4, 4, 2, 2));
        strategies.add(new ThreadStrategy(4, 3, 4, 2, 2));
        strategies.add(new ThreadStrategy(4, 2, 4, 2, 2));
        //兜底
        strategies.add(new ThreadStrategy(0, 0, 3, 2, 2));
    }

    public static class ThreadStrategy {

        private long minTotalRam;
        private int minCpuCount;
        private int largeFileThreads;
        private int mediumFileThreads;
        private int smallFileThreads;

        public ThreadStrategy(int minCpuCount, int minTotalRam, int largeFileThreads, int medium, int small) {
            this.minCpuCount = minCpuCount;
            this.minTotalRam = minTotalRam;
            this.largeFileThreads = largeFileThreads;
            this.mediumFileThreads = medium;
            this.smallFileThreads = small;
        }

        /**
         * Returns -1 when the device is below this row's CPU or RAM minimum, so the caller tries
         * the next row; on a match, files of 50 MiB or less get one thread. Example: 8 cores, 6 GB
         * RAM and a 600 MiB file fail the (8, 8) row, and the (8, 6) row returns 3.
         */
        public int calculate(long fileLength, long cpuCount, int totalRam) {
            if (cpuCount >= minCpuCount && totalRam >= minTotalRam) {
                if (fileLength > TOTAL_1G) {
                    return largeFileThreads;
                } else if (fileLength > TOTAL_500M) {
                    return mediumFileThreads;
                } else if (fileLength > TOTAL_50M) {
                    return smallFileThreads;
                } else {
                    return 1;
                }
            }
            return -1;
        }
    }


    private static int calculateThreadCountBySize(long fileSize) {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        int totalRam = getTotalRam();

        for (ThreadStrategy strategy : strategies) {
            int t = strategy.calculate(fileSize, cpuCount, totalRam);
            if (t > 0) {
                return t;
            }
        }
        return MIN_THREAD_NUMBER;
    }

    public static int getCurrentThreadCount() {
        // Counts every live thread in the process by climbing to the root thread group and
        // enumerating it recursively.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        if (root == null) {
            return 0;
        }
        ThreadGroup par = root.getParent();
        while (par != null) {
            root = par;
            par = root.getParent();
        }
        Thread[] t = new Thread[128];
        // enumerate fills at most the array length, so a full array may have cut threads off; the
        // array is doubled and enumeration is repeated until it comes back short.
        while (root.enumerate(t, true) == t.length) {
            t = new Thread[t.length * 2];
        }
        int n = 0;
        for (Thread aT : t) {
            if (aT != null) {
                n++;
            }
        }
        return n;
    }

    public static int getTotalRam() {
        long ram = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            // The first line of /proc/meminfo holds total memory in kB; dividing twice by 1024 and
            // rounding up gives whole GB, e.g. 3800000 kB becomes 4.
            ram = Long.parseLong(reader.readLine().split("\\s+")[1]);
            return (int) Math.ceil((double) ram / 1024 / 1024);
        } catch (Throwable e) {
            // On any read or parse failure, 1048576 is returned, which clears every RAM threshold
            // in the table.
            return 1024 * 1024;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static int planThreadForRequest(long fileSize) {
        int maxThreadRequestSize = calculateThreadCountByMemory();
        int oneFileSize = calculateThreadCountBySize(fileSize);
        int v = Math.min(maxThreadRequestSize, oneFileSize);
        return Math.max(v, 1);
    }

    private static int calculateThreadCountByMemory() {
        Runtime runtime = Runtime.getRuntime();
        long left = runtime.maxMemory() - runtime.totalMemory();
        // Divides heap room not yet claimed by 1081344 bytes per thread; 200 MiB of headroom gives
        // 193.
        int count = (int) (left / THREAD_STACK_SIZE);
        int totalThreadCount = getCurrentThreadCount();

        // On one device brand, the process's thread total is kept under 500: above 499 threads
        // only 2 are allowed, otherwise the count is limited to the room left below 500.
        if ("huawei".equalsIgnoreCase(Build.BRAND)) {
            if (totalThreadCount > 499) {
                return 2;
            }
            count = Math.min(count, 500 - totalThreadCount);
        }
        return Math.max(count, MIN_THREAD_NUMBER);
    }


}
