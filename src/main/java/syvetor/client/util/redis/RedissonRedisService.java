/*
 * Implements RedisService over one Redisson client, created in the constructor and shut down by a
 * Play stop hook. Semaphore methods look up an RSemaphore by name on each call and delegate to its
 * async operations, while the key methods use the client's key API. The four WIP methods build a
 * Lua script with their numeric arguments written into the source, load it with scriptLoadAsync,
 * then run it by SHA over the given keys. Each read-modify-write therefore happens atomically on
 * the server, and every counter they write gets an 86400-second expiry.
 */
package syvetor.client.util.redis;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import syvetor.dtos.responses.WIPValue;

import org.redisson.Redisson;
import org.redisson.api.RScript;
import org.redisson.api.RSemaphore;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.LongCodec;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.inject.ApplicationLifecycle;
import play.libs.Json;

class RedissonRedisService implements RedisService {
    /**
     * Owned by this instance; every operation shares it until the stop hook shuts it down.
     */
    private final RedissonClient client;
    private static final String logTag = "[RedissonRedisService]";
    private final static Logger logger = LoggerFactory.getLogger(RedissonRedisService.class);

    RedissonRedisService(Config config, ApplicationLifecycle lifecycle) {
        this.client = Redisson.create(config);
        // Registering the stop hook right after creation ties the client's lifetime to the Play
        // application.
        addShutDownHook(lifecycle);
    }

    @Override
    public CompletionStage<Boolean> isKeyPresent(String key) {
        // countExistsAsync returns how many of the given keys exist, so with a single key the
        // count is 0 or 1.
        return client.getKeys().countExistsAsync(key).thenApply(count -> count > 0);
    }

    @Override
    public CompletionStage<Boolean> setSemaphoreExpiry(String name, long expiry, TimeUnit timeUnit) {
        RSemaphore rSemaphore = client.getSemaphore(name);
        // The expiry applies to the semaphore's key, and the stage yields false if that key does
        // not exist yet.
        return rSemaphore.expireAsync(expiry, timeUnit);
    }

    @Override
    public CompletionStage<Boolean> trySemaphoreAcquire(String name, int permits) {
        RSemaphore rSemaphore = client.getSemaphore(name);
        // Does not wait: it completes with false at once if fewer than the requested permits are
        // available.
        return rSemaphore.tryAcquireAsync(permits);
    }

    @Override
    public CompletionStage<Boolean> setSemaphorePermits(String name, int permits) {
        RSemaphore rSemaphore = client.getSemaphore(name);
        // Sets the permit count only if the semaphore has not been initialised yet; otherwise it
        // yields false and leaves the current count unchanged.
        return rSemaphore.trySetPermitsAsync(permits);
    }

    @Override
    public CompletionStage<Integer> drainSemaphorePermits(String name) {
        RSemaphore rSemaphore = client.getSemaphore(name);
        // Yields the number of permits removed and leaves the semaphore at zero.
        return rSemaphore.drainPermitsAsync();
    }

    @Override
    public boolean deleteSemaphore(String name) {
        RSemaphore rSemaphore = client.getSemaphore(name);
        // Blocks the calling thread, unlike the other operations here.
        return rSemaphore.delete();
    }

    @Override
    public CompletionStage<Integer> getAvailableSemaphorePermits(String name) {
        RSemaphore rSemaphore = client.getSemaphore(name);
        return rSemaphore.availablePermitsAsync();
    }

    @Override
    public CompletionStage<Void> releaseSemaphore(String name, int permits) {
        RSemaphore rSemaphore = client.getSemaphore(name);
        // Adds permits back whether or not this caller acquired them, so releasing too often
        // raises the count above its original value.
        return rSemaphore.releaseAsync(permits);
    }

    @Override
    public CompletionStage<Long> executeLua(String script, List<Object> keys, Object... args) {
        // ReturnType.INTEGER together with LongCodec means the script must return an integer,
        // which arrives as a Long.
        RScript rScript = client.getScript(LongCodec.INSTANCE);
        return rScript.evalAsync(RScript.Mode.READ_WRITE, script, RScript.ReturnType.INTEGER, keys, args);
    }

    @Override
    public CompletionStage<Void> addSemaphorePermits(String name, int permits) {
        RSemaphore rSemaphore = client.getSemaphore(name);
        return rSemaphore.addPermitsAsync(permits);
    }

    @Override
    public CompletionStage<Boolean> isWipKeysPresent(String in, String out, String outPen) {
        // Three keys are counted, so "> 2" holds only when all of them exist; with in and out
        // present but outPen missing, the count is 2 and the result is false.
        return client.getKeys().countExistsAsync(in, out, outPen).thenApply(count -> count > 2);
    }

    @Override
    public CompletionStage<Long> removeAllKeysByPattern(String match) {
        // Deletes every key matching the glob pattern and yields how many keys were removed.
        return client.getKeys().deleteByPatternAsync(match);
    }

    @Override
    public CompletionStage<Long> removeAllKeys(String... names) {
        // Yields the number of keys actually deleted, so keys that were missing are not counted.
        return client.getKeys().deleteAsync(names);
    }

