/*
 * Client for a remote event-hub service that fetches WIP transaction logs and WIP data, and
 * submits WIP ingestion data. Each method builds a URL from the base URL plus a path template and
 * POSTs its DTO, serialized with Play's Json.toJson. It then passes the reply through
 * ServerException.jsonOf and converts the resulting JSON with the shared Jackson ObjectMapper.
 * Results come back as CompletionStages, so callers get the typed DTO only once the HTTP call
 * completes.
 */
package syvetor.client.wip_management;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CompletionStage;

import n_data_integrations.dtos.monitoring.RequestId;
import n_data_integrations.dtos.wip_management.WipDataRequestDTOs;
import n_data_integrations.dtos.wip_management.WipDataResponseDTOs;
import n_data_integrations.dtos.wip_management.WipIngestionRequestDTOs;
import n_data_integrations.dtos.wip_management.WipIngestionResponseDTOs;
import n_data_integrations.dtos.wip_management.WipLogsDTOs;

import syvetor.client.exceptions.ServerException;

import play.libs.Json;
import play.libs.ws.WSClient;

import util.Configurations;

/**
 * Guice creates one instance, so the WSClient, base URL and ObjectMapper are shared by every call;
 * the mapper is never reconfigured after construction.
 */
@Singleton
public class WipManagementRestServiceImpl implements WipManagementRestService {

    private final WSClient wsClient;
    private final String serviceUrl;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Paths are appended to serviceUrl, so each one begins with a slash. The %s slots are filled
     * by String.format: transactionId "T1", page 0 and pageSize 20 give
     * /api/v1/wiplog/transactions/T1?page=0&pageSize=20.
     */
    private static final String WIP_TRANSACTION_LOG = "/api/v1/wiplog/transactions/%s?page=%s&pageSize=%s";
    private static final String GET_WIP_DATA = "/api/event-hub/wip/getdata?requestId=%s";
    private static final String GET_WIP_DATA_BY_BCTX = "/event_hub/ext/api/v1/wip/data";
    private static final String INGEST_WIP_DATA = "/event-hub/wip/v1/ingestdata?requestId=%s";

    @Inject
    public WipManagementRestServiceImpl(WSClient wsClient) {
        this.wsClient = wsClient;
        // The base URL is read once here, and every later call reuses it rather than reading the
        // configuration again.
        this.serviceUrl = Configurations.getString("n-event-hub-service-url");
    }

    @Override
    public CompletionStage<WipLogsDTOs.LogsResponseParsed> transactionLogs(String transactionId, WipLogsDTOs.LogRequestDTO dto, int page, int pageSize) {
        return wsClient.url(serviceUrl + String.format(WIP_TRANSACTION_LOG, transactionId, page, pageSize))
                .post(Json.toJson(dto))
                .thenApply(response -> objectMapper.convertValue(
                                ServerException.jsonOf(response),
                                WipLogsDTOs.LogsResponseParsed.class)
                );
    }

    @Override
    public CompletionStage<WipDataResponseDTOs.WipDataResponse> getWipData(RequestId id,
                                                                           WipDataRequestDTOs.WipDataRequest request) {
        return wsClient.url(serviceUrl + String.format(GET_WIP_DATA, id.toString()))
                .post(Json.toJson(request))
                .thenApply(
                        response ->  objectMapper.convertValue(
                                        ServerException.jsonOf(response),
                                        WipDataResponseDTOs.WipDataResponse.class)
                );
    }

    /**
     * Unlike the other methods, this one uses a fixed path with no query string, and its request
     * and response types come from syvetor.dtos rather than n_data_integrations.
     */
    @Override
    public CompletionStage<syvetor.dtos.WipDataRequestDTOs.WipDataResponse> getWipDataByBctx(RequestId id,
                                                                                syvetor.dtos.WipDataRequestDTOs.WipDataRequest request) {
        return wsClient.url(serviceUrl + GET_WIP_DATA_BY_BCTX)
                .post(Json.toJson(request))
                .thenApply(
                        response -> objectMapper.convertValue(
                                ServerException.jsonOf(response),
                                syvetor.dtos.WipDataRequestDTOs.WipDataResponse.class)
                );
    }

    /**
     * The parameter order is DTO then RequestId, the reverse of getWipData; the id fills the
     * requestId query parameter.
     */
    @Override
    public CompletionStage<List<WipIngestionResponseDTOs.WipIngestionEventResponse>> ingestWipData(WipIngestionRequestDTOs.WipIngestionRequestDTO dto,
                                                                          RequestId id) {

        // The anonymous TypeReference subclass keeps the generic element type, so Jackson builds
        // WipIngestionEventResponse objects in the list instead of plain maps.
        TypeReference<List<WipIngestionResponseDTOs.WipIngestionEventResponse>> typeReference =
                new TypeReference<List<WipIngestionResponseDTOs.WipIngestionEventResponse>>(){ };

        return wsClient.url(serviceUrl + String.format(INGEST_WIP_DATA, id.toString()))
                .post(Json.toJson(dto))
                .thenApply(response ->  objectMapper.convertValue(
                                ServerException.jsonOf(response),
                                typeReference)
                );
    }
}
