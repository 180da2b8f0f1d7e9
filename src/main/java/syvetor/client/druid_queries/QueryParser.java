/*
 * Fills placeholders in a JSON query tree, in place, with values from a list of key/value request
 * arguments, and reduces grouped query results to their event objects.
 * getReplacedQueryWithRequestArgs first turns the argument list into a map from key text to value
 * node. traverse then walks objects and arrays recursively and passes each scalar field to
 * replace. The tree passed in is mutated and nothing is returned, so callers read the same node
 * afterwards.
 */
package syvetor.client.druid_queries;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import syvetor.dtos.requests.ReqArgsDTOs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Json;

@Singleton
public class QueryParser {
    @Inject
    QueryParser() {
    }

    private static Logger logger = LoggerFactory.getLogger(QueryParser.class);

    /**
     * An array at the top level has no field names, so it comes back unchanged.
     */
    public void getReplacedQueryWithRequestArgs(JsonNode jsonNode, List<ReqArgsDTOs.RequestArgs> requestArgs) {
        traverse(jsonNode, getParamsFromRequestArgs(requestArgs));
    }

    //Traverses all json elements or subElements in recursive manner until, replaces all values corresponding to keys.
    private void traverse(JsonNode jsonNode, Map<String, Object> requestArgs) {
        Iterator<String> iterator = jsonNode.fieldNames();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (next != null && jsonNode.get(next).isObject()) {
                traverse(jsonNode.get(next), requestArgs);
            } else if (next != null && jsonNode.get(next).isArray()) {
                ArrayNode arrayNode = (ArrayNode) jsonNode.get(next);
                ArrayNode replacableArrayNode = Json.newArray();
                arrayNode.forEach(e -> {
                    // Object elements are added before they are traversed, and traversal mutates
                    // that same node, so the new array still sees its substitutions.
                    if (e != null && e.isObject()) {
                        replacableArrayNode.add(e);
                        traverse(e, requestArgs);
                    } else if (e instanceof TextNode && requestArgs.containsKey(e.asText())) {
                        if(requestArgs.get(e.asText()) instanceof ObjectNode) {
                            replacableArrayNode.add((ObjectNode) requestArgs.get(e.asText()));
                        } else {
                            replacableArrayNode.add(new TextNode(((JsonNode) requestArgs.get(e.asText())).asText()));
                        }
                    } else {
                        replacableArrayNode.add(e);
                    }
                });
                ((ObjectNode) jsonNode).putPOJO(next, replacableArrayNode);
            } else {
                replace(next, jsonNode, requestArgs);
            }
        }
    }

    private void replace(String next, JsonNode jsonNode, Map<String, Object> requestArgs) {
        // A field whose whole text matches a key is replaced by the argument node itself, so its
        // type is kept. Because asText is used, a number field 5 also matches a key "5".
        if (requestArgs.containsKey(jsonNode.get(next).asText())) {
            switch (requestArgs.get(jsonNode.get(next).asText()).getClass().getSimpleName()) {
                case "IntNode": {
                    ((ObjectNode) jsonNode).set(next, (IntNode) requestArgs.get(jsonNode.get(next).asText()));
                    break;
                }
                case "TextNode": {
                    ((ObjectNode) jsonNode).set(next, (TextNode) requestArgs.get(jsonNode.get(next).asText()));
                    break;
                }
                case "BooleanNode": {
                    ((ObjectNode) jsonNode).set(next, (BooleanNode) requestArgs.get(jsonNode.get(next).asText()));
                    break;
                }
                default: {
                    ((ObjectNode) jsonNode).set(next, (JsonNode) requestArgs.get(jsonNode.get(next).asText()));
                    break;
                }
            }
        } else if (jsonNode.get(next) instanceof TextNode) {
            // Otherwise, each key found inside the text is replaced everywhere by the value's JSON
            // form with double quotes stripped: "ts > $from", with $from mapped to TextNode "x",
            // gives "ts > x". Each pass rereads the field, so several keys can apply, in HashMap
            // order.
            requestArgs.entrySet().stream().forEach(e -> {
                if (jsonNode.get(next).asText().contains(e.getKey())) {
                    String replaceText = jsonNode.get(next).asText().replace(e.getKey(), e.getValue().toString().replace("\"", ""));
                    JsonNode node = new TextNode(replaceText);
                    ((ObjectNode) jsonNode).set(next, node);
                }
            });
        }
    }

    private Map<String, Object> getParamsFromRequestArgs(List<ReqArgsDTOs.RequestArgs> requestArgs) {
        Map<String, Object> requestArgsMap = new HashMap<>();
        ((ArrayNode) Json.toJson(requestArgs)).forEach(e -> requestArgsMap.put(e.get("key").asText(), e.get("value")));
        return requestArgsMap;
    }

    public JsonNode parseGroupByResponse(JsonNode response) {
        // Each row of the array is reduced to its event field. Any other response is logged and
        // raised as a RuntimeException.
        if (response instanceof ArrayNode) {
            ArrayNode arrayNode = (ArrayNode) response;
            ArrayNode parsedResponse = Json.newArray();
            arrayNode.forEach(e -> parsedResponse.add(e.get("event")));
            return parsedResponse;
        } else {
            logger.error("parseGroupByResponse, Found non ArrayNode in result: {}", response);
            throw new RuntimeException("Unable to parseGroupByResponse");
        }

    }

}
