/*
 * Tests RedisService against the real Redis of the shared app: key lookup and removal, the
 * permit-counting semaphore calls, and the Lua scripts that keep the three WIP counters. Values
 * are written and read through executeLua, so each assertion sees exactly what Redis holds.
 */
package syvetor.client

import java.util.Arrays.asList
import java.util.concurrent.TimeUnit

import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test
import syvetor.client.TestApp._
import syvetor.client.util.redis.RedisService
import syvetor.dtos.responses.WIPValue

class RedisServiceTest {
  private val redis = inject[RedisService]
  /**
   * The counters in IN, OUT, PEN order, which is the order the WIP scripts take them.
   */
  private val keys = asList[Object]("T:IN", "T:OUT", "T:PEN")

  /**
   * The script returns 1 after a successful SET, so callers can assert on the result.
   */
  private def set(key: String, value: Long) = await(redis.executeLua("return redis.call('set', KEYS[1], ARGV[1]) and 1", asList(key), Long.box(value)))

  /**
   * GET returns a string, so tonumber turns each counter back into a number.
   */
  private def counts() = List(0, 1, 2).map(i => await(redis.executeLua("return tonumber(redis.call('get', KEYS[1]))", asList(keys.get(i)))).longValue)

  @Test def keyCallsFindAndRemoveKeys(): Unit = {
    // Starts with no T: keys, whatever an earlier run left behind.
    await(redis.removeAllKeysByPattern("T:*"))
    assertFalse(await(redis.isKeyPresent("T:IN")))
    assertEquals(1L, set("T:IN", 4).longValue)
    set("T:OUT", 1)
    assertTrue(await(redis.isKeyPresent("T:IN")))
    // False while any of the three keys is missing; T:PEN has not been set yet.
    assertFalse(await(redis.isWipKeysPresent("T:IN", "T:OUT", "T:PEN")))
    set("T:PEN", 0)
    assertTrue(await(redis.isWipKeysPresent("T:IN", "T:OUT", "T:PEN")))
    // Returns the number of keys deleted: 2.
    assertEquals(2L, await(redis.removeAllKeys("T:IN", "T:OUT")).longValue)
    set("T:X", 1)
    // T:PEN and T:X are what remains, so the pattern deletes 2.
    assertEquals(2L, await(redis.removeAllKeysByPattern("T:*")).longValue)
  }

  @Test def semaphoresCountPermits(): Unit = {
    redis.deleteSemaphore("T:SEM")
    assertTrue(await(redis.setSemaphorePermits("T:SEM", 3)))
    assertTrue(await(redis.trySemaphoreAcquire("T:SEM", 2)))
    // 3 permits minus the 2 acquired leaves 1, so asking for 2 fails at once rather than waiting.
    assertFalse(await(redis.trySemaphoreAcquire("T:SEM", 2)))
    await(redis.releaseSemaphore("T:SEM", 1))
    await(redis.addSemaphorePermits("T:SEM", 3))
    // 1 left + 1 released + 3 added = 5.
    assertEquals(5, await(redis.getAvailableSemaphorePermits("T:SEM")).intValue)
    assertEquals(5, await(redis.drainSemaphorePermits("T:SEM")).intValue)
    assertEquals(0, await(redis.getAvailableSemaphorePermits("T:SEM")).intValue)
    assertTrue(await(redis.setSemaphoreExpiry("T:SEM", 1, TimeUnit.MINUTES)))
    assertTrue(redis.deleteSemaphore("T:SEM"))
  }

  @Test def wipScriptsMoveCountsOnlyWhileCovered(): Unit = {
    await(redis.setWipValues(keys, new WIPValue("S1_M", 10, 2, 1)))
    assertEquals(List(10, 2, 1), counts())
    // With 10, 2, 1, the available WIP is 10 - 2 - 1 = 7, so 7 is accepted and OUT becomes 9; then
    // 10 - 9 - 1 = 0 is less than 1, so the next request is rejected and nothing changes.
    assertEquals("1", await(redis.validateByAvailableWip(keys, 7)).toString)
    assertEquals("0", await(redis.validateByAvailableWip(keys, 1)).toString)
    assertEquals(List(10, 9, 1), counts())
    // Moves pending to OUT: 1 pending covers 1, giving (10, 10, 0); with 0 pending left, the
    // repeat returns 0.
    assertEquals("1", await(redis.validateByWipOutPending(keys, 1)).toString)
    assertEquals("0", await(redis.validateByWipOutPending(keys, 1)).toString)
    assertEquals(List(10, 10, 0), counts())
    // The second argument is added to OUT (10 - 3 = 7) and the third to PEN (0 + 2 = 2).
    await(redis.updateWipValues(keys, -3, 2))
    assertEquals(List(10, 7, 2), counts())
  }
}
