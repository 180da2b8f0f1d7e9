/*
 * Contract for reading the cached mapping from source subjects to WIP subjects and WIP types;
 * Guice binds it to WipSubjectsMappingCacheServiceImpl by default.
 */
package syvetor.client.wipSubjectMapping;

import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.concurrent.CompletionStage;

import syvetor.dtos.EventDTOs.EventDTO;

@ImplementedBy(WipSubjectsMappingCacheServiceImpl.class)
public interface WipSubjectsMappingCacheService {

    /**
     * Collects the mapped WIP subjects for every event's source subject, in event order.
     */
    CompletionStage<List<String>> getWipSubjectsForEvents(String key ,
                                                          List<EventDTO> dtos ,
                                                          String toWipSub);


    CompletionStage<List<String>> getWipSubjectsForSourceSubject(String key ,
                                                                     String sourceSub ,
                                                                     String toWipSub) ;

    /**
     * Completes with the WIP type for an event subject, or with null when none is mapped.
     */
    CompletionStage<String> getWipTypeForEvents(String key ,
                                                String eventSub);
}
