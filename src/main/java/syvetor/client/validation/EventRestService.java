/*
 * Declares the asynchronous calls the client makes to the event hub: saving events, clearing cache
 * keys and checking per-piece tag state. Guice binds it to EventValidatorImpl unless told
 * otherwise.
 */
package syvetor.client.validation;

import com.google.inject.ImplementedBy;

import java.util.concurrent.CompletionStage;

import syvetor.dtos.PerPieceTagStateDTOs;
import syvetor.dtos.requests.AppEventsRequestDTO;
import syvetor.dtos.requests.RedisCacheClearDTO;
import syvetor.dtos.responses.EventValidationResponse;

@ImplementedBy(EventValidatorImpl.class)
public interface EventRestService {
    CompletionStage<EventValidationResponse> saveEvent(AppEventsRequestDTO appEvent);

    /**
     * Validation sends the same request down the same path as saving.
     */
    default CompletionStage<EventValidationResponse> validateEvent(AppEventsRequestDTO appEvent) {
        return saveEvent(appEvent);
    }

    CompletionStage<RedisCacheClearDTO.ResponseDTO> redisCacheClear(RedisCacheClearDTO.RequestDTO redisCacheClearRequestDTO);

    CompletionStage<PerPieceTagStateDTOs.PerPieceTagsStatus> getPerPieceTagsStatus(PerPieceTagStateDTOs.PerPieceTagStateRequestDTO perPieceTagStateRequestDTO);

    CompletionStage<PerPieceTagStateDTOs.PerPieceTagsFlowStartCheckResponseDTO> hasAnyStateForPerPieceTags(PerPieceTagStateDTOs.PerPieceTagsFlowStartCheckRequestDTO flowStartRequestDTO);
}
