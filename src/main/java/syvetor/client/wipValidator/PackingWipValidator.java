/*
 * Validates packing events against work-in-progress quantities kept in Redis, then publishes the
 * accepted events to Kafka. For each event, validatePackingWip resolves the target WIP subject
 * from the mapping cache and builds three Redis keys for every packing-data row. If those keys are
 * absent, preprocessForValidation seeds them from Druid data; doCacheBasedValidation then checks
 * the row's quantity. Row outcomes of 1 or 0 are collected in validEvents and invalidEvents, which
 * concurrent callbacks share under a lock on validEvents. When any row of an event yields 0, the
 * failed rows' keys are deleted and the passed rows go through recoverFailedWip. If the Kafka send
 * fails, recoverCacheDataInFailure does the same for the remaining events before the failure is
 * rethrown.
 */
package syvetor.client.wipValidator;

import java.util.ArrayList;
import java.util.Arrays;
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

import play.libs.Json;

@Singleton
public class PackingWipValidator {

    private final RedisService redisService;
    private final KafkaService kafkaService;
    private final DruidService druidService;
    private final WipSubjectsMappingCacheService wipSubjectsMappingCacheService;
    /**
     * Event names whose rows are checked against available WIP in Redis; every other name passes
     * without a Redis check.
     */
    private final static List<String> VALIDATED_BY_AVAILABLE_WIP = Arrays.asList("pack" , "reject");
    private final Logger logger = LoggerFactory.getLogger(PackingWipValidator.class);

    /**
     * Prefixes for the WIP-in, WIP-out and pending WIP-out Redis keys of one row; each is followed
     * by the caching key from generateCachingKey.
     */
    private static final String WIP_IN = "EH:WIP_IN<@>";
    private static final String WIP_OUT = "EH:WIP_OUT<@>";
    private static final String WIP_OUT_PEN = "EH:WIP_OUT_PEN<@>";
    /**
     * Separator between the parts of a caching key.
     */
    private static final String KEY_SEPARATOR = "<@>";

    @Inject
    PackingWipValidator(RedisService redisService ,
                        KafkaService kafkaService ,
                        DruidService druidService,
                        WipSubjectsMappingCacheService wipSubjectsMappingCacheService) {
        this.redisService = redisService;
        this.kafkaService = kafkaService;
        this.druidService = druidService;
        this.wipSubjectsMappingCacheService = wipSubjectsMappingCacheService;
    }


