/*
 * Copies a DownloadTask's URL, md5 and package name, plus three extras (game id, TR file path and
 * uuid), into final fields. writeToParcel flattens those fields into a Parcel so they can cross a
 * process boundary. CREATOR rebuilds the object through the private Parcel constructor, which
 * reads the fields back in the order they were written.
 */
package com.download.tr.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.download.DownloadTask;

/**
 * What the TRShare engine needs of a download task, sent across the IDownloadOperator and
 * IDownloadStatusChange binders.
 */
public class DownloadRequestInfo implements Parcelable {

    private final String downloadUrl;
    private final String md5;
    private final String packageName;
    private final int gameId;
    private final String trFilePath;
    private final String uuid;

    public DownloadRequestInfo(DownloadTask task) {
        downloadUrl = task.getDownloadUrl();
        md5 = task.getDownloadMd5();
        packageName = task.getPackageName();
        // Missing extras fall back to 0 for the game id and to "" for the TR path and the uuid.
        gameId = task.getExtra("extra.download.appid", 0);
        trFilePath = task.getExtra("tr_file", "");
        uuid = task.getExtra("download_uuid", "");
    }

    /**
     * The reads must match writeToParcel field for field. Swapping two string reads would silently
     * exchange their values, and moving the int would misalign every later read.
     */
    private DownloadRequestInfo(Parcel in) {
        downloadUrl = in.readString();
        md5 = in.readString();
        packageName = in.readString();
        gameId = in.readInt();
        trFilePath = in.readString();
        uuid = in.readString();
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getGameId() {
        return gameId;
    }

    public String getTrFilePath() {
        return trFilePath;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(downloadUrl);
        dest.writeString(md5);
        dest.writeString(packageName);
        dest.writeInt(gameId);
        dest.writeString(trFilePath);
        dest.writeString(uuid);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static field by name when it unparcels the class, so it must keep this
     * name and stay public.
     */
    public static final Creator<DownloadRequestInfo> CREATOR = new Creator<DownloadRequestInfo>() {
        @Override
        public DownloadRequestInfo createFromParcel(Parcel in) {
            return new DownloadRequestInfo(in);
        }

        @Override
        public DownloadRequestInfo[] newArray(int size) {
            return new DownloadRequestInfo[size];
        }
    };

    @Override
    public String toString() {
        return "DownloadRequestInfo{packageName=" + packageName + ", downloadUrl=" + downloadUrl + ", md5=" + md5
                + ", gameId=" + gameId + ", trFilePath=" + trFilePath + ", uuid=" + uuid + '}';
    }
}
