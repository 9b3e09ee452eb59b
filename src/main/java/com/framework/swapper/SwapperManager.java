/*
 * Holds one process-wide registry that maps a service interface class either to a ready object or
 * to a LazyLoader that builds it on first use. The constructor fills the five slots (startup
 * config, host manager, HTTP agent, stat events, storage) with no-op defaults, so every getter
 * works before anything is registered. The register overloads replace slots, and all getters go
 * through resolve, which swaps a stored LazyLoader for the object it builds and caches that object
 * in the map. Objects handed out earlier stay with their callers after a later register replaces
 * the slot.
 */
package com.framework.swapper;

import com.framework.swapper.interfaces.IHttpUserAgent;
import com.framework.swapper.interfaces.IServerHostManager;
import com.framework.swapper.interfaces.IStartupConfig;
import com.framework.swapper.interfaces.IStatEvent;
import com.framework.swapper.interfaces.IStorage;
import com.framework.swapper.interfaces.defaults.DefaultHttpUserAgent;
import com.framework.swapper.interfaces.defaults.DefaultServerHostManager;
import com.framework.swapper.interfaces.defaults.DefaultStartupConfig;
import com.framework.swapper.interfaces.defaults.DefaultStatEvent;
import com.framework.swapper.interfaces.defaults.DefaultStorage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SwapperManager implements IApplicationSwapper {

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance,
     * and getInstance returns it.
     */
    private static final SwapperManager instance = new SwapperManager();

    /**
     * Keyed by interface class; each value is either the service itself or a LazyLoader.
     * ConcurrentHashMap lets registration and lookup happen on different threads, but it rejects
     * null keys and values, so registering null throws NullPointerException.
     */
    private Map<Class, Object> services;

    private SwapperManager() {

        this.services = new ConcurrentHashMap<>();

        this.services.put(IStartupConfig.class, new DefaultStartupConfig());
        this.services.put(IServerHostManager.class, new DefaultServerHostManager());
        this.services.put(IHttpUserAgent.class, new DefaultHttpUserAgent());
        this.services.put(IStatEvent.class, new DefaultStatEvent());
        this.services.put(IStorage.class, new DefaultStorage());

    }

    /**
     * Returns the slot's object, running a stored LazyLoader and writing its result back so later
     * calls skip init. A class never registered yields null. If init returns null, putting it back
     * throws NullPointerException. Two threads resolving the same lazy slot at once can both run
     * init, and the last put wins. The unchecked cast assumes register stored an object of the
     * key's type.
     */
    @SuppressWarnings("unchecked")
    private <T> T resolve(Class<T> clazz) {
        Object instance = this.services.get(clazz);
        if (instance instanceof LazyLoader) {
            instance = ((LazyLoader) instance).init();
            services.put(clazz, instance);

        }

        return (T) instance;
    }

    public static SwapperManager getInstance() {

        return instance;
    }

    @Override
    public IHttpUserAgent getHttpAgent() {
        return this.resolve(IHttpUserAgent.class);
    }

    /**
     * 获取存储跟路径
     *
     * @return 跟路径
     */
    @Override
    public String getRootPath() {

        // Resolves the storage service and asks it for the root path; with the default storage
        // this is "app".
        return this.resolve(IStorage.class).getRootPath();
    }

    @Override
    public IServerHostManager getServerHostManager() {
        return this.resolve(IServerHostManager.class);
    }

    @Override
    public IStartupConfig getStartupConfig() {
        return this.resolve(IStartupConfig.class);
    }

    @Override
    public IStatEvent getStatEvent() {
        return this.resolve(IStatEvent.class);
    }

    @Override
    public IStorage getStorage() {
        return this.resolve(IStorage.class);
    }

    /**
     * 延迟加载接口
     *
     * @param clazz  接口类型
     * @param loader 初始化接口
     */
    public void register(final Class<?> clazz, LazyLoader<? extends Object> loader) {
        // Stores the loader itself, and resolve replaces it with init's result on first lookup.
        // Because resolve checks the runtime type, a LazyLoader passed through the Object overload
        // is still treated lazily.
        this.services.put(clazz, loader);
    }

    /**
     * 注册接口
     *
     * @param clazz   接口类型
     * @param service 接口实例
     */
    public void register(final Class<?> clazz, Object service) {
        // Stores the object as it is; the getters hand it back unchanged unless it implements
        // LazyLoader.
        this.services.put(clazz, service);
    }

    /**
     * 注册接口
     *
     * @param swapper 实现 {@link IApplicationSwapper} 的实例
     */
    public void register(final IApplicationSwapper swapper) {

        // Each of the five slots gets a LazyLoader that calls the matching getter on swapper, so
        // the swapper's getters run only when a slot is first resolved, not during register.
        this.services.put(IStartupConfig.class, new LazyLoader<IStartupConfig>() {
            @Override
            public IStartupConfig init() {
                return swapper.getStartupConfig();
            }
        });

        this.services.put(IServerHostManager.class, new LazyLoader<IServerHostManager>() {

            @Override
            public IServerHostManager init() {

                return swapper.getServerHostManager();
            }
        });

        this.services.put(IHttpUserAgent.class, new LazyLoader<IHttpUserAgent>() {
            @Override
            public IHttpUserAgent init() {
                return swapper.getHttpAgent();
            }
        });

        this.services.put(IStatEvent.class, new LazyLoader<IStatEvent>() {
            @Override
            public IStatEvent init() {
                return swapper.getStatEvent();
            }
        });

        this.services.put(IStorage.class, new LazyLoader<IStorage>() {
            @Override
            public IStorage init() {
                return swapper.getStorage();
            }
        });
    }

}
