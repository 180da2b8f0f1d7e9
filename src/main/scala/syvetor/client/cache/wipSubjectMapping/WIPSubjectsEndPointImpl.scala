/*
 * Fetches one key's WIP-subject mapping by POSTing a named query to the data service and decoding
 * the JSON reply. One shared instance reuses the injected WSClient, and get's Future fails on any
 * non-200 status or undecodable body.
 */
package syvetor.client.cache.wipSubjectMapping

import com.google.inject.{Inject, Singleton}
import syvetor.client.cache.JacksonFormatsImplicits
import syvetor.dtos.responses.QueryResponses.FlattenedWipSubMapping
import play.api.libs.json.{JsError, JsSuccess, Json}
import play.api.libs.ws.WSClient
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future}

@Singleton
class WIPSubjectsEndPointImpl @Inject()(wsClient: WSClient) extends WIPSubjectsEndPoint {
  import JacksonFormatsImplicits.subjectsInfoFormats

  /**
   * Keys are already strings, so they serve as ids unchanged.
   */
  override def idAsString(id: String): String = id

  override def name: String = "wip-subjects-endpoint"

  override def get(key: String)
                  (implicit ec: ExecutionContext): Future[FlattenedWipSubMapping] = {

    // For key "abc" the body is {"query_name":"get_wip_subjects","subject_key":"abc"}.
    val data = Json.obj(
      "query_name" -> "get_wip_subjects",
      "subject_key" -> key
    )

    wsClient.url(WIPSubjectsEndPoint.getCoreServiceUrl()).post(data) map { response =>
      response.status match {
        case 200 => {
          // Decoding relies on the subjectsInfoFormats implicit imported above.
          response.json.validate[FlattenedWipSubMapping] match {
            case s: JsSuccess[FlattenedWipSubMapping] => s.get
            // Logs and throws, so the Future fails instead of yielding a partial mapping.
            case JsError(errors) => {
              val errorMsg = s"[WIP SUBJECTS_CACHE_PROVIDER] Failed to parse the JSON: ${response.json} as WIPSubjectsResponse due to: $errors"
              Logger.error(errorMsg)
              throw new Exception(errorMsg)
            }
          }
        }
        // Every other status, including other 2xx codes, fails the Future with the raw body.
        case _ =>
          throw new Exception(s"Got invalid response with body: ${response.body}")
      }
    }

  }
}
