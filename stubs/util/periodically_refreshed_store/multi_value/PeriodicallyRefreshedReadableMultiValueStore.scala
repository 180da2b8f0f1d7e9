/*
 * Stand-in for the periodically refreshed store of the back-end services' shared library, which is not
 * published: only the members this project calls.
 */
package util.periodically_refreshed_store.multi_value

import akka.actor.ActorSystem
import util.periodically_refreshed_store.Common.{MultiValueCacheConfig, MultiValueEndPoint}

import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Fetches a key from its endpoint on its first get and keeps it (a failed fetch is not kept); the keys
 * held are fetched again at the configured interval, and a failed refresh keeps the old value.
 */
class PeriodicallyRefreshedReadableMultiValueStore[K, V](config: MultiValueCacheConfig,
                                                         endPoint: MultiValueEndPoint[K, V],
                                                         actorSystem: ActorSystem) {
  private val values = TrieMap.empty[K, Future[V]]

  actorSystem.scheduler.schedule(config.periodicRefreshInterval, config.periodicRefreshInterval)(refresh())(actorSystem.dispatcher)

  def get(key: K)(implicit ec: ExecutionContext): Future[V] = values.get(key) match {
    case Some(value) => value
    case None =>
      val fetched = endPoint.get(key)
      fetched.failed.foreach(_ => values.remove(key, fetched))
      values.putIfAbsent(key, fetched).getOrElse(fetched)
  }

  private def refresh(): Unit = {
    implicit val ec: ExecutionContext = actorSystem.dispatcher
    values.keys.foreach { key =>
      endPoint.get(key).onComplete {
        case Success(value) => values.put(key, Future.successful(value))
        case Failure(error) => actorSystem.log.warning("{}: refresh of {} failed: {}", endPoint.name, endPoint.idAsString(key), error)
      }
    }
  }
}
