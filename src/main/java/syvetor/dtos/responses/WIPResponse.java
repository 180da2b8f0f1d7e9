/*
 * An immutable wrapper for a list of WIPValue entries under the JSON key data, read by Jackson
 * through the builder. Absent data leaves the list null.
 */
package syvetor.dtos.responses;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value @Builder @AllArgsConstructor @JsonDeserialize(builder = WIPResponse.WIPResponseBuilder.class)
public class WIPResponse
{
    List<WIPValue> data;

    @JsonPOJOBuilder(withPrefix = "")
    public static class WIPResponseBuilder{ }
}
