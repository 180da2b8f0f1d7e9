package syvetor.dtos.responses;

import java.util.LinkedHashMap;

/**
 * Each class carries the JSON object it is given, field by field, both ways.
 */
public interface ProductionReasonLoggingResponseDTOs
{
    class GetAllSessionPlansWithReasonsResponse extends LinkedHashMap<String, Object> { }

    class GetSessionBlocksByPartialBctxResponse extends LinkedHashMap<String, Object> { }
}
