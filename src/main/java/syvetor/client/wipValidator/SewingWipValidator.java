/*
 * Checks a batch of sewing WIP events against quantities cached in Redis, then publishes the
 * accepted events to Kafka. When an event's context is not yet cached, the cache is first seeded
 * from Druid. validateSewingWip builds three Redis keys per record from the request subject key,
 * the first mapped WIP subject, a context key derived from the org profile dimensions, and the WIP
 * type. It then routes each record either through preprocessForValidation (seed, then check) or
 * straight to doCacheBasedValidation. Each record's chain yields a map holding its keys, the Redis
 * response and the recorded out/out-pending values, which the batch stage reuses. The batch stage
 * deletes the keys of rejected records and, if Kafka publishing fails, calls
 * recoverCacheDataInFailure to push the negated values of accepted records back into Redis.
 */
package syvetor.client.wipValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import syvetor.client.util.CompletableFutureUtil;
import syvetor.client.util.druid.DruidService;
import syvetor.client.util.kafka.KafkaService;
import syvetor.client.util.redis.RedisService;
import syvetor.client.wipSubjectMapping.WipSubjectsMappingCacheService;
import syvetor.dtos.CTXDTO;
import syvetor.dtos.EventDTOs.EventDTO;
import syvetor.dtos.EventValidation;
import syvetor.dtos.requests.SaveEventRequest;
import syvetor.dtos.responses.EventValidationResponse;
import syvetor.dtos.responses.QueryResponses.OrgProfileResponse;
import syvetor.dtos.responses.WIPValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance state is only the injected services, the logger and static constants; every collection
 * a call touches is local to that call.
 */
@Singleton
public class SewingWipValidator {
    private final RedisService redisService;
    private final KafkaService kafkaService;
    private final DruidService druidService;
    private final WipSubjectsMappingCacheService wipSubjectsMappingCacheService;
    /**
     * Category groups decide which Redis check runs and what values doCacheBasedValidation records
     * for recovery. The first group records quantity on WIP out, the second records quantity on
     * out-pending, and the third records quantity on out and its negation on out-pending.
     */
    private static final List<String> VALIDATED_BY_AVAILABLE_WIP_DIRECT_OUT = Arrays.asList("ftt", "reject", "checkin");
    private static final List<String> VALIDATED_BY_AVAILABLE_WIP_INDIRECT_OUT = Collections.singletonList("defectives");
    private static final List<String> VALIDATED_BY_WIP_OUT_PENDING = Arrays.asList("reworked", "reject_r");
    private final Logger logger = LoggerFactory.getLogger(SewingWipValidator.class);

    /**
     * Each prefix is followed by the same caching key, so one record context owns three keys that
     * differ only in prefix.
     */
    private static final String WIP_IN = "EH:WIP_IN<@>";
    private static final String WIP_OUT = "EH:WIP_OUT<@>";
    private static final String WIP_OUT_PEN = "EH:WIP_OUT_PEN<@>";
    private static final String KEY_SEPARATOR = "<@>";

    @Inject
    public SewingWipValidator(
            RedisService redisService,
            KafkaService kafkaService,
            DruidService druidService,
            WipSubjectsMappingCacheService wipSubjectsMappingCacheService
    ) {
        this.redisService = redisService;
        this.kafkaService = kafkaService;
        this.druidService = druidService;
        this.wipSubjectsMappingCacheService = wipSubjectsMappingCacheService;
    }

