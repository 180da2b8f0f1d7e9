/*
 * Fetches per-bctx-key WIP values for a subject from the reporting search service. It first asks
 * the WIP settlement service for the last settlement time of the WIP type. It then builds a single
 * query running from that time to the end of the current UTC day, with a bctx_key virtual column
 * and the org profile's data source and dimensions. The query is POSTed as JSON, and the matching
 * response entry is turned into a map keyed by bctx key. A non-200 status, null data or empty data
 * each fail the returned stage.
 */
package syvetor.client.util.druid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import syvetor.dtos.requests.DruidRequestDTOs;
import syvetor.dtos.requests.ReqArgsDTOs;
import syvetor.dtos.responses.QueryResponses;
import syvetor.dtos.responses.WIPResponse;
import syvetor.dtos.responses.WIPValue;

import n_flink_provision.client.wip_settlement.WipSettlementClientService;
import n_flink_provision.dtos.wip_settlement.WIPSettlementDTOs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Json;
import play.libs.ws.WSClient;
import play.libs.ws.WSResponse;

import util.Configurations;

@Singleton
public class DruidServiceImpl implements DruidService {

    private final Logger logger = LoggerFactory.getLogger(DruidServiceImpl.class);
    private final WSClient wsClient;
    /**
     * Built once from the configured reports backend base URL plus /v3/search; every query is sent
     * here.
     */
    private final String DRUID_ENDPOINT;
    /**
     * Converts the JSON node of the response into WIPResponse.
     */
    private final ObjectMapper mapper  = new ObjectMapper();

    private final WipSettlementClientService wipSettlementClientService;


    @Inject
    public DruidServiceImpl(WSClient wsClient, WipSettlementClientService wipSettlementClientService) {
        this.wsClient = wsClient;
        this.wipSettlementClientService = wipSettlementClientService;
        DRUID_ENDPOINT = Configurations.getString("n-reports-backend-service-url") + "/v3/search";
    }



