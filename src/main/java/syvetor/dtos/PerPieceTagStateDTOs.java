package syvetor.dtos;

import java.util.LinkedHashMap;

/**
 * Each class carries the JSON object it is given, field by field, both ways.
 */
public interface PerPieceTagStateDTOs
{
    class PerPieceTagStateRequestDTO extends LinkedHashMap<String, Object> { }

    class PerPieceTagsStatus extends LinkedHashMap<String, Object> { }

    class PerPieceTagsFlowStartCheckRequestDTO extends LinkedHashMap<String, Object> { }

    class PerPieceTagsFlowStartCheckResponseDTO extends LinkedHashMap<String, Object> { }
}
