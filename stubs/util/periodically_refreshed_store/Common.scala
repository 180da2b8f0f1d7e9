/*
 * Stand-in for the periodically refreshed store of the back-end services' shared library, which is not
 * published: only the members this project calls.
 */
package util.periodically_refreshed_store

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

object Common {

  /** Where a store fetches the value of a key. */
  trait MultiValueEndPoint[K, V] {
    def idAsString(id: K): String
    def name: String
    def get(key: K)(implicit ec: ExecutionContext): Future[V]
  }

  sealed trait EvictionPolicy
  /** Keys stay in the store once fetched. */
  case object NoEviction extends EvictionPolicy

  case class MultiValueCacheConfig(periodicRefreshInterval: FiniteDuration, eviction: EvictionPolicy)
}
