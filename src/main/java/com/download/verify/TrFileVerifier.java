/*
 * Handles tr files: it turns SHA-1 digests into 40-character lowercase hex strings, stores
 * expected piece hashes either as a whole file on disk or as a JSON array in the task extras,
 * reads one hash back by index, and checks a saved file against an MD5 held by the task. saveTr
 * picks the storage route. buildTrFilePath fixes the file location and caches it under "tr_file",
 * where readers find it. Each hash takes PIECE_LEN bytes, so hash i starts at byte i*20.
 */
package com.download.verify;

import android.text.TextUtils;

import com.download.DownloadConfigKey;
import com.download.DownloadDbUtils;
import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.patch.DownloadUtils;
import com.download.patch.HexFileReader;
import com.download.stream.FileDownloadOutputStream;
import com.download.verify.tr.TrInfo;
import com.download.verify.tr.TrInfoParser;
import com.framework.config.ConfigHelper;
import com.framework.utils.FileUtils;
import com.framework.utils.tracking.TrackedRandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @des TR文件校验&解析类
 */
public class TrFileVerifier {

    /**
     * Byte length of one SHA-1 digest; every offset and split in this class is a multiple of it.
     */
    public static final int PIECE_LEN = 20;

    /**
     * XORs each byte with a fixed mask in place and returns the same array, so the caller's input
     * is overwritten; applying it twice restores the original bytes.
     */
    public static byte[] decrypt(byte[] bytes) {
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) (bytes[index] ^ 0xaa);
        }
        return bytes;
    }

    /**
     * Returns an empty string when the task has no tr id; otherwise fills the id into the
     * configured template, or into a built-in default when the config value is empty.
     */
    public static String buildUrlFromTemplate(DownloadTask downloadModel) {
        String template;
        String trId = downloadModel.getExtra("download.tr.id", "");
        DownloadLogger.writeLog("tr id {}", trId);

        if (TextUtils.isEmpty(trId)) {
            return "";
        }
        template = (String) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_TR_TEMPLATE);
        template = TextUtils.isEmpty(template) ? "https://cdn.downloads.example/android/box/game/v1.0/torrent-file-id-%s.html" : template;
        return String.format(template, trId);
    }

    public static byte[] sha(byte[] bytes) {
        byte[] result;
        try {
            result = MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    public static String[] formatMultiPiece(byte[] allPiece) {
        if (allPiece == null) {
            throw new NullPointerException("param allPiece is null");
        }
        // Integer division drops any tail shorter than 20 bytes: 45 input bytes give 2 strings and
        // the last 5 bytes are ignored.
        String[] pieces = new String[allPiece.length / PIECE_LEN];
        for (int i = 0; i < pieces.length; i++) {
            int fromIndex = i * PIECE_LEN;
            int endIndex = fromIndex + PIECE_LEN;
            String piece = formatPiece(allPiece, fromIndex, endIndex);
            pieces[i] = piece;
        }
        return pieces;
    }

    public static String formatPiece(byte[] piece) {
        return formatPiece(piece, 0, piece.length);
    }

    public static String formatPiece(byte[] piece, int startIndex, int endIndex) {
        if (piece == null) {
            throw new NullPointerException("param piece is null");
        }
        StringBuilder buffer = new StringBuilder();
        for (int index = startIndex; index < endIndex; ++index) {
            int ele = piece[index];
            // Masking with 0xFF maps a signed byte to 0..255, so byte -1 prints as "ff"; single
            // digits get a leading zero, so 10 becomes "0a" and every byte yields exactly two
            // characters.
            String value = Integer.toHexString(ele & 0xFF);
            if (value.length() == 1) {
                buffer.append("0");
            }
            buffer.append(value);
        }
        return buffer.toString();
    }

    public static String loadShaCodeFromFile(TrackedRandomAccessFile trFile, int pieceIndex) throws IOException {
        byte[] bytes = new byte[PIECE_LEN];
        // Piece index 3 seeks to byte 60 and reads the 20 bytes of that hash.
        long seekIndex = pieceIndex * PIECE_LEN;
        try {
            trFile.seek(seekIndex);
            trFile.read(bytes, 0, bytes.length);
        } catch (IOException e) {
            DownloadLogger.writeLog("调用loadShaCode读取分片sha值失败 {} ", e.getMessage());
            throw new IOException("从tr文件获取内容失败", e);
        }
        return TrFileVerifier.formatPiece(bytes);
    }

    public static String loadShaCodeFromModel(DownloadTask downloadModel, int pieceIndex) throws JSONException, IOException {
        // Returns null when the array is absent or empty, which sends the caller to the file
        // instead; an index past the array's end makes getString throw JSONException.
        JSONArray array = (JSONArray) downloadModel.getExtra("download.tr.all.piece.sha.value");
        if (array != null && array.length() > 0) {
            return array.getString(pieceIndex);
        }
        return null;
    }

    /**
     * 保存tr文件内容。
     * 若当前下载类型为分片下载，则会将种子中的检验码分片保存于downloadModel中。
     */
    public static void saveTr(DownloadTask downloadModel, TrDownloadType downloadType, byte[] original, byte[] pieceSha) throws IOException {
        // ALL writes the original bytes unchanged and flushes and syncs on close; every other type
        // keeps only the split piece hashes in the task extras.
        if (downloadType == TrDownloadType.ALL) {
            File trFile = new File(buildTrFilePath(downloadModel));
            FileDownloadOutputStream fos = null;
            try {
                fos = new FileDownloadOutputStream(trFile);
                fos.write(original, 0, original.length);
            } finally {
                if (fos != null) {
                    fos.closeWithFlushAndSync();
                }
            }
        } else {
            JSONArray array = new JSONArray();
            int i = 0;
            String[] pieces = TrFileVerifier.formatMultiPiece(pieceSha);
            for (String piece : pieces) {
                DownloadLogger.writeLogWithName("pieceInfo", "种子hash {}片:{}", i, piece);
                // An all-zero hash rejects the content and aborts the save before anything is
                // stored in the extras; startsWith is a cheap filter ahead of the regex.
                if (piece.startsWith("00") && piece.matches("^0+$")) {
                    throw new IOException(
                            "种子分片 index " + i + ", sha值全0 , 非法的种子内容");
                }
                array.put(piece);
                ++i;
            }
            downloadModel.putExtra("download.tr.all.piece.sha.value", array, false);
        }
    }

    /**
     * The first call derives "<download dir>/<app name>.tr", creating the directory if needed, and
     * records it under "tr_file" so later calls reuse the same path.
     */
    public static String buildTrFilePath(DownloadTask downloadModel) {
        String path = downloadModel.getExtra("tr_file", "");
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        File downloadDir = DownloadDbUtils.buildDownloadPath(downloadModel);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        path = downloadDir.getAbsolutePath() + File.separator + downloadModel.getAppName() + ".tr";
        downloadModel.putExtra("tr_file", path);
        return path;
    }

    public static boolean checkTrFile(DownloadTask downloadModel) {
        RandomAccessFile file = null;
        boolean status = true;

        try {
            file = new TrackedRandomAccessFile(TrFileVerifier.buildTrFilePath(downloadModel), "r");
            byte[] hexBlob = HexFileReader.read(file, 0L, (int) file.length());
            TrInfo trInfo = TrInfoParser.parse(hexBlob);
            String headerPieceMd5 = downloadModel.getExtra("download.tr.piece.md5", "");
            String computedMd5 = DownloadUtils.getDataMd5(trInfo.getPiecesBlob());
            DownloadLogger.writeLog("TR文件分片MD5:{}, 头部分片MD5:{}", computedMd5, headerPieceMd5);
            // A missing header MD5 counts as a pass; otherwise the MD5 of the parsed pieces blob
            // must match it exactly.
            status = TextUtils.isEmpty(headerPieceMd5) || headerPieceMd5.equals(computedMd5);
            if (!status) {
                DownloadLogger.onTRFileError(null, downloadModel, "");
            }
        } catch (Throwable e) {
            DownloadLogger.writeLog("校验种子文件分片信息时发生IO错误: {}", e);
            downloadModel.putExtra("download.tr.success", false);
            status = false;
            DownloadLogger.onTRFileError(e, downloadModel, "");
        } finally {
            FileUtils.closeSilent(file);
        }
        return status;
    }

}
