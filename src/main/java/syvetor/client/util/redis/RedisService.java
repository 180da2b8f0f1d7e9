/*
 * Defines asynchronous Redis operations: key existence and deletion, named distributed semaphores,
 * raw Lua evaluation, and a group of three WIP counters addressed by a key list. Every method
 * returns a CompletionStage except deleteSemaphore, which returns a plain boolean. The WIP methods
 * expect their keys in the order in, out, out-pending; the Redisson implementation's scripts read
 * that order as KEYS[1] to KEYS[3].
 */
package syvetor.client.util.redis;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import syvetor.dtos.responses.WIPValue;

public interface RedisService {

    CompletionStage<Boolean> isKeyPresent(String key);

    CompletionStage<Boolean> setSemaphoreExpiry(String name, long expiry, TimeUnit timeUnit);

    CompletionStage<Boolean> trySemaphoreAcquire(String name, int permits);

    CompletionStage<Boolean> setSemaphorePermits(String name, int permits);

    CompletionStage<Integer> drainSemaphorePermits(String name);

    boolean deleteSemaphore(String name);

    CompletionStage<Integer> getAvailableSemaphorePermits(String name);

    CompletionStage<Void> releaseSemaphore(String name, int permits);

    CompletionStage<Long> executeLua(String script, List<Object> keys, Object... args);

    CompletionStage<Void> addSemaphorePermits(String name, int permits);

    CompletionStage<Long> removeAllKeysByPattern(String match);

    CompletionStage<Long> removeAllKeys(String... names);

    CompletionStage<Boolean> isWipKeysPresent(String in, String out, String outPen);

    CompletionStage<Object> validateByAvailableWip(List<Object> keys, Integer count) throws Exception;

    CompletionStage<Object> validateByWipOutPending(List<Object> keys, Integer count) throws Exception;

    CompletionStage<Object> setWipValues(List<Object> keys, WIPValue updatedWIP) throws Exception;

    CompletionStage<Object> updateWipValues(List<Object> keys, int outCount, int pendingCount) throws Exception;
}
