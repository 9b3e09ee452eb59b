/*
 * Holds one game landing page parsed from JSON: a background image, per-state description texts, a
 * download dialog, a subscribe block, an article list and a game record. parse fills every field
 * and builds the GameInfo last, so isEmpty turns false only after a parse has run to its end. The
 * desc and downloadBtnText getters pick their text from mGameState, which can be set from outside
 * and locks once it reaches online.
 */
package com.m4399.preload.tiandao.game

import com.framework.models.JsonModel
import com.framework.utils.JsonUtils as JSONUtils
import org.json.JSONObject

class GamePageModel : JsonModel() {

    /**
     * 0:下载
     * 1:已下载
     * 2: 游戏在线
     */
    var mGameState: Int = GAME_STATE_DOWNLOAD
        set(value) {
            // Online is final: after the state becomes GAME_STATE_ONLINE every later assignment is
            // ignored, so setting GAME_STATE_DOWNLOADED on an online game leaves it at 2.
            if (field == GAME_STATE_ONLINE) return
            field = value
        }

    var mBgImgUrl = ""
        private set

    var mGameModel: GameInfo? = null
        private set

    // 文章数组
    val mSectionArray = arrayListOf<JSONObject>()

    var mSubsTitle = ""
        private set

    var mSubsContent = ""
        private set

    // 下载引导
    var mDownloadInstruction = ""
        private set

    private var descDownload = ""    // 下载
    var mDescDownloaded = ""         // 已下载
    var mDescOnline = ""             // 在线

    var mDialogTitle: String = ""
    var mDialogContent: String = ""
    var mShowDialog: Boolean = false



    /**
     * Picks the description for mGameState; an unknown state such as 5 falls back to the download
     * text.
     */
    val desc: String
        get() = when (mGameState) {
            GAME_STATE_DOWNLOAD -> {
                descDownload
            }
            GAME_STATE_DOWNLOADED -> {
                mDescDownloaded
            }
            GAME_STATE_ONLINE -> {
                mDescOnline
            }
            else -> descDownload
        }

    val downloadBtnText: String
        get() {
            // With no parsed game there is no label, so an empty string comes back before the
            // state is checked.
            val gameModel = mGameModel ?: return ""
            return when (mGameState) {
                GAME_STATE_DOWNLOAD -> {
                    gameModel.mBtnTextDownload
                }
                GAME_STATE_DOWNLOADED -> {
                    gameModel.mBtnTextDownloaded
                }
                GAME_STATE_ONLINE -> {
                    gameModel.mBtnTextOnline
                }
                else -> gameModel.mBtnTextDownload
            }
        }

    /**
     * Only the game record is dropped; texts, sections and state keep their values, but isEmpty
     * becomes true.
     */
    override fun clear() {
        mGameModel = null
    }

    override fun isEmpty(): Boolean {
        return mGameModel == null
    }

    override fun parse(json: JSONObject?) {
        mBgImgUrl = JSONUtils.getString("bg_img", json)
        descDownload = JSONUtils.getString("desc_download", json)
        mDescDownloaded = JSONUtils.getString("desc_downloaded", json)
        mDescOnline = JSONUtils.getString("desc_online", json)
        mDownloadInstruction = JSONUtils.getString("down_instruction", json)

        val downloadDialogJson = JSONUtils.getJSONObject("download_dialog", json)
        mDialogTitle = JSONUtils.getString("download_dialog_title", downloadDialogJson)
        mDialogContent = JSONUtils.getString("download_dialog_content", downloadDialogJson)
        var isShow = JSONUtils.getInt("is_show_dialog", downloadDialogJson)
        // The dialog shows only when is_show_dialog is exactly 1; 0, 2 or any other value gives
        // false.
        mShowDialog = isShow==1

        val subsObj = JSONUtils.getJSONObject("subscribe", json)
        mSubsTitle = JSONUtils.getString("title", subsObj)
        mSubsContent = JSONUtils.getString("content", subsObj)

        // 文章
        val sections = JSONUtils.getJSONArray("sections", json)
        // Emptied first so a new parse replaces the articles; with count 0 the range 0..-1 is
        // empty and nothing is added.
        mSectionArray.clear()
        val count = sections.length()
        (0..(count-1)).forEach {
            mSectionArray.add(JSONUtils.getJSONObject(it, sections))
        }

        val gameObj = JSONUtils.getJSONObject("game", json)
        val btnTextDownload = JSONUtils.getString("btn_text_download", gameObj)
        val btnTextDownloaded = JSONUtils.getString("btn_text_downloaded", gameObj)
        val btnTextOnline = JSONUtils.getString("btn_text_online", gameObj)
        val btnTextDownloadedSubed = JSONUtils.getString("btn_text_downed_subed", gameObj)
        val iconUrl = JSONUtils.getString("icon", gameObj)
        val gameId = JSONUtils.getInt("id", gameObj)
        val title = JSONUtils.getString("title", gameObj)
        val webUrl = JSONUtils.getString("web_url", gameObj)
        val isOnline = JSONUtils.getBoolean("is_online", gameObj)
        // Only a true is_online moves the state; false leaves the earlier state, so a model
        // already online stays online.
        if (isOnline) {
            mGameState = GAME_STATE_ONLINE
        }
        // Built after every other field, so a non-null mGameModel means all of the fields above
        // were read.
        mGameModel = GameInfo(gameId, title, isOnline, iconUrl, webUrl,
                btnTextDownload, btnTextDownloaded, btnTextOnline, btnTextDownloadedSubed)
    }

    class GameInfo(val mGameid: Int,
                   val mTitle: String,
                   val isOnline: Boolean,
                   val mIconUrl: String,
                   val mWebUrl: String,
                   val mBtnTextDownload: String,
                   val mBtnTextDownloaded: String,
                   val mBtnTextOnline: String,
                   val mBtnTextDownloadedSubed: String)

    companion object {
        const val GAME_STATE_DOWNLOAD = 0
        const val GAME_STATE_DOWNLOADED = 1
        const val GAME_STATE_ONLINE = 2
    }
}
