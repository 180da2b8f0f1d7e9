/*
 * Tests RefreshableCache with a supplier whose one-entry map carries the number of loads so far,
 * so the value read shows how often the cache reloaded.
 */
package syvetor.client

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test
import syvetor.client.cache.RefreshableCache

import scala.jdk.CollectionConverters._

class RefreshableCacheTest {
  /**
   * Counts only supplier calls that reach the map-building step, so a failed call leaves it
   * unchanged.
   */
  private val loads = new AtomicInteger()
  private def supplier: java.util.function.Supplier[java.util.Map[String, Integer]] =
    () => Map[String, Integer]("loads" -> Integer.valueOf(loads.incrementAndGet())).asJava

  @Test def loadsAnswersRefreshesAndShutsDown(): Unit = {
    val cache = new RefreshableCache[String, Integer](supplier, 50, TimeUnit.MILLISECONDS)
    // The first read sees load 1.
    assertEquals(1, cache.get("loads").intValue)
    assertTrue(cache.containsKey("loads"))
    assertFalse(cache.containsKey("other"))
    assertEquals(7, cache.getOrDefault("other", 7).intValue)

    Thread.sleep(300)
    // A 50ms interval gives several reloads in 300ms; asserting more than 2 leaves room for
    // scheduling delays.
    assertTrue(cache.get("loads") > 2)
    cache.shutdownGracefully()
    // The pause lets any refresh still running finish before the value is captured.
    Thread.sleep(100)
    val afterShutdown = cache.get("loads")
    Thread.sleep(200)
    // No reload happens after shutdown, so the value stays fixed.
    assertEquals(afterShutdown, cache.get("loads"))
  }

  @Test def aFailedRefreshDoesNotStopLaterRefreshes(): Unit = {
    val calls = new AtomicInteger()
    val failingOnce: java.util.function.Supplier[java.util.Map[String, Integer]] =
      () => if (calls.incrementAndGet() == 2) throw new IllegalStateException("backend down") else supplier.get()
    val cache = new RefreshableCache[String, Integer](failingOnce, 50, TimeUnit.MILLISECONDS)
    Thread.sleep(300)
    assertTrue(cache.get("loads") > 1)
    cache.shutdownGracefully()
  }

  @Test def nonPositiveIntervalNeverRefreshes(): Unit = {
    // With an interval of 0 the map is loaded once and never again.
    val cache = new RefreshableCache[String, Integer](supplier, 0)
    Thread.sleep(200)
    assertEquals(1, cache.get("loads").intValue)
    cache.shutdownGracefully()
  }
}
