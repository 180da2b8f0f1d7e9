/*
 * Declares the asynchronous contract for sending a subject's events to Kafka; Guice binds it to
 * KafkaServiceImpl by default.
 */
package syvetor.client.util.kafka;

import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.concurrent.CompletionStage;

import syvetor.dtos.EventDTOs;
import syvetor.dtos.responses.EventValidationResponse;

@ImplementedBy(KafkaServiceImpl.class)
public interface KafkaService {
    CompletionStage<EventValidationResponse> sentEventsToKafka(String subjectKey, List<EventDTOs.EventDTO> events);
}
