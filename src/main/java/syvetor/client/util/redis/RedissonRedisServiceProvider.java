/*
 * Builds the Redis service from configuration: it reads "apps.db.redis.endpoint", sets up Redisson
 * single-server mode with a minimum of 8 idle connections, and hands over the application
 * lifecycle so the client stops with the app. Each get() call creates a new client, but
 * RedisModule's singleton scope means it runs once per injector.
 */
package syvetor.client.util.redis;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.redisson.config.Config;

import play.inject.ApplicationLifecycle;

import util.Configurations;

@Singleton
public class RedissonRedisServiceProvider implements Provider<RedisService> {
    private final ApplicationLifecycle applicationLifecycle;

    @Inject
    public RedissonRedisServiceProvider(ApplicationLifecycle applicationLifecycle) {
        this.applicationLifecycle = applicationLifecycle;
    }

    @Override
    public RedisService get() {
        String endpoint = Configurations.getString("apps.db.redis.endpoint");
        Config config = new Config();
        config.useSingleServer().setAddress(endpoint);
        config.useSingleServer().setConnectionMinimumIdleSize(8);
        return new RedissonRedisService(config, applicationLifecycle);
    }
}
