package com.framework.swapper.interfaces;

/**
 * 获取动态主机配置
 */
public interface IServerHostManager {
    /**
     * 获取接口服务器地址配置
     *
     * @return 服务器主机地址
     */
    abstract String getApiServerHost(int type);

    /**
     * 获取备用静态API地址
     *
     * @param type 接口类型
     * @return 接口备用地址
     */
    abstract String getApiServerHostStandby(int type);

    /**
     * 获取wap接口地址
     *
     * @return wap接口地址
     */
    abstract String getStaticWapApiServerHost();

    /**
     * 初始化动态API服务器地址
     */
    abstract void resetApiServerHost();

    /**
     * 更新服务器主机地址
     *
     * @param notSuccessHost 失效的地址
     * @param serverType     服务器类型
     * @return 返回最新的服务器主机
     */
    abstract String changeApiHost(String notSuccessHost, int serverType);

    /**
     * 是否改变了Api接口地址
     *
     * @param serverType 服务器类型
     * @return true表示API地址之前被更换过
     */
    abstract boolean isApiChanged(int serverType);

    /**
     * 是否可更换服务器地址
     *
     * @param serverType 服务器类型
     * @return true表示可以更换服务器地址
     */
    abstract boolean isCouldChangeApi(int serverType);

    /**
     * 是否为动态API
     *
     * @param type 接口类型
     * @return true表示是动态API
     */
    boolean isDynamicApi(int type);
}
