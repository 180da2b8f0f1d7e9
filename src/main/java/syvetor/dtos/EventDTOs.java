/*
 * Immutable types that nest into one event: EventDTO wraps an EventValueDTO, which holds an ADTO
 * (subject, context pairs, and a TagDTO reached through EcxDTO), a W2DTO, a W3DTO and vId. Jackson
 * reads every type through its Lombok builder, and the empty prefix means the builder methods
 * carry the bare field names, so each JSON key must equal its field name.
 */
package syvetor.dtos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;

public interface EventDTOs
{

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = EventDTO.EventDTOBuilder.class)
    class EventDTO
    {
        EventValueDTO value;

        @JsonPOJOBuilder(withPrefix = "")
        public static class EventDTOBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = EventValueDTO.EventValueDTOBuilder.class)
    class EventValueDTO
    {
        ADTO a;
        W2DTO w2;
        W3DTO w3;
        /**
         * Lombok names this getter getVId, which Jackson's default naming would write as vid;
         * putting the annotation on the generated getter keeps the key vId when the object is
         * serialized.
         */
        @Getter(onMethod_ = @JsonProperty("vId"))
        String vId;

        @JsonPOJOBuilder(withPrefix = "")
        public static class EventValueDTOBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = ADTO.ADTOBuilder.class)
    class ADTO
    {
        String sub;
        List<CTXDTO> ctx;
        EcxDTO ecx;

        @JsonPOJOBuilder(withPrefix = "")
        public static class ADTOBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = EcxDTO.EcxDTOBuilder.class)
    class EcxDTO
    {
        TagDTO tag;

        @JsonPOJOBuilder(withPrefix = "")
        public static class EcxDTOBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = TagDTO.TagDTOBuilder.class)
    class TagDTO
    {
        String searchId;
        String ptId;

        @JsonPOJOBuilder(withPrefix = "")
        public static class TagDTOBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = W2DTO.W2DTOBuilder.class)
    class W2DTO
    {
        String mi;

        @JsonPOJOBuilder(withPrefix = "")
        public static class W2DTOBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = W3DTO.W3DTOBuilder.class)
    class W3DTO
    {
        String nm;
        /**
         * These are primitive ints, so an absent key leaves 0 rather than null.
         */
        int vl;
        int cv;
        List<Map<String, String>> packingData;
        Map<String, String> actual;

        /**
         * The annotation keeps this getter-like method out of serialized JSON. It gives "" when
         * actual is null or has no size key, so {"size":"M"} gives M; a size key mapped to null
         * still gives null.
         */
        @JsonIgnore
        public String getSizeFromActualIfExists() {
            return actual == null ? "" : actual.getOrDefault("size", "");
        }

        @JsonPOJOBuilder(withPrefix = "")
        public static class W3DTOBuilder{ }
    }

}
