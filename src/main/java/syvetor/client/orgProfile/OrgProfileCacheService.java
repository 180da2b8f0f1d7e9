/*
 * Asynchronous lookup of a factory's org profile by subject key, bound to the cached
 * implementation by default.
 */
package syvetor.client.orgProfile;

import com.google.inject.ImplementedBy;

import java.util.concurrent.CompletionStage;

import syvetor.dtos.responses.QueryResponses;

@ImplementedBy(OrgProfileCacheServiceImpl.class)
public interface OrgProfileCacheService {
    CompletionStage<QueryResponses.OrgProfileResponse> getOrgProfileForFactory(String key);
}
