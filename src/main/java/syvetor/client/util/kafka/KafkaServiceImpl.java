/*
 * Posts a subject's events as one JSON batch to the topic "<subjectKey>-activity" on an HTTP
 * endpoint read from configuration. On a 200 reply it builds one EventValidation per event.
 * sentEventsToKafka drives the flow: doKafkaIngestion builds and sends the request, then
 * buildEventResponse maps each event into a record. Any other status is logged and fails the
 * returned stage.
 */
package syvetor.client.util.kafka;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import syvetor.dtos.EventDTOs;
import syvetor.dtos.EventValidation;
import syvetor.dtos.requests.KafkaIngestionDTOs;
import syvetor.dtos.responses.EventValidationResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Json;
import play.libs.ws.WSClient;
import play.libs.ws.WSResponse;

import util.Configurations;

@Singleton
public class KafkaServiceImpl implements KafkaService {
    private final WSClient wsClient;
    private final Logger logger = LoggerFactory.getLogger(KafkaServiceImpl.class);
    /**
     * Base URL read once, at construction, from "apps.kafka-rest"; each call appends the topic
     * path to it.
     */
    private final String EVENT_SERVICE;

    @Inject
    public KafkaServiceImpl(WSClient wsClient) {
        this.wsClient = wsClient;
        this.EVENT_SERVICE = Configurations.getString("apps.kafka-rest");
    }

    @Override
    public CompletionStage<EventValidationResponse> sentEventsToKafka(String subjectKey, List<EventDTOs.EventDTO> events) {
        return doKafkaIngestion(subjectKey, events).thenApply(response -> {
            // Only an exact 200 counts as success, so even another 2xx status raises the
            // RuntimeException inside thenApply; the returned stage then completes exceptionally.
            if (response.getStatus() == 200) {
                // The value passed on is the event's own w3 vl, so each record's value and
                // event_value are equal, and every record is marked valid.
                List<EventValidation> records = events.stream().map(dto -> buildEventResponse(dto.getValue(), dto.getValue().getW3().getVl())).collect(Collectors.toList());
                return new EventValidationResponse().setRecords(records);
            } else {
                logger.error("Kafka Ingestion Failed ! Response Error : Error code {} , subject key : {} , records -> {}", response.getStatus(), subjectKey, Json.toJson(events));
                throw new RuntimeException("Unable to Run kafka Ingestion for subject key -> " + subjectKey);
            }
        });
    }

    private CompletionStage<WSResponse> doKafkaIngestion(String subjectKey, List<EventDTOs.EventDTO> events) {
        try {
            KafkaIngestionDTOs.KafkaIngestionDTO dto = KafkaIngestionDTOs.KafkaIngestionDTO.builder().records(events).build();

            logger.debug("Kafka ingestion to {} : {}", EVENT_SERVICE.concat("/" + subjectKey + "-activity"), events.size());

            // The events are wrapped under "records" and posted with the Kafka JSON v2 content
            // type; for example, subject key "abc" posts to <base>/topics/abc-activity.
            return wsClient
                    .url(EVENT_SERVICE.concat("/topics/" + subjectKey + "-activity"))
                    .addHeader("Content-type", "application/vnd.kafka.json.v2+json")
                    .post(Json.toJson(dto));

        } catch (Throwable e) {
            throw e;
        }
    }

    private EventValidation buildEventResponse(EventDTOs.EventValueDTO dto, int value) {
        // "pack" events take v_id and pt_id from a.ecx.tag (searchId and ptId); all other events
        // use their own VId and an empty pt_id. The match is case-sensitive, and a null name
        // throws a NullPointerException.
        if (dto.getW3().getNm().equals("pack")) {
            return EventValidation.builder()
                    .cv(dto.getW3().getCv())
                    .event_name(dto.getW3().getNm())
                    .event_value(dto.getW3().getVl())
                    .valid(true)
                    .value(value)
                    .mi(dto.getW2().getMi())
                    .v_id(dto.getA().getEcx().getTag().getSearchId())
                    .pt_id(dto.getA().getEcx().getTag().getPtId())
                    .build();
        } else
            return EventValidation.builder()
                    .cv(dto.getW3().getCv())
                    .event_name(dto.getW3().getNm())
                    .event_value(dto.getW3().getVl())
                    .valid(true)
                    .value(value)
                    .mi(dto.getW2().getMi())
                    .v_id(dto.getVId())
                    .pt_id("")
                    .build();
    }
}
