/*
 * Adapts Jackson's ObjectMapper to Play JSON, giving implicit OFormat instances for the query
 * response classes. Writing turns an object into a Jackson tree and re-parses its text as a
 * JsObject. Reading hands the Play value's text to Jackson to bind to the target class.
 */
package syvetor.client.cache

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper}
import syvetor.dtos.responses.QueryResponses.{FlattenedWipDefinition, FlattenedWipSubMapping, OrderSequence, OrgProfileResponse}
import play.api.libs.json.{JsError, JsObject, JsResult, JsSuccess, JsValue, Json, OFormat}

/**
  * Implicit JSON formats required for the program logic
  */
object JacksonFormatsImplicits {
  /**
   * Every format built below shares this one mapper, so settings applied to it affect all of them.
   */
  protected var mapper: ObjectMapper = new ObjectMapper

  private def getFormatFromJackson[T](cl: Class[T]): OFormat[T] = new OFormat[T]() {
    override def writes(o: T): JsObject = {
      val jsNode = mapper.valueToTree[com.fasterxml.jackson.databind.JsonNode](o)
      Json.parse(jsNode.toString).as[JsObject]
    }

    override def reads(json: JsValue): JsResult[T] = {
      try {
        // Reconfigures the shared mapper on each read so that fields in the JSON with no matching
        // property are ignored.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        val input = mapper.readValue(json.toString, cl)
        JsSuccess(input)
      } catch {
        // Only Jackson processing failures become a JsError; any other exception propagates to the
        // caller.
        case e: JsonProcessingException =>
          JsError(e.getMessage)
      }
    }
  }

  implicit val definitionInfoFormats = getFormatFromJackson(classOf[FlattenedWipDefinition])
  implicit val subjectsInfoFormats= getFormatFromJackson(classOf[FlattenedWipSubMapping])
  implicit val orgProfileInfoFormats = getFormatFromJackson(classOf[OrgProfileResponse])
  implicit val orderSequenceFormats = getFormatFromJackson(classOf[OrderSequence])
}
