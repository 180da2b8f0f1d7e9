/*
 * Shared fixture for all the tests: one Play application built with the library's modules, on real
 * Redis and on a local HTTP server at port 9911. That server answers each request from JSON files
 * in a temporary folder. Tests write and delete those files with answer and noAnswer and read the
 * recorded requests with requestsTo. They build event DTOs with event. The object is set up once
 * per JVM on first use, so answers and recorded requests are shared across test classes.
 */
package syvetor.client

import java.nio.file.Files
import java.util.concurrent.{CompletionStage, TimeUnit}

import com.typesafe.config.ConfigFactory
import play.api.inject.guice.GuiceApplicationBuilder
import play.libs.Json
import remote_services.{RecordedRequest, RemoteServicesStandIn}
import syvetor.dtos.EventDTOs.EventDTO

import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag

/** One Play application with the library's modules, on real Redis and the remote-services stand-in. */
object TestApp {
  // Must run before the application is built; invalidateCaches makes ConfigFactory read the system
  // property again instead of reusing a config it has already loaded.
  System.setProperty("order-sequence.periodic-refresh-interval", "300ms")
  ConfigFactory.invalidateCaches()

  private val data = Files.createTempDirectory("remote-services")
  private val remote = new RemoteServicesStandIn(9911, data).start()
  val app = new GuiceApplicationBuilder().build()

  // Default f1 answers; a test that changes one either restores it or resets it before each test.
  answer("dataservices/get_org_profile/f1", """{"result":[{"data":{"dataSource":"f1_wip","dimensionList":["style","size"]}}]}""")
  answer("dataservices/get_all_wip_definitions/f1",
    """{"wipDefinition":{"sewing_line_ftt":"line-.*","sewing_line_defectives":"line-.*","sewing_line_reworked":"line-.*",
      |"sewing_line_other":"line-.*","finishing_line_ftt":"line-.*","packing_line_pack_pcs":"finish-.*"}}""".stripMargin)
  answer("dataservices/get_wip_subjects/f1",
    """{"wipSubMappingMap":{"line-1_sewing_line":{"wipSubs":["sew-1"],"wipType":"sewing_line"},
      |"line-1_finishing_line":{"wipSubs":["fin-1"],"wipType":"finishing_line"},"line-1_bad_line":{"wipSubs":["x"]},
      |"finish-1_packing_line":{"wipSubs":["pack-1"],"wipType":"packing_line"}}}""".stripMargin)
  answer("wip_settlement/lastSettlementTimeByWipType", """{"lastSettlementTimeByWipType":"2026-12-17T06:00:00.000Z"}""")

  def inject[T: ClassTag]: T = app.injector.instanceOf[T]

  /**
   * Writes path + ".json" under the data folder and creates its parent folders, so nested names
   * such as dataservices/get_org_profile/f1 work.
   */
  def answer(path: String, json: String): Unit = {
    Files.createDirectories(data.resolve(path).getParent)
    Files.writeString(data.resolve(path + ".json"), json)
  }

  /**
   * Once the file is gone, the server answers 404.
   */
  def noAnswer(path: String): Unit = Files.deleteIfExists(data.resolve(path + ".json"))

  /**
   * Matches the exact path, without the query string, and includes requests from every earlier
   * test in the JVM.
   */
  def requestsTo(path: String): Seq[RecordedRequest] = remote.requests.asScala.filter(_.path == path).toSeq

  /**
   * Waits up to 20 seconds; a failed stage surfaces as ExecutionException.
   */
  def await[T](stage: CompletionStage[T]): T = stage.toCompletableFuture.get(20, TimeUnit.SECONDS)

  /**
   * ctx holds style S1 plus the size unless size is empty, so the bctx is S1_<size>, as in S1_M.
   * searchId is s-<mi>, ptId is p-<mi> and vId is v-<mi>. w3 is raw JSON added inside the w3
   * object, for example packingData.
   */
  def event(sub: String, nm: String, mi: String, vl: Int = 1, cv: Int = 1, size: String = "M", w3: String = ""): EventDTO =
    Json.fromJson(Json.parse(
      s"""{"value":{"a":{"sub":"$sub","ctx":[{"k":"style","v":"S1"}${if (size.isEmpty) "" else s""",{"k":"size","v":"$size"}"""}],"ecx":{"tag":{"searchId":"s-$mi","ptId":"p-$mi"}}},
         |"w2":{"mi":"$mi"},"w3":{"nm":"$nm","vl":$vl,"cv":$cv$w3},"vId":"v-$mi"}}""".stripMargin), classOf[EventDTO])
}
