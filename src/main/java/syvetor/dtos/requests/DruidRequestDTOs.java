/*
 * Immutable request shapes with no builder: a DruidRequest holds named Requests, each with
 * key-value RequestArgs, and a list of DruidVirtualColumn can travel as one such value.
 */
package syvetor.dtos.requests;

import java.util.List;

import lombok.Value;

public interface DruidRequestDTOs
{
    @Value
    class DruidVirtualColumn
    {
        String type;
        String name;
        String expression;
        String outputType;
    }

    @Value
    class Request
    {
        String name;
        List<ReqArgsDTOs.RequestArgs> args;
    }

    @Value
    class DruidRequest
    {
        String subjectKey;
        List<Request> requests;
    }
}
