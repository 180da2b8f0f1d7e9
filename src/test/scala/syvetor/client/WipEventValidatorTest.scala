/*
 * End-to-end tests of WipEventValidator, and of SewingWipValidator called directly, through the
 * shared app. Events for subject f1 are checked against WIP counters that Redis loads from the
 * /v3/search answer. Valid events are posted to the f1-activity topic, and a report comes back for
 * each event. Before each test, the Redis EH: keys and the topic and search answers are reset, so
 * the first validation reloads the counters from search. The tests check counters by their Redis
 * keys and the recorded topic post.
 */
package syvetor.client

import java.util.Arrays.asList
import java.util.concurrent.ExecutionException

import org.junit.Assert.{assertEquals, assertFalse, assertThrows}
import org.junit.{Before, Test}
import play.libs.Json
import syvetor.client.TestApp._
import syvetor.client.orgProfile.OrgProfileCacheService
import syvetor.client.util.redis.RedisService
import syvetor.client.wipValidator.SewingWipValidator
import syvetor.dtos.EventDTOs.EventDTO
import syvetor.dtos.requests.{AppEventsRequestDTO, SaveEventRequest}

import scala.jdk.CollectionConverters._

class WipEventValidatorTest {
  private val validator = inject[WipEventValidator]
  private val redis = inject[RedisService]

  @Before def loadWipData(): Unit = {
    // Without this, counters left by an earlier test would be used instead of fresh ones loaded
    // from /v3/search.
    await(redis.removeAllKeysByPattern("EH:*"))
    answer("topics/f1-activity", """{"offsets":[{"partition":0,"offset":1}]}""")
    answer("v3/search",
      """{"bctx_wip_6_request_2":{"data":[{"bctxKey":"S1_M","wipIn":10,"wipOut":2,"wipOutPen":1},
        |{"bctxKey":"S1_L","wipIn":3,"wipOut":2,"wipOutPen":1},{"bctxKey":"S1_S","wipIn":5,"wipOut":0,"wipOutPen":2},
        |{"bctxKey":"S1_XL","wipIn":1,"wipOut":1,"wipOutPen":0}]}}""".stripMargin)
  }

  /** Each report's message id and validity. */
  private def validate(wipType: String, events: EventDTO*): Map[String, Boolean] =
    // The datetime is fixed; wipType may be null, and the null cases below still expect validation
    // to run.
    await(validator.validateEventAndSendToKafka(new AppEventsRequestDTO("2026-12-18T10:00:00Z", "f1", asList(events: _*), wipType)))
      .getRecords.asScala.map(report => report.getMi -> report.isValid).toMap

  private def counterKeys(wipSub: String, bctx: String, wipType: String, subject: String = "f1") =
    // Key layout: EH:WIP_<counter><@>subject<@>wipSub<@>bctx<@>wipType, with counters IN, OUT,
    // OUT_PEN in that order.
    List("IN", "OUT", "OUT_PEN").map(counter => s"EH:WIP_$counter<@>$subject<@>$wipSub<@>$bctx<@>$wipType")

  private def count(key: String) = await(redis.executeLua("return tonumber(redis.call('get', KEYS[1]))", asList(key))).longValue

  private def counts(wipSub: String, bctx: String, wipType: String) = counterKeys(wipSub, bctx, wipType).map(count)

  /**
   * The mi values in the latest post to the f1-activity topic.
   */
  private def kafkaRecords() = Json.parse(requestsTo("/topics/f1-activity").last.body).get("records").findValuesAsText("mi").asScala.toSet

  @Test def sewingEventsAreCheckedByCategoryInRedisAndValidOnesSentToKafka(): Unit = {
    val reports = validate("sewing_line", event("line-1", "ftt", "m1", cv = 2), event("line-1", "defectives", "m2", size = "L"),
      event("line-1", "reworked", "m3", cv = 2, size = "S"), event("line-1", "other", "m4", size = "XL"), event("line-1", "checkout", "m5"))

    // m1 (ftt, 2 on S1_M): 10 - 2 - 1 = 7 covers it, so OUT goes 2 to 4. m2 (defectives on S1_L):
    // 3 - 2 - 1 = 0, so it is rejected. m3 (reworked, 2 on S1_S) uses the 2 pending, so OUT
    // becomes 2 and pending 0. m4 and m5 pass.
    assertEquals(Map("m1" -> true, "m2" -> false, "m3" -> true, "m4" -> true, "m5" -> true), reports)
    assertEquals(Set("m1", "m3", "m4", "m5"), kafkaRecords())
    assertEquals(List(10, 4, 1), counts("sew-1-wip", "S1_M", "sewing_line"))
    assertEquals(List(5, 2, 0), counts("sew-1-wip", "S1_S", "sewing_line"))
    val List(wipIn, wipOut, wipOutPen) = counterKeys("sew-1-wip", "S1_L", "sewing_line")
    // After the rejected m2, none of S1_L's counters exist in Redis.
    assertFalse(await(redis.isWipKeysPresent(wipIn, wipOut, wipOutPen)))

    val druidQueries = requestsTo("/v3/search").size
    // S1_M now has 10 - 4 - 1 = 5 available, which is less than 6, so m6 is rejected.
    assertEquals(Map("m6" -> false), validate("sewing_line", event("line-1", "ftt", "m6", cv = 6)))
    // Defectives are checked against available WIP and added to pending: S1_S has 5 - 2 - 0 = 3
    // available, 2 fit, and pending goes 0 to 2.
    assertEquals(Map("m7" -> true), validate(null, event("line-1", "defectives", "m7", cv = 2, size = "S")))
    assertEquals(List(5, 2, 2), counts("sew-1-wip", "S1_S", "sewing_line"))
    // The counters are already in Redis, so no new search query is made.
    assertEquals(druidQueries, requestsTo("/v3/search").size)
  }

