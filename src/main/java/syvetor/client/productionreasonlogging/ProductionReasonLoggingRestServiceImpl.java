/*
 * Sends each request DTO as a JSON POST body to an event-hub endpoint and maps the reply into the
 * matching response DTO. Both methods take one path: configured base URL plus a fixed path, post,
 * then pass the response through ServerException.jsonOf and convert that JSON with Jackson.
 */
package syvetor.client.productionreasonlogging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.util.concurrent.CompletionStage;

import syvetor.client.exceptions.ServerException;
import syvetor.dtos.requests.ProductionReasonLoggingRequestDTOs;
import syvetor.dtos.responses.ProductionReasonLoggingResponseDTOs;

import play.libs.Json;
import play.libs.ws.WSClient;

import util.Configurations;

public class ProductionReasonLoggingRestServiceImpl implements ProductionReasonLoggingRestService{

    private final WSClient wsClient;
    /**
     * Paths are appended verbatim to the configured base URL, so the base should have no trailing
     * slash.
     */
    private static final String GET_ALL_SESSION_PLANS_WITH_REASONS = "/event_hub/ext/api/v1/sessionBlocks/getAllSessionPlansWithReasons";
    private static final String GET_SESSION_BLOCKS_BY_PARTIAL_BCTX = "/event_hub/ext/api/v1/sessionBlocks/getSessionBlocksByPartialBctx";

    @Inject
    public ProductionReasonLoggingRestServiceImpl(WSClient wsClient) {
        this.wsClient = wsClient;
    }

    @Override
    public CompletionStage<ProductionReasonLoggingResponseDTOs.GetAllSessionPlansWithReasonsResponse> getAllSessionPlansWithReasons(ProductionReasonLoggingRequestDTOs.GetAllSessionPlansWithReasonsRequest request) {
         // Conversion runs inside thenApply, so an exception thrown there completes the returned
         // stage exceptionally rather than reaching the caller directly.
         return wsClient.url(serviceUrl()+GET_ALL_SESSION_PLANS_WITH_REASONS)
                        .post(Json.toJson(request))
                        .thenApply(response -> new ObjectMapper().convertValue(ServerException.jsonOf(response), ProductionReasonLoggingResponseDTOs.GetAllSessionPlansWithReasonsResponse.class));
    }

    @Override
    public CompletionStage<ProductionReasonLoggingResponseDTOs.GetSessionBlocksByPartialBctxResponse> getSessionBlocksByPartialBctx(ProductionReasonLoggingRequestDTOs.GetSessionBlocksByPartialBctxRequest request) {
        return wsClient.url(serviceUrl()+GET_SESSION_BLOCKS_BY_PARTIAL_BCTX)
                .post(Json.toJson(request))
                .thenApply(response -> new ObjectMapper().convertValue(ServerException.jsonOf(response), ProductionReasonLoggingResponseDTOs.GetSessionBlocksByPartialBctxResponse.class));
    }

    private String serviceUrl(){
        // The base URL is read through Configurations on every call rather than stored in a field.
        return Configurations.getString("n-event-hub-service-url");
    }
}
