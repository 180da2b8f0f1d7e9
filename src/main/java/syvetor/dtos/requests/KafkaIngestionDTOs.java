/*
 * An immutable, builder-made wrapper that carries a list of event records together.
 */
package syvetor.dtos.requests;

import java.util.List;

import syvetor.dtos.EventDTOs;

import lombok.Builder;
import lombok.Value;

public interface KafkaIngestionDTOs
{
    @Value @Builder
    class KafkaIngestionDTO
    {
        List<EventDTOs.EventDTO> records;
    }
}
