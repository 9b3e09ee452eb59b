package com.framework.storage;

/**
 * 存储数据组件需要实现此接口
 */
public interface IStorage {
    // 实例起始标识
    public static final byte[] INST_BEGIN = new byte[]{};
    // Key区块标识
    public static final byte[] HAVE_KEYS = new byte[]{};

    /**
     * 加载存储数据方法
     */
    public void load(StorageReader reader);

    /**
     * 保存存储数据方法
     */
    public void save(StorageWriter writer);

}
