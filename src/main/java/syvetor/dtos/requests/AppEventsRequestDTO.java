/*
 * Event records sent under a timestamp string, a subject key and a WIP type. Jackson builds the
 * object through the builder, so keys such as subject_key must appear exactly as the field names.
 */
package syvetor.dtos.requests;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import syvetor.dtos.EventDTOs;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value @Builder @AllArgsConstructor @JsonDeserialize(builder = AppEventsRequestDTO.AppEventsRequestDTOBuilder.class)
public class AppEventsRequestDTO
{
    String datetime;
    String subject_key;
    List<EventDTOs.EventDTO> records;
    String wipType;

    @JsonPOJOBuilder(withPrefix = "")
    public static class AppEventsRequestDTOBuilder{ }
}
