/*
 * An immutable, builder-made body for saving event records, with a timestamp, a subject key and a
 * serverValidation flag.
 */
package syvetor.dtos.requests;

import java.util.List;

import syvetor.dtos.EventDTOs;

import lombok.Builder;
import lombok.Value;

@Value @Builder
public class SaveEventRequest
{
    boolean serverValidation;
    String datetime;
    String subject_key;
    List<EventDTOs.EventDTO> records;
}
