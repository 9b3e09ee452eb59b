/*
 * Extracts the entries of a zip archive whose names start with a given prefix into an output
 * directory, overwriting any existing files. Each entry's target path is checked against the
 * canonical output directory, and entries that would land outside it are skipped. Directories are
 * created as needed, and file entries are streamed in 1 KB chunks. Any error stops the whole
 * extraction and is only printed, so the caller gets no failure signal.
 */
package com.framework.helpers;

import com.framework.utils.FileUtils;
import com.framework.utils.tracking.TrackedFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    // 覆盖 解压
    public static void unzipFile(String zipFileName, String outputDirectory, String unzipDir) {

        ZipFile zipFile = null;

        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try {

            zipFile = new ZipFile(zipFileName);

            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();

                // 排除 非指定目录下 的
                if (!zipEntryName.startsWith(unzipDir))
                    continue;

                // The path is joined with '/' whatever the platform separator is, and the
                // parent-directory split below relies on this.
                String outDir = outputDirectory + "/" + zipEntryName;

                // 排除 解压后不在输出目录下 的
                if (!isInsideDirectory(new File(outputDirectory + "/"), new File(outDir)))
                    continue;

                // 如果是文件夹
                if (entry.isDirectory()) {
                    // 创建文件夹
                    System.out.println("正在创建解压目录 - " + zipEntryName);
                    File dirFile = new File(outDir);
                    // 如果指定文件夹不存在
                    if(!dirFile.exists()){
                        dirFile.mkdirs(); // 创建
                    }
                }
                else {
                    // 创建文件
                    System.out.println("正在创建解压文件 - " + zipEntryName);

                    // Cuts at the last '/' to get the parent directory, e.g. "out/a/b.txt" becomes
                    // "out/a".
                    int lastIndexOf = outDir.lastIndexOf("/");
                    outDir = outDir.substring(0, lastIndexOf);
                    File dirFile = new File(outDir);
                    // 如果指定文件夹不存在
                    if(!dirFile.exists()){
                        dirFile.mkdirs(); // 创建
                    }

                    outputStream = new BufferedOutputStream(new TrackedFileOutputStream(outputDirectory + "/" + zipEntryName));
                    inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                    byte[] buffer = new byte[1024];
                    int readLen;

                    while ((readLen = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, readLen);
                    }

                    outputStream.flush();
                    // The streams are closed per entry and then nulled, so the finally block does
                    // not close them a second time.
                    FileUtils.closeSilent(inputStream, outputStream);
                    inputStream = null;
                    outputStream = null;

                }
            }

        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            // Closes the streams that are still open when an exception interrupts a copy.
            FileUtils.closeSilent(inputStream, outputStream);
            if (null != zipFile) {
                try {
                    zipFile.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator appended to
     * basePath stops "/data/out2" from matching "/data/out/", and the second clause accepts the
     * base directory itself. Example: base "/data/out" becomes "/data/out/", and target
     * "/data/out/../x" resolves to "/data/x", which is rejected.
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath) || (targetPath + File.separator).equals(basePath);
    }
}
