/*
 * Stand-in for the data-integrations service's client library, which is not published: only the
 * members this project calls.
 */
package n_data_integrations.dtos.query_response;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

public interface WIPSubjectResponseDTOs
{
    @Value @Builder @AllArgsConstructor @JsonDeserialize(builder = WIPSubjects.WIPSubjectsBuilder.class)
    class WIPSubjects
    {
        List<String> wipSubs;
        String wipType;

        @JsonPOJOBuilder(withPrefix = "")
        public static class WIPSubjectsBuilder{ }
    }
}
