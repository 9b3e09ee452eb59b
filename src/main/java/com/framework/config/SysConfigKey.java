package com.framework.config;

/**
 * The framework's own config keys, each with its stored key string, value type and default value.
 * A key with a provider computes its default on every read that finds nothing stored.
 */
public enum SysConfigKey implements ISysConfigKey, IOnGetValueListener {

    APP_UDID("app.udid", ConfigValueType.String, ""),
    AUTH_USER_ID("auth.user.id", ConfigValueType.String, ""),
    /** JSON object of the custom request headers the server asked for. */
    CUSTOM_HEADER_DATA("custom.header.data", ConfigValueType.String, ""),
    /**
     * The provider runs on each read that finds nothing stored, so its result is not cached here.
     */
    DEVICE_NAME("device.name", ConfigValueType.String, new DeviceNameProvider()),
    /** "th" shows the app in Thai; "" follows the system locale. */
    DISPLAY_LANGUAGE("display.language", ConfigValueType.String, ""),
    /** Connect timeout of the HTTP DNS services, in milliseconds. */
    HTTPDNS_TIMEOUT("httpdns.timeout", ConfigValueType.Integer, 3000),
    /** Seconds an HTTP DNS result stays valid. */
    HTTPDNS_TTL("httpdns.ttl", ConfigValueType.Integer, 300),
    /** "t2", "test", "ot" or "online". */
    HTTP_ENVIRONMENT("http.environment", ConfigValueType.String, new DefaultEnvProvider()),
    HTTP_ERROR_HEADER("http.error.header", ConfigValueType.String, ""),
    /** Retries of a request on the main host. */
    HTTP_RETRY_COUNT_HOST("http.retry.count.host", ConfigValueType.Integer, 3),
    /** Retries of a request once it has switched to the standby host. */
    HTTP_RETRY_COUNT_BACKUP("http.retry.count.backup", ConfigValueType.Integer, 1),
    IS_BEST_UNIQUEID("is.best.uniqueid", ConfigValueType.Boolean, Boolean.FALSE),
    IS_PREVIEW_MODE("is.preview.mode", ConfigValueType.Boolean, Boolean.FALSE),
    IS_REPORT_ERROR_LOG("is.report.error.log", ConfigValueType.Boolean, Boolean.FALSE),
    IS_WIFI_LOAD_IMAGE("is.wifi.load.image", ConfigValueType.Boolean, Boolean.FALSE),
    /** 1, 2 or 3 lets a failed request switch to HTTP DNS; 0 keeps the system DNS. */
    OPEN_API_HTTPDNS("open.api.httpdns", ConfigValueType.Integer, 0),
    /** true uses the http hosts instead of the https ones. */
    SETTING_HTTPS_TOGGLE("setting.https.toggle", ConfigValueType.Boolean, Boolean.FALSE),
    /**
     * The only key with a listener: BestUniqueIdListener sees each resolved value before the
     * caller does.
     */
    UNIQUEID("uniqueid", ConfigValueType.String, new UniqueIdProvider(), new BestUniqueIdListener()),
    /** JSON object copied into every API request's headers. */
    USER_CUSTOM_REQUEST_HEADERS("user.custom.request.headers", ConfigValueType.String, ""),
    USER_LAUNCHER_AREA("user.launcher.area", ConfigValueType.String, ""),
    /**
     * Device ids are computed by their providers until a value is stored.
     */
    ANDROID_ID("android.id", ConfigValueType.String, new AndroidIdProvider()),
    IMEI("imei", ConfigValueType.String, new ImeiProvider()),
    WIFI_MAC("wifi.mac", ConfigValueType.String, new WifiMacProvider()),
    /**
     * Keep the semicolon on its own line so new constants can be appended above it.
     */
    ;

    /** Computes a key's default value when it is read. */
    public interface ValueProvider {
        Object get();
    }

    /**
     * Package-private so code in com.framework.config can read them directly.
     */
    final String key;
    final ConfigValueType valueType;
    private final Object defaultValue;
    private final ValueProvider provider;
    private final IOnGetValueListener listener;

    SysConfigKey(String key, ConfigValueType valueType, Object defaultValue) {
        this(key, valueType, defaultValue, null, null);
    }

    /**
     * defaultValue stays null; the provider supplies it.
     */
    SysConfigKey(String key, ConfigValueType valueType, ValueProvider provider) {
        this(key, valueType, null, provider, null);
    }

    SysConfigKey(String key, ConfigValueType valueType, ValueProvider provider, IOnGetValueListener listener) {
        this(key, valueType, null, provider, listener);
    }

    SysConfigKey(String key, ConfigValueType valueType, Object defaultValue, ValueProvider provider,
                 IOnGetValueListener listener) {
        this.key = key;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ConfigValueType getValueType() {
        return valueType;
    }

    @Override
    public Object getDefaultValue() {
        // A provider wins over defaultValue; keys with one have defaultValue null anyway.
        return provider != null ? provider.get() : defaultValue;
    }

    @Override
    public Object onGetValue(Object value) {
        // Without a listener the value passes through unchanged.
        return listener != null ? listener.onGetValue(value) : value;
    }
}
