/*
 * Filters events by regular-expression rules held in a periodically refreshed cache of flattened
 * WIP definitions. The public method fetches the definition for a store key as a Scala future and
 * converts it to a Java CompletionStage. Once the definition arrives, doValidation builds a lookup
 * key from the target WIP subject and each event's name. It keeps only the events whose source
 * subject fully matches the pattern found under that key. The singleton holds only the injected
 * store, so calls share no other state.
 */
package syvetor.client.wipDefinition;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;

import syvetor.dtos.EventDTOs.EventDTO;
import syvetor.dtos.responses.QueryResponses.FlattenedWipDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.compat.java8.FutureConverters;
import scala.concurrent.ExecutionContext;

import util.periodically_refreshed_store.multi_value.PeriodicallyRefreshedReadableMultiValueStore;

@Singleton
public class WipDefinitionCacheServiceImpl implements WipDefinitionCacheService {

    private final PeriodicallyRefreshedReadableMultiValueStore<String, FlattenedWipDefinition> cacheStore;
    private final Logger logger = LoggerFactory.getLogger(WipDefinitionCacheServiceImpl.class);

    @Inject
    public WipDefinitionCacheServiceImpl(PeriodicallyRefreshedReadableMultiValueStore<String, FlattenedWipDefinition> cacheStore) {
        this.cacheStore = cacheStore;
    }

    @Override
    public CompletionStage<List<EventDTO>> validateSubjectByWipDefinition(String key, List<EventDTO> dtos, String toWipSub) {
        try {
            // Only exceptions thrown while starting the lookup reach the catch below; a failed
            // future or an error inside doValidation completes the returned stage exceptionally
            // instead.
            return  FutureConverters.toJava(cacheStore.get(key , ExecutionContext.global()))
                    .thenApply(wipDefinition ->{
                        return doValidation(wipDefinition , dtos , toWipSub);
                    });
        }catch (Exception ex){
            logger.error("Error while retrieving wip definition for key {} -> {}" , key , ex);
            throw ex;
        }
    }

    private List<EventDTO> doValidation(FlattenedWipDefinition wipDefinition , List<EventDTO> dtos , String toWipSub){
        List<EventDTO> validDtos = new ArrayList<>();
        for(EventDTO dto : dtos){
            // An event named pack is looked up under pack_pcs: toWipSub cut with name pack gives
            // key cut_pack_pcs, while name reject gives cut_reject.
            String innerWipName = dto.getValue().getW3().getNm().equals("pack") ? "pack_pcs" : dto.getValue().getW3().getNm();
            String fromWipSub = dto.getValue().getA().getSub();
            String key = toWipSub+"_"+innerWipName;
            String pattern = wipDefinition.getWipDefinition().get(key);
            try {
                // Events with no pattern under their key are dropped, not passed through.
                if (pattern != null) {
                    // String.matches requires the whole subject to match, so pattern A.* accepts
                    // A12 and B.* rejects it; an invalid pattern throws PatternSyntaxException and
                    // fails the stage.
                    if (fromWipSub.matches(pattern)) {
                        validDtos.add(dto);
                    }
                }
            }catch (Exception ex){
                throw ex;
            }
        }
        return validDtos;
    }

}
