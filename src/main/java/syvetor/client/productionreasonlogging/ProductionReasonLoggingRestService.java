/*
 * Declares the asynchronous client contract for two production-reason-logging lookups; each takes
 * a request DTO and returns a stage that completes with the matching response DTO.
 */
package syvetor.client.productionreasonlogging;

import com.google.inject.ImplementedBy;

import java.util.concurrent.CompletionStage;

import syvetor.dtos.requests.ProductionReasonLoggingRequestDTOs;
import syvetor.dtos.responses.ProductionReasonLoggingResponseDTOs;

/**
 * Guice binds this interface to the implementation class when no explicit binding overrides it.
 */
@ImplementedBy(ProductionReasonLoggingRestServiceImpl.class)
public interface ProductionReasonLoggingRestService {
    CompletionStage<ProductionReasonLoggingResponseDTOs.GetAllSessionPlansWithReasonsResponse> getAllSessionPlansWithReasons(
            ProductionReasonLoggingRequestDTOs.GetAllSessionPlansWithReasonsRequest request);
    CompletionStage<ProductionReasonLoggingResponseDTOs.GetSessionBlocksByPartialBctxResponse> getSessionBlocksByPartialBctx(
            ProductionReasonLoggingRequestDTOs.GetSessionBlocksByPartialBctxRequest request);
}
