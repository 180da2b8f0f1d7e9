/*
 * Wires the org profile endpoint into a String-keyed multi-value store provider, supplying a
 * refresh interval, a cache config without eviction, and the injected actor system.
 */
package syvetor.client.cache.orgProfile

import com.google.inject.Inject

import akka.actor.ActorSystem
import syvetor.dtos.responses.QueryResponses.OrgProfileResponse
import util.Configurations
import util.periodically_refreshed_store.Common.{NoEviction, MultiValueCacheConfig, MultiValueEndPoint}
import util.periodically_refreshed_store.multi_value.v2.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider
import scala.concurrent.duration._

class OrgProfileCacheProvider @Inject()(
                                       ac: ActorSystem,
                                       orgProfileEndPoint: OrgProfileEndpoint) extends PeriodicallyRefreshedReadableMultiValueStoreProvider[String, OrgProfileResponse] {

  /**
   * Read once when the provider is constructed. If the configuration key is absent, the interval
   * falls back to 24 hours.
   */
  val timeInterval = Configurations.getDurationOpt("org-profile.periodic-refresh-interval").getOrElse(24.hours)

  /**
   * Each call builds a new config, but always from the same interval fixed at construction.
   */
  override def config : MultiValueCacheConfig = MultiValueCacheConfig(timeInterval, eviction = NoEviction)

  override protected def endPoint: MultiValueEndPoint[String, OrgProfileResponse] = orgProfileEndPoint
  override protected def actorSystem: ActorSystem = ac

}
