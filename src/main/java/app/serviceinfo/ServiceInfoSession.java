/*
 * Pairs one cache with a poller. create loads the cache, then registers the session with the
 * poller and starts it. Each attach from the poller runs one cache fetch, which later pauses or
 * updates the given control.
 */
package app.serviceinfo;

import app.serviceinfo.poll.Poller;
import app.serviceinfo.poll.Pollable;

/**
 *
 * Service Info Session：A Service Info Session represent a Service Info downloading session. When the session
 * status change, SDK will notify you through callback.
 *
 */
class ServiceInfoSession implements Pollable {

    // 数据拉取和缓存对象
    private ServiceInfoCache cache;
    // 观察者，用于轮询
    private Poller observer;

    private ServiceInfoSession(ServiceInfoCache cache) {
        this.cache = cache;
    }

    static ServiceInfoSession create(String configUrl, Poller poller) {
        Preconditions.checkPreconditionValue(ServiceInfoUtils.isValidConfigUrl(configUrl),
                "Got a invalid config.");
        ServiceInfoCache cache = ServiceInfoCache.create(configUrl);
        ServiceInfoSession serviceInfoSession = new ServiceInfoSession(cache);
        serviceInfoSession.setObserver(poller);
        return serviceInfoSession;
    }

    void cancelPending() {
        if (observer != null) {
            observer.stop();
        }
    }

    void setObserver(Poller newObserver) {
        if (observer != null) {
            observer.stop();
        }
        // A null poller is replaced by a HandlerPoller, and any previous poller is stopped first,
        // so at most one poller drives this session.
        if (newObserver == null) {
            newObserver = new Poller.HandlerPoller();
        }
        observer = newObserver;
        newObserver.start(this);
    }

    String resolveUrl(String key) {
        return cache == null ? "" : cache.getUrl(key);
    }

    @Override
    public void attach(Control control) {
        // Without a cache, the control is updated with a reason instead of fetching.
        if (cache == null) {
            if (control != null) {
                control.update("Can't find service info content");
            }
            return;
        }
        cache.fetch(control);
    }
}
