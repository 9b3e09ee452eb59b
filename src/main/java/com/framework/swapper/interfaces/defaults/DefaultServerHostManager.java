/*
 * Fallback host manager that the registry holds until another is registered. Every host lookup
 * returns an empty string and reset does nothing. Every check returns false, so no host counts as
 * dynamic, changed or switchable.
 */
package com.framework.swapper.interfaces.defaults;

import com.framework.swapper.interfaces.IServerHostManager;

public class DefaultServerHostManager implements IServerHostManager {

    /**
     * 获取接口服务器地址配置
     */
    @Override
    public String getApiServerHost(int type) {
        return "";
    }

    /**
     * 获取备用静态API地址
     */
    @Override
    public String getApiServerHostStandby(int type) {
        return "";
    }

    /**
     * 获取wap接口地址
     */
    @Override
    public String getStaticWapApiServerHost() {
        return "";
    }

    /**
     * 初始化动态API服务器地址
     */
    @Override
    public void resetApiServerHost() {
    }

    /**
     * 更新服务器主机地址
     *
     * @return 返回最新的服务器主机
     */
    @Override
    public String changeApiHost(String notSuccessHost, int serverType) {
        // Ignores the failed host and the server type and reports an empty string as the new host.
        return "";
    }


    /**
     * 是否改变了Api接口地址
     */
    @Override
    public boolean isApiChanged(int serverType) {
        return false;
    }

    /**
     * 是否可更换服务器地址
     *
     * @return true表示可以更换服务器地址
     */
    @Override
    public boolean isCouldChangeApi(int serverType) {
        return false;
    }

    @Override
    public boolean isDynamicApi(int type) {
        // False for every type, so callers that branch on dynamic APIs take their non-dynamic
        // path.
        return false;
    }

}
