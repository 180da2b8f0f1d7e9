/*
 * Contract for filtering events against a cached WIP definition; Guice binds it to
 * WipDefinitionCacheServiceImpl through @ImplementedBy when no explicit binding exists.
 */
package syvetor.client.wipDefinition;

import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.concurrent.CompletionStage;

import syvetor.dtos.EventDTOs.EventDTO;

@ImplementedBy(WipDefinitionCacheServiceImpl.class)
public interface WipDefinitionCacheService {

    /**
     * Completes with the subset of dtos that the definition accepts for toWipSub.
     */
    CompletionStage<List<EventDTO>> validateSubjectByWipDefinition(String key,
                                                                   List<EventDTO> dtos ,
                                                                   String toWipSub);


}
