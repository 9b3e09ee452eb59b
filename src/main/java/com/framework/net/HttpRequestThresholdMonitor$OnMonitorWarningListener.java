/*
 * Listener with one onWarn method that receives a tag, a data map and a long value.
 */
package com.framework.net;

import java.util.Map;

public interface HttpRequestThresholdMonitor$OnMonitorWarningListener {
    void onWarn(String tag, Map<String, Object> data, long value);
}