    @Override
    public CompletionStage<Map<String, WIPValue>> getWipDataFromDruid(QueryResponses.OrgProfileResponse orgProfile, List<String> groupByFields,
                                                                      String wipType, String subjectKey, List<String> unionEventList, String bctxExpression) {

        try {
            // send request to wip settlement service to get last settlement time by wipType
            var lastSettlementTimeByWipTypeRequest = WIPSettlementDTOs.LastSettlementTimeByWipTypeRequest.builder().subjectKey(subjectKey).wipType(wipType)
                    .build();
            // The settlement lookup runs first; the query cannot be built until its time is known,
            // hence thenCompose.
            return wipSettlementClientService.getLastSettlementTimeForWipType(lastSettlementTimeByWipTypeRequest)
                    .thenCompose(lastSettlementTimeByWipTypeResponse -> {
                        String lastSettlementTimeByWipType = lastSettlementTimeByWipTypeResponse.getLastSettlementTimeByWipType();

                        // The formatter uses UTC, so "today" means the current UTC day. A new one
                        // is made per call because SimpleDateFormat holds mutable state.
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                        // Example: with no settlement time the interval becomes
                        // <today>T00:00:00.000Z/<today>T23:59:59.999Z; with a settlement time, the
                        // interval starts at that value exactly as returned, unparsed.
                        String intervalEnd = dateFormatter.format(new Date()) + "T23:59:59.999Z";
                        String intervalStart = lastSettlementTimeByWipType;

                        // without a known settlement time, start from the beginning of today
                        if(lastSettlementTimeByWipType == null) intervalStart = dateFormatter.format(new Date()) + "T00:00:00.000Z";

                        String interval = intervalStart + "/" + intervalEnd;

                        // Only the first result of the org profile is used; an empty result list
                        // throws inside the stage and fails it.
                        String dataSource = orgProfile.getResult().get(0).getData().getDataSource();

                        List<String> dims = orgProfile.getResult().get(0).getData().getDimensionList();

                        var druidVirtualColumnsList = new ArrayList<DruidRequestDTOs.DruidVirtualColumn>();

                        // Defines bctx_key for each row by concatenating the caller's expression,
                        // so rows can be grouped and later keyed by it.
                        var virtualColumn = new DruidRequestDTOs.DruidVirtualColumn("expression", "bctx_key",
                                "concat(" + bctxExpression + ")", "STRING");
                        druidVirtualColumnsList.add(virtualColumn);

                        // The copy leaves the org profile's own dimension list unaltered, and
                        // bctx_key is added only if absent, so it never appears twice.
                        List<String> orgProfileDimList = new ArrayList<>(dims);
                        if (!orgProfileDimList.contains("bctx_key")) orgProfileDimList.add("bctx_key");

                        List druidQueryArgs =  ReqArgsDTOs.WipCheckQueryArgs.buildWipCheckQueryArgs(dataSource, wipType, interval, groupByFields,
                                druidVirtualColumnsList, orgProfileDimList, unionEventList);

                        // This id must match the field read from the response below.
                        DruidRequestDTOs.Request druidRequest = new DruidRequestDTOs.Request("bctx_wip_6_request_2", druidQueryArgs);

                        List<DruidRequestDTOs.Request> druidRequests = new ArrayList<>();

                        druidRequests.add(druidRequest);


                        return executeDruidRequest(subjectKey, druidRequests)
                                .thenApply(druidResponse -> {
                                    // Any status other than 200 fails the stage after logging the
                                    // endpoint, query and status.
                                    if (druidResponse.getStatus() == 200) {
                                        JsonNode jsonNode = druidResponse.asJson();

                                        WIPResponse wipResponse = mapper.convertValue(jsonNode.get("bctx_wip_6_request_2"), WIPResponse.class);

                                        // Null and empty data are both treated as errors rather
                                        // than yielding an empty map, so callers never receive an
                                        // empty result.
                                        if (wipResponse.getData() == null) {
                                            logger.error("Null returned for sruid request -> {} , request -> {} ", subjectKey, druidRequests);
                                            throw new RuntimeException("Null returned for druid request error ");
                                        }

                                        if (wipResponse.getData().size() == 0) {
                                            logger.error("No data in druid for subject key -> {} , request -> {} ", subjectKey, druidRequests);
                                            throw new RuntimeException("No data remaining in druid error ");
                                        }

                                        // Collectors.toMap throws IllegalStateException if two
                                        // rows share a bctx key, which fails the stage.
                                        return wipResponse.getData().stream()
                                                .collect(Collectors.toMap(WIPValue::getBctxKey, wipValue -> wipValue));
                                    } else {
                                        logger.error("Request Failed to Drud ENDPOINT -> {} , QUERY -> {}, STATUS -> {}", DRUID_ENDPOINT, Json.toJson(druidRequests), druidResponse.getStatus());
                                        throw new RuntimeException("Unable to sync data to rest service with error: ");
                                    }
                                });
                    });
        }catch (Exception e){
            // Reached only by exceptions thrown while starting the settlement request; failures
            // inside the later stages arrive through the returned stage.
            logger.error("EXCEPTION while retrieving druid data for {}", subjectKey, e);
            throw e;
        }
    }



    /**
     * Wraps the subject key and queries into one request body, logs it and POSTs it as JSON. The
     * stage completes with the raw response whatever its status.
     */
    private CompletionStage<WSResponse> executeDruidRequest(String subjectKey, List<DruidRequestDTOs.Request> requests){
        try {
            var druidRequest = new DruidRequestDTOs.DruidRequest(subjectKey, requests);
            System.out.println("DRUID REQUEST -> "+ Json.toJson(druidRequest));
            logger.debug("QUERY REQUEST -> "+ Json.toJson(druidRequest));
            logger.debug("REQUEST JSON -> {}", Json.toJson(druidRequest));

            return wsClient.url(DRUID_ENDPOINT).post(Json.toJson(druidRequest));

        }catch (Throwable tr){
            throw tr;
        }
    }
}
