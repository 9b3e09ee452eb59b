package com.download;

/**
 * A download model that sets the task's visibility.
 */
public interface IVisibleDownloadModel extends IDownloadModel {
    /**
     * The visibility value the created task takes.
     */
    int getVisible();
}
