/*
 * Stand-in for the data-integrations service's client library, which is not published: only the
 * members this project calls.
 */
package n_data_integrations.dtos.monitoring;

import lombok.Value;

@Value
public class RequestId
{
    String id;

    @Override
    public String toString() {
        return id;
    }
}
