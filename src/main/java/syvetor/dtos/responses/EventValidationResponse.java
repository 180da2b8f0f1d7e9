/*
 * A mutable, chainable collector of validation outcomes. The list of records starts empty, and
 * addReport appends reports in call order, keeping duplicates.
 */
package syvetor.dtos.responses;

import java.util.ArrayList;
import java.util.List;

import syvetor.dtos.EventValidation;

import lombok.Data;
import lombok.experimental.Accessors;

@Data @Accessors(chain = true)
public class EventValidationResponse
{
    private List<EventValidation> records = new ArrayList<>();

    public void addReport(EventValidation report) {
        records.add(report);
    }
}
