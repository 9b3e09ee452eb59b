/*
 * Keeps one process-wide DownloadLoader. registerLoader stores it and replaces any earlier one,
 * and getLoader returns it, or null before anything is registered.
 */
package com.download.loader;

public abstract class DownloadLoader {

    private static DownloadLoader instance;

    public static DownloadLoader getLoader () {

        return instance;
    }

    public static void registerLoader(DownloadLoader loader) {
        instance = loader;
    }

    public abstract DownloadInfo getInfo();


    public class DownloadInfo {

        public String downloadUrl;
        public int version;
        public String errorMessage;

    }

}
