package com.framework.swapper.interfaces;

/**
 * Where the app keeps its files.
 */
public interface IStorage {

    /** Name of the app's directory on a storage volume. */
    String getRootPath();
}
