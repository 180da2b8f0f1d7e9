package example

import java.nio.file.{Files, Paths}
import java.util.concurrent.TimeUnit

import play.api.inject.guice.GuiceApplicationBuilder
import play.libs.Json
import syvetor.client.WipEventValidator
import syvetor.client.util.redis.RedisService
import syvetor.dtos.requests.AppEventsRequestDTO

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Validates the app events of a JSON file as a Play service would, through the library's modules, and
 * prints one report an event. Needs Redis and the remote services (or their stand-in) as set in
 * reference.conf.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val app = new GuiceApplicationBuilder().build()
    try {
      val request = Json.fromJson(Json.parse(Files.readString(Paths.get(args(0)))), classOf[AppEventsRequestDTO])
      // Start from the reports backend's WIP counts on every run: drop the counters kept in Redis.
      app.injector.instanceOf[RedisService].removeAllKeysByPattern(s"EH:*<@>${request.getSubject_key}<@>*").toCompletableFuture.get()

      val response = app.injector.instanceOf[WipEventValidator].validateEventAndSendToKafka(request).get(30, TimeUnit.SECONDS)
      response.getRecords.forEach { report =>
        println(s"${report.getMi} ${report.getEvent_name} x${report.getCv}: ${if (report.isValid) "valid" else "rejected"}")
      }
    } finally Await.result(app.stop(), 30.seconds)
  }
}
