/*
 * Maps a download source kind constant to the subdirectory path used for it. MARKET and APP share
 * one path, and any unknown value falls back to the path used by OTHER.
 */
package com.download;

public class DownloadSourceKind {
    public final static int OTHER = -1; // 未知的类型
    public final static int MARKET = 0;
    public final static int APP = 1;
    public final static int PLUGIN = 2;
    public final static int APPUPGRADE = 3;
    public final static int MAME_GAME_ROM = 4;

    public static String getPathBySourcekind(int sourcekind) {
        switch (sourcekind) {
        case MARKET:
            return "/bazaar";
        case APP:
            return "/bazaar";
        case PLUGIN:
            return "/plugin";
        case APPUPGRADE:
            return "/upgrade";
        case MAME_GAME_ROM:
            return "/mame/roms";
        case OTHER:
        default:
            return "/others";
        }
    }
}
