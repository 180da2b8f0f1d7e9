/*
 * Contract for loading the current WIP values for one subject, keyed by bctx key, from the
 * reporting search service.
 */
package syvetor.client.util.druid;

import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

import syvetor.dtos.responses.QueryResponses;
import syvetor.dtos.responses.WIPValue;

@ImplementedBy(DruidServiceImpl.class)
public interface DruidService {
    /**
     * bctxExpression is spliced into a concat() expression that forms each row's key.
     */
    CompletionStage<Map<String, WIPValue>> getWipDataFromDruid(QueryResponses.OrgProfileResponse orgProfile,
                                                               List<String> groupByFields, String wipType, String subjectKey,
                                                               List<String> unionEventList, String bctxExpression);
}