    /**
     * allEvents is the whole batch and eventsToValidate holds the packing events within it; events
     * outside eventsToValidate are forwarded to Kafka unchecked. wipType serves both as the
     * mapping's target subject and as the last part of each caching key. The future completes with
     * per-event reports and fails when the Kafka send fails.
     */
    public CompletableFuture<EventValidationResponse> validatePackingWip(List<EventDTO> allEvents,
                                                                         List<EventDTO> eventsToValidate,
                                                                         List<String> druidFilters,
                                                                         OrgProfileResponse orgProfile,
                                                                         SaveEventRequest rootRequest,
                                                                         String wipType) throws Exception {

        // Events sent to Kafka: the pass-through events first, then the validated ones.
        List<EventDTO> finalEvents = new ArrayList<>();
        // Shared by every row callback and also the lock object for both lists, so any code
        // touching either list must synchronize on validEvents.
        List<EventDTO> validEvents = new ArrayList<>();
        List<EventDTO> invalidEvents = new ArrayList<>();

        try {
            // One future per event. It completes with that event's row results, or with null once
            // the event's passed rows have been handed to recoverFailedWip.
            List<CompletableFuture<List<Map<Map<String, String>, Integer>>>> futureList = new ArrayList<>();
            for (EventDTO eventDTO : eventsToValidate) {

                List<Map<String, String>> packingData = eventDTO.getValue().getW3().getPackingData();
                String nm = eventDTO.getValue().getW3().getNm();
                String sourceSub = eventDTO.getValue().getA().getSub();

                // Mapping lookup keyed by the request's subject key, for the event's source
                // subject and wipType.
                futureList.add(wipSubjectsMappingCacheService
                        .getWipSubjectsForSourceSubject(rootRequest.getSubject_key(), sourceSub , wipType)
                        .thenCompose(wipSubjects -> {

                            // Only the first mapped subject, already ending in -wip, is used; an
                            // empty list makes get(0) throw and fails this event's future.
                            String wipSub = wipSubjects.get(0);
                            List<CompletableFuture<Map<Map<String, String>, Integer>>> packValidationFutures = new ArrayList<>();
                            for (Map<String, String> row : packingData) {

                                // Holds exactly one entry, this row and its outcome, so the later
                                // containsValue checks test that single row.
                                Map<Map<String, String>, Integer> map = new HashMap<>();

                                // vl and cv are read from the row as decimal strings; a missing or
                                // non-numeric value throws NumberFormatException and fails the
                                // event's future. Their product is the row quantity: vl 4 and cv 3
                                // give 12.
                                final int vl = Integer.parseInt(row.get("vl"));
                                final int cv = Integer.parseInt(row.get("cv"));

                                // All three Redis keys share one caching key; subject key S, WIP
                                // subject W-wip, context P1_L2 and wipType T give
                                // EH:WIP_IN<@>S<@>W-wip<@>P1_L2<@>T.
                                String cachingKey = generateCachingKey(eventDTO, orgProfile, wipSub, wipType, row , rootRequest.getSubject_key());
                                String W_I = WIP_IN + cachingKey;
                                String W_O = WIP_OUT + cachingKey;
                                String W_O_P = WIP_OUT_PEN + cachingKey;

                                List<String> contextHierarchyList = orgProfile.getResult().get(0).getData().getDimensionList();
                                final CompletableFuture<Map<Map<String, String>, Integer>> comp = redisService.isWipKeysPresent(W_I, W_O, W_O_P)
                                        .thenCompose(isPresent -> {

                                            // Keys absent: fetch WIP data for this row's context
                                            // key from Druid, write it to Redis and validate
                                            // against it. This return skips the cached path below.
                                            if (!isPresent) {

                                                List<String> cacheKeys = new ArrayList<>();
                                                cacheKeys.add(generateContextKey(eventDTO, orgProfile, row));

                                                return druidService.getWipDataFromDruid(orgProfile,
                                                        druidFilters,
                                                        wipType,
                                                        rootRequest.getSubject_key(),
                                                        cacheKeys, getBCTXKeyPattern(contextHierarchyList))
                                                        .thenCompose(wipData -> {
                                                            // Checked exceptions from preprocessForValidation
                                                            // cannot leave the lambda directly, so they are
                                                            // wrapped in CompletionException and fail this row's
                                                            // future.
                                                            try {
                                                                return preprocessForValidation(orgProfile,
                                                                        wipData,
                                                                        validEvents,
                                                                        invalidEvents,
                                                                        eventDTO,
                                                                        vl,
                                                                        cv,
                                                                        nm,
                                                                        W_I,
                                                                        W_O,
                                                                        W_O_P,
                                                                        row);
                                                            } catch (Exception e) {
                                                                logger.error("FAILED WHILE VALIDATING FOR FIRST TIME BCTX -> {}", rootRequest.getSubject_key());
                                                                throw new CompletionException(e);
                                                            }
                                                        });
                                            }

                                            // Keys present: validate directly against the stored
                                            // values, using the row quantity cv * vl as the delta.
                                            try {
                                                return doCacheBasedValidation(W_I, W_O, W_O_P, nm, cv * vl)
                                                        .thenCompose(result -> {

                                                            synchronized (validEvents) {
                                                                // A 1 adds the event only if no earlier row has
                                                                // already put it in either list; a 0 moves it into
                                                                // invalidEvents and out of validEvents. So an event
                                                                // ends up valid only when every row returned 1,
                                                                // whatever order the rows finish in. The Redis reply
                                                                // is compared through toString, so any numeric reply
                                                                // type works.
                                                                if (Integer.parseInt(result.toString()) == 1
                                                                        && !validEvents.contains(eventDTO)
                                                                        && !invalidEvents.contains(eventDTO)) {
                                                                    validEvents.add(eventDTO);
                                                                } else if (Integer.parseInt(result.toString()) == 0
                                                                        && !invalidEvents.contains(eventDTO)) {
                                                                    invalidEvents.add(eventDTO);
                                                                    validEvents.remove(eventDTO);
                                                                } else if (Integer.parseInt(result.toString()) == 0) {
                                                                    validEvents.remove(eventDTO);
                                                                }
                                                            }

                                                            // The key names are stored on the row for the later
                                                            // delete and recovery steps. This happens before the
                                                            // row becomes a hash key in map, so its hash stays
                                                            // fixed after insertion.
                                                            row.put("wipInKey", W_I);
                                                            row.put("wipOutKey", W_O);
                                                            row.put("wipOutPenKey", W_O_P);
                                                            map.put(row, Integer.parseInt(result.toString()));
                                                            return CompletableFuture.completedFuture(map);
                                                        });
                                            } catch (Exception e) {
                                                logger.error("Error while validating packing data for already existing redis values -> {}",
                                                        rootRequest.getSubject_key());
                                                throw new CompletionException(e);
                                            }
                                        })
                                        .toCompletableFuture();

                                packValidationFutures.add(comp);

                            }

                            // Runs once every row of this event has finished.
                            return CompletableFutureUtil.sequence(packValidationFutures).thenCompose(results -> {

                                boolean isZero = false;
                                List<String> keysToDelete = new ArrayList<>();
                                for (Map<Map<String, String>, Integer> result : results) {
                                    // A failed row marks the event for rollback, and only the
                                    // failed rows' keys are queued for deletion: rows with
                                    // outcomes 1, 0, 1 delete the second row's three keys.
                                    if (result.containsValue(0)) {
                                        isZero = true;
                                        for (Map<String, String> key : result.keySet()) {
                                            keysToDelete.add(key.get("wipInKey"));
                                            keysToDelete.add(key.get("wipOutKey"));
                                            keysToDelete.add(key.get("wipOutPenKey"));
                                        }
                                    }
                                }
                                // Deletes the failed rows' keys, then sends the passed rows to
                                // recoverFailedWip. That call completes with null, so this event's
                                // entry in futureList becomes null and Kafka-failure recovery
                                // skips it.
                                if (isZero) {
                                    String[] keyArray = new String[keysToDelete.size()];
                                    return redisService.removeAllKeys(keysToDelete.toArray(keyArray))
                                            .thenCompose(done -> recoverFailedWip(results));
                                }

                                // All rows passed: the results are kept so that a Kafka failure
                                // can pass them to recoverFailedWip.
                                return CompletableFuture.completedFuture(results);
                            });
                        }).toCompletableFuture());

            }

            // Runs once every event's future has finished; result holds one row-result list, or
            // null, per event.
            return CompletableFutureUtil.sequence(futureList)
                    .thenCompose(result -> {
                        logger.debug("RESPONSE AFTER VALIDATIONS -> {}", Json.toJson(result));
                        EventValidationResponse eventValidationResponse = new EventValidationResponse();
                        // Events that never reached validEvents get failure reports first; this
                        // includes events with no packing rows, since no row callback ever adds
                        // them.
                        generateFailedEventReport(eventsToValidate, validEvents, eventValidationResponse);

                        // Events that were not validated here pass through, ahead of the valid
                        // ones.
                        for (EventDTO dto : allEvents) {
                            if (!eventsToValidate.contains(dto)) {
                                finalEvents.add(dto);
                            }
                        }

                        for (EventDTO event : validEvents) {
                            if (event != null)
                                finalEvents.add(event);
                        }

                        // When nothing is left to send, the response holds only the failure
                        // reports and Kafka is not called.
                        if (finalEvents.size() > 0) {
                            return kafkaService.sentEventsToKafka(rootRequest.getSubject_key(), finalEvents)
                                    .thenCompose(kafkaResponse -> {
                                        List<EventValidation> kafkaResponseRecords = kafkaResponse.getRecords();

                                        for (EventValidation eventValidation : kafkaResponseRecords) {
                                            eventValidationResponse.addReport(eventValidation);
                                        }

                                        return CompletableFuture.completedFuture(eventValidationResponse);
                                    })
                                    .exceptionally(throwable -> {

                                        logger.debug("Passed packs to recover -> " + result);
                                        logger.error("Kafka Ingestion Failed ! Cache data recovering ! Returning validation failed response >> " +
                                                        "subject key : {} , events : {}",
                                                rootRequest.getSubject_key(), Json.toJson(validEvents));
                                        // Blocks this callback until recoverCacheDataInFailure
                                        // finishes. A recovery error is only logged, and the
                                        // RuntimeException below is thrown either way, which fails
                                        // the returned future.
                                        try {
                                            recoverCacheDataInFailure(result).toCompletableFuture().get();
                                        } catch (Exception e) {
                                            logger.error("Recovery scenario Failed !!! ", e);
                                        }
                                        logger.debug("Recovery scenario successfully completed !");
                                        throw new RuntimeException("Kafka Ingestion Failed !", throwable);
                                    });
                        }
                        return CompletableFuture.completedFuture(eventValidationResponse);
                    });

        } catch (Exception ex) {
            // Reached only by exceptions thrown while the chains are being built; failures inside
            // the stages surface through the returned future.
            logger.debug("EXCEPTION -> ", ex);
            throw ex;
        }
    }

