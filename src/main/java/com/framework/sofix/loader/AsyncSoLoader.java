package com.framework.sofix.loader;

/**
 * 异步加载库
 */
public interface AsyncSoLoader extends SoLoader {

    /**
     * 加载失败时回调
     */
    void onFailure(Throwable su);

    /**
     * 加载成功时回调
     */
    void onSuccess();
}
