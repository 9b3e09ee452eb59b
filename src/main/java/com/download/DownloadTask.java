/*
 * Holds the state of one download: identity, URL, file paths, byte counters, status, and a JSON
 * extras bag that DownloadDbUtils persists. Progress updates go through setCurrentBytes, which
 * throttles listener events and database writes by per-mille progress and elapsed time. Listener
 * events are always delivered on the main thread, re-posted through a main-looper Handler when
 * needed. Between beginInitial and endInitial listener events are suppressed. cancel stops the
 * current DownloadRequest and the weakly held response handler, and tasks sort by status, then by
 * id.
 */
package com.download;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.download.database.DownloadDatabase;
import com.download.facade.IDownloadResponseHandler;
import com.download.okhttp.request.DownloadRequest;
import com.framework.utils.FileUtils;
import com.framework.utils.JsonUtils;
import com.framework.utils.StringHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.log.Logger2;

/**
 * <p>
 * 任务
 * </p>
 */
public class DownloadTask
    implements IDownloadModel, IPPKDownload, Comparable<DownloadTask> {
    /**
     * Bound to the main looper, so listener callbacks triggered from worker threads are re-posted
     * to run on the main thread.
     */
    private Handler handler;
    private String mimeType;
    private String host;
    private Throwable throwable;
    private JSONObject extras;
    /**
     * The ETag starts as an empty string, while the content location starts as null.
     */
    private String headerContentLocation, headerETag = "";

    private boolean initializing; // 正在初始化，这时例如setCurrentBytes方法不需要通知变化
    private boolean autoInstall = true;
    /**
     * Counts silent-install failures; setSlientInstallFail increments it by one rather than
     * setting a flag.
     */
    private int slientInstallFail;

    public DownloadTask() {
        listeners = new HashSet<DownloadChangedListener>();
        extras = new JSONObject();
        handler = new Handler(Looper.getMainLooper());
    }

    public boolean getAutoInstall() {
        return autoInstall;
    }

    public void setSlientInstallFail() {
        slientInstallFail += 1;
    }

    public int getSlientInstallFail() {
        return slientInstallFail;
    }

    /**
     * Call this before restoring fields and pair it with endInitial. While the flag is set,
     * notifyListeners returns early, so status and progress changes made in between send no
     * events.
     */
    public void beginInitial() {
        initializing = true;
    }

    public void endInitial() {
        initializing = false;
    }

    public void setAutoInstall(boolean auto) {
        this.autoInstall = auto;
    }

    protected void setExtras(String extrasString) {
        // Replaces all current extras with the parsed object instead of merging into them.
        this.extras = JsonUtils.parseJSONObjectFromString(extrasString);
    }

    @Deprecated
    public String getHost() {
        return host;
    }

    @Deprecated
    public void setHost(String host) {
        this.host = host;
    }

    public Uri getDownloadsUri() {
        // Appends this task's id to the downloads content URI; for example, id 42 yields that URI
        // ending in /42.
        return ContentUris.withAppendedId(
            DownloadDatabase.DOWNLOAD_CONTENT_URI, this.id);
    }

    // 附加参数
    public synchronized <T>void putExtra(String key, T value) {
        // Saves to the database by default. Only this overload is synchronized; the three-argument
        // form is not.
        putExtra(key, value, true);
    }

    public <T>void putExtra(String key, T value, boolean saveToDB) {
        try {
            // JSONObject.put replaces any existing value under the same key. If put throws, the
            // error is logged and the value is not stored.
            this.extras.put(key, value);
        } catch (JSONException e) {
            Logger2.e(e);
        }
        // Writes to the database only when the task already has a positive id; before that, extras
        // live only in memory.
        if (saveToDB && id > 0) {
            DownloadDbUtils.updateInfo(this);
        }
    }

    @SuppressWarnings("unchecked")
    public <T>T getExtra(String key) {
        // The generic cast is unchecked here. Requesting the wrong type throws ClassCastException
        // at the caller's assignment, not inside this method.
        if (extras.has(key)) {
            try {
                return (T)extras.get(key);
            } catch (JSONException e) {
                Logger2.e(e);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T>T getExtra(String key, T defaultValue) {
        // Same lookup as getExtra(key), except that defaultValue is returned when the key is
        // absent or the read fails.
        if (extras.has(key)) {
            try {
                return (T)extras.get(key);
            } catch (JSONException e) {
                Logger2.i(e);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public JSONObject getExtras() {
        return extras;
    }

    public String getHeaderContentLocation() {
        return headerContentLocation;
    }

    public void setHeaderContentLocation(String headerContentLocation) {
        this.headerContentLocation = headerContentLocation;
    }

    public String getHeaderETag() {
        return headerETag;
    }

    public void setHeaderETag(String headerETag) {
        this.headerETag = headerETag;
    }

    public String getProgress() {
        // Returns a whole percent, truncated; for example, 512 of 1024 bytes gives "50%".
        return (int)computePercent() + "%";
    }

    private float computePercent() {
        float percent = 0;
        // Stays 0 until at least one byte has been counted.
        if (currentBytes > 0) {
            percent = (float)((currentBytes * 1.0 / totalBytes) * 100);
        }
        return percent;
    }

    public int getThousandProgressNumber() {
        // Per-mille progress is the unit the throttles compare; for example, 12.34% becomes 123.
        return (int)(computePercent() * 10);
    }

    public int getNumFailed() {
        return numFailed;
    }

    public void setNumFailed(int numFailed) {
        this.numFailed = numFailed;
    }

    public void addNumFailed() {
        this.numFailed += 1;
    }

    /**
     * An unchanged value is ignored, so repeated reports of the same count trigger neither an
     * event nor a save. During initialization the value is stored silently, with no save either.
     */
    public void setCurrentBytes(long currentBytes) {
        if (this.currentBytes != currentBytes) {
            this.currentBytes = currentBytes;
            if (!initializing) {
                notifyProgressChange();
            }
        }
    }

    public void notifyProgressChange() {
        final long now = System.currentTimeMillis();
        int progressNumber = getThousandProgressNumber();
        long d = now - getLastMod();
        // Fires in three cases: when progress rose by at least one per-mille and more than 32 ms
        // have passed, on the first event (lastMod 0), or whenever 100 ms or more have passed. For
        // example, at 20 ms with +1‰ nothing fires, while at 40 ms it does.
        if ((progressNumber - lastNotifiedProgress >= 1 && d > 32)
            || lastMod == 0 || d >= 100) {
            lastNotifiedProgress = progressNumber;
            // Speed is recomputed only on updates that notify, so speed sampling follows the same
            // throttle.
            updateSpeed();
            setLastMod(now);
            notifyListeners(DownloadChangedKind.Progess);
        }

        // Saves after every 10 per-mille (1%) gained since the last save, independent of the
        // notification throttle.
        if (progressNumber - lastSavedProgress >= 10) {
            lastSavedProgress = progressNumber;
            DownloadDbUtils.updateInfo(this);
        }
    }

    /**
     * Variant that takes a caller-supplied timestamp. It clamps to totalBytes, skips the speed
     * update, and saves only every 50 per-mille (5%). During initialization listeners stay silent
     * through notifyListeners, but the database save can still run.
     */
    public void setCurrentBytes(final long currentBytes, long curTs,
        long threadId) {
        if (this.currentBytes != currentBytes) {
            this.currentBytes = currentBytes;
            // Clamps only when the total is known (above 0); for example, 1100 of 1000 bytes
            // becomes 1000.
            if (this.currentBytes > totalBytes && totalBytes > 0) {
                this.currentBytes = totalBytes;
            }
            int progressNumber = getThousandProgressNumber();
            long d = curTs - lastMod;

            if ((progressNumber - lastNotifiedProgress >= 1 && d > 32)
                || lastMod == 0 || d >= 100) {
                lastNotifiedProgress = progressNumber;
                lastMod = curTs;
                notifyListeners(DownloadChangedKind.Progess);
            }

            if (progressNumber - lastSavedProgress >= 50) {
                lastSavedProgress = progressNumber;
                DownloadDbUtils.updateInfo(this);
            }
        }

    }

    /**
     * Guarded by synchronizing on the set itself. Being a HashSet, it holds no duplicates and
     * gives callbacks in no defined order.
     */
    private HashSet<DownloadChangedListener> listeners;

    public void addDownloadChangedListener(DownloadChangedListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeDownloadChangedListener(DownloadChangedListener listener) {
        synchronized (listeners) {
            if (listener != null && listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    // 清空已有的监听器，只保留传入的监听器
    public void rmAddDownloadChangedListener(DownloadChangedListener listener) {
        synchronized (listeners) {
            // A null listener leaves the set untouched instead of clearing it.
            if (listener != null) {
                listeners.clear();
                listeners.add(listener);
            }
        }
    }

    /**
     * Tells both this task's listeners and the global DownloadManager. Progress updates call
     * notifyListeners directly, so the manager does not hear them.
     */
    public void notifyDownloadChanged(final DownloadChangedKind kind) {
        notifyListeners(kind);
        DownloadManager.getInstance().onNotifDownloadChanged(this, kind);
    }

    private void notifyListeners(final DownloadChangedKind kind) {
        // This is checked both before re-posting and when the posted run executes. An event posted
        // before beginInitial is therefore dropped if initialization has started by the time it
        // runs.
        if (initializing) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                public void run() {
                    notifyListeners(kind);
                }
            });
            return;
        }

        Object[] values;
        // Copies the set under the lock and calls the listeners outside it, so a listener can add
        // or remove listeners without a ConcurrentModificationException.
        synchronized (listeners) {
            values = listeners.toArray();
        }

        if (values != null) {
            for (Object obj : values) {
                // Each listener's exception is logged and swallowed, so one failing listener does
                // not stop the rest.
                try {
                    DownloadChangedListener l = (DownloadChangedListener)obj;
                    if (l != null) {
                        l.onDownloadChanged(kind, this);
                    }
                } catch (Exception e) {
                    Logger2.e(e);
                }
            }
        }
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public DownloadImplType getDownloadImplType() {
        // A missing type defaults to OKHttp. That default is written into extras (not the
        // database), so later calls find a stored value.
        Integer type = this.getExtra("download.impl.type");
        if (type == null) {
            setDownloadImplType(DownloadImplType.OKHttp);
            type = DownloadImplType.OKHttp.getType();
        }
        return DownloadImplType.valueOf(type);
    }

    public void setDownloadImplType(DownloadImplType type) {
        this.putExtra("download.impl.type", type.getType(), false);
    }

    public boolean isRuningTask() {
        // These are the statuses treated as running; DownloadMemoryStats sums only tasks for which
        // this returns true.
        return status == 0 || status == 1
            || status == 2 || status == 3
            || status == 8 || status == 7
            || status == 19 || status == 20
            || status == 12 || status == 21
            || status == 9;
    }

    public boolean isInstalledTask() {
        return status == 5 || status == 11;
    }

    public boolean isHttpClientDownloadTask() {
        // True for OKHttp or lower type ids that already have downloaded bytes and carry no
        // download.tasks.key extra.
        return getDownloadImplType().getType() <= DownloadImplType.OKHttp.getType()
            && getCurrentBytes() > 0 && getExtra("download.tasks.key") == null;
    }

    private DownloadRequest request;

    public DownloadRequest getRequest() {
        return request;
    }

    public synchronized void setRequest(DownloadRequest request) {
        this.request = request;
    }

    /**
     * Clears only when the given request is the current one, so a finished old request cannot
     * clear a newer one. The log line is written only while a current request is set.
     */
    public synchronized void clearRequest(DownloadRequest request) {
        // Logs through the current request, so nothing is logged when no request is set.
        if (this.request != null) {
            this.request.getLog().write(this + " clearRequest " + this.request + " ," + request);
        }
        if (this.request == request) {
            this.request = null;
        }
    }

    /**
     * Stops both the active request and the response handler, either of which may be absent; the
     * handler may also have been released, since it is held weakly.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
        }
        IDownloadResponseHandler handler = getDownloadResponseHandler();
        if (handler != null) {
            handler.cancel();
        }
    }

    public int getRetryAfter() {
        return retryAfter;
    }

    public void setRetryAfter(int retryAfter) {
        this.retryAfter = retryAfter;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public String getStatFlag() {
        return statFlag;
    }

    public void setStatFlag(String statFlag) {
        this.statFlag = statFlag;
    }

    public int getStatSource() {
        return statSource;
    }

    public void setStatSource(int statSource) {
        this.statSource = statSource;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(String downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public long getHighSpeed() {
        return highSpeed;
    }

    public long getLowSpeed() {
        return lowSpeed;
    }

    public long getLastMod() {
        return lastMod;
    }

    public void setLastMod(long lastMod) {
        this.lastMod = lastMod;
    }

    @Override
    public String getDownloadMd5() {
        return downloadMd5;
    }

    public void setDownloadMd5(String md5) {
        downloadMd5 = md5;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }

    public IDownloadResponseHandler getDownloadResponseHandler() {
        // Returns null when no handler was set or when the weakly held handler is no longer
        // referenced elsewhere.
        if (downloadResponseHandlerRef != null) {
            return downloadResponseHandlerRef.get();
        }
        return null;
    }

    public void setDownloadResponseHandler(IDownloadResponseHandler handler) {
        // A null argument keeps the previous handler rather than clearing it.
        if (handler != null) {
            downloadResponseHandlerRef = new WeakReference<IDownloadResponseHandler>(handler);
        }
    }

    @Override
    public PPKModel getPPKModel() {
        // Built lazily from the download.ppk.json.key extra and then cached. If that extra is
        // absent, the model stays null and the lookup is retried on the next call.
        if (ppkModel == null) {
            JSONArray jsonArray = getExtra("download.ppk.json.key");
            if (jsonArray != null) {
                ppkModel = new PPKModel();
                ppkModel.setObbJson(jsonArray);
            }
        }
        return ppkModel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public long getDownloadSize() {
        return getTotalBytes();
    }

    @Override
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        // Notifies by default; setting the same status again sends nothing.
        setStatus(status, true);
    }

    public void setStatus(int status, boolean notify) {
        if (this.status != status) {
            this.status = status;
            if (notify) {
                // Status changes go through notifyDownloadChanged, so the DownloadManager hears
                // them as well as the listeners.
                notifyDownloadChanged(DownloadChangedKind.Status);
            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        // A null name is ignored, keeping the previous value (initially an empty string).
        if (fileName != null) {
            this.fileName = fileName;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public boolean allFileExists() {
        // Checks the main file, then each OBB path from the PPK model, and stops at the first
        // empty or missing path.
        boolean exists = new File(fileName).exists();
        if (exists && getPPKModel() != null) {
            for (PPKModel.ObbModel m : ppkModel.getObbs()) {
                exists = exists && !TextUtils.isEmpty(m.getFilePath()) && new File(m.getFilePath())
                    .exists();
                if (!exists) {
                    break;
                }
            }
        }
        return exists;
    }

    public boolean deleteFiles() {
        // Returns true only if the main file and every OBB file report successful deletion.
        boolean deleted = FileUtils.deleteFile(fileName);
        if (getPPKModel() != null) {
            for (PPKModel.ObbModel m : ppkModel.getObbs()) {
                deleted = deleted && FileUtils.deleteFile(m.getFilePath());
            }
        }
        return deleted;
    }

    public boolean isUpgrade() {
        // Only a stored Boolean true counts; a missing key or any other value reads as false.
        Object obj = getExtra("_upgrade");
        return Boolean.TRUE.equals(obj);
    }

    public void setIsUpgrade(boolean isupgrade) {
        putExtra("_upgrade", isupgrade, false);
    }

    public boolean isPatch() {
        return isPatch;
    }

    public void setIsPatch(boolean isPatch) {
        this.isPatch = isPatch;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    /**
     * Human-readable recent speed, set by updateSpeed from the roughly 5-second sample window.
     */
    private String downloadSpeed = "0B/S";
    /**
     * 最近5秒内的速度采样：时间 -> 已下载字节数
     */
    private ArrayMap<Long, Long> speedSamples = new ArrayMap<Long, Long>();
    private int lastSavedProgress; // 最后写入数据库时的千分比进度
    private int lastNotifiedProgress; // 最后触发通知时的千分比进度
    private long lastMod; // 最后触发通知的时间
    /**
     * Baseline for the average speed since the previous computation; both fields at 0 means no
     * baseline has been set yet.
     */
    private long speedStartBytes, speedStartTime;
    private long highSpeed = 0;
    private long lowSpeed = 0;
    private long id;
    /**
     * Starts at 1, which is one of the statuses isRuningTask counts as running.
     */
    private int status = 1;
    private int numFailed;
    private int retryAfter;
    /**
     * Starts at 1, the storage type that DownloadMemoryStats adds to intSDcardMemory.
     */
    private int storageType = 1;
    private int visibility = 1;
    private int statSource;
    private String statFlag;
    private long totalBytes = 0;
    private long currentBytes;
    private int source = 0;
    private String downloadUrl;
    private String downloadMd5;
    /**
     * Default name made distinct by the creation time, used until setAppName is called.
     */
    private String appName = "temp" + System.currentTimeMillis();
    private String iconUrl;
    private String packageName;
    private String description;
    private String fileName = "";
    private long createDate;
    private boolean onlyWifi = true;

    private WeakReference<IDownloadResponseHandler> downloadResponseHandlerRef;
    private PPKModel ppkModel;

    private int priority;

    // 是否是patch包
    private boolean isPatch = false;

    /**
     * Computes two speeds. The recent speed over samples kept for about 5 seconds becomes
     * downloadSpeed. The average since the last computation feeds highSpeed and lowSpeed. Nothing
     * is computed until more than 1 second has passed since the baseline, and after each
     * computation the baseline resets to now.
     */
    private synchronized void updateSpeed() {
        // 初始化
        if (speedStartBytes == 0 && speedStartTime == 0) {
            speedStartTime = System.currentTimeMillis();
            speedStartBytes = getCurrentBytes();
        }
        new LinkedHashMap<Long, Long>(500);
        long curBytes = getCurrentBytes(), oldBytes = 0;
        long curTs = System.currentTimeMillis();
        float avgTimes = (curTs - speedStartTime) / 1000.0f;
        float timeRange = 0;
        long oldTs = 0;
        // The first sample is used as the window start only when at least two samples exist.
        if (speedSamples.size() > 1) {
            oldTs = speedSamples.keyAt(0);
            oldBytes = speedSamples.valueAt(0);
            timeRange = (curTs - oldTs) / 1000.0f;
            // Once the first sample is more than 5 s old, drops samples older than 5 s, in the
            // map's key order, until it meets a recent one. It then takes the first remaining
            // sample as the window start.
            if (timeRange > 5) {
                // 移除超过5秒的采样
                ArrayList<Long> keysplit = new ArrayList<Long>(speedSamples.keySet());
                for (Long key : keysplit) {
                    if (key == null) {
                        return;
                    }
                    if ((curTs - key) / 1000.0f > 5) {
                        speedSamples.remove(key);
                    } else {
                        if (speedSamples.size() > 0) {
                            oldTs = speedSamples.keyAt(0);
                            oldBytes = speedSamples.valueAt(0);
                            timeRange = (curTs - oldTs) / 1000.0f;
                        } else {
                            oldBytes = speedStartBytes;
                            timeRange = avgTimes;
                        }
                        break;
                    }
                }
            }
            speedSamples.put(curTs, curBytes);
        } else {
            speedSamples.put(curTs, curBytes);
        }
        // 最近5秒的速度
        if (avgTimes > 1) {
            // For example, 2,000,000 bytes gained over a 4 s window gives 500,000 B/s, formatted
            // by StringHelper with "/S" appended.
            long speed = (long)((curBytes - oldBytes) / timeRange);
            downloadSpeed = StringHelper.formatByteSize(speed) + "/S";
            // 自上次计算以来的平均速度
            speed = (long)((curBytes - speedStartBytes) / avgTimes);
            speedStartBytes = curBytes;
            speedStartTime = System.currentTimeMillis();
            if (speed != 0 && speed > highSpeed) {
                highSpeed = speed;
            }
            // Because && binds tighter than ||, lowSpeed takes any speed, including 0, while it is
            // 0. Otherwise it takes only a nonzero speed that is not above its current value.
            if (speed != 0 && speed <= lowSpeed || lowSpeed == 0) {
                lowSpeed = speed;
            }
        }
    }

    @Override
    public int compareTo(DownloadTask another) {
        // Orders by status code first, then by id within equal statuses; for example, status 1
        // sorts before status 2 whatever their ids.
        int ret = 0;
        int st = getStatus();
        int ot = another.getStatus();
        if (st == ot) {
            ret = (int)(getId() - another.getId());
        } else {
            ret = st - ot;
        }
        return ret;
    }
}
