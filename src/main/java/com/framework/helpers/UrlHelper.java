package com.framework.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlHelper {

    /**
     * Appends the params as "?k=v&k2=v2" (or "&k=v..." when the url already has a query). Values
     * are URL-encoded when encode is true; null or empty params leave the url unchanged.
     */
    public static String getUrlWithQueryString(boolean encode, String url, Map params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        // A null url with params yields just the query, e.g. "?k=v".
        StringBuilder sb = new StringBuilder(url == null ? "" : url);
        char separator = sb.indexOf("?") >= 0 ? '&' : '?';
        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // A null value becomes empty, as in "k=". Keys are appended as they are and are never
            // encoded.
            String value = entry.getValue() == null ? "" : entry.getValue().toString();
            if (encode) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            sb.append(separator).append(entry.getKey()).append('=').append(value);
            separator = '&';
        }
        return sb.toString();
    }
}
