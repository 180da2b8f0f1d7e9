/*
 * Checks the three cached lookups (org profile, WIP definitions and WIP subject mapping) and the
 * periodically refreshed order-sequence store. All of them come from the shared TestApp
 * application and read the JSON answers that TestApp writes for factory f1. Each test calls a
 * service and compares the result with those answers. Where caching matters, it also counts the
 * requests the local server recorded.
 */
package syvetor.client

import java.util.Arrays.asList
import java.util.Collections.emptyList

import com.google.inject.{Injector, Key, TypeLiteral}
import org.junit.Assert.{assertEquals, assertSame}
import org.junit.Test
import play.libs.Json
import syvetor.client.TestApp._
import syvetor.client.cache.JacksonFormatsImplicits.orgProfileInfoFormats
import syvetor.client.orgProfile.OrgProfileCacheService
import syvetor.client.wipDefinition.WipDefinitionCacheService
import syvetor.client.wipSubjectMapping.WipSubjectsMappingCacheService
import syvetor.dtos.responses.QueryResponses.OrderSequence
import _root_.util.periodically_refreshed_store.multi_value.PeriodicallyRefreshedReadableMultiValueStore

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class CacheServicesTest {

  @Test def orgProfileIsFetchedOnceThenServedFromTheStore(): Unit = {
    val service = inject[OrgProfileCacheService]
    val profile = await(service.getOrgProfileForFactory("f1"))
    assertEquals("f1_wip", profile.getResult.get(0).getData.getDataSource)
    assertEquals(asList("style", "size"), profile.getResult.get(0).getData.getDimensionList)
    // The second call returns the very same object, so it came from the store; the request count
    // below confirms that only one get_org_profile query reached the server.
    assertSame(profile, await(service.getOrgProfileForFactory("f1")))
    // The implicit Play JSON format writes the profile back under the same field names it was read
    // from, so dataSource survives the round trip.
    assertEquals("f1_wip", (orgProfileInfoFormats.writes(profile) \ "result" \ 0 \ "data" \ "dataSource").as[String])
    assertEquals(1, requestsTo("/dataservices").count(_.body.contains("get_org_profile")))
  }

  @Test def wipDefinitionKeepsEventsWhoseSourceSubjectMatches(): Unit = {
    val service = inject[WipDefinitionCacheService]
    val (ftt, elsewhere, pack) = (event("line-1", "ftt", "m1"), event("cut-1", "ftt", "m2"), event("finish-1", "pack", "m3"))
    // TestApp's wipDefinition keys join WIP type and event name to a source-subject regex:
    // sewing_line_ftt is "line-.*", so line-1 passes, cut-1 fails, and pack has no sewing_line
    // entry; for packing_line only the pack event on finish-1 matches.
    assertEquals(asList(ftt), await(service.validateSubjectByWipDefinition("f1", asList(ftt, elsewhere, pack), "sewing_line")))
    assertEquals(asList(pack), await(service.validateSubjectByWipDefinition("f1", asList(ftt, pack), "packing_line")))
  }

  @Test def wipSubjectsAndTypeComeFromTheMapping(): Unit = {
    val service = inject[WipSubjectsMappingCacheService]
    val events = asList(event("line-1", "ftt", "m1"), event("line-1", "defectives", "m2"))
    // Both line-1 events go through the "line-1_sewing_line" entry, and the result holds one
    // subject per event, with "-wip" added to the mapped "sew-1".
    assertEquals(asList("sew-1-wip", "sew-1-wip"), await(service.getWipSubjectsForEvents("f1", events, "sewing_line")))
    assertEquals(asList("pack-1-wip"), await(service.getWipSubjectsForSourceSubject("f1", "finish-1", "packing_line")))
    assertEquals("packing_line", await(service.getWipTypeForEvents("f1", "finish-1")))
    // cut-1 has no mapping entry, so both lookups return an empty list rather than failing.
    assertEquals(emptyList, await(service.getWipSubjectsForEvents("f1", asList(event("cut-1", "ftt", "m3")), "sewing_line")))
    assertEquals(emptyList, await(service.getWipSubjectsForSourceSubject("f1", "cut-1", "sewing_line")))
  }

  @Test def orderSequenceStoreServesTheSequenceWholeAndRefreshesIt(): Unit = {
    answer("dataservices/get_order_seq/f1", """{"orders":["o1","o2"],"seq_type":"core"}""")
    // The store's type is generic, so it is fetched through a Guice TypeLiteral key; inject's
    // ClassTag would carry only the erased class.
    val store = inject[Injector].getInstance(Key.get(new TypeLiteral[PeriodicallyRefreshedReadableMultiValueStore[String, OrderSequence]]() {}))
    assertEquals(Json.parse("""{"orders":["o1","o2"],"seq_type":"core"}"""), Json.toJson(Await.result(store.get("f1"), 10.seconds)))

    answer("dataservices/get_order_seq/f1", """{"orders":["o2"]}""")
    // TestApp sets the refresh interval to 300ms before the app is built, so one second allows at
    // least one reload of the changed answer.
    Thread.sleep(1000)
    assertEquals(Json.parse("""{"orders":["o2"]}"""), Json.toJson(Await.result(store.get("f1"), 10.seconds)))
  }
}
