/*
 * Applies a parsed HEAD response to a DownloadTask: whether saved progress and file name still fit
 * the server's ETag, plus the MIME type, total size and Via header. Each method returns early on
 * null arguments and changes only the task passed in.
 */
package com.download.okhttp;

import android.text.TextUtils;

import com.download.DownloadDbUtils;
import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.request.HeadRequest;
import com.download.patch.DownloadUtils;

import java.io.File;
import java.util.Locale;

import okhttp3.Headers;

public class HeadResponseParser {

    /**
     * Head请求完毕, ETag不匹配或文件不存在时重置下载进度并重新生成文件名
     *
     * @param model 下载任务
     */
    public static void parseETagWithFileName(HeadRequest headRequest, HeadResponse headResponse, DownloadTask model) {
        if (headResponse == null || headRequest == null) {
            return;
        }
        if (model == null) {
            return;
        }
        String fileName = model.getFileName();
        // Tasks with source -1 that already have a file name are left alone.
        if (!TextUtils.isEmpty(fileName) && -1 == model.getSource()) {
            return;
        }
        String currentEtag = model.getHeaderETag();
        String eTag = headResponse.headers().get("ETag");

        DownloadLogger log = headRequest.getLog();

        log.write("Head currentEtag={}, etag={},fileName={}", currentEtag, eTag, fileName);
        //如果eTag有值不相等;或者文件名为空;或者文件不存在
        if ((!TextUtils.isEmpty(eTag) && !eTag.equals(currentEtag)) ||
                TextUtils.isEmpty(fileName) ||
                !(new File(fileName)).exists()) {

            //重置已下载的大小
            model.setCurrentBytes(0);
            //缓存当前Etag有值
            if (!TextUtils.isEmpty(eTag)) {
                // The raw ETag is stored; only the copy used for the file name is stripped to
                // letters, digits, '-', ' ', '.' and '_', so "\"ab/12\"" becomes "ab12".
                model.setHeaderETag(eTag);
                //文件名需要过滤特殊字符
                eTag = eTag.replaceAll("[^a-zA-Z0-9- ._]", "");
            }
            //文件名为空或者需要重置文件名时重新生成
            boolean isRename = model.getExtra("download.task.reset.file.name.if.need", true);
            // The extra defaults to true, so a fresh "download"-suffixed name in the task's
            // download directory is normally generated.
            if (TextUtils.isEmpty(fileName) || isRename) {
                //创建文件并设置文件名
                String newFileName = DownloadUtils.bulidFileNameAndCheckExist(
                        DownloadDbUtils.buildDownloadPath(model).getAbsolutePath(),
                        eTag, "download");
                model.setFileName(newFileName);
            } else {
                log.write("文件名存在 " + fileName + ", RESET_FILE_NAME:" + isRename);
            }
        }
    }

    /**
     * 解析MimeType头
     *
     * @param model 下载任务
     */
    public static void parseMimeType(HeadResponse response, DownloadTask model) {
        if (response == null) {
            return;
        }
        if (model == null) {
            return;
        }
        //当前未设置 MimeType
        if (TextUtils.isEmpty(model.getMimeType())) {
            String mimeType = response.headers().get("Content-Type");
            if (mimeType != null) {
                mimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);
                final int semicolonIndex = mimeType.indexOf(';');
                model.setMimeType(semicolonIndex != -1
                        ? mimeType.substring(0, semicolonIndex)
                        : mimeType);
            }
        }
    }

    /**
     * Head接口返回
     * 1 > total不一致,但是有PPK, 不切cdn
     * 2 > total不一致,但被劫持, 不切cdn
     *
     * @param request  头请求
     * @param response 请求Response
     * @param model    下载任务
     */
    public static void parseTotalHeader(HeadRequest request, HeadResponse response, DownloadTask model) {
        if (response == null || request == null) {
            return;
        }
        if (model == null) {
            return;
        }
        final boolean isLocalFile = model.getSource() == -1;
        final long responseTotal = response.getTotal();
        final long total = model.getTotalBytes();
        // An unset total or source -1 takes the response size as is, even 0 from a missing
        // Content-Length. A later mismatch never changes the stored total and is only logged, and
        // not even that with a PPK model or a kidnapped response.
        if (total == 0 || isLocalFile) {
            //设置初始的总大小
            model.setTotalBytes(responseTotal);
        } else if (total != responseTotal) {
            //有PPK或者被劫持时不处理
            if (model.getPPKModel() != null || response.isKidnaps()) {
                return;
            }
            //log错误
            request.getLog().onCheckTotal(model, responseTotal, response);
        }
    }

    public static void parseViaHeader(HeadResponse response, DownloadTask model) {
        if (response == null) {
            return;
        }
        if (model == null) {
            return;
        }

        final Headers headers = response.headers();
        if (headers == null) {
            return;
        }
        // A missing Via header stores null.
        model.putExtra("download.request.header.via", headers.get("Via"));
    }
}
