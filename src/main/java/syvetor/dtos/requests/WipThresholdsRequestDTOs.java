package syvetor.dtos.requests;

import java.util.LinkedHashMap;

/**
 * Each class carries the JSON object it is given, field by field, both ways.
 */
public interface WipThresholdsRequestDTOs
{
    class WipThresholdsListRequest extends LinkedHashMap<String, Object> { }
}
