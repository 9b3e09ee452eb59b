/*
 * Operations a download sink must support: buffered writes, flushing them to disk with sync,
 * closing, and setting the file length and write position.
 */
package com.download.stream;

import java.io.IOException;

/**
 * 1. 文件流的相关操作
 * 2. write, flush ,sync ,close, setLength, seek
 */
public interface IDownloadOutputStream {
    
    void write(byte[] buffer, int offset, int len) throws IOException;

    void flushAndSync()throws IOException;

    void close()throws IOException;

    void setLength(long totalLength) throws IOException;

    void seek(long offset) throws IOException;

}
