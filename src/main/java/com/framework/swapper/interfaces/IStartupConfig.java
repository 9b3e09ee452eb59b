package com.framework.swapper.interfaces;

/**
 * Read through SwapperManager.getStartupConfig. Until another implementation is registered,
 * DefaultStartupConfig answers false, 0 or "" for every value.
 */
public interface IStartupConfig {

    /**
     * 是否为定制渠道
     *
     * @return true表示定制渠道
     */
    boolean isDingzhiChannel();

    /**
     * 发布模式
     *
     * @return 发布模式
     */
    int getReleaseMode();

    /**
     * 获取渠道信息
     *
     * @return 渠道信息
     */
    String getChannel();

    /**
     * 获取首次启动时的默认环境
     *
     * @return 首次启动时的默认环境
     */
    String getDefaultEnv();

    /**
     * 是否为调试模式
     *
     * @return true表示打开调试
     */
    boolean isDebug();

    /**
     * 获取渠道验证
     *
     * @return true表示需要对渠道进行验证
     */
    boolean isVerifyChannel();

    /**
     * 获取是否使用LeakCanary
     *
     * @return true表示使用
     */
    boolean isLeakCanary();

    /**
     * 获得邦定的推送KEYS的描述
     *
     * @return 推送KEYS的描述
     */
    String getPushKeysDescription();

    /**
     * 获取版本号
     * @return 版本号
     */
    int getVersionCode();

    /**
     * 获取版本名称
     * @return 版本名称
     */
    String getVersionName();

    /**
     * 是否打开日志输出到文件
     * true表示需要输出日志
     * @return true打开 false关闭
     */
    boolean isWriteLog();
    /**
     * 是否打开友盟
     * true表示需要打开
     * @return true打开 false关闭
     */
    boolean isOpenUmeng();

    /**
     * 是否显示启动引导
     * @return true显示  false不显示
     */
    boolean isShowLaunchGuide();


}
