/*
 * Post-processes a read unique-ID value until the IS_BEST_UNIQUEID flag is set. Below API 23 it
 * only sets the flag. From API 23 on, once READ_PHONE_STATE is granted, it replaces the value with
 * DeviceUtils.getUniqueID, stores it under UNIQUEID and sets the flag.
 */
package com.framework.config;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.framework.utils.AppContext;
import com.framework.utils.DeviceUtils;

/** 获取配置到的最优UniqueId */
final class BestUniqueIdListener implements IOnGetValueListener {

    @Override
    public Object onGetValue(Object value) {
        boolean isBest = ConfigHelper.getValue(SysConfigKey.IS_BEST_UNIQUEID);

        if (!isBest) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // 6.0以下不受权限影响,直接纪录
            {
                ConfigHelper.setValue(SysConfigKey.IS_BEST_UNIQUEID, true);
            } else {
                boolean isHasPermission =
                        AppContext.getApplication()
                                .checkPermission("android.permission.READ_PHONE_STATE",
                                        Process.myPid(), Process.myUid())
                                == PackageManager.PERMISSION_GRANTED;
                if (isHasPermission) {
                    value = DeviceUtils.getUniqueID();
                    ConfigHelper.setValue(SysConfigKey.UNIQUEID.valueType, SysConfigKey.UNIQUEID.key, value);
                    ConfigHelper.setValue(SysConfigKey.IS_BEST_UNIQUEID, true);
                }
            }
        }
        // Without the permission the incoming value is returned unchanged, and the check repeats
        // on the next read.
        return value;
    }
}
