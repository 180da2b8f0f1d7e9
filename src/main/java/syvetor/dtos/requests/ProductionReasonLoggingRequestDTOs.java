package syvetor.dtos.requests;

import java.util.LinkedHashMap;

/**
 * Each class carries the JSON object it is given, field by field, both ways.
 */
public interface ProductionReasonLoggingRequestDTOs
{
    class GetAllSessionPlansWithReasonsRequest extends LinkedHashMap<String, Object> { }

    class GetSessionBlocksByPartialBctxRequest extends LinkedHashMap<String, Object> { }
}
