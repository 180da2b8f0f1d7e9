/*
 * Stand-in for the periodically refreshed store of the back-end services' shared library, which is not
 * published: only the members this project calls.
 */
package util.periodically_refreshed_store.multi_value.v2

import akka.actor.ActorSystem
import javax.inject.Provider
import util.periodically_refreshed_store.Common.{MultiValueCacheConfig, MultiValueEndPoint}
import util.periodically_refreshed_store.multi_value.PeriodicallyRefreshedReadableMultiValueStore

object Providers {

  /** Builds a store over the endpoint, refreshed on the actor system's scheduler. */
  abstract class PeriodicallyRefreshedReadableMultiValueStoreProvider[K, V] extends Provider[PeriodicallyRefreshedReadableMultiValueStore[K, V]] {
    def config: MultiValueCacheConfig

    protected def endPoint: MultiValueEndPoint[K, V]

    protected def actorSystem: ActorSystem

    override def get(): PeriodicallyRefreshedReadableMultiValueStore[K, V] =
      new PeriodicallyRefreshedReadableMultiValueStore(config, endPoint, actorSystem)
  }
}
