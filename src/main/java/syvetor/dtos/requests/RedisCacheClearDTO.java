package syvetor.dtos.requests;

import java.util.LinkedHashMap;

/**
 * Each class carries the JSON object it is given, field by field, both ways.
 */
public interface RedisCacheClearDTO
{
    class RequestDTO extends LinkedHashMap<String, Object> { }

    class ResponseDTO extends LinkedHashMap<String, Object> { }
}
