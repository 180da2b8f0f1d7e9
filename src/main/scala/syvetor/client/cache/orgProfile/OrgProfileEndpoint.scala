/*
 * Fetches one org profile per String key by POSTing a named query to the data services URL and
 * decoding the reply into OrgProfileResponse. Guice binds the trait to the singleton
 * implementation, and the cache provider receives that implementation by injection. A bad HTTP
 * status or undecodable JSON ends as a failed Future.
 */
package syvetor.client.cache.orgProfile

import com.google.inject.{ImplementedBy, Inject, Singleton}
import syvetor.dtos.responses.QueryResponses.OrgProfileResponse
import util.Configurations
import util.periodically_refreshed_store.Common.MultiValueEndPoint

import play.api.libs.ws._
import play.api.libs.json.{JsError, JsSuccess, Json}
import play.api.Logger
import scala.concurrent.{ExecutionContext, Future}

import syvetor.client.cache.JacksonFormatsImplicits.orgProfileInfoFormats

/**
  * Base URL of the data services query endpoint
  */

object OrgProfileEndPoint {
  /**
   * Configuration is read again on every call, so the URL is not held here.
   */
  def getCoreServiceUrl(): String = {
    Configurations.getString("n-data-integrations-service-url") + "/dataservices"
  }
}


@ImplementedBy(classOf[OrgProfileEndPointImpl])
trait OrgProfileEndpoint extends MultiValueEndPoint[String, OrgProfileResponse]

@Singleton
class OrgProfileEndPointImpl @Inject() (wsClient: WSClient) extends OrgProfileEndpoint {

  override def idAsString(id: String) = id
  override def name = "org-profile-endpoint"

  override def get(key: String)(implicit ec : ExecutionContext): Future[OrgProfileResponse] = {
    // For key "abc", the posted body is {"query_name":"get_org_profile","subject_key":"abc"}.
    val data = Json.obj(
      "query_name" -> "get_org_profile",
      "subject_key" -> key
    )

    wsClient.url(OrgProfileEndPoint.getCoreServiceUrl()).post(data).map { response =>
      // Only status 200 is accepted; any other status, including other 2xx codes, throws inside
      // map and fails the Future with the body in its message.
      if (response.status == 200) {
        response.json.validate[OrgProfileResponse] match {
          case JsSuccess(cacheDTO, _) =>
            cacheDTO
          case JsError(errors) =>
            // The raw JSON and the validation errors are logged before the throw.
            val errorMsg = s"[ORG_PROFILE_CACHE_PROVIDER] Failed to parse the JSON: ${response.json} as OrgProfileResponse" + s" due to: $errors"
            Logger.error(errorMsg)
            throw new Exception(errorMsg)
        }
      } else throw new Exception(s"Got invalid response with body: ${response.body}")
    }
  }
}
