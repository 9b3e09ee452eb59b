/*
 * A callback interface with two methods, each delivering a string result.
 */
package com.framework.manager.udid;

/**
 * udid回调接口
 */
public interface UdidManager$Callback {
    void onGetUdid(String udid);
    void onGetUdidData(String udidData);
}
