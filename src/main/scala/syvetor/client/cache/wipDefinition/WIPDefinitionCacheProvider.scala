/*
 * Wires the WIP definition endpoint into a String-keyed multi-value store provider, supplying a
 * refresh interval, a cache config without eviction, and the injected actor system.
 */
package syvetor.client.cache.wipDefinition

import com.google.inject.Inject

import akka.actor.ActorSystem
import syvetor.dtos.responses.QueryResponses.FlattenedWipDefinition
import util.Configurations
import util.periodically_refreshed_store.Common.{NoEviction, MultiValueCacheConfig, MultiValueEndPoint}
import util.periodically_refreshed_store.multi_value.v2.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider
import scala.concurrent.duration._

class WIPDefinitionCacheProvider  @Inject()(
                                   ac: ActorSystem,
                                   wIPDefinitionEndPoint: WIPDefinitionEndPoint) extends PeriodicallyRefreshedReadableMultiValueStoreProvider[String, FlattenedWipDefinition] {

  /**
   * Read once when the provider is constructed. If the configuration key is absent, the interval
   * falls back to 24 hours.
   */
  val timeInterval = Configurations.getDurationOpt("wip-definition.periodic-refresh-interval").getOrElse(24.hours)

  /**
   * Each call builds a new config, but always from the same interval fixed at construction.
   */
  override def config : MultiValueCacheConfig = MultiValueCacheConfig(timeInterval, eviction = NoEviction)

  override protected def endPoint: MultiValueEndPoint[String, FlattenedWipDefinition] = wIPDefinitionEndPoint
  override protected def actorSystem: ActorSystem = ac

}
