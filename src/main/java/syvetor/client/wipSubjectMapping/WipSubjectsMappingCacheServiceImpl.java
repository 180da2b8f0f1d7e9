/*
 * Answers WIP-subject questions from a periodically refreshed cache of flattened subject mappings.
 * Each method fetches the mapping for a store key and converts the Scala future to a Java
 * CompletionStage on the global execution context. It then reads the mapping's map, whose keys
 * join a source subject and a target WIP subject with an underscore. The two subject lookups
 * return the mapped subjects with -wip appended, and the type lookup scans the keys by
 * source-subject prefix. Exceptions thrown while starting a lookup are logged with the store key
 * and rethrown; later failures complete the returned stage exceptionally.
 */
package syvetor.client.wipSubjectMapping;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

import n_data_integrations.dtos.query_response.WIPSubjectResponseDTOs.WIPSubjects;

import syvetor.dtos.EventDTOs.EventDTO;
import syvetor.dtos.responses.QueryResponses.FlattenedWipSubMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.compat.java8.FutureConverters;
import scala.concurrent.ExecutionContext;

import util.periodically_refreshed_store.multi_value.PeriodicallyRefreshedReadableMultiValueStore;

@Singleton
public class WipSubjectsMappingCacheServiceImpl implements WipSubjectsMappingCacheService {

    private final PeriodicallyRefreshedReadableMultiValueStore<String, FlattenedWipSubMapping> wipSubjectsMappingCacheStore;
    /**
     * Suffix appended to every subject returned by the two subject lookups.
     */
    private static final String WIP = "-wip";
    private final Logger logger = LoggerFactory.getLogger(WipSubjectsMappingCacheServiceImpl.class);

    @Inject
    public WipSubjectsMappingCacheServiceImpl(PeriodicallyRefreshedReadableMultiValueStore<String, FlattenedWipSubMapping> wipSubjectsMappingCacheStore) {
        this.wipSubjectsMappingCacheStore = wipSubjectsMappingCacheStore;
    }

    @Override
    public CompletionStage<List<String>> getWipSubjectsForEvents(String key, List<EventDTO> dtos , String toWipSub) {
        try {
            return  FutureConverters.toJava(wipSubjectsMappingCacheStore.get(key , ExecutionContext.global()))
                    .thenApply(val ->{
                        List<String> wipSubs = new ArrayList<>();
                        // Results are appended per event with no de-duplication: two events from
                        // source A with toWipSub X, where A_X maps to [s1], give [s1-wip, s1-wip].
                        for(EventDTO dto : dtos){
                            String sourceSub = dto.getValue().getA().getSub();
                            String searchKey = sourceSub+"_"+toWipSub;
                            // A missing key or a null subject list contributes nothing, so an
                            // unmatched event leaves the list unchanged rather than failing the
                            // stage.
                            if(val.getWipSubMappingMap().get(searchKey) != null && val.getWipSubMappingMap().get(searchKey).getWipSubs() != null){
                                for(String sub : val.getWipSubMappingMap().get(searchKey).getWipSubs()){
                                    wipSubs.add(sub+WIP);
                                }
                            }
                        }
                        return wipSubs;
                    });
        }catch (Exception ex){
            logger.error("Error while retrieving wip sub mapping for key {} -> {}" , key , ex);
            throw ex;
        }
    }

    @Override
    public CompletionStage<List<String>> getWipSubjectsForSourceSubject(String key, String sourceSub, String toWipSub) {
        try {
            return FutureConverters.toJava(wipSubjectsMappingCacheStore.get(key, ExecutionContext.global()))
                    .thenApply(val -> {
                        List<String> wipSubs = new ArrayList<>();
                        // Same lookup as getWipSubjectsForEvents for a single source subject:
                        // source A, target X and mapping A_X to [s1, s2] give [s1-wip, s2-wip],
                        // and a missing entry gives an empty list.
                        String searchKey = sourceSub + "_" + toWipSub;
                        if (val.getWipSubMappingMap().get(searchKey) != null && val.getWipSubMappingMap().get(searchKey).getWipSubs() != null) {
                            for (String sub : val.getWipSubMappingMap().get(searchKey).getWipSubs()) {
                                wipSubs.add(sub + WIP);
                            }
                        }
                        return wipSubs;
                    });
        } catch (Exception ex) {
            logger.error("Error while retrieving wip sub mapping for key {} -> {}", key, ex);
            throw ex;
        }
    }

    @Override
    public CompletionStage<String> getWipTypeForEvents(String key, String eventSub) {
        try {
            return  FutureConverters.toJava(wipSubjectsMappingCacheStore.get(key , ExecutionContext.global()))
                    .thenApply(val ->{
                        // Returns the type of the first entry, in the map's iteration order, whose
                        // key starts with eventSub plus an underscore and whose value is non-null.
                        // When one subject has several targets, that order decides which type is
                        // returned.
                        for (Map.Entry<String, WIPSubjects> entry : val.getWipSubMappingMap().entrySet()) {
                                if(entry.getKey().startsWith(eventSub + "_") && entry.getValue() != null){
                                    return entry.getValue().getWipType();
                                }
                            }
                        // Null when no key matches, which includes an empty map.
                        return null;
                    });
        }catch (Exception ex){
            logger.error("Error while retrieving wip sub mapping for key {} -> {}" , key , ex);
            throw ex;
        }
    }
}