    /**
     * Runs recoverFailedWip for each event whose row results are non-null, meaning every row of
     * that event passed. Events already handled at the isZero step are null and are skipped.
     * Completes with success once all recoveries finish.
     */
    private CompletableFuture<Object> recoverCacheDataInFailure(List<List<Map<Map<String, String>, Integer>>> listResult) {

        List<CompletableFuture<String>> futures = new ArrayList<>();

        for (List<Map<Map<String, String>, Integer>> result : listResult) {

            if (result != null) {
                futures.add(
                        recoverFailedWip(result)
                                .thenApply(recovered -> {
                                    logger.error("Kafka failure Redis cache recovery scenario success !");
                                    return "success";
                                })
                );
            }
        }

        return CompletableFutureUtil.sequence(futures)
                .thenCompose(recoveryComp -> {
                    return CompletableFuture.completedFuture("success");
                });
    }

    /**
     * Adds one report for each event in eventsToValidate that is not in validEvents. The report is
     * built from the event's message id, search id, pt id, vl, nm and cv, with false and 0 passed
     * in.
     */
    private void generateFailedEventReport(List<EventDTO> eventsToValidate, List<EventDTO> validEvents, EventValidationResponse response) {
        for (EventDTO event : eventsToValidate) {
            if (!validEvents.contains(event)) {
                String msgId = event.getValue().getW2().getMi();
                String searchId = event.getValue().getA().getEcx().getTag().getSearchId();
                String ptId = event.getValue().getA().getEcx().getTag().getPtId();
                String nm = event.getValue().getW3().getNm();
                int vl = event.getValue().getW3().getVl();
                int cv = event.getValue().getW3().getCv();
                response.addReport(new EventValidation(msgId, searchId, ptId, false, 0, vl, nm, cv));
            }
        }
    }

