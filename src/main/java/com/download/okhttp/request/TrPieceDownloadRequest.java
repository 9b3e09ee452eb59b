/*
 * Downloads a file as verified pieces while a separate TrFileRequest runs beside the piece tasks,
 * unless the model already records that request as successful. buildDownloadTasks sizes the thread
 * pool, loads or rebuilds the saved JSON task list, and submits every unfinished piece task. The
 * trSuccess flag is read from the model's extras and refreshed when the TrFileRequest counts down.
 * It decides whether checkFileValid skips the whole-file MD5 check. Piece verification failures go
 * to onVerifyFailure, which cancels the request and requeues the model.
 */
package com.download.okhttp.request;

import com.download.DownloadImplType;
import com.download.okhttp.DownloadFileHelper;
import com.download.okhttp.DownloadManager;
import com.download.okhttp.DownloadTaskFactory;
import com.download.okhttp.ThreadPlanner;
import com.download.okhttp.dns.DnsKidnapTuner;
import com.framework.models.DnsType;
import com.download.log.DownloadLogger;
import com.download.verify.TrDownloadType;
import com.framework.utils.JsonUtils;

import java.io.IOException;

import org.json.JSONArray;

public class TrPieceDownloadRequest extends HeadRequest {

    /**
     * Set only when buildDownloadTasks finds trSuccess false, so it stays null otherwise.
     */
    private TrFileRequest trDownloadTask;

    /**
     * Read from the "download.tr.success" extra in the constructor and again in countDown, so it
     * follows what the TrFileRequest stores there.
     */
    private Boolean trSuccess;

    /**
     * onVerifyFailure compares with ">", so the fallback starts at the fifth failure, not the
     * fourth.
     */
    public static final int MAX_PIECE_VERIFY_RETRY_COUNT = 4;
    public TrPieceDownloadRequest(com.download.DownloadTask downloadModel) {
        super(downloadModel);

        trSuccess = downloadModel.getExtra("download.tr.success", Boolean.FALSE);
    }

    /**
     * Gives false for a null array, for an empty array, and when no element has a
     * "pieceVerifyOffset" key.
     */
    private boolean hasPieceVerifyOffset(JSONArray jsonArray){
        if (jsonArray == null)
            return false;

        for (int i = 0; i < jsonArray.length(); i++) {
            if (JsonUtils.getJSONObject(i, jsonArray).has("pieceVerifyOffset"))
                return true;
        }

        return false;
    }

    @Override
    protected int buildDownloadTasks() throws IOException {

       // Counts the submitted tasks, including the TrFileRequest when one is added, and is
       // returned at the end.
       int currentTaskCount = 0;

       int threadNums;

        // A positive thread count in the extras wins; when it is absent, zero or negative, the
        // planner picks one from the total length.
        Integer concurrentThreadCount = (Integer) mDownloadModel.getExtra("download.concurrent.download.thread");
        if (concurrentThreadCount != null && concurrentThreadCount > 0){
            threadNums = concurrentThreadCount;
        } else {
            threadNums = ThreadPlanner.planThreadForRequest(mHeadResponse.getTotal());
        }

        if (trSuccess){
        }

        mDownloadService = buildDownloadPool(threadNums);

        mCurrentSize = mDownloadModel.getCurrentBytes();
        mJsonTasks = (JSONArray) mDownloadModel.getExtra("download.tasks.key");

        // Rebuild the task list when the saved one carries no piece verification info
        if (mJsonTasks == null || mJsonTasks.length() == 0 || !hasPieceVerifyOffset(mJsonTasks)){
            // Task lists saved without piece offsets are replaced and written back, so later
            // resumes reuse the rebuilt list.
            mJsonTasks = DownloadTaskFactory.createPieceJsonTaskInfo(mDownloadModel.getDownloadUrl(), threadNums, mHeadResponse.getTotal(), mDownloadModel.getFileName(), 0, mDownloadModel.getDownloadMd5());
            mDownloadModel.putExtra("download.tasks.key", mJsonTasks, false);
        }

        mDownloadTasks = DownloadTaskFactory.createDownloadPVerifyTask(this, mJsonTasks);

        reviseCurrentByte();


        if (!trSuccess) {
            trDownloadTask = new TrFileRequest(this, TrDownloadType.Pieces);
            mDownloadService.submit(trDownloadTask);
            mNetLogHandler.writeWithName("submitTask.", "提交种子下载任务 {} ", trDownloadTask);
            currentTaskCount++;
        }

        // A task is skipped once its written span equals its total. For example, start 1000,
        // position 1500 and total 500 mean it is finished.
        for (DownloadTask downloadTask : getDownloadTasks()) {
            if (downloadTask.getPosition() - downloadTask.getStartOffset() != downloadTask.getTotal()) {
                mDownloadService.submit(downloadTask);
                mNetLogHandler.writeWithName("submitTask.", "提交APK下载任务 {} ", downloadTask);
                currentTaskCount++;
            }
        }

        return currentTaskCount;
    }

