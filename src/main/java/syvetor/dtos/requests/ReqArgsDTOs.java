/*
 * Named arguments for a query request: RequestArgs pairs a key with a value of any type, and
 * WipCheckQueryArgs turns the WIP check parameters into such pairs.
 */
package syvetor.dtos.requests;

import java.util.Arrays;
import java.util.List;

import lombok.Value;

public interface ReqArgsDTOs
{
    @Value
    class RequestArgs
    {
        String key;
        /**
         * The value is typed Object, so one list can mix strings, string lists and virtual-column
         * lists.
         */
        Object value;
    }

    class WipCheckQueryArgs
    {
        /**
         * The arguments of the WIP check query, one a parameter, each under its parameter's name.
         */
        public static List<RequestArgs> buildWipCheckQueryArgs(String dataSource, String wipType, String interval, List<String> groupByFields,
                                                               List<DruidRequestDTOs.DruidVirtualColumn> virtualColumns, List<String> dimensions,
                                                               List<String> unionEventList) {
            // Arrays.asList gives a fixed-size list, so callers can replace entries but adding or
            // removing one throws. Null parameters pass through as null values under their keys,
            // so all seven keys are always present, in this order.
            return Arrays.asList(
                    new RequestArgs("dataSource", dataSource),
                    new RequestArgs("wipType", wipType),
                    new RequestArgs("interval", interval),
                    new RequestArgs("groupByFields", groupByFields),
                    new RequestArgs("virtualColumns", virtualColumns),
                    new RequestArgs("dimensions", dimensions),
                    new RequestArgs("unionEventList", unionEventList));
        }
    }
}
