package syvetor.client.wip_management;

import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.concurrent.CompletionStage;

import n_data_integrations.dtos.monitoring.RequestId;
import n_data_integrations.dtos.wip_management.WipDataRequestDTOs;
import n_data_integrations.dtos.wip_management.WipDataResponseDTOs;
import n_data_integrations.dtos.wip_management.WipIngestionRequestDTOs;
import n_data_integrations.dtos.wip_management.WipIngestionResponseDTOs;
import n_data_integrations.dtos.wip_management.WipLogsDTOs;

@ImplementedBy(WipManagementRestServiceImpl.class)
public interface WipManagementRestService
{
    /**
     * @param logRequest - contains the filtering logic
     * @param page - the page of results to return
     * @param pageSize - the number of entities returned in a page
     * @return the logs specified by the log request object
     */
    CompletionStage<WipLogsDTOs.LogsResponseParsed> transactionLogs(String token, WipLogsDTOs.LogRequestDTO logRequest, int page, int pageSize);
    CompletionStage<WipDataResponseDTOs.WipDataResponse> getWipData(RequestId requestId, WipDataRequestDTOs.WipDataRequest request);
    CompletionStage<syvetor.dtos.WipDataRequestDTOs.WipDataResponse> getWipDataByBctx(RequestId requestId, syvetor.dtos.WipDataRequestDTOs.WipDataRequest request);

    CompletionStage<List<WipIngestionResponseDTOs.WipIngestionEventResponse>> ingestWipData(WipIngestionRequestDTOs.WipIngestionRequestDTO events,
                                                                                            RequestId requestId);
}
