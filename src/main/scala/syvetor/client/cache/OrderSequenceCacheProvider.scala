/*
 * Supplies a periodically refreshed multi-value store of OrderSequence values keyed by String. It
 * wires the injected endpoint and actor system into the generic provider, which uses them for
 * fetching and scheduling.
 */
package syvetor.client.cache

import akka.actor.ActorSystem
import com.google.inject.Inject
import util.Configurations
import util.periodically_refreshed_store.Common.{MultiValueCacheConfig, MultiValueEndPoint, NoEviction}
import util.periodically_refreshed_store.multi_value.v2.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider
import syvetor.dtos.responses.QueryResponses.OrderSequence

class OrderSequenceCacheProvider @Inject()(ac: ActorSystem, orderSequenceEndPoint: OrderSequenceEndPoint) extends PeriodicallyRefreshedReadableMultiValueStoreProvider[String, OrderSequence] {
  import scala.concurrent.duration._

  /**
   * The refresh interval comes from configuration; 24 hours is used when the key is absent.
   */
  val timeInterval = Configurations.getDurationOpt("order-sequence.periodic-refresh-interval").getOrElse(24 hours)
  /**
   * Pairs the refresh interval with the NoEviction policy.
   */
  override def config: MultiValueCacheConfig = MultiValueCacheConfig(
    periodicRefreshInterval = timeInterval,
    eviction = NoEviction)

  override protected def endPoint: MultiValueEndPoint[String, OrderSequence] = orderSequenceEndPoint

  override protected def actorSystem: ActorSystem = ac
}