  @Test def finishingEventsAreCheckedAgainstTheirOwnCounters(): Unit = {
    // Finishing uses its own fin-1-wip counters: 10 - 2 - 1 = 7 covers 7, so OUT becomes 9.
    assertEquals(Map("m1" -> true), validate("finishing_line", event("line-1", "ftt", "m1", cv = 7)))
    assertEquals(List(10, 9, 1), counts("fin-1-wip", "S1_M", "finishing_line"))
  }

  @Test def packingEventFailsAsAWholeWhenOneRowFails(): Unit = {
    // An empty size leaves only style in ctx; each packingData row gives its own size, vl and cv.
    def pack(mi: String, rows: String) = event("finish-1", "pack", mi, size = "", w3 = s""","packingData":[$rows]""")
    val reports = validate(null, pack("m1", """{"size":"M","vl":"1","cv":"2"},{"size":"L","vl":"1","cv":"1"}"""),
      pack("m2", """{"size":"S","vl":"1","cv":"3"}"""))

    // m1's M row fits (7 available for 2), but its L row has 0 available for 1, so all of m1 is
    // rejected and S1_M stays at 10, 2, 1. m2's S row has 5 - 0 - 2 = 3 available for 3, so OUT
    // goes to 3.
    assertEquals(Map("m1" -> false, "m2" -> true), reports)
    assertEquals(Set("m2"), kafkaRecords())
    assertEquals(List(10, 2, 1), counts("pack-1-wip", "S1_M", "packing_line"))
    assertEquals(List(5, 3, 2), counts("pack-1-wip", "S1_S", "packing_line"))
  }

  /**
   * The topic answer is removed, so the post fails after the counters were changed.
   */
  @Test def sewingKafkaFailureRollsBackTheCountersOfEveryValidEventPastAPassThroughCategory(): Unit = {
    noAnswer("topics/f1-activity")
    val events = asList(event("line-1", "other", "m1", size = "XL"), event("line-1", "ftt", "m2", cv = 2))
    val profile = await(inject[OrgProfileCacheService].getOrgProfileForFactory("f1"))
    val request = SaveEventRequest.builder().subject_key("f1").records(events).build()
    assertThrows(classOf[ExecutionException],
      () => await(inject[SewingWipValidator].validateSewingWip(events, events, asList("sew-1-wip"), profile, request, "sewing_line")))
    // The "other" event comes first, yet the failed post still returns S1_M to the values loaded
    // from search.
    assertEquals(List(10, 2, 1), counts("sew-1-wip", "S1_M", "sewing_line"))
  }

  @Test def unknownWipTypeOrFailingKafkaPostReportsEveryEventInvalidAndDropsTheSubjectsCounters(): Unit = {
    // The bad_line mapping entry has no wipType, and the event is reported invalid.
    assertEquals(Map("m1" -> false), validate("bad_line", event("line-1", "ftt", "m1")))

    // A counter of subject f10 with the same other key parts; it must survive the removal of f1's
    // counters.
    val otherSubjectKey = counterKeys("sew-1-wip", "S1_M", "sewing_line", subject = "f10").head
    await(redis.executeLua("return redis.call('set', KEYS[1], 4)", asList(otherSubjectKey)))
    noAnswer("topics/f1-activity")
    assertEquals(Map("m2" -> false, "m3" -> false), validate("sewing_line", event("line-1", "ftt", "m2", cv = 2), event("line-1", "checkout", "m3")))
    // All three of f1's S1_M counters are gone after the failed post.
    assertEquals(0L, await(redis.executeLua("return redis.call('exists', unpack(KEYS))",
      asList[Object](counterKeys("sew-1-wip", "S1_M", "sewing_line"): _*))).longValue)
    assertEquals(4L, count(otherSubjectKey))

    answer("topics/f1-activity", """{"offsets":[{"partition":0,"offset":2}]}""")
    val druidQueries = requestsTo("/v3/search").size
    assertEquals(Map("m4" -> true), validate("sewing_line", event("line-1", "ftt", "m4", cv = 2)))
    // With the counters dropped, this validation queries /v3/search again and starts from 10, 2,
    // 1, so ftt 2 leaves 10, 4, 1.
    assertEquals(druidQueries + 1, requestsTo("/v3/search").size)
    assertEquals(List(10, 4, 1), counts("sew-1-wip", "S1_M", "sewing_line"))
  }
}
