/*
 * URL helpers: append a parameter before any fragment, test for gif or http URLs, and read
 * parameters into a map. parseParams splits text by hand and prefers the fragment over the query.
 * splitQuery parses through java.net.URL, decodes with URLDecoder, and returns an empty map
 * instead of null on failure.
 */
package com.framework.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlUtils {

	/**
	 * The param is inserted raw, without encoding; e.g. "a?x=1#f" with "y=2" gives "a?x=1&y=2#f",
	 * "a?" gives "a?y=2", and "a" gives "a?y=2".
	 */
	public static String addParam(String url, String param) {
		if (TextUtils.isEmpty(url))
			return null;
		StringBuilder sb = new StringBuilder(url);
		// end marks the first '#', or the string end, so the query is searched only before any
		// fragment.
		int end = url.indexOf('#');
		if (end < 0)
			end = url.length();
		int q = url.substring(0, end).indexOf('?');
		// The parameter goes before any fragment, joined to an existing query when there is one.
		if (q >= 0 && q < end - 1 && url.charAt(end - 1) != '&') {
			sb.insert(end, "&" + param);
		} else if (q >= 0) {
			sb.insert(end, param);
		} else {
			sb.insert(end, "?" + param);
		}
		return sb.toString();
	}

	public static boolean isGifUrl(String url) {
		// Case-sensitive, so ".GIF" does not match.
		return !TextUtils.isEmpty(url)&&url.endsWith(".gif");
	}



	public static boolean isHttpUrl(String url) {
		if(TextUtils.isEmpty(url)){
			return false;
		}
		String lowerUrl = url.toLowerCase();
		return lowerUrl.startsWith("http");
	}


	/**
	 * Reads after the first '#' if present, else after '?'; with neither, indexOf gives -1+1=0 and
	 * the whole string is parsed.
	 */
	public static Map<String, String> parseParams(String path) {
		int start = 0;
		if (path.contains("#")) {
			start = path.indexOf('#') + 1;
		} else {
			start = path.indexOf('?') + 1;
		}
		String paramStr = path.substring(start);
		String[] params = paramStr.split("&");
		if (params == null)
			return null;
		Map<String, String> args = new HashMap<String, String>();
		for (String param : params) {
			// A pair without '=' is dropped, and "k=v=w" keeps only "v"; for repeated keys the
			// later one wins.
			String[] kv = param.split("=");
			if (kv.length > 1) {
				args.put(kv[0], Uri.decode(kv[1]));
			}

		}
		return args;
	}


	/**
	 * Never returns null: an empty, malformed or undecodable URL yields an empty map, with the
	 * exception printed.
	 */
	public static Map<String, String> splitQuery(String url) {
		Map<String, String> query_pairs = new HashMap<String, String>();
		URL u = null;
		try {
			if (!TextUtils.isEmpty(url))
				u = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (u != null) {
			try {
				query_pairs = splitQuery(u);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return query_pairs;
	}

	/**
	 * getQuery excludes the fragment; repeated keys keep the last value, and URLDecoder turns '+'
	 * into a space.
	 */
	public static Map<String, String> splitQuery(URL url)
			throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new HashMap<String, String>();
		String query = url.getQuery();
		if (!TextUtils.isEmpty(query)) {
			String[] pairs = query.split("&");
			for (String pair : pairs) {
				// A pair without "=" is taken as a key with an empty value.
				int idx = pair.indexOf("=");
				String key = idx < 0 ? pair : pair.substring(0, idx);
				String value = idx < 0 ? "" : pair.substring(idx + 1);
				query_pairs.put(
						URLDecoder.decode(key, "UTF-8"),
						URLDecoder.decode(value, "UTF-8"));
			}
		}
		return query_pairs;
	}

}
