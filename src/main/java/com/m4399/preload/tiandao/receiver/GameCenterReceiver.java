package com.m4399.preload.tiandao.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.framework.manager.network.NetworkStatusManager;

/**
 * Registered by Application for CONNECTIVITY_CHANGE: hands each change to NetworkStatusManager,
 * which refreshes the current network and tells its listeners (the download manager, the error bar).
 */
public class GameCenterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent itself is not read; every connectivity broadcast only asks
        // NetworkStatusManager to refresh the current network.
        NetworkStatusManager.onNetworkChanged();
    }
}
