/*
 * Reads the device udid. A non-empty value stored in config is preferred. Otherwise the value is
 * read from a .udid file in storage, and a non-empty file value is saved back to config so later
 * calls skip the file.
 */
package com.m4399.preload.tiandao.utils

import android.os.Environment
import android.text.TextUtils
import app.storage.StorageVolumeRegistry
import com.framework.config.ConfigHelper
import com.framework.config.SysConfigKey
import com.framework.utils.FileUtils
import java.io.File

object UdidProvider {

    private fun findUdidFile(): File {
        var udidFile: File? = null
        val storageVols = StorageVolumeRegistry.getStorageVolumes()

        // Returns the first volume that holds a .udid file; if none has one, it falls back to the
        // primary external storage path even when that file does not exist.
        for (storageVolume in storageVols) {
            val externalStoragePath = storageVolume.path
            udidFile = File(externalStoragePath, "/.udid")
            if (udidFile.exists()) {
                return udidFile
            }
        }
        val externalStorageDirectory = Environment.getExternalStorageDirectory()

        return File(externalStorageDirectory, "/.udid")
    }

    /** 描述：获取文件的udid */
    fun getUdid(): String {
        val udidFile: File
        val udidInConfig = ConfigHelper.getValue(SysConfigKey.APP_UDID) as String?
        if (!TextUtils.isEmpty(udidInConfig)) {
            return udidInConfig!!
        } else {
            udidFile = findUdidFile()
            val udid = FileUtils.readFile(udidFile.absolutePath)
            if (!TextUtils.isEmpty(udid)) {
                ConfigHelper.setValue(SysConfigKey.APP_UDID, udid)
            }
            return udid
        }
    }
}
