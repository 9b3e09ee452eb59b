/*
 * Writes downloaded bytes to a file while keeping random access to the same file. Writes go
 * through a buffered stream built from the random-access file's descriptor, while seek, setLength,
 * postion and read use the RandomAccessFile directly. flushAndSync pushes buffered bytes out and
 * forces them to the device; the close variants release both streams. Bytes still sitting in the
 * buffer are not yet in the file, so callers flush before they rely on reads or positions.
 */
package com.download.stream;

import android.util.Log;

import com.download.log.DownloadLogger;
import com.framework.utils.tracking.TrackedFileOutputStream;
import com.framework.utils.tracking.TrackedRandomAccessFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 由 downloader 与 buffer 进行的协调
 *
 * 使用 randomAccess 与 bufferStream 进行配合, 使得可以进行 seek 与 write 与 rest 的操作
 *
 */
public class FileDownloadOutputStream implements IDownloadOutputStream {

    /**
     * 对文件流的封装, 因为可以设置偏移量  往文件里面写数据
     */
    private final RandomAccessFile randomAccessFile;

    /**
     * 文件流对应的文件描述, 只是用来做 *文件写入* 中的 sync
     */
    private final FileDescriptor fileDescriptor;

    /**
     * 使用缓存流的防止io请求次数太多
     * 主要就是持有 TrackedFileOutputStream fileOutputStream
     */
    private  BufferedOutputStream bufferedStream;

    /**
     * 使用文件进行构造, 会对文件进行操作处理
     */
    public FileDownloadOutputStream(File file) throws IOException {
        // stream
        this.randomAccessFile = new TrackedRandomAccessFile(file, "rw");
        // The descriptor is taken from the RandomAccessFile once, and both the output stream and
        // sync use this same descriptor.
        this.fileDescriptor = this.randomAccessFile.getFD();
        this.bufferedStream = new BufferedOutputStream(new TrackedFileOutputStream(file, this.fileDescriptor));
    }

    @Override
    public void close() throws IOException {
        // The RandomAccessFile is closed in finally, so it is released even if closing the
        // buffered stream throws.
        try {
            bufferedStream.close();
        } finally {
            randomAccessFile.close();
        }
    }

    /**
     * close runs even when the flush or sync fails, and every exception is caught and written to
     * the download log rather than passed to the caller.
     */
    public void closeWithFlushAndSync() {
        try {
            try {
                this.flushAndSync();
            } finally {
                this.close();
            }
        } catch (Exception e) {
            DownloadLogger.writeLog("tr outputStream 关闭失败");
            DownloadLogger.writeLog(Log.getStackTraceString(e));
        }
    }

    @Override
    public void flushAndSync() throws IOException {
        // The order matters: flush moves buffered bytes out of the Java buffer, and only then can
        // sync force them onto the device.
        bufferedStream.flush();
        fileDescriptor.sync();
    }

    /**
     * Returns the RandomAccessFile pointer, or -1 if it cannot be read; buffered bytes not yet
     * flushed are not counted.
     */
    public long postion() {
        try {
            return randomAccessFile.getFilePointer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads through the RandomAccessFile at its current pointer, so callers seek first; unflushed
     * writes are not visible here.
     */
    public int read(byte[] buffer, int offset, int len) throws IOException {
        return randomAccessFile.read(buffer, offset, len);
    }

    @Override
    public void seek(long offset) throws IOException {
        randomAccessFile.seek(offset);
    }

    @Override
    public void setLength(long totalLength) throws IOException {
        randomAccessFile.setLength(totalLength);
    }

    /**
     * A failure is only logged, so the caller cannot tell whether the data reached the device.
     */
    public void silentFlushAndSync() {
        try{
            this.flushAndSync();
        }catch (IOException e){
            DownloadLogger.writeLog("下载文件内容同步失败");
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int len) throws IOException {
        // Data stays in the BufferedOutputStream until a flush or until its buffer fills.
        bufferedStream.write(buffer, offset, len);
    }
}
