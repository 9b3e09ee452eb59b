/*
 * Supplies the items to preload for a list position and a request builder for each item.
 */
package com.bumptech.glide;

import java.util.List;

public interface ListPreloader$PreloadModelProvider<U> {
	List<U> getPreloadItems(int position);
	
	RequestBuilder<?> getPreloadRequestBuilder(U item);
}
