/*
 * Wraps a download model with the checks a caller can run before a download starts: the Wi-Fi-only
 * rule, storage type, priority and preparation hooks. Most hooks return a fixed passing value
 * (true or 0), so a subclass overrides only the steps it needs. The start and cancel callbacks
 * from IDownloadCheckListener do nothing here.
 */
package com.download;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import app.storage.StorageVolume;

public class DownloadCheckAdapter<T extends IDownloadModel>
    implements IDownloadCheckListener {
    protected T mDownloadModel;
    /**
     * Starts at -1, which is the same value confirmStorage returns for a null volume.
     */
    private int storageType = -1;
    private int priority = 0;
    private Boolean onlyWifi = true;

    public DownloadCheckAdapter(T mDownloadModel) {
        this.mDownloadModel = mDownloadModel;
    }

    public T getDownloadModel() {
        return this.mDownloadModel;
    }

    public void setDownloadModel(T downloadModel) {
        this.mDownloadModel = downloadModel;
    }

    protected boolean isAutoInstall() {
        return true;
    }

    public Boolean isOnlyWifi() {
        // The Wi-Fi-only rule applies only at priority 0. For example, priority 1 with onlyWifi
        // true returns false. onlyWifi is a Boolean, so a null value set through setOnlyWifi makes
        // this unboxing throw NullPointerException.
        return (this.onlyWifi && this.priority == 0);
    }

    public void setOnlyWifi(Boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }

    public int getStorageType() {
        return this.storageType;
    }

    /**
     * Always returns 0 here; a subclass overrides it to add a mobile-network confirmation step.
     */
    public int confirmMobileNet(Context context) {
        return 0;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    /**
     * 返回存储卷的存储类型，存储卷为空时返回-1
     */
    @Deprecated
    public int confirmStorage(final Context context, final StorageVolume storageVolume) {
        return (storageVolume == null) ? -1 : storageVolume.getStorageType();
    }

    @Deprecated
    protected boolean onPrepare(final Context context) {
        return true;
    }

    /**
     * Preparation hook that also receives the adapter. It passes unconditionally here; the
     * Context-only overload is the deprecated form.
     */
    protected boolean onPrepare(final Context active, final DownloadCheckAdapter downloadCheckAdapter) {
        return true;
    }

    @Deprecated
    public boolean checkRunVersion(final Context active) {
        return true;
    }

    protected void runIconMoveWithAnim(final Context active, View view, Rect endRect) {

    }

    public void setDownloadPriority(int priority) {
        this.priority = priority;
    }

    public int getDownloadPriority() {
        return this.priority;
    }

    public long getDownloadSize() {
        // Returns 0 when no model is attached, so callers never have to null-check the model
        // themselves.
        return mDownloadModel != null ? mDownloadModel.getDownloadSize() : 0;
    }

    @Override
    public void onStartDownload() {
    }

    @Override
    public void onCancelDownload() {
    }
}
