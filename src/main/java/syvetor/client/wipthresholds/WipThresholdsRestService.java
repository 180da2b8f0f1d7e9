/*
 * Declares asynchronous calls that read a factory's WIP thresholds, either all of them or only for
 * the subjects in a request, each with a variant that includes display names. @ImplementedBy lets
 * Guice inject WipThresholdsRestServiceImpl when no other binding is given.
 */
package syvetor.client.wipthresholds;

import com.google.inject.ImplementedBy;

import java.util.concurrent.CompletionStage;

import syvetor.dtos.requests.WipThresholdsRequestDTOs;
import syvetor.dtos.responses.WipThresholdsResponseDTOs;

@ImplementedBy(WipThresholdsRestServiceImpl.class)
public interface WipThresholdsRestService {

    CompletionStage<WipThresholdsResponseDTOs.WipThresholdsResponse> getWipThresholdsForFactoryId(String factoryId);

    CompletionStage<WipThresholdsResponseDTOs.WipThresholdsResponse> getWipThresholdsForSubjects(String factoryId,
                                                                         WipThresholdsRequestDTOs.WipThresholdsListRequest request);

    /**
     * In the implementation, the display-name variants call v2 endpoints and the others call v1.
     */
    CompletionStage<WipThresholdsResponseDTOs.WipThresholdsResponse> getWipThresholdsForFactoryIdWithDisplayNames(String factoryId);

    CompletionStage<WipThresholdsResponseDTOs.WipThresholdsResponse> getWipThresholdsForSubjectsWithDisplayNames(String factoryId,
                                                                                         WipThresholdsRequestDTOs.WipThresholdsListRequest request);
}
