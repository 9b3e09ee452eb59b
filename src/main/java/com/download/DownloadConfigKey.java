package com.download;

import com.framework.config.ConfigValueType;
import com.framework.config.ISysConfigKey;

/**
 * Settings of the download engine, each with its stored key, value type and default value.
 */
public enum DownloadConfigKey implements ISysConfigKey {

    /**
     * Key strings are what values are saved under; changing one drops the stored value back to its
     * default.
     */
    APP_DISPLAY_VERSION("pref.download.app.display.version", ConfigValueType.String, ""),
    /**
     * The backup host and HTTP DNS switches stay off unless a value is stored.
     */
    DOWNLOAD_ENABLE_BAK_HOST("pref.download.enable.bak.host", ConfigValueType.Boolean, false),
    DOWNLOAD_ENABLE_HTTP_DNS("pref.download.enable.http.dns", ConfigValueType.Boolean, false),
    DOWNLOAD_ENABLE_PIECE_VERIFY("pref.download.enable.piece.verify", ConfigValueType.Boolean, true),
    /**
     * Set after a file fails its md5 check; new tasks then download in pieces on one thread.
     */
    DOWNLOAD_FILE_MD5_ERROR("pref.download.file.md5.error", ConfigValueType.Boolean, false),
    /**
     * Connect timeout of the HTTP DNS requests, in milliseconds.
     */
    DOWNLOAD_HTTPDNS_TIMEOUT("pref.download.httpdns.timeout", ConfigValueType.Integer, 3000),
    /**
     * The installs started, one InstallTask.toSaveString() each.
     */
    DOWNLOAD_INSTALL_RECORD("pref.download.install.record", ConfigValueType.Array, null),
    DOWNLOAD_LOAD_PLUGIN_PATH("pref.download.load.plugin.path", ConfigValueType.String, ""),
    DOWNLOAD_LOAD_PLUGIN_VERSION("pref.download.load.plugin.version", ConfigValueType.Integer, 0),
    /**
     * A finished download slower than this, in KB/s, sends a slow-download log.
     */
    DOWNLOAD_SPEED_THRESHOLD("pref.download.speed.threshold", ConfigValueType.Integer, 100),
    DOWNLOAD_TASK_MIGRATE("pref.download.task.migrate", ConfigValueType.Boolean, true),
    /**
     * URL of a TR file with %s for its id; empty means the built-in one.
     */
    DOWNLOAD_TR_TEMPLATE("pref.download.tr.template", ConfigValueType.String, ""),
    /**
     * The DownloadImplType value of tasks that come with a TR id.
     */
    DOWNLOAD_TYPE("pref.download.type", ConfigValueType.Integer, 1),
    IS_OPEN_ROOT_INSTALL("pref.download.is.open.root.install", ConfigValueType.Boolean, false),
    IS_PACKAGE_AUTOCLEAR("pref.download.is.package.autoclear", ConfigValueType.Boolean, false),
    /**
     * Wi-Fi-only tasks wait or pause on a mobile network.
     */
    IS_WIFI_DOWNLOAD("pref.download.is.wifi.download", ConfigValueType.Boolean, true),
    /**
     * Test builds only: 2 and 3 simulate a hijacked download.
     */
    KIDNAP_DO_KIND("pref.download.kidnap.do.kind", ConfigValueType.Integer, 0),
    /**
     * Root install location: 1 internal, 0 external, any other value lets the system choose.
     */
    ROOT_INSTALL_LOCATION_INDEX("pref.download.root.install.location.index", ConfigValueType.Integer, -1),
    SHOW_TOAST_WHEN_INSTALL_INTERCEPTED("pref.download.show.toast.when.install.intercepted", ConfigValueType.Boolean, false),
    UPLOAD_LOG_WHEN_FINISH("pref.download.upload.log.when.finish", ConfigValueType.Boolean, false);

    /**
     * Set once in the constructor and never changed afterwards in this enum.
     */
    private String key;
    private ConfigValueType valueType;
    private Object defaultValue;

    /**
     * Each default must be of its valueType's Java type: String, Boolean or Integer, or null for
     * the Array entry.
     */
    DownloadConfigKey(String key, ConfigValueType valueType, Object defaultValue) {
        this.key = key;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the same instance on every read; there is no provider here, unlike SysConfigKey.
     */
    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ConfigValueType getValueType() {
        return valueType;
    }
}
