/*
 * Tests DruidService's WIP query and KafkaService's record posting through the shared app. The WIP
 * query first asks the settlement service for the last settlement time, then posts to /v3/search,
 * and the search answer is read into per-bctx WIP values. The tests read the recorded request
 * bodies to check the interval, subject and concat expression sent. The Kafka test checks the body
 * posted to the subject's topic and the report made for each event.
 */
package syvetor.client

import java.time.{LocalDate, ZoneOffset}
import java.util.Arrays.asList
import java.util.concurrent.ExecutionException

import org.junit.Assert.{assertEquals, assertThrows, assertTrue}
import org.junit.Test
import play.libs.Json
import syvetor.client.TestApp._
import syvetor.client.orgProfile.OrgProfileCacheService
import syvetor.client.util.druid.DruidService
import syvetor.client.util.kafka.KafkaService

class DruidAndKafkaServiceTest {
  private val druid = inject[DruidService]
  /**
   * Built once per test instance from TestApp's f1 org-profile answer; every query in this class
   * uses it.
   */
  private val profile = await(inject[OrgProfileCacheService].getOrgProfileForFactory("f1"))

  /**
   * Asks for sew-1-wip's sewing_line WIP for bctx S1_M, passing the dimension expression that the
   * query wraps as concat(...).
   */
  private def wipData() = await(druid.getWipDataFromDruid(profile, asList("sew-1-wip"), "sewing_line", "f1", asList("S1_M"), "style+ '_' +size"))

  private def lastQuery() = Json.parse(requestsTo("/v3/search").last.body)

  @Test def druidAnswersWipValuesByBctxAfterTheLastSettlement(): Unit = {
    answer("v3/search", """{"bctx_wip_6_request_2":{"data":[{"bctxKey":"S1_M","wipIn":10,"wipOut":2,"wipOutPen":1}]}}""")
    val value = wipData().get("S1_M")
    assertEquals((10, 2, 1), (value.getWipIn, value.getWipOut, value.getWipOutPen))
    assertEquals(Json.parse("""{"subjectKey":"f1","wipType":"sewing_line"}"""), Json.parse(requestsTo("/wip_settlement/lastSettlementTimeByWipType").last.body))
    val query = lastQuery()
    assertEquals("f1", query.get("subjectKey").asText)
    val args = query.get("requests").get(0).get("args")
    // The interval starts at the settlement time TestApp answers, 2026-12-17T06:00:00.000Z; only
    // its start is checked here.
    assertTrue(args.toString, args.toString.contains(""""value":"2026-12-17T06:00:00.000Z/"""))
    assertTrue(args.toString.contains(""""expression":"concat(style+ '_' +size)""""))
  }

  @Test def druidStartsFromTodayWithoutASettlementTimeAndFailsWithoutData(): Unit = {
    answer("wip_settlement/lastSettlementTimeByWipType", """{}""")
    answer("v3/search", """{"bctx_wip_6_request_2":{"data":[]}}""")
    // The finally block restores TestApp's settlement answer, because later tests in the same JVM
    // expect that start time.
    try {
      // An empty data list fails the future; CompletableFuture.get wraps that failure in
      // ExecutionException.
      assertThrows(classOf[ExecutionException], () => wipData())
      // With an empty settlement answer, the interval is today's whole UTC day, 00:00:00.000 to
      // 23:59:59.999.
      assertTrue(lastQuery().toString.contains(s""""value":"${LocalDate.now(ZoneOffset.UTC)}T00:00:00.000Z/${LocalDate.now(ZoneOffset.UTC)}T23:59:59.999Z""""))
      // With no answer file, the search gets a 404, which also fails the call.
      noAnswer("v3/search")
      assertThrows(classOf[ExecutionException], () => wipData())
    } finally answer("wip_settlement/lastSettlementTimeByWipType", """{"lastSettlementTimeByWipType":"2026-12-17T06:00:00.000Z"}""")
  }

  @Test def kafkaPostsRecordsToTheSubjectsTopicAndReportsEachValid(): Unit = {
    answer("topics/f1-activity", """{"offsets":[{"partition":0,"offset":1}]}""")
    val events = asList(event("line-1", "ftt", "m1", vl = 2, cv = 3), event("finish-1", "pack", "m2"))
    val reports = await(inject[KafkaService].sentEventsToKafka("f1", events)).getRecords
    // The ftt event reports its vId as v_id with an empty pt_id, while the pack event reports the
    // tag's searchId and ptId; value and event_value both carry vl, and cv is passed through.
    assertEquals(Json.parse(
      """[{"mi":"m1","v_id":"v-m1","pt_id":"","valid":true,"value":2,"event_value":2,"event_name":"ftt","cv":3},
        |{"mi":"m2","v_id":"s-m2","pt_id":"p-m2","valid":true,"value":1,"event_value":1,"event_name":"pack","cv":1}]""".stripMargin), Json.toJson(reports))
    // The posted records are the events serialised unchanged.
    assertEquals(Json.toJson(events), Json.parse(requestsTo("/topics/f1-activity").last.body).get("records"))
    // There is no topics/f9-activity answer, so the post to f9's topic gets a 404 and the call
    // fails.
    assertThrows(classOf[ExecutionException], () => await(inject[KafkaService].sentEventsToKafka("f9", events)))
  }
}
