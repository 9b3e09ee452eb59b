/*
 * Maps service names to fetchers and caches the object each fetcher builds on first lookup, so
 * later lookups with the same name return that cached object until the name is registered again.
 */
package app.service;

import android.content.Context;

import com.framework.service.fetcher.ServiceFetcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceLocator {
    public static final String CONFIG_SERVICE = "config";
    public static final String RX_BUS_SERVICE = "rxBus";

    private static final Map<String, ServiceFetcher<?>> fetchers = new ConcurrentHashMap<>();
    private static final Map<String, Object> services = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String name) {
        T cached = (T) services.get(name);
        if (cached != null) {
            return cached;
        }
        ServiceFetcher<?> fetcher = fetchers.get(name);
        if (fetcher == null) {
            // Unknown names yield null and leave both maps unchanged.
            return null;
        }
        Object service = fetcher.getService(context);
        // Concurrent first lookups may each call the fetcher; the last put is what later calls
        // receive.
        services.put(name, service);
        return (T) service;
    }

    public static void register(String name, ServiceFetcher<?> fetcher) {
        fetchers.put(name, fetcher);
        // Drop any instance created by a previously registered fetcher
        services.remove(name);
    }
}
