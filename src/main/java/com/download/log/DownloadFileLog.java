/*
 * Writes plain-text diagnostic lines for a download to a file, by default in the task's download
 * directory, named after the app with a ".meta" suffix. Every record goes through write(text,
 * isCloseAll). When called on the main looper thread, that method reposts itself through
 * TaskUtil.async; otherwise it opens the file and a UTF-8 writer on first use and keeps them open
 * until close or clear. The print helpers build each section from a timestamp, a marker or status
 * line and header lines, each written as a separate entry.
 */
package com.download.log;

import android.os.Looper;

import com.download.DownloadDbUtils;
import com.download.DownloadTask;
import com.framework.utils.DateFormatter;
import com.framework.utils.FileUtils;
import com.framework.utils.TaskUtil;
import com.framework.utils.tracking.TrackedFileOutputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import common.log.Logger2;

public class DownloadFileLog {
    private DownloadTask downloadTask;
    private File logFile = null;
    private String logPath;
    /**
     * Opened on the first write and set back to null by close or clear, so the next write reopens
     * the file with the append flag; with append false, each reopen truncates what is already
     * there.
     */
    private BufferedWriter writer = null;

    private boolean append = true; // 是否追加内容;true:追加，false:覆盖

    public DownloadFileLog(DownloadTask downloadTask) {
        this(downloadTask, true);
    }

    public DownloadFileLog(DownloadTask downloadTask, boolean append) {
        this.downloadTask = downloadTask;

        File path = DownloadDbUtils.buildDownloadPath(downloadTask);
        if (!path.exists()) {
            path.mkdirs();
        }

        this.logPath = path.getAbsolutePath() + File.separator + downloadTask.getAppName() + ".meta";
        // Stored under the "log_file" extra, which JsonDownloadLog.loadPreviousLogs reads to find
        // the earlier JSON logs for this task.
        downloadTask.putExtra("log_file", logPath, false);
        this.append = append;
    }

    public DownloadFileLog(String path) {
        logPath = path;
    }

    public DownloadFileLog(File file) {
        logPath = file.getAbsolutePath();
    }

    private void writeServerInfo() {
        if (downloadTask != null) {
            // Null extras are written literally as "null"; a value of any other type makes the
            // cast throw.
            String serverIp = (String) downloadTask.getExtra("download.server.ip");
            Integer httpDns = (Integer) downloadTask.getExtra("download.open.http.dns");
            write("serverIP:" + serverIp);
            write("HttpDns:" + httpDns);
        }
    }

    /**
     * 关闭并删除日志文件
     */
    public void clear() {
        // Acts only once a write has created logFile; before that, any file already on disk is
        // left alone and the fields are kept.
        if (logFile != null) {
            try {
                if (writer != null) {
                    writer.close();
                }
                FileUtils.deleteDir(logFile);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Reset even if closing or deleting throws; server info is no longer written, and
                // a later write re-creates the file at logPath.
                this.downloadTask = null;
                this.logFile = null;
                this.writer = null;
            }
        }
    }

    /**
     * 关闭文件
     */
    public void close() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (Exception e) {
            Logger2.e(e);
        }

        // Cleared outside the try so that a failed close still makes the next write open a fresh
        // writer.
        writer = null;
    }

    public synchronized void printRequestHeaders(HttpUriRequest request) {
        // Nothing is written when there are no headers, not even the timestamp or the request
        // line.
        if (request == null || request.getAllHeaders() == null) {
            return;
        }

        writeTime();
        write("==========Request=============");
        write("RequestLine=" + request.getRequestLine().toString());

        writeHeaders(request.getAllHeaders());
    }

    public synchronized void printResponseHeaders(HttpResponse response) {
        if (response == null || response.getAllHeaders() == null) {
            return;
        }

        writeTime();
        write("==========Response=============");
        writeServerInfo();
        write(response.getStatusLine().toString());

        writeHeaders(response.getAllHeaders());
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String fileContent = "";
        try {
            // Returns "" until a write has opened logFile, and also when reading fails; readLine
            // strips line terminators and each line is rejoined with "\n", so the leading newLine
            // of the first write shows up as an empty first line.
            if (logFile != null) {
                InputStream reader = new FileInputStream(logFile);
                InputStreamReader isr = new InputStreamReader(reader);
                BufferedReader bis = new BufferedReader(isr);

                String line = "";
                while ((line = bis.readLine()) != null) {
                    fileContent += line + "\n";
                }

                bis.close();
                reader.close();
                return fileContent;
            }
        } catch (FileNotFoundException e) {
            Logger2.e(e);
        } catch (IOException e) {
            Logger2.e(e);
        }

        return fileContent;
    }

    /**
     * 同步写文件，这里如果在主线程调用，写到另外一个线程了
     *
     * @param text       需要写入文件的内容
     * @param isCloseAll 写完后是否需要关闭文件
     */
    public void write(final String text, final boolean isCloseAll) {
        // The repost calls this same method again, so the file work runs only on a call that is
        // not on the main looper thread; a main-thread caller returns before anything is written.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskUtil.async(new Runnable() {
                @Override
                public void run() {
                    write(text, isCloseAll);
                }
            });
        } else {
            try {
                if (logFile == null) {
                    logFile = new File(logPath);
                    if (!logFile.exists()) {
                        logFile.createNewFile();
                    }
                }

                if (writer == null) {
                    TrackedFileOutputStream fOut = new TrackedFileOutputStream(logFile, append);
                    OutputStreamWriter osw = new OutputStreamWriter(
                            fOut, "UTF-8");
                    writer = new BufferedWriter(osw);
                }

                if (writer != null) {
                    // Each entry is a line break, the text and a trailing "\r", flushed at once;
                    // write("a") then write("b") give a separator, "a\r", a separator, "b\r".
                    writer.newLine();
                    writer.write(text);
                    writer.write("\r");
                    writer.flush();
                }
            } catch (Exception e) {
                // Any failure, including failing to open the file, is only logged; isCloseAll is
                // still honoured afterwards.
                Logger2.e(e.toString());
            }

            if (isCloseAll) {
                close();
            }
        }
    }

    /**
     * 写文件，写完后不关闭文件
     *
     * @param text 需要写入文件的内容
     */
    public void write(final String text) {
        write(text, false);
    }

    /**
     * 记录错误
     *
     * @param errCode http or system error code
     * @param content error detail, such as html error content
     */
    public synchronized void writeFailure(int errCode, String content) {
        write("onFailure,code=" + errCode);
        if (content != null) {
            write("error=" + content);
        }
    }

    /**
     * 写重试次数
     *
     * @param retryNo 第几次重试
     */
    public synchronized void writeRetry(int retryNo) {
        writeTime();
        write("onRetry,executionCount=" + retryNo);
    }

    /**
     * 记录成功时的总字节数和当前字节数
     *
     * @param errCode      返回码
     * @param downloadTask 下载任务
     */
    public synchronized void writeSuccess(int errCode,
                                          DownloadTask downloadTask) {
        writeTime();
        write("onSuccess,code=" + errCode);
        // Reads the task passed in, not the field, so this also works for loggers built from a
        // path.
        write("TotalBytes=" + downloadTask.getTotalBytes());
        write("CurrentBytes=" + downloadTask.getCurrentBytes());
    }

    public void writeTime() {
        String timeStr = DateFormatter.format("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis()));
        write(timeStr);
    }

    private void writeHeaders(Header[] headers) {
        if (headers != null) {
            for (Header header : headers) {
                write(header.toString());
            }
        }
    }

}
