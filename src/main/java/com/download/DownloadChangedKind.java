package com.download;

/**
 * What changed on a download task, as told to DownloadChangedListener.
 */
public enum DownloadChangedKind {
    Add,
    Remove,
    /**
     * Spelled as it stands; renaming it breaks callers and any name()-based lookup.
     */
    Progess,
    Status,
    Installing,
    Installed,
    PatchFail,
    PatchFailToFull
}
