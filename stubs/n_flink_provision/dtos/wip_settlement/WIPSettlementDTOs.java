/*
 * Stand-in for the WIP settlement (flink provision) service's client library, which is not published:
 * only the members this project calls.
 */
package n_flink_provision.dtos.wip_settlement;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

public interface WIPSettlementDTOs
{
    @Value @Builder @AllArgsConstructor
    class LastSettlementTimeByWipTypeRequest
    {
        String subjectKey;
        String wipType;
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = LastSettlementTimeByWipTypeResponse.LastSettlementTimeByWipTypeResponseBuilder.class)
    class LastSettlementTimeByWipTypeResponse
    {
        String lastSettlementTimeByWipType;

        @JsonPOJOBuilder(withPrefix = "")
        public static class LastSettlementTimeByWipTypeResponseBuilder{ }
    }
}
