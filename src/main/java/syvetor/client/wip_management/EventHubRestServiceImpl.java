/*
 * Posts a WIP sync request to the event hub and maps the reply to a SyncedWipDataResponse.
 */
package syvetor.client.wip_management;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.CompletionStage;

import n_data_integrations.dtos.monitoring.RequestId;

import syvetor.client.exceptions.ServerException;

import play.libs.Json;
import play.libs.ws.WSClient;

import util.Configurations;

@Singleton
public class EventHubRestServiceImpl implements EventHubRestService {
    private final WSClient wsClient;
    private final String serviceUrl;
    private final ObjectMapper objectMapper = new ObjectMapper();

    private static final String GET_SYNC_APP_STATE_DATA = "/event_hub/ext/api/v1/wip/syncAppState?requestId=%s";

    @Inject
    public EventHubRestServiceImpl(WSClient wsClient) {
        this.wsClient = wsClient;
        // The URL is read once at construction, so for this singleton the base URL stays fixed for
        // the life of the instance.
        this.serviceUrl = Configurations.getString("n-event-hub-service-url");
    }

    @Override
    public CompletionStage<SyncedAppStateRequestDTOs.SyncedWipDataResponse> getSyncAppStateData(SyncedAppStateRequestDTOs.SyncWipDataRequest syncWipDataRequest, RequestId requestId) {
        // The request id's toString is placed in the query string as is, without URL encoding in
        // this code.
        return wsClient.url(serviceUrl + String.format(GET_SYNC_APP_STATE_DATA, requestId.toString()))
                .post(Json.toJson(syncWipDataRequest))
                .thenApply(response -> objectMapper.convertValue(ServerException.jsonOf(response), SyncedAppStateRequestDTOs.SyncedWipDataResponse.class));
    }
}
