/*
 * Declares the one asynchronous call that posts a WIP sync request, tagged with a request id, to
 * the event hub.
 */
package syvetor.client.wip_management;

import com.google.inject.ImplementedBy;

import java.util.concurrent.CompletionStage;

import n_data_integrations.dtos.monitoring.RequestId;

@ImplementedBy(EventHubRestServiceImpl.class)
public interface EventHubRestService {
    CompletionStage<SyncedAppStateRequestDTOs.SyncedWipDataResponse> getSyncAppStateData(SyncedAppStateRequestDTOs.SyncWipDataRequest syncWipDataRequest, RequestId requestId);
}
