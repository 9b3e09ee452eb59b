/*
 * Copies a download's input stream into the output file while keeping the current 1 MiB piece of
 * data in memory. read pulls at most 8192 bytes per call into mBuffer at mOffset, writes them to
 * the file, and reports a negative count when a piece fills so the caller can handle it. Pieces
 * are numbered from 1, and piece n starts at byte 1048576 × (n − 1). changePiece and
 * readLastContent reload a piece's bytes from the file through seek and read. setPieceSection
 * records the piece range and the piece under verification; the getters expose the buffer and hex
 * dumps of its edges.
 */
package com.download.stream;

import com.download.log.DownloadLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * 从输入流读取数据, 写入到文件流中, 并按每片 1024k 缓存在 mBuffer 中
 *
 * startPieceOffset:偏移量，从哪开始分piece,
 * endPieceOffset:偏移量，到哪个piece结束,
 * mPieceVerifyOffset:按1024K分piece，当前已经下载的offset，每完成就+1
 */



public class PieceStreamBuffer {

    protected InputStream mInputStream;
    protected FileDownloadOutputStream mOutputStream;

    /**
     * mBuffer holds one piece, 1048576 bytes; mOffset counts how many of them are filled, from 0
     * to 1048576, and is where the next read writes.
     */
    protected byte[] mBuffer;
    protected int mOffset = 0;
    private int startPieceOffset;
    private int endPieceOffset;

    /**
     * 按每piece 1024k，当前已经下载的offset，每完成就+1
     */
    protected int mPieceVerifyOffset;

    //当前文件流写入位置
    protected long mOldPostion = -1;

    /**
     * @param outputStream 文件输出流
     */
    protected PieceStreamBuffer(FileDownloadOutputStream outputStream) {
        this.mOutputStream = outputStream;
        // The piece buffer is allocated once per instance and reused for every piece.
        this.mBuffer = new byte[1048576];
    }

    /**
     * 重新使用老分片, 如果与当前验证的分片一致则不用
     *
     * @param offset     分配到的分片数, 重写兑现
     * @param byteLength 字节长度
     * @throws IOException io
     */
    public void changePiece(int offset, long byteLength) throws IOException {
        // 改变的 offset 与 验证的 offset 是一致, 就跳过
        if (this.mPieceVerifyOffset == offset) {
            return;
        }
        // 假设重试的切片从 offset - 1 开始, 那么从 1024k * (offset - 1) 开始, 最后一片可能比较短

        long pieceSeekOffset = 1048576L * (offset - 1);
        // Example: offset 3 with byteLength 2,500,000 seeks to 2,097,152; 402,848 bytes remain,
        // under the 1048576 cap, so the final piece is read short.
        long pieceSeekLength = byteLength - pieceSeekOffset;
        if (pieceSeekLength > 1048576) {
            pieceSeekLength = 1048576;
        }

        // mOffset is set to the piece's length, so the buffer counts as filled with that piece.
        mOutputStream.seek(pieceSeekOffset);
        mOffset = (int) pieceSeekLength;
        mOutputStream.read(this.mBuffer, 0, mOffset);
        // Recording the piece makes a repeat call with the same offset return early without
        // reading again.
        this.mPieceVerifyOffset = offset;
    }

    public byte[] getBuffer() {
        // A partly filled piece is returned as a trimmed copy, for example 300 bytes for mOffset
        // 300; a full piece returns the shared array itself, which the next piece overwrites.
        if (mOffset < 1048576) {
            byte[] smallBuffer = new byte[mOffset];
            System.arraycopy(mBuffer, 0, smallBuffer, 0, mOffset);
            return smallBuffer;
        } else {
            return mBuffer;
        }
    }

    public int getEndPieceOffset() {
        return endPieceOffset;
    }

    public String getFirstTenBuffer() {
        StringBuilder buffer = new StringBuilder();
        // With an empty buffer the dump is a placeholder; otherwise indices 0 to 9 are always
        // printed, whatever mOffset is.
        if (mOffset == 0) {
            buffer.append("first few bytes:无\n");
        } else {
            buffer.append("first few bytes:");
            // 最多只能输出 10 个字节
            for (int i = 0; i < 10; i++) {
                // Masking with 0xFF avoids negative hex for signed bytes, and single digits are
                // padded, so byte 10 prints as " 0a".
                String hex = Integer.toHexString(mBuffer[i] & 0xFF);
                if (hex.length() == 1) {
                    buffer.append(" 0");
                } else {
                    buffer.append(" ");
                }
                buffer.append(hex);
            }
        }
        return buffer.toString();
    }

