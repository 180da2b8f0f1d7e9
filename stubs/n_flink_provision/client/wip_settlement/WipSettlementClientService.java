/*
 * Stand-in for the WIP settlement (flink provision) service's client library, which is not published:
 * only the members this project calls.
 */
package n_flink_provision.client.wip_settlement;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.CompletionStage;

import n_flink_provision.dtos.wip_settlement.WIPSettlementDTOs;

import play.libs.Json;
import play.libs.ws.WSClient;

import util.Configurations;

@Singleton
public class WipSettlementClientService {
    private static final String LAST_SETTLEMENT_TIME = "/wip_settlement/lastSettlementTimeByWipType";
    private final WSClient wsClient;

    @Inject
    public WipSettlementClientService(WSClient wsClient) {
        this.wsClient = wsClient;
    }

    public CompletionStage<WIPSettlementDTOs.LastSettlementTimeByWipTypeResponse> getLastSettlementTimeForWipType(
            WIPSettlementDTOs.LastSettlementTimeByWipTypeRequest request) {
        return wsClient.url(Configurations.getString("n-flink-provision-service-url") + LAST_SETTLEMENT_TIME)
                .post(Json.toJson(request))
                .thenApply(response -> {
                    if (response.getStatus() != 200) {
                        throw new RuntimeException("Last settlement time request failed with status " + response.getStatus());
                    }
                    return Json.fromJson(response.asJson(), WIPSettlementDTOs.LastSettlementTimeByWipTypeResponse.class);
                });
    }
}
