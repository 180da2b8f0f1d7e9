package syvetor.dtos.responses;

import java.util.LinkedHashMap;

/**
 * Each class carries the JSON object it is given, field by field, both ways.
 */
public interface WipThresholdsResponseDTOs
{
    class WipThresholdsResponse extends LinkedHashMap<String, Object> { }
}