    /**
     * For each row whose outcome is 1, calls updateWipValues on the row's three stored keys with
     * the negated row quantity and 0; rows with outcome 0 are skipped. Completes with null after
     * all updates finish, which is what makes the event's entry null at the isZero step.
     */
    private CompletableFuture<List<Map<Map<String, String>, Integer>>> recoverFailedWip(
            List<Map<Map<String, String>, Integer>> results) {

        List<CompletableFuture<Object>> comps = new ArrayList<>();

        for (Map<Map<String, String>, Integer> result : results) {
            if (result.containsValue(1)) {

                for (Map<String, String> row : result.keySet()) {
                    List<Object> keys = new ArrayList<>();
                    keys.add(row.get("wipInKey"));
                    keys.add(row.get("wipOutKey"));
                    keys.add(row.get("wipOutPenKey"));

                    // vl 4 and cv 3 give -12.
                    int wipOutDelta = (Integer.parseInt(row.get("vl")) * Integer.parseInt(row.get("cv"))) * (-1);

                    // Only a synchronous throw from updateWipValues is caught and logged here, and
                    // that row is then left out; a failed future instead fails the sequence below.
                    try {

                        comps.add(
                                redisService.updateWipValues(keys, wipOutDelta, 0)
                                        .thenCompose(r -> CompletableFuture.completedFuture(r))
                                        .toCompletableFuture()
                        );

                    } catch (Exception e) {
                        logger.error("FAILED WHILE RECOVERING KAFKA FAILURE", e);
                    }
                }
            }
        }

        return CompletableFutureUtil.sequence(comps)
                .thenCompose(done -> {
                    return CompletableFuture.completedFuture(null);
                });

    }

    /**
     * First-time path for a row. It writes the Druid WIP value into the three Redis keys, then
     * runs the same availability check and list bookkeeping as the cached path in
     * validatePackingWip. It completes with a one-entry map from the row to its outcome.
     */
    private CompletionStage<Map<Map<String, String>, Integer>> preprocessForValidation(OrgProfileResponse orgProfile,
                                                                                       Map<String, WIPValue> wipData,
                                                                                       List<EventDTO> validEvents,
                                                                                       List<EventDTO> invalidEvents,
                                                                                       EventDTO eventDTO,
                                                                                       int vl,
                                                                                       int cv,
                                                                                       String nm,
                                                                                       String W_I,
                                                                                       String W_O,
                                                                                       String W_O_P,
                                                                                       Map<String, String> row) throws Exception {

        Map<Map<String, String>, Integer> map = new HashMap<>();
        // Looked up with the same context key that was sent to Druid as the only cache key; a
        // missing entry yields null.
        WIPValue wipValue = wipData.get(generateContextKey(eventDTO, orgProfile, row));
        List<Object> redisKeys = new ArrayList<>();
        redisKeys.add(W_I);
        redisKeys.add(W_O);
        redisKeys.add(W_O_P);
        // The check runs only after the write completes, so it reads the freshly seeded values.
        return redisService.setWipValues(redisKeys, wipValue)
                .thenCompose(done -> {
                    try {
                        return doCacheBasedValidation(W_I, W_O, W_O_P, nm, cv * vl);
                    } catch (Exception e) {
                        logger.error("FAILED WHILE DOING PREPROCESS FOR VALIDATION");
                        throw new CompletionException(e);
                    }
                })
                .thenCompose(result -> {
                    // Same lock and rules as the cached path, because rows of one event can update
                    // the lists concurrently through either path.
                    synchronized (validEvents) {
                        if (Integer.parseInt(result.toString()) == 1 && !validEvents.contains(eventDTO) && !invalidEvents.contains(eventDTO)) {
                            validEvents.add(eventDTO);
                        } else if (Integer.parseInt(result.toString()) == 0 && !invalidEvents.contains(eventDTO)) {
                            invalidEvents.add(eventDTO);
                            validEvents.remove(eventDTO);
                        } else if (Integer.parseInt(result.toString()) == 0) {
                            validEvents.remove(eventDTO);
                        }
                    }

                    row.put("wipInKey", W_I);
                    row.put("wipOutKey", W_O);
                    row.put("wipOutPenKey", W_O_P);
                    map.put(row, Integer.parseInt(result.toString()));
                    return CompletableFuture.completedFuture(map);
                });

    }

