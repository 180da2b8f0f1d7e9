/*
 * Guice module that binds RedisService to its Redisson provider in singleton scope, so one
 * instance serves the injector's lifetime.
 */
package syvetor.client.util.redis;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class RedisModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(RedisService.class).toProvider(RedissonRedisServiceProvider.class).in(Scopes.SINGLETON);
    }
}
