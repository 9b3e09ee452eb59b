/*
 * Fallback storage service whose root path is the fixed relative name "app".
 */
package com.framework.swapper.interfaces.defaults;

import com.framework.swapper.interfaces.IStorage;

public class DefaultStorage implements IStorage {


    /**
     * 获取存储跟路径
     *
     * @return 跟路径
     */
    @Override
    public String getRootPath() {
        return "app";
    }
}
