/*
 * Entry point for validating a batch of app events for a subject, completing asynchronously with a
 * per-event validation report.
 */
package syvetor.client;

import com.google.inject.ImplementedBy;

import java.util.concurrent.CompletableFuture;

import syvetor.dtos.requests.AppEventsRequestDTO;
import syvetor.dtos.responses.EventValidationResponse;

@ImplementedBy(WipEventValidatorImpl.class)
public interface WipEventValidator {
    CompletableFuture<EventValidationResponse> validateEventAndSendToKafka(AppEventsRequestDTO events) throws Exception;
}