    public String getLastTenBuffer() {
        StringBuilder buffer = new StringBuilder();
        if (mOffset == 0) {
            buffer.append("last few bytes:无\n");
        } else {
            // Starts no lower than index 0, so with mOffset 4 only bytes 0 to 3 are printed.
            int start = mOffset - 10 < 0 ? 0 : mOffset - 10;
            buffer.append("last  few bytes:");
            for (int i = start; i < mOffset; i++) {
                String hex = Integer.toHexString(mBuffer[i] & 0xFF);
                if (hex.length() == 1) {
                    buffer.append(" 0");
                } else {
                    buffer.append(" ");
                }
                buffer.append(hex);
            }
        }
        return buffer.toString();
    }

    public int getPieceVerifyOffset() {
        return mPieceVerifyOffset;
    }

    public int getStartPieceOffset() {
        return startPieceOffset;
    }

    public int offset() {
        return mOffset;
    }

    /**
     * 从输入流读取数据到缓冲区, 并写入到文件流中
     *
     * @return 此次读取到的字节数, 流结束时为 -1; 缓冲区写满一片时返回负值
     * @throws IOException io流问题
     */
    public int read() throws IOException {
        // mOffset 指的是缓冲区已经占有的 byte 数目, 也是写入的起始点

        // 缓冲区正好写满一片, 滚为0, 1024kb 缓冲数组可以被重复利用
        if (mOffset == 1048576) {
            // A full piece is discarded here on the next call, so the caller must use it right
            // after read returns a negative value.
            mOffset = 0;
        }

        // 每次读取的最大长度
        int maxLenth = 1048576 - mOffset;
        // Each read stays within the current piece; for example, at mOffset 1,044,480 only 4096
        // bytes are requested.
        if (maxLenth > 8192) {
            maxLenth = 8192;
        }

        // 将 input 中的数据读入到缓存的 byte 中
        int len = mInputStream.read(mBuffer, mOffset, maxLenth);

        // 读取到数据之后, 将数据写入到文件流中
        if (len != -1) {
            //写缓冲区进
            mOutputStream.write(this.mBuffer, mOffset, len);
            //偏移游标进
            mOffset += len;
        }

        // 当sharedBuffer大小达到一片之后，返回负值
        if (1048576 == mOffset) {
            // A negative count marks a completed piece; for example, a final 4096-byte read
            // returns -4096.
            return -len;
        }

        return len;
    }


    /**
     * 读取上一次已经写入文件的当前分片内容
     */
    public void readLastContent(long writePosition) throws IOException {
        // Example: writePosition 3,145,800 gives len 72, so it seeks to 3,145,728 and reloads
        // those 72 bytes; a position exactly on a piece boundary reloads nothing and leaves
        // mOffset as it is.
        int len = (int) (writePosition % 1048576L);
        if (len == 0) {
            return;
        }
        DownloadLogger.writeLog("读取上一次已经写入文件的内容, position:{} ,len:{}", writePosition, len);
        // 移到当前分片的起始位置
        mOutputStream.seek(writePosition - len);
        // Filling the buffer and setting mOffset to len lets the next read continue the partial
        // piece at the right index.
        mOutputStream.read(this.mBuffer, 0, len);
        mOffset = len;
    }


    public void setPieceSection(int startPieceOffset, int endPieceOffset) {
        this.startPieceOffset = startPieceOffset;
        this.endPieceOffset = endPieceOffset;
        // The piece under verification starts at the end of the range, so a changePiece call for
        // that piece returns early.
        this.mPieceVerifyOffset = this.endPieceOffset;

        // Pending writes are flushed and synced only when the range covers more than one piece.
        if(startPieceOffset != endPieceOffset)
            mOutputStream.silentFlushAndSync();
    }

    public PieceStreamBuffer(InputStream inputStream, FileDownloadOutputStream outputStream) {
        this(outputStream);
        this.mInputStream = inputStream;
    }
}
