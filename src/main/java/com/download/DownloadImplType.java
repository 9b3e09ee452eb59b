package com.download;

/**
 * How a task is downloaded, stored as the int extra "download.impl.type".
 */
public enum DownloadImplType {
    /**
     * The int values are stored in task extras; never renumber them.
     */
    OKHttp(1),
    OKHttpPiece(2),
    TRShare(3);

    private final int type;

    DownloadImplType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name();
    }

    /**
     * Unknown values fall back to OKHttp.
     */
    public static DownloadImplType valueOf(int type) {
        for (DownloadImplType value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        // Also reached for 0 or any stored value no constant carries.
        return OKHttp;
    }
}
