/*
 * Sends each event-hub request as a JSON POST to the service URL plus a fixed path, and turns the
 * reply into a typed DTO. All four calls share one pipeline: the request DTO is serialized with
 * Json.toJson, the base URL is read from configuration on every call, and the reply passes through
 * convertResponseWithHandledException. Only status 200 yields a result. Any other status is logged
 * and ends the returned stage exceptionally with a ServerException.
 */
package syvetor.client.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.Config;

import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import syvetor.client.exceptions.ServerException;
import syvetor.dtos.PerPieceTagStateDTOs;
import syvetor.dtos.requests.AppEventsRequestDTO;
import syvetor.dtos.requests.RedisCacheClearDTO;
import syvetor.dtos.responses.EventValidationResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Json;
import play.libs.ws.WSClient;
import play.libs.ws.WSResponse;

import util.Configurations;

@Singleton
public class EventValidatorImpl implements EventRestService {

    private final WSClient wsClient;
    private static final Logger logger = LoggerFactory.getLogger(EventValidatorImpl.class);

    private static final String EVENT_SENDING_ENDPOINT = "/event_hub/ext/api/v3/event/save";
    private static final String CLEAR_REDIS_KEYS_ENDPOINT = "/event_hub/ext/api/v1/redisCache/clear";
    private static final String GET_PER_PIECE_TAGS_STATUS = "/event_hub/ext/api/v1/getPerPieceTagsState";
    private static final String FLOW_START_CHECK_FOR_PER_PIECE_TAGS = "/event_hub/ext/api/v1/hasAnyStateForTags";

    @Inject
    public EventValidatorImpl(WSClient wsClient, Config config) {
        this.wsClient = wsClient;
    }

    @Override
    public CompletionStage<EventValidationResponse> saveEvent(AppEventsRequestDTO appEvent) {
        return wsClient.url(getServiceUrl() + EVENT_SENDING_ENDPOINT).post(Json.toJson(appEvent))
                .thenApply(convertResponseWithHandledException(EventValidationResponse.class));
    }

    @Override
    public CompletionStage<RedisCacheClearDTO.ResponseDTO> redisCacheClear(RedisCacheClearDTO.RequestDTO redisCacheClearRequestDTO) {
        return wsClient.url(getServiceUrl() + CLEAR_REDIS_KEYS_ENDPOINT).post(Json.toJson(redisCacheClearRequestDTO))
                .thenApply(convertResponseWithHandledException(RedisCacheClearDTO.ResponseDTO.class));
    }

    @Override
    public CompletionStage<PerPieceTagStateDTOs.PerPieceTagsStatus> getPerPieceTagsStatus(PerPieceTagStateDTOs.PerPieceTagStateRequestDTO perPieceTagStateRequestDTO) {
        return wsClient.url(getServiceUrl() + GET_PER_PIECE_TAGS_STATUS).post(Json.toJson(perPieceTagStateRequestDTO))
                .thenApply(convertResponseWithHandledException(PerPieceTagStateDTOs.PerPieceTagsStatus.class));
    }

    @Override
    public CompletionStage<PerPieceTagStateDTOs.PerPieceTagsFlowStartCheckResponseDTO> hasAnyStateForPerPieceTags(PerPieceTagStateDTOs.PerPieceTagsFlowStartCheckRequestDTO flowStartRequestDTO) {
        return wsClient.url(getServiceUrl() + FLOW_START_CHECK_FOR_PER_PIECE_TAGS).post(Json.toJson(flowStartRequestDTO))
                .thenApply(convertResponseWithHandledException(PerPieceTagStateDTOs.PerPieceTagsFlowStartCheckResponseDTO.class));
    }

    /**
     * Wraps a class into the JSON-to-DTO function, using a new ObjectMapper for each conversion. A
     * conversion failure throws IllegalArgumentException inside the stage.
     */
    private <R> Function<WSResponse, R> convertResponseWithHandledException(Class<R> responseType) {
        return convertResponseWithHandledException(responseNode -> new ObjectMapper().convertValue(responseNode, responseType));
    }

    private <R> Function<WSResponse, R> convertResponseWithHandledException(Function<JsonNode, R> responseFunction) {
        return response -> {
            int status = response.getStatus();
            // Any other code counts as a failure, including other 2xx codes such as 201 or 204.
            if (status == 200) return responseFunction.apply(response.asJson());
            else {
                // The body is first read as an error object for its message. If it is not JSON or
                // does not fit, the raw body is logged instead, and the request fails either way.
                try {
                    Error error = Json.fromJson(response.asJson(), Error.class);
                    logger.error(error.getMessage());
                } catch (RuntimeException notJson) {
                    logger.error(response.getBody());
                }
                // This is thrown inside thenApply, so callers see it as the stage's failure,
                // wrapped in a CompletionException.
                throw new ServerException("Request failed!." + "status " + status + " returned from server");
            }
        };

    }

    /**
     * The URL is read on each request rather than cached, unlike EventHubRestServiceImpl, which
     * reads the same key once.
     */
    private String getServiceUrl() {
        return Configurations.getString("n-event-hub-service-url");
    }

}
