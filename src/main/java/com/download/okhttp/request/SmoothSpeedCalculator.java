/*
 * Replaces the base speed logic with a moving average of the last five per-poll speeds, polling
 * every 200 ms. The history is filled with the first measured speed, so the average starts at that
 * value rather than climbing from zero. Bytes and speed go to the task on every poll that saw new
 * bytes, and the displayed speed text updates every fifth poll. Stop conditions are the same as
 * the base record loop.
 */
package com.download.okhttp.request;

import com.framework.utils.StringHelper;

import common.log.Logger2;

/**
 * <pre>
 *     desc   : 平均
 * </pre>
 */
public class SmoothSpeedCalculator extends ProgressCalculator {
    protected static final int SPEED_HISTORY_COUNT = 5;

    public SmoothSpeedCalculator(DownloadRequest request, int runningSize,String name) {
        super(request, runningSize, name);
    }
    @Override
    public void record() {
        long startTime = System.currentTimeMillis();
        long lastBytes = mCurrentSize;
        long index = 0;
        long speed = 0;
        long[] speedHistoryArray = null;
        try {
            while (!mDownloadRequest.isCancelled()) {
                if (mRunningSize < 1) {
                    return;
                }
                long endTime = System.currentTimeMillis();
                long intervalTime = endTime - startTime;
                //--------------------------速度计算-----------------开始----------------------
                long currentFlowSize = mCurrentSize - lastBytes;

                if (currentFlowSize > 0) {
                    // intervalTime runs from the previous poll's end, so it is about 200 ms plus
                    // loop work. Example: 400,000 new bytes over 200 ms gives 2,000,000 B/s.
                    speed = (long) (currentFlowSize / (intervalTime / 1000.0f));
                    if (speedHistoryArray == null) {
                        speedHistoryArray = new long[SPEED_HISTORY_COUNT];
                        for (int i = 0; i < speedHistoryArray.length; i++) {
                            speedHistoryArray[i] = speed;
                        }
                    }
                    // Ring buffer of five slots. index counts every poll, including polls with no
                    // new bytes, so slots are not always filled in turn.
                    speedHistoryArray[(int) (index % speedHistoryArray.length)] = speed;
                    long avgSpeed = 0;
                    for (long aSpeedHistoryArray : speedHistoryArray) {
                        avgSpeed += aSpeedHistoryArray;
                    }
                    // Integer mean of the five slots. Polls with no new bytes leave speed at its
                    // last average.
                    speed = avgSpeed / speedHistoryArray.length;
                    mDownloadModel.setCurrentBytes(mCurrentSize, endTime, speed);
                }
                // Advanced on every poll, so the next delta covers only one interval.
                lastBytes = mCurrentSize;
                // 每5次刷新一次速度显示
                if (index % 5 == 0 && speed > 0) {
                    // Runs about once a second. Because speed keeps its last value when no bytes
                    // arrive, the same text can be shown again.
                    mDownloadSpeed = StringHelper.formatByteSize(speed) + "/S";
                    mDownloadModel.setDownloadSpeed(mDownloadSpeed);
                }
                //--------------------------速度计算---------------结束-------------------------
                Thread.sleep(200);
                index++;
                // The next interval is measured from this poll's start time, so sleep time is
                // included.
                startTime = endTime;
            }
        } catch (InterruptedException e) {
            Logger2.e(e);
        }
    }
}
