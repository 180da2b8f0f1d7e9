/*
 * Calls the event-hub service's external WIP threshold endpoints and returns each reply as a
 * WipThresholdsResponse. Factory-wide lookups are GETs, while subject lookups POST the request as
 * JSON; in both, the factoryId is appended to the path. Every call re-reads the base URL through
 * serviceUrl() and converts the JSON from ServerException.jsonOf with a fresh ObjectMapper.
 */
package syvetor.client.wipthresholds;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.util.concurrent.CompletionStage;

import syvetor.client.exceptions.ServerException;
import syvetor.dtos.requests.WipThresholdsRequestDTOs;
import syvetor.dtos.responses.WipThresholdsResponseDTOs;

import play.libs.Json;
import play.libs.ws.WSClient;

import util.Configurations;

/**
 * There is no scope annotation, so Guice makes a new instance for each injection unless it is
 * bound elsewhere. The class holds only the WSClient, so instances share no other state.
 */
public class WipThresholdsRestServiceImpl implements WipThresholdsRestService {

    private final WSClient wsClient;

    /**
     * Each path ends in a slash so factoryId can be appended directly: factoryId "F7" gives
     * /event_hub/ext/api/v1/wipThresholds/F7 after the base URL.
     */
    private final static String GET_WIP_THRESHOLDS_FOR_FACTORY_ID = "/event_hub/ext/api/v1/wipThresholds/";
    private final static String GET_WIP_THRESHOLDS_FOR_SUBJECTS = "/event_hub/ext/api/v1/wipThresholdsForSubjects/";

    /**
     * The v2 paths mirror the v1 ones and are used only by the display-name methods.
     */
    private final static String GET_WIP_THRESHOLDS_FOR_FACTORY_ID_DISPLAY_NAMES = "/event_hub/ext/api/v2/wipThresholds/";
    private final static String GET_WIP_THRESHOLDS_FOR_SUBJECTS_DISPLAY_NAMES= "/event_hub/ext/api/v2/wipThresholdsForSubjects/";


    @Inject
    public WipThresholdsRestServiceImpl(final WSClient wsClient) {
        this.wsClient = wsClient;
    }

    @Override
    public CompletionStage<WipThresholdsResponseDTOs.WipThresholdsResponse> getWipThresholdsForFactoryId (String factoryId) {
        // A new ObjectMapper is built for every response rather than shared.
        return wsClient.url(serviceUrl() + GET_WIP_THRESHOLDS_FOR_FACTORY_ID + factoryId)
                .get().thenApply(response -> new ObjectMapper().convertValue(ServerException.jsonOf(response),WipThresholdsResponseDTOs.WipThresholdsResponse.class));
    }

    @Override
    public CompletionStage<WipThresholdsResponseDTOs.WipThresholdsResponse> getWipThresholdsForSubjects (String factoryId,
                                                                               WipThresholdsRequestDTOs.WipThresholdsListRequest request) {
        // Returns the same response type as the factory-wide lookup; only the HTTP method (POST)
        // and the path differ.
        return wsClient.url(serviceUrl() + GET_WIP_THRESHOLDS_FOR_SUBJECTS + factoryId)
                .post(Json.toJson(request)).thenApply(response -> new ObjectMapper().convertValue(ServerException.jsonOf(response),WipThresholdsResponseDTOs.WipThresholdsResponse.class));
    }

    @Override
    public CompletionStage<WipThresholdsResponseDTOs.WipThresholdsResponse> getWipThresholdsForFactoryIdWithDisplayNames
            (
                    String factoryId
            )
    {
        return wsClient.url(serviceUrl() + GET_WIP_THRESHOLDS_FOR_FACTORY_ID_DISPLAY_NAMES + factoryId)
                .get().thenApply(response -> new ObjectMapper().convertValue(ServerException.jsonOf(response), WipThresholdsResponseDTOs.WipThresholdsResponse.class));
    }

    @Override
    public CompletionStage<WipThresholdsResponseDTOs.WipThresholdsResponse> getWipThresholdsForSubjectsWithDisplayNames
            (
                    String factoryId,
                    WipThresholdsRequestDTOs.WipThresholdsListRequest request
            )
    {
        return wsClient.url(serviceUrl() + GET_WIP_THRESHOLDS_FOR_SUBJECTS_DISPLAY_NAMES + factoryId)
                .post(Json.toJson(request)).thenApply(response -> new ObjectMapper().convertValue(ServerException.jsonOf(response), WipThresholdsResponseDTOs.WipThresholdsResponse.class));
    }

    /**
     * Reads the base URL from configuration on every request, whereas WipManagementRestServiceImpl
     * reads it once in its constructor.
     */
    private String serviceUrl () {
        return Configurations.getString("n-event-hub-service-url");
    }
}
