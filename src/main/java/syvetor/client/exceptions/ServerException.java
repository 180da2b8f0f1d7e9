package syvetor.client.exceptions;

import com.fasterxml.jackson.databind.JsonNode;

import play.libs.ws.WSResponse;

public class ServerException extends RuntimeException {
    public ServerException(String message) {
        super(message);
    }

    /** The response's JSON body; a server that answers another status than 200 ends in a ServerException. */
    public static JsonNode jsonOf(WSResponse response) {
        if (response.getStatus() != 200)
            throw new ServerException("Request failed!." + "status " + response.getStatus() + " returned from server");
        return response.asJson();
    }
}
