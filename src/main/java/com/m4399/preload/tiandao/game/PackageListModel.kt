/*
 * Parses a package list response into a base path plus one PackageInfo2 per element of pkgList,
 * each with name, size, checksum, index, status and URL. The package name is fixed at
 * construction. isEmpty looks only at the list, so a response with a path but no packages counts
 * as empty.
 */
package com.m4399.preload.tiandao.game

import com.framework.models.JsonModel
import com.framework.utils.JsonUtils as JSONUtils
import org.json.JSONObject

class PackageListModel (val mPkgName: String) : JsonModel() {

    var mPath: String = ""

    var mPkgInfoList = ArrayList<PackageInfo2>()

    override fun clear() {
        mPath = ""
        mPkgInfoList.clear()
    }

    override fun isEmpty(): Boolean {
        return mPkgInfoList.isEmpty()
    }

    /**
     * Entries are added onto mPkgInfoList as it stands, and clear() is what empties it between
     * parses; an empty pkgList gives the range 0..-1, which adds nothing.
     */
    override fun parse(json: JSONObject?) {
        mPath = JSONUtils.getString("path", json)
        val array = JSONUtils.getJSONArray("pkgList", json)
        val count = array.length()
        (0..(count - 1)).forEach {
            val pkgJson = JSONUtils.getJSONObject(it, array)
            val pkgName = JSONUtils.getString("pkg", pkgJson)
            val md5 = JSONUtils.getString("md5", pkgJson)
            val index = JSONUtils.getInt("index", pkgJson)
            val status = JSONUtils.getInt("status", pkgJson)
            val url = JSONUtils.getString("url", pkgJson)
            val size = JSONUtils.getLong("size", pkgJson)
            var pkgInfo = PackageInfo2(pkgName, size, md5, index, status, url)
            mPkgInfoList.add(pkgInfo)
        }

    }

    class PackageInfo2(val pkg: String,
                                 val size: Long,
                                 val md5: String,
                                 val index: Int,
                                 val status: Int,
                                 var url: String)
}
