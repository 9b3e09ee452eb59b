/*
 * Fetches pre-download package data for one fixed game and lets the user download the first
 * package in that list. The screen also shows home-page content from HomeProvider, a list of guide
 * links and a phone-number form for launch alerts. onCreate restores the saved md5, dialog flag
 * and start time from ConfigHelper, wires the progress bar and one shared DownloadCallback, then
 * starts an async package fetch and the home-data load. A tap on the progress area runs a chain of
 * gates: fetch the data if missing, confirm mobile data use, resume an existing task, ask for
 * permission, check storage, and only then start a new download. Download callbacks and updateView
 * both end in updateDownloadButton, and mComfirmNoUseWife decides whether tasks are limited to
 * Wi-Fi.
 */
package com.m4399.preload.tiandao

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dialog.theme.DialogOneButtonTheme
import com.dialog.theme.DialogTwoButtonTheme
import com.download.DownloadChangedKind
import com.download.DownloadDbUtils
import com.download.DownloadManager
import com.download.DownloadTask
import com.framework.config.ConfigHelper
import com.framework.manager.network.NetworkStatusManager
import com.framework.net.ILoadPageEventListener
import com.framework.utils.DensityUtils
import com.framework.utils.FileUtils
import com.framework.utils.JsonUtils
import com.framework.utils.KeyboardUtils
import com.framework.utils.ViewUtils
import com.m4399.preload.shwx.R
import com.m4399.preload.tiandao.dialog.DialogResult
import com.m4399.preload.tiandao.dialog.DialogWithButtons
import com.m4399.preload.tiandao.event.EventTracker
import com.m4399.preload.tiandao.game.HomeProvider
import com.m4399.preload.tiandao.game.PackageListModel
import com.m4399.preload.tiandao.game.SubscribeLoader
import com.m4399.preload.tiandao.utils.FormatUtils
import com.m4399.preload.tiandao.utils.PackageUtils
import com.m4399.preload.tiandao.utils.DownloadUtils
import com.m4399.preload.tiandao.utils.ToastUtils
import com.m4399.preload.tiandao.utils.UdidProvider
import com.m4399.preload.tiandao.utils.isPhoneNum
import com.m4399.support.utils.ImageProvide
import com.m4399.support.widget.NetworkImageView
import com.m4399.support.widget.RoundRectImageView
import com.tencent.tgpa.vendorpd.GameCallback
import com.tencent.tgpa.vendorpd.GameHelper
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The game is fixed by GAME_PACKAGE, and each download action uses only entry 0 of the fetched
 * package list.
 */
class MainActivity : Activity() {
    /**
     * Holds mHomeModel, which updateView, updateDownloadButton, openGameDetail and
     * showDownloadDialog all read; it is empty until loadHomeData succeeds.
     */
    private val mHomeModelLoader = HomeProvider()
    /**
     * Replaced by a new instance each time showDownloadDialog actually shows the dialog.
     */
    private lateinit var mStartDownloadDialog: DialogWithButtons
    /**
     * Kept as one reused instance, so its isShowing check stops a second mobile-data prompt from
     * stacking on the first.
     */
    private lateinit var mMobileNetDialog: DialogWithButtons
    lateinit var mProgressBar: TextProgressBar
    lateinit var mCommonDownloadListener: DownloadCallback
    /**
     * Mirrors IS_SHOW_DOWNLOAD_DIALOG in ConfigHelper, so once the intro dialog has been shown it
     * stays suppressed across launches.
     */
    private var mHasShowDownLoadDia = false
    /**
     * Key for every DownloadManager lookup here. It is loaded from config in onCreate and replaced
     * by startDownload.
     */
    lateinit var downloadMd5: String
    /**
     * Stays null until the first fetch returns; a failed fetch leaves an empty model, which every
     * user checks with isEmpty.
     */
    private var mGameDataModel:PackageListModel?=null
    /**
     * Set to true only by the mobile-data dialog's continue button and never cleared here. Once
     * true, the mobile gate is skipped and tasks are created or updated with isOnlyWifi false.
     */
    var mComfirmNoUseWife=false
    /**
     * Timestamps are millisecond strings sent by reportPreDownladInfo; report_time is refreshed on
     * every report.
     */
    lateinit var report_time :String
    lateinit var mdownloadPath :String
    /**
     * Stays empty until onSuccess records the finish time.
     */
    var end_time :String = ""
    /**
     * Passed both to GameHelper when fetching and as the report channel.
     */
    val DOWNLOAD_CHANNEL:String="gamebox"
    val GAME_PACKAGE = "com.tencent.tmgp.djsy"
    var begin_time :String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMobileNetDialog = DialogWithButtons(this)
        mStartDownloadDialog= DialogWithButtons(this)