    public CompletableFuture<EventValidationResponse> validateSewingWip(
        List<EventDTO> allRecords,
        List<EventDTO> recordsToValidate,
        List<String> druidFilters,
        OrgProfileResponse orgProfile,
        SaveEventRequest request,
        String wipType) throws Exception {
        // Only the final batch stage touches this list, after every record chain has finished, so
        // it is a plain list. The two lists below are written from record chains that may complete
        // on different threads, hence they are synchronized.
        List<EventDTO> eventsToSend = new ArrayList<>();
        List<EventDTO> validRecords = Collections.synchronizedList(new ArrayList<>());
        List<EventValidation> rejectedReports = Collections.synchronizedList(new ArrayList<>());

        try {
            List<CompletableFuture<Map<String, Object>>> futures = new ArrayList<>();
            for(EventDTO dto: recordsToValidate) {
                // The quantity checked is the count times the value, so vl 2 and cv 5 check 10
                // units.
                int lineValue = dto.getValue().getW3().getVl();
                int lineCount = dto.getValue().getW3().getCv();
                String miCode = dto.getValue().getW2().getMi();
                String validationId = dto.getValue().getVId();
                String wipName = dto.getValue().getW3().getNm();
                String subject = dto.getValue().getA().getSub();
                futures.add(
                    wipSubjectsMappingCacheService.getWipSubjectsForSourceSubject(request.getSubject_key(), subject, wipType).thenCompose(
                        subjectMappings -> {
                            // Only the first mapped subject enters the key. An empty mapping list
                            // makes get(0) throw, which fails this record's future.
                            String cachingKey = generateCachingKey(dto, orgProfile, subjectMappings.get(0), wipType, request.getSubject_key());
                            String wipInKey = WIP_IN + cachingKey;
                            String wipOutKey = WIP_OUT + cachingKey;
                            String wipOutPenKey = WIP_OUT_PEN + cachingKey;

                            // The dimension list comes from the first org profile result and fixes
                            // both the Druid key pattern and the order of the context key parts.
                            List<String> dimensionList = orgProfile.getResult().get(0).getData().getDimensionList();
                            Map<String, Object> values = new HashMap<>();
                            values.put("wipInKey", wipInKey);
                            values.put("wipOutKey", wipOutKey);
                            values.put("wipOutPenKey", wipOutPenKey);

                            // If the three keys are not all present in Redis, the record's context
                            // is fetched from Druid and written into them before checking.
                            // Otherwise the cached values are checked directly.
                            return redisService.isWipKeysPresent(wipInKey, wipOutKey, wipOutPenKey).thenCompose(
                                response -> {
                                    if (!response) {
                                        List<String> contextKeys = new ArrayList<>();
                                        // Druid is asked for this single record's context key
                                        // only, so each uncached record costs its own Druid query.
                                        contextKeys.add(generateContextKey(dto, orgProfile));
                                        return druidService.getWipDataFromDruid(orgProfile, druidFilters, wipType, request.getSubject_key(), contextKeys, getBCTXKeyPattern(dimensionList)).thenCompose(
                                            druidResponse -> {
                                                try {
                                                    return preprocessForValidation(orgProfile, druidResponse, validRecords, rejectedReports, dto, miCode, validationId, lineValue, lineCount, wipName, wipInKey, wipOutKey, wipOutPenKey, values);
                                                } catch (Exception e) {
                                                    logger.error("FAILED WHILE SAVING FIRST TIME BCTX IN REDIS -> {}", request.getSubject_key());
                                                    throw new CompletionException(e);
                                                }
                                            }
                                        );
                                    } else {
                                        try {
                                            return doCacheBasedValidation(wipInKey, wipOutKey, wipOutPenKey, wipName, lineCount * lineValue, values).thenCompose(
                                                validationResponse -> {
                                                    // A Redis result of 1 accepts the record. Any other
                                                    // result adds a rejection report carrying the
                                                    // record's identifiers, quantity parts and category.
                                                    if (Integer.parseInt(validationResponse.toString()) == 1) {
                                                        validRecords.add(dto);
                                                    } else {
                                                        rejectedReports.add(new EventValidation(miCode, validationId, "", false, 0, lineValue, wipName, lineCount));
                                                    }
                                                    // The stored response is what the batch stage reads
                                                    // to pick keys for deletion and records for
                                                    // recovery.
                                                    values.put("response", validationResponse);
                                                    return CompletableFuture.completedFuture(values);
                                                }
                                            );
                                        } catch (Exception e) {
                                            logger.error("FAILED WHILE DOING VALIDATION FOR ALREADY EXISTING REDIS VALUES -> {}", request.getSubject_key());
                                            throw new CompletionException(e);
                                        }
                                    }
                                }
                            ).toCompletableFuture();
                        }
                    ).toCompletableFuture()
                );

            }
            // This stage runs once every record chain has produced its map.
            return CompletableFutureUtil.sequence(futures).thenCompose(
                contextResults -> {
                    logger.debug("EVENT RESULT -> {}", contextResults);
                    EventValidationResponse validationResponse = new EventValidationResponse();
                    List<String> allKeys = new ArrayList<>();
                    for(Map<String, Object> contextResult: contextResults) {
                        // Keys whose check did not return 1 are deleted from Redis. A later event
                        // for the same context therefore goes back through the presence check
                        // instead of reusing these values.
                        if(!contextResult.get("response").toString().equals("1")) {
                            allKeys.add(contextResult.get("wipInKey").toString());
                            allKeys.add(contextResult.get("wipOutKey").toString());
                            allKeys.add(contextResult.get("wipOutPenKey").toString());
                        }
                    }
                    // When every record was accepted, the array is empty and removeAllKeys is
                    // still called.
                    String[] keyArray = new String[allKeys.size()];
                    return redisService.removeAllKeys(allKeys.toArray(keyArray)).thenCompose(
                        destroyResponse -> {
                            for(EventValidation report: rejectedReports) {
                                validationResponse.addReport(report);
                            }

                            // Records outside recordsToValidate are forwarded without any WIP
                            // check. Membership relies on EventDTO equality.
                            for(EventDTO allRecord: allRecords) {
                                if(!recordsToValidate.contains(allRecord)) {
                                    eventsToSend.add(allRecord);
                                }
                            }

                            // Accepted records follow the unchecked ones. Null entries are
                            // skipped.
                            for(EventDTO record: validRecords) {
                                if(record != null) {
                                    eventsToSend.add(record);
                                }
                            }

                            // Kafka is only called when there is something to send. Otherwise the
                            // response carries only the rejection reports.
                            if(eventsToSend.size() > 0) {
                                return kafkaService.sentEventsToKafka(
                                    request.getSubject_key(),
                                    eventsToSend
                                ).thenCompose(kafkaProducerRecord -> {
                                    // Reports returned by the Kafka service are appended after the
                                    // WIP rejection reports.
                                    for(EventValidation report: kafkaProducerRecord.getRecords()) {
                                        validationResponse.addReport(report);
                                    }
                                    return CompletableFuture.completedFuture(validationResponse);
                                }).exceptionally(
                                    throwable -> {
                                        // A Kafka failure first blocks until the Redis changes of
                                        // accepted records are reversed, then fails the result. A
                                        // failed recovery is only logged, so the Kafka error is
                                        // still what the caller sees.
                                        try {
                                            recoverCacheDataInFailure(contextResults).toCompletableFuture().get();
                                        } catch (Exception recoverCatch) {
                                            logger.error("Recovery scenario Failed !!!", recoverCatch);
                                        }
                                        throw new RuntimeException("Kafka Ingestion Failed !", throwable);
                                    }
                                );
                            }
                            return CompletableFuture.completedFuture(validationResponse);
                        }
                    );
                }
            );
        } catch (Exception e) {
            // Only exceptions thrown while building the chains reach here, for example from a
            // record with missing nested parts. Failures inside the chains surface through the
            // returned future instead.
            logger.debug("EXCEPTION -> ", e);
            throw e;
        }
    }

