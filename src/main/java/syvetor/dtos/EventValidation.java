/*
 * One validation outcome per event, read by Jackson through the builder. The snake_case fields are
 * the JSON keys, and absent ints or the boolean default to 0 or false.
 */
package syvetor.dtos;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value @Builder @AllArgsConstructor @JsonDeserialize(builder = EventValidation.EventValidationBuilder.class)
public class EventValidation
{
    String mi;
    String v_id;
    String pt_id;
    boolean valid;
    int value;
    int event_value;
    String event_name;
    int cv;

    @JsonPOJOBuilder(withPrefix = "")
    public static class EventValidationBuilder{ }
}