    @Override
    public CompletionStage<Object> validateByAvailableWip(List<Object> keys, Integer count) {
        try {
            RScript rScript = client.getScript(StringCodec.INSTANCE);
            // The script computes available WIP as in minus out minus out-pending. If that is at
            // least count, it adds count to out, resets out's expiry and returns 1; otherwise it
            // returns 0 and changes nothing. Example: in 10, out 4, pending 3 gives wip 3; count 2
            // sets out to 6 and returns 1, while count 5 returns 0. A missing key makes tonumber
            // yield nil, and the arithmetic then raises a script error.
            return rScript
                    .scriptLoadAsync("local inCount = redis.call('get',KEYS[1]) " +
                            "local outVal1 = redis.call('get',KEYS[2]) " +
                            "local outVal2 = redis.call('get',KEYS[3]) " +
                            "local wip = tonumber(inCount) - tonumber(outVal1) - tonumber(outVal2) " +
                            "local count = tonumber(" + count + ") " +
                            "if tonumber(wip) >= count then " +
                            "local newval = tonumber(outVal1) + tonumber(count) " +
                            "redis.call('set',KEYS[2],newval,'EX',86400) " +
                            "return 1 else " +
                            "return 0 " +
                            "end")
                    .thenCompose(s -> (client.getScript()).evalShaAsync(RScript.Mode.READ_WRITE, s, RScript.ReturnType.VALUE, keys))
                    .thenCompose(CompletableFuture::completedFuture);
        } catch (Exception e) {
            // Only synchronous exceptions reach this handler; script errors arrive as exceptional
            // completion of the returned stage.
            logger.error("Exception while validation wip via Redis -> {} , count -> {} , Error -> {}", keys, count, e);
            throw e;
        }
    }

    @Override
    public CompletionStage<Object> validateByWipOutPending(List<Object> keys, Integer count) {
        try {
            RScript rScript = client.getScript(StringCodec.INSTANCE);
            // Moves count from out-pending to out when out-pending holds at least count, resets
            // both expiries and returns 1; otherwise it returns 0. Example: out 5, pending 3,
            // count 2 gives out 7 and pending 1. KEYS[1] is not read.
            return rScript
                    .scriptLoadAsync("local outCount = redis.call('get',KEYS[2]) " +
                            "local pendingCount = redis.call('get',KEYS[3]) " +
                            "local count = tonumber(" + count + ") " +
                            "if tonumber(pendingCount) >= count then " +
                            "local newOut = tonumber(outCount) + tonumber(count) " +
                            "local newPending = tonumber(pendingCount) - tonumber(count) " +
                            "redis.call('set',KEYS[2],newOut,'EX',86400) " +
                            "redis.call('set',KEYS[3],newPending,'EX',86400) " +
                            "return 1 else " +
                            "return 0 " +
                            "end")
                    .thenCompose(s -> (client.getScript()).evalShaAsync(RScript.Mode.READ_WRITE, s, RScript.ReturnType.VALUE, keys))
                    .thenCompose(CompletableFuture::completedFuture);

        } catch (Exception e) {
            logger.error("Exception while validation wip via Redis -> {} , count -> {} , Error -> {}", keys, count, e);
            throw e;
        }
    }

    @Override
    public CompletionStage<Object> setWipValues(List<Object> keys, WIPValue value) {
        try {

            int wipIn = value.getWipIn();
            int wipOut = value.getWipOut();
            int wipOutPen = value.getWipOutPen();

            RScript rScript = client.getScript(StringCodec.INSTANCE);
            // Overwrites all three counters with the WIPValue fields, gives each a fresh
            // 86400-second expiry, and always returns 1.
            return rScript
                    .scriptLoadAsync("redis.call('set',KEYS[1]," + wipIn + ",'EX',86400) " +
                            "redis.call('set',KEYS[2]," + wipOut + ",'EX',86400) " +
                            "redis.call('set',KEYS[3]," + wipOutPen + ",'EX',86400) " +
                            "return 1 ")
                    .thenCompose(s -> (client.getScript()).evalShaAsync(RScript.Mode.READ_WRITE, s, RScript.ReturnType.VALUE, keys))
                    .thenCompose(CompletableFuture::completedFuture);
        } catch (Exception e) {
            logger.error("Exception while setting redis WIP values keys -> {} , wip -> {} , Error -> {}", keys, Json.toJson(value), e);
            throw e;
        }
    }

    @Override
    public CompletionStage<Object> updateWipValues(List<Object> keys, int outCount, int pendingCount) {
        try {
            RScript rScript = client.getScript(StringCodec.INSTANCE);
            // Adds outCount to out and pendingCount to out-pending, but only for keys that already
            // exist, so a missing counter stays absent. Negative arguments decrease the counter;
            // for example, out 4 with outCount -1 becomes 3. Each write resets that key's expiry,
            // and KEYS[1] is left untouched.
            return rScript
                    .scriptLoadAsync("if redis.call('EXISTS', KEYS[2])~=0 then " +
                            "local outCount = redis.call('get',KEYS[2]) " +
                            "local updatedOutCount = tonumber(outCount) + tonumber(" + outCount + ") " +
                            "redis.call('set',KEYS[2],updatedOutCount,'EX',86400) " +
                            "end " +
                            "if redis.call('EXISTS', KEYS[3])~=0 then " +
                            "local pendingCount = redis.call('get',KEYS[3]) " +
                            "local updatedPenCount = tonumber(pendingCount) + tonumber(" + pendingCount + ") " +
                            "redis.call('set',KEYS[3],updatedPenCount,'EX',86400) " +
                            "end " +
                            "return 1 ")
                    .thenCompose(s -> (client.getScript()).evalShaAsync(RScript.Mode.READ_WRITE, s, RScript.ReturnType.VALUE, keys))
                    .thenCompose(CompletableFuture::completedFuture);
        } catch (Exception e) {
            logger.error("Exception while updating redis WIP values keys -> {} , Error -> {}", keys, e);
            throw e;
        }
    }

    private void addShutDownHook(ApplicationLifecycle lifecycle) {
        // Runs when the application stops; shutdown() blocks until the client closes, and an
        // already completed stage is then returned.
        lifecycle.addStopHook(() -> {
            play.Logger.info("{} Shutting down Redisson client", logTag);
            client.shutdown();
            return CompletableFuture.completedFuture(null);
        });
    }
}
