/*
 * Tracks bytes downloaded across worker threads and turns them into a speed. Workers add deltas
 * through sendProgress or set a total through setProgress, and mRunningSize counts the workers
 * still active. record runs on the caller's thread, polling every 100 ms and pushing bytes and
 * speed to the task. It returns once the request is cancelled, once cancel() zeroes the count, or
 * once countDown drops it below 1. The reported speed averages the rate since the last displayed
 * sample with the rate across a window of recent samples.
 */
package com.download.okhttp.request;

import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.request.DownloadRequest;
import common.log.Logger2;
import com.framework.utils.StringHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 进度计算，速度计算
 */
public class ProgressCalculator {

    protected LinkedHashMap<Long, Long> mProgressMap;

    protected DownloadRequest mDownloadRequest;
    protected long mFirstSpeed = 0;
    protected DownloadTask mDownloadModel;
    protected volatile long mCurrentSize;
    protected long mFirstTime;
    protected long mLastProgress;
    protected long mLastTime;
    protected long mFirstProgress;
    protected String mDownloadSpeed;
    protected String mName;
    protected long mAvgSpeed;
    protected volatile int mRunningSize;


    public ProgressCalculator(DownloadRequest request, int runningSize) {
        this(request, runningSize, "default");
    }

    public ProgressCalculator(DownloadRequest request, int runningSize, String name) {
        mDownloadRequest = request;
        mDownloadModel = mDownloadRequest.getDownloadModel();
        mRunningSize = runningSize;
        mCurrentSize = mDownloadModel.getCurrentBytes();
        mFirstProgress = mCurrentSize;
        mLastProgress = mCurrentSize;
        mFirstTime = System.currentTimeMillis();
        mLastTime = mFirstTime;
        // Sample time mapped to byte total, in insertion order. removeEldestEntry runs after each
        // put and fires once the size reaches 30, so at most 29 samples are kept.
        mProgressMap = new LinkedHashMap<Long, Long>(30) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Long> eldest) {
                return size() >= 30;
            }
        };

        mName = name;
    }

    public synchronized void cancel() {
        // Zero makes record return on its next poll.
        mRunningSize = 0;
    }

    public synchronized void countDown() {
        // Can drop below zero if workers finish before setRunningSize is called; setRunningSize
        // accounts for that.
        mRunningSize--;
        DownloadLogger.writeLog("{} countDown() , 结果：{}", this, mRunningSize);
    }

    public long getCurrentSize() {
        return mCurrentSize;
    }

    public int getRunningSize() {
        return mRunningSize;
    }

    public void record() {
        try {
            while (!mDownloadRequest.isCancelled()) {
                if (mRunningSize < 1) {
                    DownloadLogger.writeLog("mRunningSize:{} 小于1 退出速度计算", mRunningSize);
                    return;
                }

                long time = System.currentTimeMillis();
                long intervalTime = time - mLastTime;

                //--------------------------速度计算-----------------开始----------------------
                long progress = mCurrentSize - mLastProgress;

                if (progress > 0) {
                    mProgressMap.put(time, mCurrentSize);
                    if (mProgressMap.size() > 2) {
                        // Reads only the first entry, which is the oldest sample still in the
                        // window.
                        for (Map.Entry<Long, Long> item : mProgressMap.entrySet()) {
                            mFirstTime = item.getKey();
                            mFirstProgress = item.getValue();
                            break;
                        }
                        // Rate over the whole window. Example: 3,000,000 bytes now, 1,000,000 at
                        // the oldest sample 2000 ms earlier gives 2,000,000 / 2.0 = 1,000,000 B/s.
                        mFirstSpeed = (long) ((mCurrentSize - mFirstProgress) / ((time - mFirstTime) / 1000f));
                    }
                    // mLastTime and mLastProgress only move when the speed is displayed, so this
                    // is the rate over roughly the last half second.
                    long speed = (long) (progress / ((time - mLastTime) / 1000f));
                    if (mFirstSpeed > 0) {
                        // Averages the short-term rate and the window rate; before the window has
                        // three samples, the short-term rate is used alone.
                        mAvgSpeed = (speed + mFirstSpeed) / 2;
                    } else {
                        mAvgSpeed = speed;
                    }
                    mDownloadModel.setCurrentBytes(mCurrentSize, time, mAvgSpeed);
                }
                //--------------------------速度计算---------------结束-------------------------

                if (intervalTime > 500 && mAvgSpeed > 0) {
                    // The displayed speed updates only after more than 500 ms and once a positive
                    // speed exists; this is also the only place the short-term baseline moves
                    // forward.
                    mDownloadSpeed = StringHelper.formatByteSize(mAvgSpeed) + "/S";
                    mDownloadModel.setDownloadSpeed(mDownloadSpeed);
                    mLastTime = time;
                    mLastProgress = mCurrentSize;
                }

                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Logger2.e(e);
        }
    }


    /**
     * 更新总进度
     *
     * @param progress 增量进度
     */
    public synchronized void sendProgress(long progress) {
        // Synchronized because += on a volatile field is not atomic, and several workers may
        // report at once.
        mCurrentSize += progress;
    }

    /**
     * @param current 当前总进度
     */
    public synchronized void setProgress(long current) {
        mCurrentSize = current;
    }

    public synchronized void setRunningSize(int runningSize) {
        // A negative count means countDown ran early, so those completions are subtracted from the
        // new total. Example: -1 plus 2 gives 1.
        if (mRunningSize < 0) {
            mRunningSize += runningSize;
        } else {
            mRunningSize = runningSize;
        }
    }

    @Override
    public String toString() {
        return "{" + mName + " " + hashCode() + ", mRunningSize:" + mRunningSize + '}';
    }
}
