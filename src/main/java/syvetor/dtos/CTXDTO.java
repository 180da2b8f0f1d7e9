/*
 * An immutable key-value pair, k and v, that Jackson reads through the Lombok builder, whose empty
 * prefix lets JSON keys match the builder's field-named methods.
 */
package syvetor.dtos;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value @Builder @AllArgsConstructor @JsonDeserialize(builder = CTXDTO.CTXDTOBuilder.class)
public class CTXDTO
{
    String k;
    String v;

    @JsonPOJOBuilder(withPrefix = "")
    public static class CTXDTOBuilder{ }
}