    private CompletionStage<Map<String, Object>> preprocessForValidation(
        OrgProfileResponse orgProfile,
        Map<String, WIPValue> druidResponse,
        List<EventDTO> validRecords,
        List<EventValidation> rejectedReports,
        EventDTO dto,
        String miCode,
        String validationId,
        int lineValue,
        int lineCount,
        String wipName,
        String wipInKey,
        String wipOutKey,
        String wipOutPenKey,
        Map<String, Object> values
    ) throws Exception {
        // The lookup uses the same context key the Druid query was built from. It yields null when
        // Druid returned no entry for this context, and setWipValues receives that value as is.
        WIPValue druidValue = druidResponse.get(generateContextKey(dto, orgProfile));
        List<Object> allKeys = new ArrayList<>();
        allKeys.add(wipInKey);
        allKeys.add(wipOutKey);
        allKeys.add(wipOutPenKey);
        // The check is chained after the seeding write so that it reads the values just stored
        // rather than an empty cache.
        return redisService.setWipValues(allKeys, druidValue).thenCompose(
                response -> {
                    try {
                        return doCacheBasedValidation(wipInKey, wipOutKey, wipOutPenKey, wipName, lineCount * lineValue, values);
                    } catch (Exception e) {
                        logger.error("FAILED WHILE DOING PREPROCESS FOR VALIDATION");
                        throw new CompletionException(e);
                    }
                }
        ).thenCompose(response -> {
            if (Integer.parseInt(response.toString()) == 1) {
                validRecords.add(dto);
            } else {
                rejectedReports.add(new EventValidation(miCode, validationId, "", false, 0, lineValue, wipName, lineCount));
            }
            values.put("response", response);
            return CompletableFuture.completedFuture(values);
        });
    }

