/*
 * Fetches a FlattenedWipDefinition per String key by POSTing the get_all_wip_definitions query,
 * with the key as subject, to the data services URL. Guice binds the trait to the singleton
 * implementation, and the cache provider receives that implementation by injection. A bad HTTP
 * status or undecodable JSON ends as a failed Future, not a thrown error at the call site.
 */
package syvetor.client.cache.wipDefinition

import com.google.inject.{ImplementedBy, Inject, Singleton}
import syvetor.client.cache.JacksonFormatsImplicits
import syvetor.dtos.responses.QueryResponses.FlattenedWipDefinition
import util.Configurations
import util.periodically_refreshed_store.Common.MultiValueEndPoint

import play.api.libs.ws._
import play.api.libs.json.{JsError, JsSuccess, Json}
import play.api.Logger
import scala.concurrent.{ExecutionContext, Future}
import JacksonFormatsImplicits.definitionInfoFormats

/**
  * Base URL of the data services query endpoint
  */

object WIPDefinitionEndPoint {
  /**
   * Configuration is read again on every call, so the URL is not held here.
   */
  def getCoreServiceUrl(): String = {
    Configurations.getString("n-data-integrations-service-url") + "/dataservices"
  }
}

@ImplementedBy(classOf[WIPDefinitionEndPointImpl])
trait WIPDefinitionEndPoint extends MultiValueEndPoint[String, FlattenedWipDefinition]

@Singleton
class WIPDefinitionEndPointImpl @Inject() (wsClient: WSClient) extends WIPDefinitionEndPoint {

  override def idAsString(id: String) = id
  override def name = "wip-definition-endpoint"

  override def get(key: String)(implicit ec : ExecutionContext): Future[FlattenedWipDefinition] = {
    // For key "abc", the posted body is
    // {"query_name":"get_all_wip_definitions","subject_key":"abc"}.
    val data = Json.obj(
      "query_name" -> "get_all_wip_definitions",
      "subject_key" -> key
    )

    wsClient.url(WIPDefinitionEndPoint.getCoreServiceUrl()).post(data).map { response =>
      // Only status 200 is accepted; any other status throws inside map and fails the Future with
      // the response body in its message.
      if (response.status == 200) {
        response.json.validate[FlattenedWipDefinition] match {
          case JsSuccess(cacheDTO, _) =>
            cacheDTO
          case JsError(errors) =>
            // The raw JSON and the validation errors are logged before the throw.
            val errorMsg = s"[WIP DEFINITION_CACHE_PROVIDER] Failed to parse the JSON: ${response.json} as FlattenedWipDefinition" + s" due to: $errors"
            Logger.error(errorMsg)
            throw new Exception(errorMsg)
        }
      } else throw new Exception(s"Got invalid response with body: ${response.body}")
    }
  }
}
