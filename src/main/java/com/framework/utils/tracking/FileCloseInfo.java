/*
 * Records a tracked file's path and how its close call went. The stack captured at construction is
 * appended by toString only while closeInfo is null, which happens when close was never called or
 * never completed.
 */
package com.framework.utils.tracking;

import android.util.Log;

import java.io.File;

public class FileCloseInfo {
    private String path;

    private long startTime;
    private String closeInfo;

    /**
     * Captured when the owning wrapper's fields are initialized, so it points to where the file
     * was opened despite the message text.
     */
    private String creationStack = Log.getStackTraceString(new Throwable("close stack "));

    public void setPath(String path) {
        this.path = path;
    }

    public void startClose() {
        startTime = System.currentTimeMillis();
    }

    public void endClose() {
        // e.g. a start of 1000 and an end of 1012 give "duration 12ms, 1000"; the raw start time
        // is in epoch milliseconds.
        closeInfo = "had called close(), " +
                "duration "  + (System.currentTimeMillis() - startTime)+"ms, " + startTime + "\n ";
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "path='" + path + '\'' +
                ", closeInfo='" + closeInfo + '\'' +
                '}' +(closeInfo == null ? creationStack : "");
    }

    /**
     * A null file records placeholder text instead of a path.
     */
    public void setPath(File path) {
        if(path != null){
            this.path = path.getAbsolutePath();
        }else {
            this.path = "file is null";
        }

    }

}