    /**
     * The WIP-in key always comes first, and the order of the other two keys depends on the
     * category group. The values written into the map are the amounts recoverFailedWip later
     * negates.
     */
    private CompletionStage<Object> doCacheBasedValidation(String wipInKey, String wipOutKey, String wipOutPenKey, String category, Integer quantity, Map<String, Object> values) throws Exception {
        List<Object> keys = new ArrayList<>();
        keys.add(wipInKey);
        if(VALIDATED_BY_AVAILABLE_WIP_DIRECT_OUT.contains(category)) {
            keys.add(wipOutKey);
            keys.add(wipOutPenKey);
            values.put("wipOutVal", quantity);
            values.put("wipOutPenVal", 0);
            return redisService.validateByAvailableWip(keys, quantity);
        } else if(VALIDATED_BY_AVAILABLE_WIP_INDIRECT_OUT.contains(category)) {
            // For defectives, out-pending is passed before out, so validateByAvailableWip sees the
            // keys in the opposite order from the direct group.
            keys.add(wipOutPenKey);
            keys.add(wipOutKey);
            values.put("wipOutVal", 0);
            values.put("wipOutPenVal", quantity);
            return redisService.validateByAvailableWip(keys, quantity);
        } else if(VALIDATED_BY_WIP_OUT_PENDING.contains(category)) {
            keys.add(wipOutKey);
            keys.add(wipOutPenKey);
            values.put("wipOutVal", quantity);
            // With quantity 10, wipOutVal is 10 and wipOutPenVal is -10, so recovery later applies
            // -10 to out and +10 to out-pending.
            values.put("wipOutPenVal", quantity * -1);
            return redisService.validateByWipOutPending(keys, quantity);
        } else  return CompletableFuture.completedFuture(1);
    }

    /**
     * With subject key S, mapped subject M, context red_L and WIP type T, the key is
     * "S<@>M<@>red_L<@>T".
     */
    private String generateCachingKey(EventDTO dto, OrgProfileResponse orgProfile, String mappedSubject, String wipType, String subject_key) {
        return subject_key + KEY_SEPARATOR + mappedSubject + KEY_SEPARATOR + generateContextKey(dto, orgProfile) + KEY_SEPARATOR + wipType;
    }

