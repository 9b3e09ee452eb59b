package com.download;

/**
 * Marks a download model as an upgrade of the app itself.
 */
public interface IUpgradeDownloadModel extends IDownloadModel {
}
