package com.framework.sofix.loader;

/**
 * 库加载器
 */
public interface SoLoader {

    /**
     * 加载由绝对路径指定的本地库
     *
     * @param path 库文件的绝对路径
     */
    void load(String path);

    /**
     * 加载由库名指定的本地库
     *
     * @param libName 库名称
     */
    void loadLibrary(String libName);
}
