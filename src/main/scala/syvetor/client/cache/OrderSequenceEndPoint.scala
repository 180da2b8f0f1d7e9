/*
 * Fetches one OrderSequence per subject key by POSTing a named query to the core data service. The
 * reply is decoded with the Jackson-backed format. Guice binds the trait to the singleton
 * implementation, so the cache provider depends only on the trait.
 */
package syvetor.client.cache

import com.google.inject.{ImplementedBy, Inject, Singleton}
import play.api.Logger
import play.api.libs.json.{JsError, JsSuccess, Json}
import play.api.libs.ws.WSClient
import util.Configurations
import util.periodically_refreshed_store.Common.MultiValueEndPoint
import syvetor.client.cache.JacksonFormatsImplicits.orderSequenceFormats
import syvetor.dtos.responses.QueryResponses.OrderSequence

import scala.concurrent.{ExecutionContext, Future}

/**
  * A end-point interface
  */
@ImplementedBy(classOf[OrderSequenceEndPointImpl])
trait OrderSequenceEndPoint extends MultiValueEndPoint[String, OrderSequence] {

}

/**
  * Order sequence end-point that queries the core data service.
  */
@Singleton
class OrderSequenceEndPointImpl @Inject()(wsClient: WSClient) extends OrderSequenceEndPoint {

  /**
   * Keys are already strings and are returned unchanged.
   */
  override def idAsString(id: String): String = id

  override def name: String = "order-sequence-endpoint"

  override def get(key: String)(implicit ec: ExecutionContext): Future[OrderSequence] = {
    // Prints the resolved service URL to standard output on every fetch.
    println(WIPSubjectsEndPoint.getCoreServiceUrl())
    // The query body names the order-sequence query and carries the subject key, with the sequence
    // type fixed to core.
    val data = Json.obj(
      "query_name" -> "get_order_seq",
      "subject_key" -> key,
      "meta_type" -> "order-sequence",
          "seq_type" -> "core"
    )
    wsClient.url(url = WIPSubjectsEndPoint.getCoreServiceUrl()).post(data)
      .map {
        response =>
          // Only a 200 reply is decoded; any other status fails the Future with the response body
          // in the message.
          if (response.status == 200) {
            val result = response.json.validate[OrderSequence]
            result match {
              case s: JsSuccess[OrderSequence] =>
                s.get
              case e: JsError =>
                val errorMsg = s"[ORDER SEQUENCE_CACHE_PROVIDER] Failed to parse the JSON: ${response.json} as OrderSequenceResponse due to: ${e.errors}"
                Logger.error(errorMsg)
                // Throwing inside map fails the returned Future, so the refresh caller sees the
                // parse error.
                throw new Exception(errorMsg)
            }
          } else {
            throw new Exception(s"Got invalid response with body: ${response.body}")
          }
      }
  }
}

object WIPSubjectsEndPoint {
  /**
   * The base URL is read from configuration on each call; a configured value "base" yields
   * "base/dataservices".
   */
  def getCoreServiceUrl(): String = Configurations.getString("n-data-integrations-service-url") + s"/dataservices"
}
