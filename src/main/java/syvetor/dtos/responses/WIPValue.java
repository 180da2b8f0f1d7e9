/*
 * One WIP tally for a bctxKey, read through the builder. wipIn, wipOut and wipOutPen are primitive
 * ints, so a missing key reads as 0.
 */
package syvetor.dtos.responses;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value @Builder @AllArgsConstructor @JsonDeserialize(builder = WIPValue.WIPValueBuilder.class)
public class WIPValue
{
    String bctxKey;
    int wipIn;
    int wipOut;
    int wipOutPen;

    @JsonPOJOBuilder(withPrefix = "")
    public static class WIPValueBuilder{ }
}
