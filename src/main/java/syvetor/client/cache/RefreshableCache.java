/*
 * Holds a key-value map produced by a supplier and replaces it whole on one named background
 * thread at a fixed interval. Readers query whichever map was last published, and the volatile
 * field makes each swap visible to them without locking. The constructor loads the map on the
 * caller's thread, so a supplier failure there reaches the caller and no instance is returned.
 * shutdownGracefully stops further refreshes, while reads keep answering from the last map.
 */
package syvetor.client.cache;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshableCache<K, V> {
    private static final Logger log = LoggerFactory.getLogger(RefreshableCache.class);
    /**
     * Replaced by reference on each refresh rather than updated in place.
     */
    private volatile Map<K, V> cache;
    private final Supplier<Map<K, V>> supplier;
    private final int refreshInterval;
    private final TimeUnit timeUnit;
    private final String threadName;

    /**
     * Stays null when the interval is zero or negative, which is why shutdownGracefully checks it.
     */
    private ScheduledThreadPoolExecutor executor;
    private Future<?> refreshFuture;

    public RefreshableCache(Supplier<Map<K, V>> supplier, int refreshInterval, TimeUnit timeUnit, String threadName) {
        if (supplier == null) {
            throw new IllegalArgumentException("Cache Provider cannot be empty");
        }
        this.supplier = supplier;
        this.refreshInterval = refreshInterval;
        this.timeUnit = timeUnit;
        this.threadName = threadName;

        runRefresher();
    }

    public RefreshableCache(Supplier<Map<K, V>> supplier, int refreshInterval, String threadName) {
        this(supplier, refreshInterval, TimeUnit.SECONDS, threadName);
    }

    public RefreshableCache(Supplier<Map<K, V>> supplier, int refreshInterval) {
        this(supplier, refreshInterval, TimeUnit.SECONDS, "localCacheRefresher");
    }

    public RefreshableCache(Supplier<Map<K, V>> supplier, int refreshInterval, TimeUnit timeUnit) {
        this(supplier, refreshInterval, timeUnit, "localCacheRefresher");
    }

    // Loads the cache once, then reloads it at a fixed rate unless the interval is not positive.
    private void runRefresher() {
        log.debug(this.threadName + ": Cache Initialization");
        // Not wrapped in a try, unlike the scheduled refresh, so an exception here aborts
        // construction.
        this.cache = this.supplier.get();
        if (refreshInterval <= 0) {
            log.warn(
                    "The refresh time is less than or equal to 0, and the cache is not automatically refreshed:" + refreshInterval);
            return;
        }
        // A single core thread runs the refreshes one after another, never two at once.
        executor = new ScheduledThreadPoolExecutor(1, runnable -> new Thread(runnable, this.threadName));
        // The initial delay equals the interval: with 30 seconds, reloads run at 30s, 60s and so
        // on after construction, and the load above covers the gap. A slow reload delays the next
        // run instead of overlapping it.
        refreshFuture = executor.scheduleAtFixedRate(
                () -> {
                    log.debug("Cache refresh");
                    try {
                        cache = supplier.get();
                    } catch (RuntimeException e) {
                        // a failed refresh keeps the last values; a thrown exception would cancel every later refresh
                        log.error(this.threadName + ": Cache refresh failed", e);
                    }
                },
                refreshInterval,
                refreshInterval,
                this.timeUnit);
    }

    public V get(K key) {
        // Each call reads the map current at that moment, so two calls can see different maps if a
        // refresh lands between them.
        return this.cache.get(key);
    }

    public V getOrDefault(K key, V value) {
        return this.cache.getOrDefault(key, value);
    }

    public boolean containsKey(K key) {
        return this.cache.containsKey(key);
    }

    /**
     * Shutdown drops the pending periodic run, and cancel(true) interrupts a reload in progress.
     * Repeat calls are harmless.
     */
    public void shutdownGracefully() {
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdown();
        }
        if (this.refreshFuture != null) {
            this.refreshFuture.cancel(true);
        }
    }
}
