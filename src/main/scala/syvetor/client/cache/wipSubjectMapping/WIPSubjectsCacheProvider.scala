/*
 * Plugs the WIP-subjects endpoint into a periodically refreshed multi-value store keyed by String,
 * supplying the store's refresh interval, eviction policy and actor system. Guice injects both
 * dependencies, and the store fetches each mapping through the endpoint.
 */
package syvetor.client.cache.wipSubjectMapping

import akka.actor.ActorSystem
import com.google.inject.Inject
import syvetor.dtos.responses.QueryResponses.FlattenedWipSubMapping
import util.Configurations
import util.periodically_refreshed_store.Common.{MultiValueCacheConfig, MultiValueEndPoint, NoEviction}
import util.periodically_refreshed_store.multi_value.v2.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider

import scala.concurrent.duration._

class WIPSubjectsCacheProvider @Inject()(
     ac: ActorSystem,
     wIPSubjectsEndPoint: WIPSubjectsEndPoint
   ) extends PeriodicallyRefreshedReadableMultiValueStoreProvider[String, FlattenedWipSubMapping] {

  /**
   * Read from configuration once, when the provider is built; a missing key falls back to
   * refreshing once every 24 hours.
   */
  val timeInterval: FiniteDuration =
    Configurations.getDurationOpt("wip-subjects.periodic-refresh-interval").getOrElse(24.hours)

  override def config: MultiValueCacheConfig = MultiValueCacheConfig(timeInterval, NoEviction)

  override protected def endPoint: MultiValueEndPoint[String, FlattenedWipSubMapping] = wIPSubjectsEndPoint

  override protected def actorSystem: ActorSystem = ac
}
