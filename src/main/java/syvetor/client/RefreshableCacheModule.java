/*
 * Registers with Guice one provider class for each of four periodically refreshed, String-keyed
 * multi-value stores, so injecting a store with a given value type yields the store that provider
 * builds.
 */
package syvetor.client;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;

import syvetor.client.cache.OrderSequenceCacheProvider;
import syvetor.client.cache.orgProfile.OrgProfileCacheProvider;
import syvetor.client.cache.wipDefinition.WIPDefinitionCacheProvider;
import syvetor.client.cache.wipSubjectMapping.WIPSubjectsCacheProvider;
import syvetor.dtos.responses.QueryResponses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.periodically_refreshed_store.multi_value.PeriodicallyRefreshedReadableMultiValueStore;

public class RefreshableCacheModule extends AbstractModule {

    /**
     * Named after the runtime class, so a subclass of this module would log under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Override
    protected void configure() {
        logger.info("Refreshable cache Configuration Started!");
        // The anonymous TypeLiteral subclass keeps the full generic type, so these four bindings
        // differ only in value type and do not collide on the erased raw store class.
        bind(new TypeLiteral<PeriodicallyRefreshedReadableMultiValueStore<String, QueryResponses.FlattenedWipDefinition>>(){})
                .toProvider(WIPDefinitionCacheProvider.class);
        bind(new TypeLiteral<PeriodicallyRefreshedReadableMultiValueStore<String, QueryResponses.FlattenedWipSubMapping>>(){})
                .toProvider(WIPSubjectsCacheProvider.class);
        bind(new TypeLiteral<PeriodicallyRefreshedReadableMultiValueStore<String, QueryResponses.OrgProfileResponse>>(){})
                .toProvider(OrgProfileCacheProvider.class);
        bind(new TypeLiteral<PeriodicallyRefreshedReadableMultiValueStore<String, QueryResponses.OrderSequence>>(){})
                .toProvider(OrderSequenceCacheProvider.class);
    }

}