    @Override
    protected boolean checkFileValid(){
        // With trSuccess true, pieces count as already verified, so the file is renamed and given
        // status 4 without hashing the whole file.
        if (hasPieceVerify()){
            DownloadLogger.writeLog("分片MD5校验成功");
            DownloadFileHelper.downloadRename(mDownloadModel);
            changeDownloadStatus(4, false);

            return true;
        } else {
            DownloadLogger.writeLog("mTrSuccess 为false, 使用校验整个文件MD5的方式");
            return super.checkFileValid();
        }
    }

    @Override
    public void countDown(DownloadRequest downloadRequest) {

        // The flag is refreshed before delegating to super.countDown, so any check made from there
        // sees the new value.
        if (downloadRequest instanceof TrFileRequest){
            trSuccess = mDownloadModel.getExtra("download.tr.success", Boolean.valueOf(false));
        }

        super.countDown(downloadRequest);
    }

    public TrFileRequest getTrDownloadTask() {
        return trDownloadTask;
    }

    public Boolean hasPieceVerify() {
        return trSuccess;
    }

    public void setTrSuccess(Boolean trSuccess) {
        this.trSuccess = trSuccess;
    }


    public void onVerifyFailure(int verifyFailureTimes){
        // Returns early when already cancelled, so a second failure report does not repeat the
        // switch and requeue.
        if (isCancelled())
            return;

        cancel();

        getLog().write("分片校验失败, 次数 {}", verifyFailureTimes);

        // Past the limit, the model drops trSuccess, switches to the OKHttp implementation and
        // gets its byte count recomputed.
        if (verifyFailureTimes > MAX_PIECE_VERIFY_RETRY_COUNT){
            getLog().onTrVerifyFailure(mDownloadModel, this);
            getLog().write("超过最大次数 {}, 切换成普通多线程下载", MAX_PIECE_VERIFY_RETRY_COUNT);
            mDownloadModel.putExtra("download.tr.success", Boolean.valueOf(false));
            mDownloadModel.getExtra("download.tr.id", "");
            mDownloadModel.setDownloadImplType(DownloadImplType.OKHttp);
            long currentByte  = 0L;

            // The new byte count is the sum of each task's written span, so it is measured from
            // position values rather than from the saved current bytes.
            for (DownloadTask downloadTask : getDownloadTasks()){
                // Spans from start 0 to position 300 and from start 1000 to position 1200 give 300
                // + 200 = 500 bytes.
                currentByte += downloadTask.getPosition() - downloadTask.getStartOffset();
            }

            mDownloadModel.setCurrentBytes(currentByte);
        }

        // The result of deploy decides between requeueing the model and setting status 7.
        boolean success = DnsKidnapTuner.deploy(mHttpDns, mDownloadModel);

        if (success){
            int hostType = mDownloadModel.getExtra("download.dns.kidnap.host.key", Integer.valueOf(0)).intValue();
            int dnsType = mDownloadModel.getExtra("download.open.http.dns", Integer.valueOf(0)).intValue();
            getLog().write("片验证失败，切换 域名:{} dns:{}  成功, 重新添加到队列", DnsKidnapTuner.HostKind.valueOf(hostType), DnsType.valueOf(dnsType));
            DownloadManager.getInstance().request(mDownloadModel);
        } else {
            getLog().write("经过dns和https切换后仍然下载失败, 变更为网络错误");
            mDownloadModel.setStatus(7, true);
        }
    }
}
