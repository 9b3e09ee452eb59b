/*
 * Declares a way to obtain a service of type T from an Android Context.
 */
package com.framework.service.fetcher;

import android.content.Context;

public interface ServiceFetcher<T> {
    
    T getService(Context context);
    
}
