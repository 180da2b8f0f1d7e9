/*
 * Validates a batch of app events for one subject key and produces a per-event validation report.
 * The WIP type comes from the request or, failing that, from the subject mapping cache. The
 * definition cache then filters the valid events, the mapping cache supplies the subjects and the
 * org profile cache supplies the factory profile, each stage starting only after the previous one
 * completes. The collected data goes to the packing or sewing validator according to the WIP type.
 * If that validation fails, matching Redis keys for the subject are cleared and every event is
 * reported as failed.
 */
package syvetor.client;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.inject.Inject;
import javax.inject.Singleton;

import syvetor.client.orgProfile.OrgProfileCacheService;
import syvetor.client.util.redis.RedisService;
import syvetor.client.wipDefinition.WipDefinitionCacheService;
import syvetor.client.wipSubjectMapping.WipSubjectsMappingCacheService;
import syvetor.client.wipValidator.PackingWipValidator;
import syvetor.client.wipValidator.SewingWipValidator;
import syvetor.dtos.EventDTOs;
import syvetor.dtos.EventValidation;
import syvetor.dtos.requests.AppEventsRequestDTO;
import syvetor.dtos.requests.SaveEventRequest;
import syvetor.dtos.responses.EventValidationResponse;
import syvetor.dtos.responses.QueryResponses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class WipEventValidatorImpl implements WipEventValidator {
    private static final Logger logger = LoggerFactory.getLogger(WipEventValidatorImpl.class);
    private final WipDefinitionCacheService wipDefinitionCacheService;
    private final WipSubjectsMappingCacheService wipSubjectsMappingCacheService;
    private final OrgProfileCacheService orgProfileCacheService;
    private final SewingWipValidator sewingWipValidator;
    private final PackingWipValidator packingWipValidator;
    private final RedisService redisService;
    /**
     * Type strings compared in validateWip to pick a validator: sewing_line and every entry of
     * FINISHING_WIP_TYPES go to the sewing validator, and packing_line goes to the packing
     * validator.
     */
    private static final String SEWING_WIP_TYPE = "sewing_line";
    private static final String PACKING_WIP_TYPE = "packing_line";
    private static final List<String> FINISHING_WIP_TYPES = Arrays.asList("finishing_line","finishing_stock_line","finishing_iron_line","finishing_qc_line","finishing_in");


    @Inject
    public WipEventValidatorImpl(WipDefinitionCacheService wipDefinitionCacheService, WipSubjectsMappingCacheService wipSubjectsMappingCacheService,
                                 OrgProfileCacheService orgProfileCacheService, SewingWipValidator sewingWipValidator, PackingWipValidator packingWipValidator,
                                 RedisService redisService) {
        this.wipDefinitionCacheService = wipDefinitionCacheService;
        this.wipSubjectsMappingCacheService = wipSubjectsMappingCacheService;
        this.orgProfileCacheService = orgProfileCacheService;
        this.sewingWipValidator = sewingWipValidator;
        this.packingWipValidator = packingWipValidator;
        this.redisService  = redisService;
    }


    @Override
    public CompletableFuture<EventValidationResponse> validateEventAndSendToKafka(AppEventsRequestDTO dto) throws Exception {
        // Copies the app request into a SaveEventRequest flagged for server validation; the
        // downstream validators receive this object rather than the DTO.
        var request = SaveEventRequest.builder().serverValidation(true).datetime(dto.getDatetime()).subject_key(dto.getSubject_key())
                .records(dto.getRecords()).build();

        String subject_key = request.getSubject_key();
        List<EventDTOs.EventDTO> records = request.getRecords();

        String wipType;
        // An explicit WIP type wins; otherwise the type is looked up from the first record's sub
        // alone, so all records are treated as sharing that record's type. An empty record list
        // makes get(0) throw here, before any future is returned.
        if(dto.getWipType()!=null){
            wipType = dto.getWipType();
        } else {
            String sub  =  records.get(0).getValue().getA().getSub();
            // get() blocks the calling thread until the mapping cache answers, and rethrows its
            // failure as a checked exception from this method.
            wipType = wipSubjectsMappingCacheService.getWipTypeForEvents(subject_key,sub).toCompletableFuture().get();
        }

        // A failure in any of the three cache stages skips the later ones and completes the
        // returned future exceptionally, without reaching the fallback handler below.
        return  wipDefinitionCacheService.validateSubjectByWipDefinition(subject_key, records, wipType).toCompletableFuture()
                .thenCompose(validEvents -> wipSubjectsMappingCacheService.getWipSubjectsForEvents(subject_key, records, wipType)
                    .toCompletableFuture().thenCompose(subjects -> orgProfileCacheService.getOrgProfileForFactory(subject_key)
                    .toCompletableFuture().thenCompose(orgProfile -> {
                try {
                    // The fallback only covers failures of validateWip's own future, including the
                    // failed future it returns for an unknown WIP type.
                    return validateWip(records, validEvents, subjects, orgProfile, wipType, request).exceptionally(error -> {
                        logger.error("EVENT VALIDATION FAILED WITH EXCEPTION  subject key -> {} , Validateable Events -> {} , ERROR -> {}",subject_key, validEvents, error );
                        try {
                            // Clears cached keys for this subject so the next request does not
                            // build on values possibly left half-updated by the failed run. The
                            // get() waits for the removal before the report is built, and a failed
                            // removal is only logged, so the caller still gets the all-failed
                            // report.
                            redisService.removeAllKeysByPattern("EH:*<@>" + subject_key + "<@>*").toCompletableFuture().get();
                        }catch (Exception recoveryError){
                            logger.error("RECOVERY FAILED FOR REDIS CORRUPTED VALUES -> {}, Error -> {}", subject_key,recoveryError );
                        }
                        return allEventsFailedValidation(records);
                    });
                } catch (Exception e) {
                    // Exceptions thrown synchronously by validateWip are wrapped so that
                    // thenCompose fails the returned future with them; in that case the fallback
                    // above is never attached.
                    throw new CompletionException(e);
                }
            })));
    }


    /**
     * Builds a report marking each event invalid, one entry per event in input order, carrying the
     * event's mi, value length, name and current value.
     */
    private EventValidationResponse allEventsFailedValidation(List<EventDTOs.EventDTO> events){
        EventValidationResponse response = new EventValidationResponse();
        for(EventDTOs.EventDTO dto: events){
            String nm = dto.getValue().getW3().getNm();
            String vId = dto.getValue().getVId();
            String ptId = "";

            // Pack events are identified by the tag's search id and carry its ptId; other events
            // keep their vId and an empty ptId.
            if(nm.equals("pack")){
                vId  = dto.getValue().getA().getEcx().getTag().getSearchId();
                ptId = dto.getValue().getA().getEcx().getTag().getPtId();
            }

            int valueLength = dto.getValue().getW3().getVl();
            int currentValue = dto.getValue().getW3().getCv();
            String mi = dto.getValue().getW2().getMi();
            response.addReport(new EventValidation(mi,vId,ptId,false, 0,valueLength,nm, currentValue));
        }
        return response;
    }


    /**
     * Picks a validator from the WIP type and the first valid event's name, and returns that
     * validator's future.
     */
    private CompletableFuture<EventValidationResponse> validateWip( List<EventDTOs.EventDTO> events,
                                                                    List<EventDTOs.EventDTO> validEvents,
                                                                    List<String> subjects,
                                                                    QueryResponses.OrgProfileResponse orgProfile,
                                                                    String wipType,
                                                                    SaveEventRequest request) throws Exception {


        String firstEventName = "";

        // With no valid events the name stays empty, so routing rests on wipType alone.
        if(validEvents.size()>0){
             firstEventName = validEvents.get(0).getValue().getW3().getNm();
        }

       // The packing check comes first, so a batch whose first valid event is named pack goes to
       // the packing validator even when wipType is sewing_line or a finishing type. Example:
       // wipType finishing_in with a first event named pack goes to packing; with any other name
       // it goes to sewing.
       if(PACKING_WIP_TYPE.equals(wipType) || firstEventName.equals("pack")){
            return packingWipValidator.validatePackingWip(events, validEvents, subjects, orgProfile, request, wipType);

        } else if(SEWING_WIP_TYPE.equals(wipType) || FINISHING_WIP_TYPES.contains(wipType)) {
            return sewingWipValidator.validateSewingWip(events, validEvents, subjects, orgProfile, request, wipType);

        } else {
            // Any other type, including a null type from the mapping cache, yields a failed
            // future, which the caller's fallback turns into an all-failed report.
            return CompletableFuture.failedFuture(new Exception("Validation Failed! Invalid Property for WIP Type -> "+ wipType));
        }
    }
}
