/*
 * Immutable Lombok value types for a WIP sync request and its nested response, each deserialized
 * by Jackson through its generated builder. The request names a subject, WIP type and source,
 * context field order and separator, plus bctx entries with their sizes. The response nests per
 * coloured bctx, then per size, down to four integer WIP counters.
 */
package syvetor.client.wip_management;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

public interface SyncedAppStateRequestDTOs
{

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = SyncWipDataRequest.SyncWipDataRequestBuilder.class)
    class SyncWipDataRequest
    {
        String subjectKey;
        String wipType;
        String sourceSubject;
        List<String> orderedCtxFields;
        String ctxSeparator;
        List<BctxDTO> bctxList;

        /**
         * An empty prefix makes Jackson call builder methods named exactly after the JSON
         * properties, matching Lombok's builder method names such as subjectKey(...).
         */
        @JsonPOJOBuilder(withPrefix = "")
        public static class SyncWipDataRequestBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = BctxDTO.BctxDTOBuilder.class)
    class BctxDTO
    {
        String bctx;
        List<String> sizeList;

        @JsonPOJOBuilder(withPrefix = "")
        public static class BctxDTOBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = SyncedWipDataResponse.SyncedWipDataResponseBuilder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    class SyncedWipDataResponse
    {
        List<SyncedWipData> syncedWipDataList;

        /**
         * The builder carries this too because Jackson fills the object through the builder, where
         * unknown response fields would otherwise be looked up.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonPOJOBuilder(withPrefix = "")
        public static class SyncedWipDataResponseBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = SyncedWipData.SyncedWipDataBuilder.class)
    class SyncedWipData
    {
        String colouredBCTX;
        List<SizeLevelWipData> sizeLevelWipDataList;

        @JsonPOJOBuilder(withPrefix = "")
        public static class SyncedWipDataBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = SizeLevelWipData.SizeLevelWipDataBuilder.class)
    class SizeLevelWipData
    {
        String size;
        WipData wipData;

        @JsonPOJOBuilder(withPrefix = "")
        public static class SizeLevelWipDataBuilder{ }
    }

    /**
     * These are primitives, so a counter absent from the JSON is never set on the builder and the
     * built object holds 0.
     */
    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = WipData.WipDataBuilder.class)
    class WipData
    {
        int wipIn;
        int wipOut;
        int wipOutPen;
        int wipClear;

        @JsonPOJOBuilder(withPrefix = "")
        public static class WipDataBuilder{ }
    }

}
