/*
 * Stand-in for the data-integrations service's client library, which is not published: only the
 * members this project calls.
 */
package n_data_integrations.dtos.wip_management;

import java.util.LinkedHashMap;

/**
 * Each class carries the JSON object it is given, field by field, both ways.
 */
public interface WipDataResponseDTOs
{
    class WipDataResponse extends LinkedHashMap<String, Object> { }
}
