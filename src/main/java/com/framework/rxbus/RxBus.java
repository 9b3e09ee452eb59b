package com.framework.rxbus;

import android.content.Context;

import app.service.ServiceLocator;
import com.framework.rxbus.thread.ThreadEnforcer;
import com.framework.service.fetcher.ServiceFetcher;
import com.framework.utils.AppContext;

/**
 * The app's event bus, kept by ServiceLocator under {@link ServiceLocator#RX_BUS_SERVICE}.
 */
public final class RxBus {
    static {
        // Registered once, when this class first loads, like ConfigHelper registers "config".
        ServiceLocator.register(
                ServiceLocator.RX_BUS_SERVICE,
                new ServiceFetcher<EventBus>() {
                    @Override
                    public EventBus getService(Context context) {
                        return new EventBus(ThreadEnforcer.ANY);
                    }
                });
    }

    /**
     * Touching RxBus runs its static block first, so the fetcher is registered before this lookup.
     * AppContext.getApplication() is null until setApplication has run.
     */
    public static EventBus get() {
        return ServiceLocator.get(AppContext.getApplication(), ServiceLocator.RX_BUS_SERVICE);
    }
}
