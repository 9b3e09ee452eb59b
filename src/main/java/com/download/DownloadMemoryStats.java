/*
 * Adds up the total byte size of running tasks into one of three buckets, chosen by the task's
 * storage type (0, 1 or 2). Tasks are fed in one at a time. Null tasks, tasks that are not
 * running, and other storage types are ignored.
 */
package com.download;

public class DownloadMemoryStats {
    // 按存储位置统计运行中任务的总字节数
    private long appCacheMemory;
    private long intSDcardMemory;
    private long extSDcardMemory;

    protected DownloadMemoryStats() {

    }

    /**
     * Adds to the totals and never resets them, so passing the same task twice counts its bytes
     * twice.
     */
    protected void calculateRunningTask(DownloadTask task) {
        if (task != null && task.isRuningTask()) {
            switch (task.getStorageType()) {
            case 0:
                appCacheMemory += task.getTotalBytes();
                break;
            case 1:
                intSDcardMemory += task.getTotalBytes();
                break;
            case 2:
                extSDcardMemory += task.getTotalBytes();
                break;
            default:
                break;
            }
        }
    }

    public long getAppCacheMemory() {
        return appCacheMemory;
    }

    public long getIntSDcardMemory() {
        return intSDcardMemory;
    }

    public long getExtSDcardMemory() {
        return extSDcardMemory;
    }
}
