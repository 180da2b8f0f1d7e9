/*
 * Declares the endpoint type the cache fetches through, which Guice binds to
 * WIPSubjectsEndPointImpl by default, and builds the URL its queries post to.
 */
package syvetor.client.cache.wipSubjectMapping

import com.google.inject.ImplementedBy
import syvetor.dtos.responses.QueryResponses.FlattenedWipSubMapping
import util.Configurations
import util.periodically_refreshed_store.Common.MultiValueEndPoint

@ImplementedBy(classOf[WIPSubjectsEndPointImpl])
trait WIPSubjectsEndPoint extends MultiValueEndPoint[String, FlattenedWipSubMapping]

object WIPSubjectsEndPoint {

  /**
   * Appends "/dataservices" to the configured service URL and re-reads the configuration on every
   * call.
   */
  def getCoreServiceUrl(): String = {
    Configurations.getString("n-data-integrations-service-url") + "/dataservices"
  }
}
