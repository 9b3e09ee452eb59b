/*
 * Implements ConfigAdapter on top of Android SharedPreferences, reading and writing typed values
 * by key. A key that is an IConfigX with a non-empty file name uses that named file, and every
 * other key uses the default preferences; both come from PreferenceCache. Reads fall back from the
 * named file to the default file to the key's own default, copying found values forward
 * asynchronously. A listener key may then rewrite the result. Writes dispatch on ConfigValueType
 * to the matching put call, with commit for immediate writes and apply otherwise.
 */
package com.framework.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 配置文件管理器() */
public class ConfigManager implements ConfigAdapter {
    /**
     * Separator placed between list items for the Array type; readValue splits on the same
     * literal, so both must change together.
     */
    public static final String ENTER_SYMBOL = "\n-------\n";
    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static volatile ConfigManager instance = null;
    private Context context;

    /**
     * Keeps an Application context, or the application context of any other context, so the
     * singleton does not hold a shorter-lived context; the given context is kept only when
     * getApplicationContext returns null.
     */
    private ConfigManager(Context context) {
        super();
        if (context instanceof Application) {
            this.context = context;
        } else if (context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
    }

    /** 保存配置值 */
    private void saveValue(
            ISysConfigKey key, Object value, boolean isWriteImmediately) {
        // A key with a non-empty file name is written only to that file and returns early; a null
        // or empty name falls through to the default preferences.
        if (key instanceof IConfigX) {
            String fileName = ((IConfigX) key).getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                SharedPreferences sharedPreferences = preferencesFor(fileName);
                commitValue(
                        sharedPreferences,
                        key.getValueType(),
                        key.getKey(),
                        value,
                        isWriteImmediately);
                return;
            }
        }
        SharedPreferences sharedPreferences = defaultPreferences();
        commitValue(
                sharedPreferences,
                key.getValueType(),
                key.getKey(),
                value,
                isWriteImmediately);
    }

    /** 异步保存配置值 */
    private void putValueAsync(
            SharedPreferences sharedPreferences, ConfigValueType type, String key, Object value) {
        // Always uses apply, so the copy is queued for disk while the caller gets its value at
        // once.
        commitValue(sharedPreferences, type, key, value, false);
    }

    /**
     * ConfigManager单例初始化(使用Application Context)
     *
     * @param context Context
     * @return 实例化对象
     */
    public static ConfigManager getInstance(Context context) {
        // The context of the first call decides the instance; later calls return it and ignore
        // their argument.
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }

