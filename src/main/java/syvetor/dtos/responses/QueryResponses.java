/*
 * Response shapes for query results, each immutable and read by Jackson through its builder. An
 * OrgProfileResponse holds results whose data name a data source and its dimension list. Two
 * further types each carry one string-keyed map, and OrderSequence keeps any JSON object as an
 * insertion-ordered map.
 */
package syvetor.dtos.responses;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import n_data_integrations.dtos.query_response.WIPSubjectResponseDTOs.WIPSubjects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

public interface QueryResponses
{

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = OrgProfileResponse.OrgProfileResponseBuilder.class)
    class OrgProfileResponse
    {
        /**
         * The builder sets no default, so a null or absent result array leaves this field null.
         */
        List<OrgProfileResult> result;

        @JsonPOJOBuilder(withPrefix = "")
        public static class OrgProfileResponseBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = OrgProfileResult.OrgProfileResultBuilder.class)
    class OrgProfileResult
    {
        OrgProfileData data;

        @JsonPOJOBuilder(withPrefix = "")
        public static class OrgProfileResultBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = OrgProfileData.OrgProfileDataBuilder.class)
    class OrgProfileData
    {
        String dataSource;
        List<String> dimensionList;

        @JsonPOJOBuilder(withPrefix = "")
        public static class OrgProfileDataBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = FlattenedWipDefinition.FlattenedWipDefinitionBuilder.class)
    class FlattenedWipDefinition
    {
        Map<String, String> wipDefinition;

        @JsonPOJOBuilder(withPrefix = "")
        public static class FlattenedWipDefinitionBuilder{ }
    }

    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = FlattenedWipSubMapping.FlattenedWipSubMappingBuilder.class)
    class FlattenedWipSubMapping
    {
        /**
         * Each value is read through WIPSubjects' own Jackson mapping, and each entry keeps the
         * string key it had in the JSON.
         */
        Map<String, WIPSubjects> wipSubMappingMap;

        @JsonPOJOBuilder(withPrefix = "")
        public static class FlattenedWipSubMappingBuilder{ }
    }

    /**
     * Carries the JSON object it is given, field by field, both ways.
     */
    class OrderSequence extends LinkedHashMap<String, Object> { }

}
