/*
 * Serves org profiles by subject key from the injected periodically refreshed store, turning its
 * Scala future into a Java CompletionStage.
 */
package syvetor.client.orgProfile;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.CompletionStage;

import syvetor.dtos.responses.QueryResponses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.compat.java8.FutureConverters;
import scala.concurrent.ExecutionContext;

import util.periodically_refreshed_store.multi_value.PeriodicallyRefreshedReadableMultiValueStore;

@Singleton
public class OrgProfileCacheServiceImpl implements OrgProfileCacheService {
    private final PeriodicallyRefreshedReadableMultiValueStore<String, QueryResponses.OrgProfileResponse> OrgProfileCacheStore;
    private final Logger logger = LoggerFactory.getLogger(OrgProfileCacheServiceImpl.class);

    @Inject
    public OrgProfileCacheServiceImpl(PeriodicallyRefreshedReadableMultiValueStore<String, QueryResponses.OrgProfileResponse> OrgProfileCacheStore) {
        this.OrgProfileCacheStore = OrgProfileCacheStore;
    }

    @Override
    public CompletionStage<QueryResponses.OrgProfileResponse> getOrgProfileForFactory(String subjectKey){
        try{
            // Lookups run on Scala's global execution context. Only exceptions thrown while
            // starting the lookup reach the catch block; a lookup that fails later completes the
            // stage exceptionally instead and is not logged here.
            return FutureConverters.toJava(OrgProfileCacheStore.get(subjectKey, ExecutionContext.global()));
        }catch (Exception e){
            logger.error("Error while retrieving org profile for key {} -> {}", subjectKey, e);
            throw e;
        }

    }


}
