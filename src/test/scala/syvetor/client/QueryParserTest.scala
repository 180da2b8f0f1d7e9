/*
 * Checks QueryParser on its own, created by a bare Guice injector with no modules: placeholder
 * substitution inside a JSON query, and unwrapping of groupBy response rows.
 */
package syvetor.client

import java.util.Arrays

import com.google.inject.Guice
import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.Test
import play.libs.Json
import syvetor.client.druid_queries.QueryParser
import syvetor.dtos.requests.ReqArgsDTOs.RequestArgs

class QueryParserTest {
  private val parser = Guice.createInjector().getInstance(classOf[QueryParser])

  @Test def replacesWholeValuesArrayItemsAndTextInsideStrings(): Unit = {
    val query = Json.parse(
      """{"dataSource":"DS","limit":"LIMIT","intervals":["IV", "keep"],
        |"filter":{"fields":[{"value":"WT"}]},"expression":"concat(DIMS)"}""".stripMargin)
    val args = Arrays.asList(new RequestArgs("DS", "f1_events"), new RequestArgs("LIMIT", Integer.valueOf(5)),
      new RequestArgs("IV", "2026-12-18/2026-12-19"), new RequestArgs("WT", "sewing_line"), new RequestArgs("DIMS", "style+ '_' +size"))

    // The query node is changed in place; the return value is ignored and the query itself is
    // compared afterwards.
    parser.getReplacedQueryWithRequestArgs(query, args)

    // A value equal to a placeholder is replaced whole, keeping the argument's type (LIMIT becomes
    // the number 5), and array items are replaced the same way. A placeholder inside a longer
    // string, as in concat(DIMS), is replaced as text, and "keep" stays untouched.
    assertEquals(Json.parse(
      """{"dataSource":"f1_events","limit":5,"intervals":["2026-12-18/2026-12-19","keep"],
        |"filter":{"fields":[{"value":"sewing_line"}]},"expression":"concat(style+ '_' +size)"}""".stripMargin).toString, query.toString)
  }

  @Test def parsesGroupByEventsAndRejectsNonArrays(): Unit = {
    // Only each row's event object is kept; the other fields, such as version, are dropped.
    val parsed = parser.parseGroupByResponse(Json.parse("""[{"version":"v1","event":{"bctx_key":"a","wip":3}},{"event":{"bctx_key":"b"}}]"""))
    assertEquals(Json.parse("""[{"bctx_key":"a","wip":3},{"bctx_key":"b"}]"""), parsed)
    // A response that is an object, not an array, throws.
    assertThrows(classOf[RuntimeException], () => parser.parseGroupByResponse(Json.parse("""{"event":{}}""")))
  }
}
