package syvetor.dtos;

import java.util.LinkedHashMap;

/**
 * Each class carries the JSON object it is given, field by field, both ways.
 */
public interface WipDataRequestDTOs
{
    class WipDataRequest extends LinkedHashMap<String, Object> { }

    class WipDataResponse extends LinkedHashMap<String, Object> { }
}