        setContentView(R.layout.activity_main)

        // The casts assume config returns non-null values of these types; any other value throws
        // here.
        downloadMd5 = ConfigHelper.getValue(PreloadConfigKey.DOWN_LOAD_MD5) as String
        mHasShowDownLoadDia = ConfigHelper.getValue(PreloadConfigKey.IS_SHOW_DOWNLOAD_DIALOG) as Boolean
        begin_time = ConfigHelper.getValue(PreloadConfigKey.START_DOWN_LOAD_TIME) as String
        // initProgressBar must run first because the callback built in initDownloadListener writes
        // to mProgressBar. initDownloadListener needs downloadMd5, which is why it runs after the
        // config reads.
        initProgressBar()
        initDownloadListener()
        //bt_startDownload
        var job: Job? = null
        // The same job variable also holds the startup fetch below, so taps are ignored until that
        // fetch (or an earlier tap run) has completed.
        findViewById<FrameLayout>(R.id.download_progress_bar_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (job != null && !job!!.isCompleted) {
                    return
                }
                // The gates run in a fixed order, and each failed gate ends the run without
                // starting a download.
                job = GlobalScope.launch {
                    // Retries the fetch when the startup fetch gave no package data.
                    if (mGameDataModel == null || mGameDataModel!!.isEmpty()) {
                        mGameDataModel = fetchGameData(GAME_PACKAGE)
                    }
                    if (mGameDataModel == null || mGameDataModel!!.isEmpty()) {
                        ToastUtils.showToast(this@MainActivity, "资源包暂不支持下载")
                        return@launch
                    }
                    val pkgInfo = mGameDataModel!!.mPkgInfoList[0]
                    val downloadInfo = DownloadManager.getInstance().getDownloadInfo(pkgInfo.md5)
                    // Shows the remaining bytes for an existing task, otherwise the full package
                    // size. For example, totalBytes 500 MB and currentBytes 200 MB give a 300 MB
                    // prompt. Pressing continue sets the consent flag and taps this view again.
                    if (NetworkStatusManager.getCurrentNetwork().networkMobile() && !mComfirmNoUseWife) {
                        val totalSize = if (downloadInfo != null) downloadInfo!!.totalBytes - downloadInfo!!.currentBytes else pkgInfo.size
                        withContext(Dispatchers.Main) { showlMobileNetDialog(totalSize) }
                        return@launch
                    }
                    if (downloadInfo != null) {
                        // An existing task skips the permission and space checks here;
                        // handleDownloadTask does its own space check before it resumes.
                        downloadInfo.isOnlyWifi = !mComfirmNoUseWife
                        handleDownloadTask(this@MainActivity, downloadInfo)
                        return@launch
                    }
                    //检查权限
                    val grantPermission = requestPermissions2()
                    if (!grantPermission){
                        reportPreDownladInfo(1,106)
                        return@launch
                    }
                    //检查存储空间
                    val mPath = mGameDataModel!!.mPath
                    // checkStorageSpace shows its own toast when there is not enough space, so
                    // this branch just stops.
                    val isSpaceLarger = checkStorageSpace(mPath, pkgInfo.size)
                    if (!isSpaceLarger){
                        return@launch
                    }
                    // Once the download starts, an unsubscribed user sees the expanded alert form,
                    // and the intro dialog follows if it has not been shown yet.
                    startDownload(mGameDataModel!!)
                    withContext(Dispatchers.Main){
                        val isSubscribe = ConfigHelper.getValue(PreloadConfigKey.IS_SUBSCRIBE_GAME) as Boolean
                        if (!isSubscribe){
                            findViewById<TextView>(R.id.allert_title_open).visibility=View.GONE
                            findViewById<RelativeLayout>(R.id.game_allert_layout).visibility=View.VISIBLE
                        }
                    }

                    if (!mHasShowDownLoadDia) {
                        withContext(Dispatchers.Main) { showDownloadDialog() }
                    }
                }
            }
        })

        //请求游戏数据
        job = GlobalScope.launch {
            val gameData = fetchGameData(GAME_PACKAGE)
            if(!gameData.isEmpty()){
                mGameDataModel = gameData
                val pkgInfo = mGameDataModel!!.mPkgInfoList[0]
                //移除并删除之前下载的数据
                if (!downloadMd5.isNullOrEmpty()&&!pkgInfo.md5.contentEquals(downloadMd5)){
                    val downloadInfo = DownloadManager.getInstance().getDownloadInfo(downloadMd5)
                    DownloadManager.getInstance().cancelDownload(downloadInfo,true);
                }
                withContext(Dispatchers.Main){
                    // Passes false so the guide list is not rebuilt. updateView returns early if
                    // home data has not arrived yet, and loadHomeData's later updateView(true)
                    // covers that case.
                    updateView(false)
                }
            }
        }
        //加载首页业务数据
        loadHomeData()
        //上报启动事件
        EventTracker.onEvent("startup")
    }

    /**
     * Only the request code is forwarded. HostPermissionManager is the same object that
     * requestPermissions2 waits on.
     */
    override fun onRequestPermissionsResult(requestCode: Int,permissions: Array< String>,
                                            grantResults: IntArray) {
        HostPermissionManager.getInstance().onRequestPermissionsResult(this,requestCode)
    }

    /**
     * Callers pass status 0 with code 0 on success, and status 1 with 101 (files removed), 102
     * (failed), 104 (no space) or 106 (permission denied). Nothing is sent while package data is
     * missing.
     */
    private  fun reportPreDownladInfo(status:Int,error_code:Int) {
        val game_name = GAME_PACKAGE
        val channel = DOWNLOAD_CHANNEL
        if (mGameDataModel == null || mGameDataModel!!.isEmpty()){
            return
        }
        val pkgInfo = mGameDataModel!!.mPkgInfoList[0]
        report_time = System.currentTimeMillis().toString();
        var paramMap = HashMap<String,String>()
        paramMap["game_name"] = game_name
        paramMap["channel"] = channel
        paramMap["stage"] = "0"
        paramMap["status"] = status.toString()
        paramMap["report_time"] = report_time
        paramMap["begin_time"] = begin_time
        paramMap["end_time"] = end_time
        paramMap["file_name"] = pkgInfo.pkg
        paramMap["file_md5"] = pkgInfo.md5
        paramMap["download_path"] =  mGameDataModel!!.mPath
        paramMap["error_code"] = error_code.toString()
        GameHelper.reportPreDownladInfo(paramMap)

    }


    /**
     * The single callback object is shared by startDownload and by any task restored from a
     * previous run.
     */
    private fun initDownloadListener() {
        mCommonDownloadListener = object : DownloadCallback(){
            // Sets mGameState to 1, the same value updateView sets when the saved task has status
            // 4.
            override fun onSuccess(saveFile: File?) {
                end_time = System.currentTimeMillis().toString();
                mHomeModelLoader.mHomeModel.mGameState = 1
                updateView(false)
                reportPreDownladInfo(0,0)
            }

            // Progress events update only the bar; status events refresh the button and may pause
            // the task.
            override fun onDownloadChanged(kind: DownloadChangedKind?, newDownloadModel: DownloadTask ) {
                super.onDownloadChanged(kind, newDownloadModel)
                //更新进度条
                if (kind == DownloadChangedKind.Progess) {
                    // thousandProgressNumber is per-mille: 537 gives the text "53.7% (speed)", and
                    // 537 is passed as the bar position.
                    val thousandProgressNumber = newDownloadModel.thousandProgressNumber
                    val percent = thousandProgressNumber/10f
                    val downloadInfo = "$percent% (" + newDownloadModel.downloadSpeed + ")"
                    mProgressBar.setProgress(thousandProgressNumber, downloadInfo)
                    mProgressBar.invalidate()
                }else if (kind == DownloadChangedKind.Status) {
                    // Status 4 is the finished state, as the comments in updateDownloadButton
                    // note.
                    if (newDownloadModel.status ==4){
                        EventTracker.onEvent("downloadSuccess")
                    }
                    updateDownloadButton()
                    // Checked on every status change, so a Wi-Fi-only task that keeps running
                    // after a switch to mobile data is paused here.
                    pauseIfMobileNetwork(newDownloadModel)
                }
            }
        }
        //拦截 已下载的文件被完整删除的任务
        val downloadInfo = DownloadManager.getInstance().getDownloadInfo(downloadMd5)
        //如果不为空
        if (downloadInfo != null){
            //如果当前下载为全部下载，需要删除文件包重新下载
            if (downloadInfo!!.status == 4 && !downloadInfo!!.allFileExists()) {
                reportPreDownladInfo(1,101);
                ToastUtils.showToast(this, R.string.resource_del_tip);
                DownloadManager.getInstance().cancelDownload(downloadInfo, true);
            } else {
                downloadInfo.addDownloadChangedListener(mCommonDownloadListener);
            }
        }

    }


    /**
     * Only the first package is downloaded.
     */
    private fun startDownload(gameData: PackageListModel) {
        if (gameData.mPkgInfoList.size==0){
            return
        }
        // The md5 and start time are saved before the URL check, so they change even when an empty
        // URL stops the download.
        begin_time = System.currentTimeMillis().toString()
        val pkgInfo = gameData.mPkgInfoList[0]
        downloadMd5 = pkgInfo.md5
        ConfigHelper.setValue(PreloadConfigKey.DOWN_LOAD_MD5,pkgInfo.md5)
        ConfigHelper.setValue(PreloadConfigKey.START_DOWN_LOAD_TIME,begin_time)
        if(TextUtils.isEmpty(pkgInfo.url)){
            ToastUtils.showToast(this,"下载地址为空")
            return
        }
        EventTracker.onEvent("downloadClick")
        // The md5 is passed as both leading arguments. The target is mPath joined with the package
        // file name, and the last argument makes the task Wi-Fi-only until the user agrees to
        // mobile data.
        DownloadUtils.downLoadFile(
            pkgInfo.md5,
            pkgInfo.md5,
            pkgInfo.url,
            gameData.mPath +File.separator+pkgInfo.pkg,
            false,
            mCommonDownloadListener,
            !mComfirmNoUseWife
        )
    }

    /**
     * Statuses 2 and 3 are skipped, as are tasks not limited to Wi-Fi. Otherwise, on mobile data
     * the task is paused and the prompt shows the bytes still to fetch.
     */
    private fun pauseIfMobileNetwork(downloadModel: DownloadTask) {
        if (downloadModel.status == 3 || downloadModel.status == 2){
            return
        }
        if (!downloadModel.isOnlyWifi){
            return
        }
        if (NetworkStatusManager.getCurrentNetwork().networkMobile()){
            DownloadManager.getInstance().pauseDownload(downloadModel)
            showlMobileNetDialog(downloadModel.totalBytes - downloadModel.currentBytes)
            return
        }
    }

    /**
     * Turns the GameHelper callback into a suspend call. The coroutine stays suspended until the
     * callback fires, so the tap job stays active and further taps are ignored until then. It
     * resumes with the same model either way: parsed when ret is 0, left empty otherwise. ret 2
     * shows a network-unreachable toast, and any other non-zero value shows the code.
     */
    private suspend fun fetchGameData(packageName: String):PackageListModel  = suspendCoroutine { cont ->
        var mGameList = arrayListOf(packageName)
        var gameDataModel = PackageListModel(packageName)
        GameHelper.enableDebug(false)
        GameHelper.getGameVersionUpdateInfo(this,DOWNLOAD_CHANNEL,mGameList, object : GameCallback {
            override fun getPreDownloadVersionInfo(content: String?): Int {
                val contentObj = JsonUtils.parseJSONObjectFromString(content)
                val ret = JsonUtils.getInt("ret",contentObj)
                if (ret != 0){
                    ToastUtils.showToast(this@MainActivity,if (ret == 2) "网络无法访问" else "请求失败(" + ret + ")")
                    // runCatching absorbs the IllegalStateException a second resume would throw if
                    // the callback fired again.
                    cont.runCatching {
                        resume(gameDataModel)
                    }
                    return content!!.length
                }
                val data = JsonUtils.getJSONObject("data",contentObj)
                // The package's entry is looked up in "data" under its own package name.
                gameDataModel.parse(JsonUtils.getJSONObject(packageName,data))
                mdownloadPath = gameDataModel.mPath
                cont.runCatching {
                    resume(gameDataModel)
                }
                return content!!.length
            }

        })
    }

    /**
     * 请求权限，返回是否已授权
     */
    private suspend fun requestPermissions2(): Boolean = suspendCoroutine { cont ->
        HostPermissionManager.getInstance().requestPermissions(this, object : HostPermissionManager.OnGrantPermissionsResultListener {
            override fun onSuccess() {
                cont.resume(true)
            }

            override fun onFailure() {
                cont.resume(false)
            }
        })
    }

    /**
     * 检查保存路径的存储空间是否足够，可用空间需比所需大小多出10k
     *
     * @param path 路径
     * @param requireSpace 需要的大小
     */
    fun checkStorageSpace(path: String, requireSpace: Long): Boolean {
        // An empty path throws. Space is measured on the parent directory, which is created if
        // missing. Any exception, including a path with no parent, leaves availableSpace at 0, so
        // the result is false and a toast is shown.
        if (TextUtils.isEmpty(path)) {
            throw NullPointerException("文件路径不能为空")
        }
        var availableSpace: Long = 0
        var file = File(path)
        val dirFile = file.getParentFile()
        try {
            if (!dirFile.exists()) {
                dirFile.mkdirs()
            }
            if (dirFile.exists()) {
                var availableBlocks: Long = 0
                var blockSize: Long = 0
                val fileName: String? = dirFile.getPath()
                val stat = StatFs(fileName)
                // The long-returning StatFs getters need API 18; older devices use the int
                // versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    availableBlocks = stat.getAvailableBlocks().toLong()
                    blockSize = stat.getBlockSize().toLong()
                } else {
                    availableBlocks = stat.getAvailableBlocksLong()
                    blockSize = stat.getBlockSizeLong()
                }
                availableSpace = availableBlocks * blockSize
            }
        } catch (t: Throwable) { // 校验路径异常时外界不需要知道。
            t.printStackTrace()
        }
        // 如果所需空闲空间大于可用空间，则不能下载
        val enoughSpace = availableSpace > 10 * 1024 + requireSpace

        if (!enoughSpace) {
            ToastUtils.showToast(this@MainActivity, "手机存储空间不足")
        }
        return enoughSpace
    }
    /**
     * 处理下载任务
     *
     * @param task 任务
     * @return 是否已取消该下载
     */
    fun handleDownloadTask(context: Context, task: DownloadTask?): Boolean {
        // The return value is true only for status 6, after cancelling. Status 0 pauses the task,
        // and statuses 1, 4, 5, 10 and 11 leave it untouched. Any other status checks space for
        // the remaining bytes and then resumes.
        var cancelDown = false
        if (task == null) {
            return false
        }

        when (task.status) {
            0 ->
                DownloadManager.getInstance().pauseDownload(task)
            1, 4, 5, 10, 11 -> {
            }
            6 -> {
                DownloadManager.getInstance().cancelDownload(task)
                cancelDown = true
            }
            else -> {
                var path = task.fileName
                // When the task has no file name, the path is built by DownloadDbUtils, so the
                // space check still has a directory to measure.
                if (TextUtils.isEmpty(path)) {
                    val file = DownloadDbUtils.buildDownloadPath(task)
                    path = file.absolutePath
                }
                //检测存储空间
                if (!checkStorageSpace(path, task.totalBytes - task.currentBytes)) {
                    return false
                }
                resumeDownload(task)
            }
        }
        return cancelDown
    }
    /**
     * 恢复下载
     *
     * @param download 下载内容
     */
    fun resumeDownload(download: DownloadTask) {
        // Status 7 resets the stored fail count only once it has reached 2, status 0 always resets
        // it, and status 8 deletes any partial file. After that, DownloadManager resumes the task
        // in every case.
        when (download.status) {
            7 -> {
                val count = download.getExtra("extra.download.fail.count") as Int?
                if (count != null && count >= 2) {
                    download.putExtra("extra.download.fail.count", 0)
                }
            }
            0 ->
                download.putExtra("extra.download.fail.count", 0)
            8 ->
                // 删除可能存在的文件
                FileUtils.deleteFile(download.fileName)
        }
        DownloadManager.getInstance().resumeDownload(download)
    }

    private fun initProgressBar() {
        // The colours are passed as resource ids, one for text before the filled part and one for
        // text after it.
        mProgressBar = findViewById<View>(R.id.download_progress_bar) as TextProgressBar
        mProgressBar.setBeforeProgressTextColor(R.color.huang_ffa92d)
        mProgressBar.setAfterProgressTextColor(R.color.bai_ffffff)
        mProgressBar.setTextSize(15f)
        //bt_openGameDetail
        findViewById<TextView>(R.id.open_gamedetail).setOnClickListener { openGameDetail() }
    }

    private fun loadHomeData() {
        // Only success updates the screen, with true so the guide list is built. A failure leaves
        // the screen unchanged.
        mHomeModelLoader.loadData(object : ILoadPageEventListener {
            override fun onSuccess() {
                updateView(true)
            }

            override fun onBefore() {}
            override fun onFailure(
                e: Throwable?,
                errorNo: Int,
                strMsg: String?,
                promptType: Int,
                obj: JSONObject?
            ) {
            }
        })
    }

    /** 根据首页数据刷新界面，refreshGuide为true时重建引导列表 */
    private fun updateView(refreshGuide: Boolean) {
        // Nothing is drawn until home data exists. This method can be called repeatedly, so it
        // re-sets texts and listeners each time.
        val model = mHomeModelLoader.mHomeModel
        if (model.isEmpty()) {
            return
        }
        // 查询下载状态
        val savedMd5 = ConfigHelper.getValue(PreloadConfigKey.DOWN_LOAD_MD5) as String?
        if (!TextUtils.isEmpty(savedMd5)){
            val newDownloadInfo = DownloadManager.getInstance().getDownloadInfo(savedMd5)
            if (newDownloadInfo != null && newDownloadInfo!!.status == 4) {
                model.mGameState = 1
            }
        }

        // The URL is stored as a tag under R.id.glide_tag, so the image reloads only when the URL
        // changes between calls.
        if (model.mBgImgUrl != findViewById<View>(R.id.bg_cover).getTag(R.id.glide_tag)) {
            ImageProvide.with(this).wifiLoad(true).load(model.mBgImgUrl)
                .placeholder(R.color.hui_f1f1f1).into(findViewById<View>(R.id.bg_cover) as NetworkImageView)
            findViewById<View>(R.id.bg_cover).setTag(R.id.glide_tag, model.mBgImgUrl)
        }

        if (model.mGameModel?.mIconUrl != findViewById<View>(R.id.game_icon).getTag(R.id.glide_tag)) {
            ImageProvide.with(this).load(model.mGameModel?.mIconUrl)
                .placeholder(R.color.hui_f1f1f1).into(findViewById<View>(R.id.game_icon) as RoundRectImageView)
            findViewById<View>(R.id.game_icon).setTag(R.id.glide_tag, model.mGameModel?.mIconUrl)
        }
        // 扩展点击区域
        ViewUtils.expandViewTouchDelegate(findViewById(R.id.allert_title_open), 20, 20, 20, 20);
        (findViewById<View>(R.id.game_desc) as TextView).setText(Html.fromHtml(model.desc))

        //显示游戏名称
        var  gameName = model.mGameModel!!.mTitle
        // The size is appended only after package data has loaded, e.g. a title followed by the
        // formatted size in brackets; the startup fetch calls this method again for that reason.
        if (mGameDataModel != null && !mGameDataModel!!.isEmpty()){
            val pkgInfo = mGameDataModel!!.mPkgInfoList[0]
            val size = pkgInfo.size
            gameName =gameName+"("+FormatUtils.formatFileSizeForButton(size)+")"
        }
        (findViewById<View>(R.id.game_name) as TextView).setText(gameName)
        (findViewById<View>(R.id.down_instruction) as TextView).setText(Html.fromHtml(model.mDownloadInstruction))
        //订阅游戏数据
        (findViewById<View>(R.id.allert_title) as TextView).setText(Html.fromHtml(model.mSubsTitle))
        (findViewById<View>(R.id.allert_desc) as TextView).setText(Html.fromHtml(model.mSubsContent))
        val isSubscribe = ConfigHelper.getValue(PreloadConfigKey.IS_SUBSCRIBE_GAME) as Boolean
        // Unsubscribed users get a tappable header that expands the form. Subscribed users get a
        // fixed grey "already on" label with no click and no icon, and the form is hidden.
        if (!isSubscribe){
            findViewById<TextView>(R.id.allert_title_open).visibility=View.VISIBLE
            findViewById<LinearLayout>(R.id.allert_title_open_layout).setOnClickListener {
                findViewById<TextView>(R.id.allert_title_open).visibility=View.GONE
                findViewById<RelativeLayout>(R.id.game_allert_layout).visibility=View.VISIBLE
            }
        }else{
            findViewById<TextView>(R.id.allert_title_open).visibility=View.VISIBLE
            findViewById<TextView>(R.id.allert_title_open).setText("已开启上线通知")
            findViewById<LinearLayout>(R.id.allert_title_open_layout).setOnClickListener(null)
            findViewById<TextView>(R.id.allert_title_open).setTextColor(resources.getColor(R.color.hui_42000000))
            findViewById<TextView>(R.id.allert_title_open).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            findViewById<RelativeLayout>(R.id.game_allert_layout).visibility=View.GONE
        }

        var closeView = findViewById<ImageView>(R.id.close_spread)
        closeView.setOnClickListener({
            findViewById<RelativeLayout>(R.id.game_allert_layout).visibility=View.GONE
            findViewById<TextView>(R.id.allert_title_open).visibility=(View.VISIBLE)
        })
        //tv_submitBtn
        findViewById<TextView>(R.id.tv_submitBtn).setOnClickListener({
            val phoneNumEdit = findViewById<EditText>(R.id.et_phoneNum)
            val phoneNum =  phoneNumEdit.text.toString()
            // Only input that passes isPhoneNum is sent. On success the subscribed flag is saved
            // and updateView switches the header to its subscribed state.
            val isPhone = phoneNum.isPhoneNum()
            if (isPhone){
                val subscribeLoader = SubscribeLoader()
                subscribeLoader.mPhoneNum = phoneNum
                subscribeLoader.loadData(object : ILoadPageEventListener {
                    override fun onBefore() {

                    }

                    override fun onSuccess() {
                        ToastUtils.showToast(this@MainActivity,"已开启游戏上线提醒")
                        ConfigHelper.setValue(PreloadConfigKey.IS_SUBSCRIBE_GAME,true)
                        KeyboardUtils.hideKeyboard(this@MainActivity,findViewById<EditText>(R.id.et_phoneNum))
                        updateView(false)
                    }

                    override fun onFailure(
                        ex: Throwable?,
                        errorNo: Int,
                        errorMsg: String?,
                        what: Int,
                        obj: JSONObject?
                    ) {
                        ToastUtils.showToast(this@MainActivity,errorMsg)
                    }
                })
            }else{
                ToastUtils.showToast(this@MainActivity,"请输入正确手机号")
            }
        })
        // The download button is refreshed on every call, even when the guide list is kept.
        updateDownloadButton()
        if (!refreshGuide) {
            return
        }
        //引导玩家体验（盒子打开游戏）
        (findViewById<LinearLayout>(R.id.guide_container) as LinearLayout).removeAllViews()
        // Each section entry becomes one 50dp row. Its click opens the "jump" route when the game
        // box is installed, otherwise the "web_url" page. tempJson is captured per row.
        for (tempJson in model.mSectionArray) {
            val title = JsonUtils.getString("title", tempJson)
            val openGame = TextView(this)
            openGame.setSingleLine()
            openGame.setEllipsize(TextUtils.TruncateAt.END)
            openGame.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            openGame.setText(Html.fromHtml(title))
            openGame.setGravity(Gravity.CENTER_VERTICAL)
            openGame.setPadding(
                DensityUtils.dip2px(this, 14f),
                0,
                DensityUtils.dip2px(this, 14f),
                0
            )
            openGame.setBackgroundResource(R.drawable.m4399_selector_nl_f5f5f5_hl_f8f8f8)
            openGame.setTextColor(resources.getColor(R.color.lv_54ba3d))
            openGame.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.mipmap.arrow_large_right_gary,
                0
            )
            val layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(
                    this,
                    50f
                ))
            layoutParams.topMargin = DensityUtils.dip2px(this, 10f)
            layoutParams.leftMargin = DensityUtils.dip2px(this, 16f)
            layoutParams.rightMargin = DensityUtils.dip2px(this, 16f)
            openGame.setLayoutParams(layoutParams)
            openGame.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    //如果盒子已经安装就拉起打开，否则再H5打开
                    if (PackageUtils.isInstallGameBox(this@MainActivity)) {
                        PackageUtils.openGameBoxRouter(
                            this@MainActivity, JsonUtils.getJSONObject(
                                "jump", tempJson
                            )
                        )
                    } else {
                        PackageUtils.openWebView(
                            this@MainActivity,
                            JsonUtils.getString("web_url", tempJson)
                        )
                    }
                }
            })
            findViewById<LinearLayout>(R.id.guide_container).addView(openGame)
        }
    }


    /**
     * 更新下载状态
     */
    private fun updateDownloadButton() {
        // Game state 2 overrides task status: the button opens the game detail. With no task, only
        // the text is set. Statuses not listed here leave the views as they are.
        val model = mHomeModelLoader.mHomeModel
        if (model.mGameState == 2) {
            (findViewById<View>(R.id.start_download) as TextView).setText(model.downloadBtnText)
            findViewById<View>(R.id.start_download).visibility = View.VISIBLE
            findViewById<View>(R.id.start_download).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openGameDetail()
                }

            })
            return
        }
        val downloadInfo = DownloadManager.getInstance().getDownloadInfo(downloadMd5)
        if ( downloadInfo == null) {
            (findViewById<View>(R.id.start_download) as TextView).setText(model.downloadBtnText)
            return
        }
        when (downloadInfo.status) {
            0 -> {
                if (findViewById<View>(R.id.start_download).getVisibility() == View.VISIBLE) {
                    findViewById<View>(R.id.start_download).visibility = View.GONE
                }
            }
            1 -> {//等待中
                findViewById<View>(R.id.start_download).visibility = View.GONE
                mProgressBar.setProgress(
                    mProgressBar.getProgress(),
                    "等待中"
                );
                mProgressBar.invalidate();
            }
            3 -> {//暂停
                findViewById<View>(R.id.start_download).visibility = View.GONE
                mProgressBar.setProgress(
                    mProgressBar.getProgress(),
                    "继续"
                );
                mProgressBar.invalidate();
            }
            4 -> { //下载成功
                (findViewById<View>(R.id.start_download) as TextView).setText(model.downloadBtnText)
                findViewById<View>(R.id.start_download).visibility = View.VISIBLE
                findViewById<View>(R.id.start_download).setOnClickListener { //再次点击时，检查文件
                    // Re-checks the files on each tap. If they are missing, the task is reported
                    // and cancelled, its byte count is zeroed, and a tap on the progress area
                    // starts the normal download chain again.
                    if (!downloadInfo.allFileExists()) { //重置下载
                        reportPreDownladInfo(1,101);
                        ToastUtils.showToast(this, R.string.resource_del_tip);
                        downloadInfo.currentBytes=0;
                        DownloadManager.getInstance().cancelDownload(downloadInfo, true);
                        //启动下载
                        findViewById<FrameLayout>(R.id.download_progress_bar_layout).callOnClick()

                    }else{
                        openGameDetail();
                    }
                }


            }
            7, 8 -> {//失败待重试
                findViewById<View>(R.id.start_download).visibility = View.VISIBLE
                (findViewById<View>(R.id.start_download) as TextView).setText("失败重试")
                // The report is sent each time this method runs while the task is in status 7 or
                // 8, and likewise for status 9 below.
                reportPreDownladInfo(1,102)
            }
            //磁盘空间不足
            9 ->{
                findViewById<View>(R.id.start_download).visibility = View.VISIBLE
                (findViewById<View>(R.id.start_download) as TextView).setText("空间不足")
                reportPreDownladInfo(1,104)
            }
            12 -> {
                findViewById<View>(R.id.start_download).visibility = View.GONE
                mProgressBar.setProgress(
                    mProgressBar.getProgress(),
                    "等待网络"
                );
                mProgressBar.invalidate();
            }
        }
    }

    /**
     * 打开游戏详情页
     */
    private fun openGameDetail() {
        // A game id of 0 is used when there is no game model, and an empty URL when there is no
        // web URL.
        if (mHomeModelLoader.isEmpty()) {
            return
        }
        if (PackageUtils.isInstallGameBox(this)) {
            val gameId =
                if (mHomeModelLoader.mHomeModel.mGameModel==null) 0 else mHomeModelLoader.mHomeModel.mGameModel!!.mGameid
            PackageUtils.openGameDetail(this, gameId)
        } else {
            val webUrl =
                mHomeModelLoader.mHomeModel.mGameModel?.mWebUrl ?: ""
            PackageUtils.openWebView(this, webUrl)
        }
    }

    /**
     * 显示游戏下载弹窗
     */
    private fun showDownloadDialog() {
        // Skipped when the udid is empty or the dialog is already showing.
        if(TextUtils.isEmpty(UdidProvider.getUdid()) ||
            (mStartDownloadDialog!=null&&mStartDownloadDialog.isShowing)){
            return
        }

        // The flag is set and saved before showing, so the dialog does not appear again even if it
        // is dismissed at once.
        if(!mHasShowDownLoadDia &&
            mHomeModelLoader.mHomeModel.mShowDialog&&
            !TextUtils.isEmpty(mHomeModelLoader.mHomeModel.mDialogTitle)) {
            mHasShowDownLoadDia = true
            ConfigHelper.setValue(PreloadConfigKey.IS_SHOW_DOWNLOAD_DIALOG,true)
            mStartDownloadDialog = DialogWithButtons(this)
            mStartDownloadDialog.setDialogOneButtomTheme(DialogOneButtonTheme.Default)
            mStartDownloadDialog.setOnDialogOneButtonClickListener(object :
                DialogWithButtons.OnDialogOneButtonClickListener {
                override fun onButtonClick(): DialogResult? {
                    return null
                }
            })
            mStartDownloadDialog.setCancelable(false)
            mStartDownloadDialog.setCanceledOnTouchOutside(true)
            mStartDownloadDialog.showDialog(
                mHomeModelLoader.mHomeModel.mDialogTitle,
                mHomeModelLoader.mHomeModel.mDialogContent,
                "我知道了",
                ""
            )
        }
    }

    /**
     * Called both from the tap chain and from pauseIfMobileNetwork; the isShowing check keeps a
     * single prompt.
     */
    private fun showlMobileNetDialog(downloadTotalSize:Long) {
        if(mMobileNetDialog.isShowing){
            return
        }


        val dialog : DialogWithButtons = mMobileNetDialog

        // downloadTotalSize is the byte count still to fetch, formatted the same way as the size
        // shown next to the game name.
        val size = FormatUtils.formatFileSizeForButton(downloadTotalSize)
        val title = "正在使用手机流量，下载将使用${size}流量"
        dialog.setDialogTwoButtomTheme(DialogTwoButtonTheme.Horizontal_Default)
        dialog.setIsShowBtnClose(false)
        dialog.setOnDialogTwoHorizontalBtnsClickListener(object : DialogWithButtons.OnDialogTwoHorizontalBtnsClickListener {
            override fun onLeftBtnClick(): DialogResult? {
                return DialogResult.Cancel
            }

            // After consent, the repeated tap passes the mobile gate. An existing task is then
            // marked not Wi-Fi-only and resumed, and a new one is created without the Wi-Fi limit.
            override fun onRightBtnClick(): DialogResult? {
                mComfirmNoUseWife = true;
                //启动下载
                findViewById<FrameLayout>(R.id.download_progress_bar_layout).callOnClick()
                return DialogResult.OK
            }
        })
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.showDialog(title, "", "取消", "继续下载")
    }
}