    /**
     * For pack and reject, asks Redis to validate the delta against the WIP-in, WIP-out and
     * pending keys and completes with its reply. Every other name completes with 1 at once, so
     * such rows always pass.
     */
    private CompletionStage<Object> doCacheBasedValidation(String W_I,
                                                           String W_O,
                                                           String W_O_P,
                                                           String eventNm,
                                                           Integer delta) throws Exception {
        List<Object> keys = new ArrayList<>();
        keys.add(W_I);
        if (VALIDATED_BY_AVAILABLE_WIP.contains(eventNm)) {
            keys.add(W_O);
            keys.add(W_O_P);
            return redisService.validateByAvailableWip(keys, delta);
        } else {
            return CompletableFuture.completedFuture(1);
        }
    }

    /**
     * Joins subject key, WIP subject, context key and wipType with <@>, so rows with equal inputs
     * map to the same Redis keys.
     */
    private String generateCachingKey(EventDTO eventDTO,
                                      OrgProfileResponse orgProfile,
                                      String wipSub,
                                      String wipType,
                                      Map<String, String> row ,
                                      String subjectKey) {
        return subjectKey + KEY_SEPARATOR
                + wipSub + KEY_SEPARATOR
                + generateContextKey(eventDTO, orgProfile, row)
                + KEY_SEPARATOR + wipType;
    }

    /**
     * Walks the org profile's dimensions in order, taking each value from the event's ctx first
     * and from the row second, and skipping dimensions found in neither. Dimensions [plant, line,
     * size] with ctx plant P1 and row line L2 give P1_L2.
     */
    private String generateContextKey(EventDTO eventDTO, OrgProfileResponse orgProfile, Map<String, String> row) {
        List<String> contextHierarchyList = orgProfile.getResult().get(0).getData().getDimensionList();
        StringBuilder cacheKey = new StringBuilder();
        // Collectors.toMap throws IllegalStateException on a repeated ctx key and
        // NullPointerException on a null value.
        Map<String, String> map = eventDTO.getValue().getA().getCtx().stream()
                .collect(Collectors.toMap(CTXDTO::getK, CTXDTO::getV));

        for (String ctx : contextHierarchyList) {
            if (map.containsKey(ctx)) {
                cacheKey.append("_").append(map.get(ctx));
            } else if (row.containsKey(ctx)) {
                cacheKey.append("_").append(row.get(ctx));
            }
        }
        // Drops the leading underscore; if no dimension matched, the builder is empty and
        // substring(1) throws StringIndexOutOfBoundsException.
        return cacheKey.substring(1);
    }

    /**
     * Joins dimension names with the literal + '_' +, so [plant, line] gives plant+ '_' +line; the
     * result is passed to getWipDataFromDruid alongside the context keys.
     */
    private String getBCTXKeyPattern(List<String> contextList) {
        return String.join("+ '_' +", contextList);
    }

    /**
     * Builds a context key for every pair of packing row and request record, with rows in the
     * outer loop, so 2 rows and 3 records give 6 keys.
     */
    private List<String> getBCTXKeys(SaveEventRequest request, OrgProfileResponse orgProfileResponse, List<Map<String, String>> packingData) {
        List<String> keys = new ArrayList<>();
        for (Map<String, String> m : packingData) {
            request.getRecords().forEach(
                    eventDTO -> keys.add(generateContextKey(eventDTO, orgProfileResponse, m))
            );
        }
        return keys;
    }
}