    /**
     * Dimension values are joined with "_" in dimension-list order, and dimensions absent from the
     * record's context are skipped with no placeholder. For example, with dimensions [color,
     * size], a context of color=red and size=L, and an actual size of XL, the key is "red_XL".
     * Duplicate context keys make toMap throw. If no dimension contributes a part, substring(1) on
     * the empty builder throws.
     */
    private String generateContextKey(EventDTO dto, OrgProfileResponse orgProfile) {
        List<String> dimensionList = orgProfile.getResult().get(0).getData().getDimensionList();
        String actualSize = dto.getValue().getW3().getSizeFromActualIfExists();
        StringBuilder contextKey = new StringBuilder();
        Map<String, String> contextMap = dto.getValue().getA().getCtx().stream().collect(Collectors.toMap(CTXDTO::getK, CTXDTO::getV));

        for(String dimension: dimensionList) {
            if(dimension.equals("size") && !actualSize.equals("")) {
                contextKey.append("_").append(actualSize);
            } else {
                if(contextMap.containsKey(dimension)) {
                    contextKey.append("_").append(contextMap.get(dimension));
                }
            }
        }
        return contextKey.substring(1);
    }

    /**
     * For [color, size] this gives "color+ '_' +size", a concatenation of dimension names with '_'
     * literals between them, in the same order generateContextKey uses.
     */
    private String getBCTXKeyPattern(List<String> dimensionList) {
        return String.join("+ '_' +", dimensionList);
    }

    private List<String> getBCTXKeys(SaveEventRequest request, OrgProfileResponse orgProfile) {
        List<String> druidKeys = new ArrayList<>();
        request.getRecords().forEach(
            dto -> druidKeys.add(generateContextKey(dto, orgProfile))
        );
        return druidKeys;
    }

    /**
     * Only records whose check returned 1 are recovered, because rejected records had their keys
     * deleted earlier. Null results are skipped. Each success is logged at error level so it
     * stands out next to the Kafka failure.
     */
    private CompletableFuture<Object> recoverCacheDataInFailure(List<Map<String, Object>> contextResults) {
        List<CompletableFuture<String>> recoverFutures = new ArrayList<>();
        for(Map<String, Object> contextResult: contextResults) {
            if(contextResult != null && contextResult.get("response").toString().equals("1")) {
                recoverFutures.add(
                        recoverFailedWip(contextResult).thenApply(
                                r -> {
                                    logger.error("Kafka failure Redis cache recovery scenario success -> " + contextResult);
                                    return "success";
                                }
                        )
                );
            }
        }
        // The returned future completes with "success" once every recovery future has completed.
        return CompletableFutureUtil.sequence(recoverFutures).thenCompose(s -> CompletableFuture.completedFuture("success"));
    }

    private CompletableFuture<Object> recoverFailedWip(Map<String, Object> contextResult) {
        List<Object> keys = new ArrayList<>();
        keys.add(contextResult.get("wipInKey"));
        keys.add(contextResult.get("wipOutKey"));
        keys.add(contextResult.get("wipOutPenKey"));
        // Negating the recorded values undoes what the check applied. For example, a defectives
        // record of 6 yields a 0 delta for out and -6 for out-pending.
        int wipOutDelta = Integer.parseInt(contextResult.getOrDefault("wipOutVal", 0).toString()) * -1;
        int wipOutPenDelta = Integer.parseInt(contextResult.getOrDefault("wipOutPenVal", 0).toString()) * -1;
        try {
            return redisService.updateWipValues(keys, wipOutDelta, wipOutPenDelta).thenCompose(
                    CompletableFuture::completedFuture
            ).toCompletableFuture();
        } catch (Exception e) {
            logger.error("FAILED WHILE RECOVERING FAILED WIP", e);
            // A synchronous exception from updateWipValues is turned into a failed future, so it
            // flows through the recovery sequence like an asynchronous failure.
            return CompletableFuture.failedFuture(e);
        }
    }

}