    /** {@inheritDoc} */
    @Override
    public Object getValue(ISysConfigKey key) {
        // Null means "not found yet" throughout; each later stage runs only while value is still
        // null.
        Object value = null;
        if (key instanceof IConfigX) {
            String fileName = ((IConfigX) key).getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                SharedPreferences sharedPreferences = preferencesFor(fileName);
                // The key is absent from its named file: it is migrated from the default file if
                // stored there, otherwise it is seeded with the key's default.
                if (!sharedPreferences.contains(key.getKey())) {
                    SharedPreferences preferences = defaultPreferences();
                    if (preferences.contains(key.getKey())) {
                        value =
                                readValue(
                                        preferences, key.getValueType(), key.getKey(), null);
                        // Copies the value into the named file, so later reads find it there
                        // directly.
                        putValueAsync(
                                sharedPreferences, key.getValueType(), key.getKey(), value);
                    }
                    // If nothing migrated, a default that hasValue accepts is stored in the named
                    // file; an empty default such as 0, "" or false goes back to null and is never
                    // stored.
                    if (value == null) {
                        value = key.getDefaultValue();
                        if (hasValue(value)) {
                            putValueAsync(
                                    sharedPreferences,
                                    key.getValueType(),
                                    key.getKey(),
                                    value);
                        } else {
                            value = null;
                        }
                    }
                }
                // Reached when the key already sat in the named file or nothing was migrated or
                // seeded; readValue then returns the stored value or the type's zero.
                if (value == null) {
                    value =
                            readValue(sharedPreferences, key.getValueType(), key.getKey(), null);
                }
            }
        }
        // The default file is used when the key has no file name, or when the named-file path
        // still produced null, as it can for an Array key since readValue has no zero for lists.
        if (value == null) {
            SharedPreferences sharedPreferences = defaultPreferences();
            // Same seeding rule: a default of 5 is stored and returned, while a default of 0 is
            // not stored and readValue then returns the Integer zero, 0.
            if (!sharedPreferences.contains(key.getKey())) {
                value = key.getDefaultValue();
                if (hasValue(value)) {
                    putValueAsync(
                            sharedPreferences, key.getValueType(), key.getKey(), value);
                } else {
                    value = null;
                }
            }
            if (value == null) {
                value = readValue(sharedPreferences, key.getValueType(), key.getKey(), null);
            }
        }
        // A key that also implements IOnGetValueListener receives the final value, after all
        // fallbacks and defaults, and its return value replaces it.
        if (key instanceof IOnGetValueListener) {
            return ((IOnGetValueListener) key).onGetValue(value);
        }
        return value;
    }

    @Override
    public void setValue(ISysConfigKey key, Object value) {
        // Queued with apply; returns before the write reaches disk.
        saveValue(key, value, false);
    }

    @Override
    public void setValueImmediate(ISysConfigKey key, Object value) {
        // Uses commit, which blocks until the write has been saved.
        saveValue(key, value, true);
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    public void setValue(ConfigValueType type, String key, Object value) {
        // Ignores any file name and always writes asynchronously to the default preferences.
        commitValue(defaultPreferences(), type, key, value, false);
    }

    private SharedPreferences defaultPreferences() {
        return preferencesFor(null);
    }

    /**
     * A null name is mapped by PreferenceCache to the default preferences.
     */
    private SharedPreferences preferencesFor(String fileName) {
        return PreferenceCache.getPreference(context, fileName);
    }

    /**
     * Treats null, "", numbers equal to 0, empty lists and false as empty, so those defaults are
     * never stored.
     */
    private boolean hasValue(Object value) {
        boolean isEmpty = false;
        if (value != null) {
            if (value instanceof String) {
                isEmpty = TextUtils.isEmpty((String) value);
            } else if (value instanceof Number) {
                // Compared as a double, so 0, 0L and 0.0f all count as empty.
                isEmpty = ((Number) value).doubleValue() == 0;
            } else if (value instanceof List) {
                isEmpty = ((List<?>) value).isEmpty();
            } else if (value instanceof Boolean) {
                isEmpty = !((Boolean) value);
            }
        } else {
            isEmpty = true;
        }
        return !isEmpty;
    }

    private void commitValue(
            SharedPreferences sharedPreferences,
            ConfigValueType type,
            String key,
            Object value,
            boolean isWriteImmediately) {
        // Numeric and Boolean values are cast and unboxed, so a null or a different boxed type,
        // such as a Long for an Integer key, throws.
        switch (type) {
            case Integer:
                if (isWriteImmediately) {
                    sharedPreferences.edit().putInt(key, (Integer) value).commit();
                } else {
                    sharedPreferences.edit().putInt(key, (Integer) value).apply();
                }
                break;

            case String:
                if (isWriteImmediately) {
                    sharedPreferences.edit().putString(key, (String) value).commit();
                } else {
                    sharedPreferences.edit().putString(key, (String) value).apply();
                }
                break;

            case Long:
                if (isWriteImmediately) {
                    sharedPreferences.edit().putLong(key, (Long) value).commit();
                } else {
                    sharedPreferences.edit().putLong(key, (Long) value).apply();
                }
                break;

            case Float:
                if (isWriteImmediately) {
                    sharedPreferences.edit().putFloat(key, (Float) value).commit();
                } else {
                    sharedPreferences.edit().putFloat(key, (Float) value).apply();
                }
                break;

            case Array:
                // Joins the items with ENTER_SYMBOL between them and none after the last; e.g. [a,
                // b] becomes a, separator, b. An empty list is stored as "".
                ArrayList<String> lists = (ArrayList<String>) value;
                StringBuilder stringBuilder = new StringBuilder();
                int size = lists.size();
                for (String obj : lists) {
                    stringBuilder.append(obj);
                    if (lists.indexOf(obj) != size - 1) {
                        stringBuilder.append(ENTER_SYMBOL);
                    }
                }
                if (isWriteImmediately) {
                    sharedPreferences.edit().putString(key, stringBuilder.toString()).commit();
                } else {
                    sharedPreferences.edit().putString(key, stringBuilder.toString()).apply();
                }
                break;

            case Boolean:
                if (isWriteImmediately) {
                    sharedPreferences.edit().putBoolean(key, (Boolean) value).commit();
                } else {
                    sharedPreferences.edit().putBoolean(key, (Boolean) value).apply();
                }
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object getValue(ConfigValueType type, String key, Object defaultValue) {
        // Reads only the default preferences; the given default is returned only while the key is
        // absent.
        SharedPreferences sharedPreferences = defaultPreferences();
        return readValue(sharedPreferences, type, key, defaultValue);
    }

    private Object readValue(
            SharedPreferences sharedPreferences, ConfigValueType type, String key, Object defaultValue) {

        // Absent key: a null default becomes the type's zero (0, "", 0L, 0f, false); Array has no
        // zero and stays null.
        if (!sharedPreferences.contains(key)) {
            if (defaultValue == null) {
                //配置中不存在，并且defaultValue为null,则返回各个配置的默认值
                switch (type) {
                    case Integer:
                        defaultValue = 0;
                        break;
                    case String:
                        defaultValue = "";
                        break;
                    case Long:
                        defaultValue = 0L;
                        break;
                    case Float:
                        defaultValue = 0f;
                        break;
                    case Boolean:
                        defaultValue = Boolean.FALSE;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // 配置中已存在时不使用传入的默认值
            defaultValue = null;
            // Present key: the stored value wins and the caller's default is discarded; the getter
            // fallbacks cannot apply because the key exists.
            switch (type) {
                case Integer:
                    defaultValue = sharedPreferences.getInt(key, 0);
                    break;

                case String:
                    defaultValue = sharedPreferences.getString(key, null);
                    break;

                case Long:
                    defaultValue = sharedPreferences.getLong(key, 0L);
                    break;

                case Float:
                    defaultValue = sharedPreferences.getFloat(key, 0);
                    break;

                case Boolean:
                    defaultValue = sharedPreferences.getBoolean(key, false);
                    break;

                case Array:
                    // An empty stored string yields null instead of a list, so an empty list
                    // written by commitValue reads back as null.
                    String valueStr = sharedPreferences.getString(key, null);
                    if (!TextUtils.isEmpty(valueStr)) {
                        // Splits on the same literal as ENTER_SYMBOL, reversing the join in
                        // commitValue.
                        String[] strArray = valueStr.split("\n-------\n");
                        ArrayList<String> strArrayList = new ArrayList<>(Arrays.asList(strArray));
                        defaultValue = strArrayList;
                    }
                    break;
            }
        }

        return defaultValue;
    }

}
