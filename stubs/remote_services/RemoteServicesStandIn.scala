/*
 * Stand-in for the remote HTTP services this library calls: the event hub, data integrations'
 * /dataservices, the reports backend's /v3/search, the Kafka REST proxy (/topics/...) and the WIP
 * settlement service. It holds none of their logic: it answers each request with the JSON file in its
 * data folder named after the request's path, query string dropped (topics/f1-activity.json), or,
 * where the body has query_name and subject_key, after path/query_name/subject_key
 * (dataservices/get_org_profile/f1.json); with no such file it answers 404 and a JSON message.
 * It prints every request it gets and keeps them for tests to read.
 */
package remote_services

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.CopyOnWriteArrayList

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.{JsObject, Json}

import scala.util.Try

case class RecordedRequest(method: String, path: String, query: String, body: String)

class RemoteServicesStandIn(port: Int, dataFolder: Path) {
  val requests = new CopyOnWriteArrayList[RecordedRequest]()
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/", (exchange: HttpExchange) => answer(exchange))

  def start(): RemoteServicesStandIn = { server.start(); this }

  def stop(): Unit = server.stop(0)

  private def answer(exchange: HttpExchange): Unit = {
    val uri = exchange.getRequestURI
    val body = new String(exchange.getRequestBody.readAllBytes(), UTF_8)
    val request = RecordedRequest(exchange.getRequestMethod, uri.getPath, Option(uri.getRawQuery).getOrElse(""), body)
    println(s"${request.method} $uri $body")
    requests.add(request)
    val file = dataFolder.resolve(fileName(request))
    val (status, answer) =
      if (Files.isRegularFile(file)) (200, Files.readAllBytes(file))
      else (404, Json.obj("message" -> s"No data for ${request.path}").toString.getBytes(UTF_8))
    exchange.getResponseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, answer.length)
    exchange.getResponseBody.write(answer)
    exchange.close()
  }

  private def fileName(request: RecordedRequest): String = {
    val named = Try(Json.parse(request.body)).toOption.collect { case body: JsObject =>
      (body \ "query_name").asOpt[String].zip((body \ "subject_key").asOpt[String])
    }.flatten
    request.path.stripPrefix("/") + named.fold("") { case (query, subject) => s"/$query/$subject" } + ".json"
  }
}

object RemoteServicesStandIn {
  /** Arguments: the port, then the data folder. */
  def main(args: Array[String]): Unit = {
    new RemoteServicesStandIn(args(0).toInt, Paths.get(args(1))).start()
    println(s"Remote services stand-in on 127.0.0.1:${args(0)}, answering from ${args(1)}")
  }
}
