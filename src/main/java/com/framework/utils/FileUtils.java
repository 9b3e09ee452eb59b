/*
 * Static file helpers for probing writability, adjusting permissions, copying, deleting, naming,
 * reading and writing files. Most methods report failure through a boolean or an empty string and
 * swallow IOException. getZipFileWithRetry and the two writeToFile overloads throw instead. The
 * stream copies build on one another: copy(File, File) opens the source and calls
 * copy(InputStream, File), which replaces the destination and calls copy(InputStream,
 * OutputStream). closeSilent releases whatever was opened along the way.
 */
package com.framework.utils;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.framework.utils.tracking.TrackedFileOutputStream;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.zip.ZipFile;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * Number of attempts getZipFileWithRetry makes before rethrowing.
     */
    public static final int RETRY_TIMES = 3;
    /**
     * Chunk size, 8 KB, used by copy(InputStream, OutputStream).
     */
    public static final int IO_BUF_SIZE = 8 * 1024;

    /**
     * Probes writability by creating .test.txt inside path and writing to it; the probe file is
     * left in place afterwards. A leftover probe that cannot be deleted makes the check fail, as
     * does any exception.
     */
    public static boolean checkPathAllowWrite(File path) {
        boolean rightWrite = false;
        try {
            File file = new File(path, ".test.txt");
            if (file.exists()) {
                file.delete();
            }

            if (!file.exists()) {
                RandomAccessFile tmp = new RandomAccessFile(file, "rw");
                tmp.writeChars("ok");
                tmp.close();
                rightWrite = true;
            }

        } catch (Exception e) {
            rightWrite = false;
        }
        return rightWrite;
    }

    /**
     * Recurses to the parent first, so ancestors are changed before descendants, and makes each
     * path readable and executable by all users. The climb stops at the first path ending in
     * "cache", and that directory is left unchanged. Without such an ancestor, the climb reaches
     * the file-system root.
     */
    public static void chmodAppCacheFile(File file) {
        if (file == null) {
            return;
        }
        if (file.getPath().endsWith("cache") || file.getPath().endsWith("cache/")) {
            return;
        }

        if (file.getParentFile() != null) {
            chmodAppCacheFile(file.getParentFile());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            file.setReadable(true, false);
            file.setExecutable(true, false);
        } else {
            // Before API 9, File has no setReadable or setExecutable, so a chmod 777 shell command
            // is run, and its failure is ignored.
            try {
                String cmd = "chmod 777 " + file.getPath();
                Runtime.getRuntime().exec(cmd);
            } catch (IOException e) { // NOPMD
            }
        }
    }

    /**
     * Closes each argument through the most specific close it matches and skips nulls.
     * OutputStreams are flushed first so buffered bytes are written. An IOException is swallowed
     * per element, so one failure does not stop the rest. Objects matching none of the types are
     * ignored.
     */
    public static void closeSilent(Object... closeables) {
        if (closeables == null) {
            return;
        }
        for (Object closeable : closeables) {
            if (closeable != null) {
                try {
                    if (closeable instanceof ZipFile) {
                        ((ZipFile) closeable).close();

                    } else if (closeable instanceof Cursor) {
                        ((Cursor) closeable).close();

                    } else if (closeable instanceof FileChannel) {
                        ((FileChannel) closeable).close();

                    } else if (closeable instanceof RandomAccessFile) {
                        ((RandomAccessFile) closeable).close();

                    } else if (closeable instanceof InputStream) {
                        ((InputStream) closeable).close();

                    } else if (closeable instanceof OutputStream) {
                        ((OutputStream) closeable).flush();
                        ((OutputStream) closeable).close();

                    } else if (closeable instanceof Closeable) {
                        ((Closeable) closeable).close();
                    }
                } catch (IOException unused) {
                }
            }
        }
    }

    /**
     * Returns false for a null or missing source. The input stream is closed here because
     * copy(InputStream, File) leaves its input open.
     */
    public static boolean copy(File src, File dst) {
        try {
            if (src != null && src.exists()) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(src);
                    return copy(in, dst);
                } finally {
                    FileUtils.closeSilent(in);
                }
            }
        } catch (IOException unused) {
        }

        return false;
    }

    /**
     * Copies with a 1 KB buffer through TrackedFileOutputStream. A missing source returns false,
     * and so does any exception during the copy.
     */
    @Deprecated
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            InputStream inStream;
            TrackedFileOutputStream fs;
            if (new File(oldPath).exists()) {
                inStream = new FileInputStream(oldPath);
                fs = new TrackedFileOutputStream(newPath);
                byte[] buffer = new byte[1024];
                int byteRead;
                while ((byteRead = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteRead);
                }
                inStream.close();
                fs.close();
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 复制整个文件夹内容
     *
     * @param oldPath String 原文件路径 如：c:/fqf
     * @param newPath String 复制后路径 如：f:/fqf/ff
     * @return boolean
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        // When the source cannot be listed, list() returns null; the loop then throws, and the
        // catch returns false.
        try {
            // 如果文件夹不存在，则建立新文件夹
            (new File(newPath)).mkdirs();
            File oldDir = new File(oldPath);
            String[] file = oldDir.list();
            File temp = null;
            for (int i = 0; i < file.length; i++) {
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + file[i]);
                } else {
                    temp = new File(oldPath + File.separator + file[i]);
                }

                if (temp.isFile()) {
                    FileInputStream input = new FileInputStream(temp);
                    // Files go straight into newPath with a 5 KB buffer, replacing any file there
                    // with the same name.
                    FileOutputStream output = new FileOutputStream(newPath
                            + "/" + (temp.getName()).toString());
                    byte[] b = new byte[1024 * 5];
                    int len;
                    while ((len = input.read(b)) != -1) {
                        output.write(b, 0, len);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                if (temp.isDirectory()) {
                    // Subdirectories are copied recursively with "/" joins; a failure inside a
                    // nested call makes this call return false as well.
                    if (!copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i])) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("复制整个文件夹内容操作出错");
            return false;
        }
        return true;
    }

    /**
     * Deletes depth-first, and a null or missing path counts as success. A directory is removed
     * only if its listing is empty after the children have been tried; otherwise the result is
     * false. Child results are not returned directly, so one undeletable file makes the whole call
     * false through that emptiness check.
     */
    public static boolean deleteDir(File dir) {
        try {
            if (dir == null || !dir.exists()) {
                return true;
            }
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files.length > 0) {
                    for (File f : files) {
                        deleteDir(f);
                    }
                }
                if (dir.listFiles().length == 0) {
                    return dir.delete();
                }
                return false;
            } else if (dir.isFile()) {
                return dir.delete();
            }
        } catch (Exception ignored) {
            return false;
        }
        // Reached for a path that exists but is neither a file nor a directory.
        return true;
    }

    /**
     * 根据文件路径，删除文件
     *
     * @param filePath 文件路径
     * @return 删除结果
     */
    public static boolean deleteFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            return deleteDir(new File(filePath));
        }
        return false;
    }

    /**
     * Builds pre + 16 random alphanumerics + "_" + a yyyyMMdd date + "_" + an hhmmss time + the
     * extension. A postfix of "txt" or ".txt" ends the name in ".txt" either way.
     */
    public static String generateUniqueFileName(String pre, String postfix) {
        long currentTime = System.currentTimeMillis();
        String currentDate = DateFormatter.getFormateDateString(currentTime, "yyyyMMdd");
        String currentTimeSecond = DateFormatter.getFormateDateString(currentTime, "hhmmss");
        String timeName = RandomUtils.randomAlphanumeric(16) + "_" + currentDate + "_" + currentTimeSecond;
        if (!TextUtils.isEmpty(pre)) {
            timeName = pre + timeName;
        }
        if (StringHelper.startsWith(postfix, ".")) {
            timeName += (postfix);
        } else {
            timeName = timeName + "." + postfix;
        }
        return timeName;
    }

    /**
     * 根据文件名获取文件路径
     */
    public static String getFilePath(String filename) {
        // "a/b/c.txt" gives "a/b", while "c.txt" and an empty name give "". Only '/' is treated as
        // a separator.
        if (!TextUtils.isEmpty(filename) && filename.lastIndexOf('/') > -1) {
            return filename.substring(0, filename.lastIndexOf('/'));
        }
        return "";
    }

    /**
     * 获取文件名，不含扩展名
     */
    public static String getFileNameNoExt(String fileName) {
        // fileName must not be null. Strips the directory and then the last extension:
        // "dir/archive.tar.gz" gives "archive.tar", "dir/.profile" gives "", and a name without a
        // dot is returned unchanged.
        int filePos = fileName.lastIndexOf('/');
        if (filePos > -1) {
            fileName = fileName.substring(filePos + 1);
        }
        int extensionPos = fileName.lastIndexOf('.');
        String result = fileName;
        if (extensionPos > -1 && extensionPos < fileName.length()) {
            result = fileName.substring(0, extensionPos);
        }
        return result;
    }

    /**
     * Tries up to RETRY_TIMES times, sleeping 16 ms after each failure, and rethrows the last
     * IOException once all attempts fail. An interrupt during the pause is swallowed, and the loop
     * continues.
     */
    public static ZipFile getZipFileWithRetry(final File zipFile) throws IOException {
        IOException cause = null;
        for (int i = 0; i < RETRY_TIMES; i++) {
            try {
                return new ZipFile(zipFile);
            } catch (IOException e) {
                cause = e;
                try {
                    Thread.sleep(16);
                } catch (InterruptedException ignored) {
                }
            }
        }
        throw cause;
    }

    /**
     * 读取文本文件
     */
    public static String readFile(String filePath) {
        // A missing file and a read error both return "", the same as an empty file.
        if (!new File(filePath).exists()) {
            return "";
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream(filePath);
            // Sizes the buffer from available() and fills it with a single read call before
            // decoding as UTF-8.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);

            String text = new String(buffer, "UTF-8");
            return text;
        } catch (IOException ignored) {
        } finally {
            closeSilent(is);
        }
        return "";
    }

    /**
     * Does not rename when either path is empty, the source is missing, or the destination's
     * parent directory is missing or not writable. Otherwise the result is that of File.renameTo.
     */
    public static boolean renameTo(String oldPath, String newPath) {
        if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
            return false;
        }
        File oldFile = new File(oldPath);
        if (!oldFile.exists()) {
            return false;
        }
        File newFile = new File(newPath);
        File folder = newFile.getParentFile();
        if (!folder.exists() || !folder.canWrite()) {
            return false;
        }
        return oldFile.renameTo(newFile);
    }

    public static boolean copy(final InputStream in, final File dst) {
        OutputStream out = null;
        try {
            if (dst.exists()) {
                dst.delete();
            }
            out = new FileOutputStream(dst);
            if (!copy(in, out)) {
                return false;
            }
            ((FileOutputStream) out).getFD().sync();
            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            FileUtils.closeSilent(out);
        }
    }

    /**
     * Copies until end of stream in IO_BUF_SIZE chunks, then flushes dst. Neither stream is
     * closed, and any IOException returns false.
     */
    public static boolean copy(InputStream src, OutputStream dst) {
        try {
            final byte[] buf = new byte[IO_BUF_SIZE];
            int len = 0;
            while ((len = src.read(buf)) != -1) {
                dst.write(buf, 0, len);
            }
            dst.flush();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * 将string字符串写入文件
     */

    public static void writeToFile(File file, String string) throws IOException {
        // A null file is a no-op. A parent directory that cannot be created raises IOException.
        if (file == null) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException(parent.getAbsolutePath() + " make fail.");
            }
        }
        RandomAccessFile oldFile = null;
        try {
            // The file is deleted and recreated because RandomAccessFile in "rw" mode does not
            // truncate. Without this, old content longer than the new string would remain after
            // the new bytes.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            oldFile = new RandomAccessFile(file, "rw");
            oldFile.write(string.getBytes("UTF-8"));
        } finally {
            if (oldFile != null) {
                oldFile.close();
            }
        }
    }

    /**
     * 创建新文件或向已有文件增加内容。
     *
     * @param filePath 文件路径
     * @param string   文件内容
     * @param append   是否向文件内容追加
     */
    public static void writeToFile(File filePath, String string, boolean append) throws IOException {
        // Unlike the two-argument overload, FileWriter encodes with the platform default charset.
        // With append true the text is added to the end instead of replacing the content.
        File dirFile = new File(filePath.getParent());
        if (!(new File(filePath.getParent())).exists()) {
            if (!dirFile.mkdirs()) {
                throw new IOException(dirFile.getAbsolutePath() + " make fail.");
            }
        }
        if (!filePath.exists()) {
            try {
                filePath.createNewFile();
            } catch (IOException e) {
                throw e;
            }
        }
        FileWriter filerWriter = null;
        try {
            filerWriter = new FileWriter(filePath, append);
            // 写入到缓冲区
            filerWriter.write(string);
        } catch (IOException e) {
            throw e;
        } finally {
            if (filerWriter != null) {
                try {
                    filerWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
