/*
 * Exercises the REST clients for event saving, per-piece tags, production reasons, WIP thresholds,
 * app-state sync and WIP management against the local server. Each test builds its request DTO
 * from JSON and runs it through check. check writes the endpoint's answer file, makes the call,
 * and asserts the HTTP method, the query string and the body that reached the server. It also
 * asserts that the result serialises back to the answer. refused deletes that file, so the same
 * endpoint answers 404, and expects the client to fail with a ServerException.
 */
package syvetor.client

import java.util.Arrays.asList
import java.util.concurrent.{CompletionStage, ExecutionException}

import n_data_integrations.dtos.monitoring.RequestId
import n_data_integrations.dtos.wip_management.{WipDataRequestDTOs, WipIngestionRequestDTOs, WipLogsDTOs}
import org.junit.Assert.{assertEquals, assertThrows, assertTrue}
import org.junit.Test
import play.libs.Json
import syvetor.client.TestApp._
import syvetor.client.exceptions.ServerException
import syvetor.client.productionreasonlogging.ProductionReasonLoggingRestService
import syvetor.client.validation.EventRestService
import syvetor.client.wip_management.SyncedAppStateRequestDTOs.{BctxDTO, SyncWipDataRequest}
import syvetor.client.wip_management.{EventHubRestService, WipManagementRestService}
import syvetor.client.wipthresholds.WipThresholdsRestService
import syvetor.dtos.PerPieceTagStateDTOs.{PerPieceTagStateRequestDTO, PerPieceTagsFlowStartCheckRequestDTO}
import syvetor.dtos.requests.ProductionReasonLoggingRequestDTOs.{GetAllSessionPlansWithReasonsRequest, GetSessionBlocksByPartialBctxRequest}
import syvetor.dtos.requests.RedisCacheClearDTO
import syvetor.dtos.requests.WipThresholdsRequestDTOs.WipThresholdsListRequest
import syvetor.dtos.{WipDataRequestDTOs => BctxWipData}

import scala.reflect.{ClassTag, classTag}

class EventHubClientsTest {
  /**
   * Sent as the requestId query parameter by getSyncAppStateData, getWipData and ingestWipData;
   * getWipDataByBctx takes it, but its recorded query string is empty.
   */
  private val requestId = new RequestId("r-7")
  private val events = inject[EventRestService]
  private val reasons = inject[ProductionReasonLoggingRestService]
  private val thresholds = inject[WipThresholdsRestService]
  private val wipManagement = inject[WipManagementRestService]

  /**
   * Play's Java Json reads into the erased runtime class, so the cast restores the static type T.
   */
  private def dto[T: ClassTag](json: String): T = Json.fromJson(Json.parse(json), classTag[T].runtimeClass).asInstanceOf[T]

  /** Answers `path` with `answerJson`, makes the call, and checks what reached the server and what came back. */
  private def check(method: String, path: String, query: String, body: String, answerJson: String)(call: => CompletionStage[_]): Unit = {
    // The file name is the path without its leading slash, which is how the server looks answers
    // up.
    answer(path.stripPrefix("/"), answerJson)
    val result = await(call)
    // Earlier tests may have called the same path, so only the most recent recorded request is
    // checked.
    val request = requestsTo(path).last
    assertEquals((method, query), (request.method, request.query))
    // A null body is passed for GET calls, which send nothing to compare.
    if (body != null) assertEquals(Json.parse(body), Json.parse(request.body))
    // Comparing parsed JSON trees ignores field order and the result's DTO type, so any result
    // that serialises to the answer passes.
    assertEquals(Json.parse(answerJson), Json.toJson(result))
  }

  /** With no answer for `path` the stand-in answers 404 and a JSON message: the call ends in a ServerException. */
  private def refused(path: String)(call: => CompletionStage[_]): Unit = {
    // Deletes the answer the preceding check wrote, so this endpoint now answers 404.
    noAnswer(path.stripPrefix("/"))
    // get wraps the client's failure in ExecutionException, so its cause is checked for the
    // ServerException type.
    val error = assertThrows(classOf[ExecutionException], () => await(call))
    assertTrue(error.getCause.toString, error.getCause.isInstanceOf[ServerException])
  }

  @Test def saveAndValidateEventPostTheAppEvents(): Unit = {
    // The body the client sends is this DTO serialised again, so it must match this JSON field for
    // field, wipType included.
    val appEvents = s"""{"datetime":"2026-12-18T10:00:00Z","subject_key":"f1","records":[${Json.toJson(event("line-1", "ftt", "m1"))}],"wipType":"sewing_line"}"""
    val reports = """{"records":[{"mi":"m1","v_id":"v-m1","pt_id":"","valid":true,"value":1,"event_value":1,"event_name":"ftt","cv":1}]}"""
    val request = dto[syvetor.dtos.requests.AppEventsRequestDTO](appEvents)
    // saveEvent and validateEvent both post to the same v3 save endpoint and return the same
    // report shape.
    check("POST", "/event_hub/ext/api/v3/event/save", "", appEvents, reports)(events.saveEvent(request))
    check("POST", "/event_hub/ext/api/v3/event/save", "", appEvents, reports)(events.validateEvent(request))
  }

  @Test def redisCacheClearPostsTheKeys(): Unit =
    check("POST", "/event_hub/ext/api/v1/redisCache/clear", "", """{"subject_key":"f1","patterns":["EH:*"]}""", """{"cleared":3}""")(
      events.redisCacheClear(dto[RedisCacheClearDTO.RequestDTO]("""{"subject_key":"f1","patterns":["EH:*"]}""")))

  @Test def perPieceTagsStatusIsAnswered(): Unit =
    // The null state for t2 must come back as null through the client's deserialisation.
    check("POST", "/event_hub/ext/api/v1/getPerPieceTagsState", "", """{"tags":["t1","t2"]}""", """{"t1":"sewn","t2":null}""")(
      events.getPerPieceTagsStatus(dto[PerPieceTagStateRequestDTO]("""{"tags":["t1","t2"]}""")))

  @Test def flowStartCheckIsAnsweredAndANon200AnswerIsAServerException(): Unit = {
    val request = dto[PerPieceTagsFlowStartCheckRequestDTO]("""{"tags":["t1"]}""")
    check("POST", "/event_hub/ext/api/v1/hasAnyStateForTags", "", """{"tags":["t1"]}""", """{"hasAnyState":true}""")(
      events.hasAnyStateForPerPieceTags(request))
    refused("/event_hub/ext/api/v1/hasAnyStateForTags")(events.hasAnyStateForPerPieceTags(request))
  }

  @Test def allSessionPlansWithReasonsAreAnswered(): Unit =
    check("POST", "/event_hub/ext/api/v1/sessionBlocks/getAllSessionPlansWithReasons", "", """{"factoryId":"F1","date":"2026-12-18"}""",
      """{"plans":[{"id":1,"reasons":["no material"]}]}""")(reasons.getAllSessionPlansWithReasons(
      dto[GetAllSessionPlansWithReasonsRequest]("""{"factoryId":"F1","date":"2026-12-18"}""")))

  @Test def sessionBlocksByPartialBctxAreAnswered(): Unit =
    check("POST", "/event_hub/ext/api/v1/sessionBlocks/getSessionBlocksByPartialBctx", "", """{"bctx":"S1_"}""", """{"blocks":[{"bctx":"S1_M"}]}""")(
      reasons.getSessionBlocksByPartialBctx(dto[GetSessionBlocksByPartialBctxRequest]("""{"bctx":"S1_"}""")))

  @Test def wipThresholdsForAFactoryComeInV1AndV2(): Unit = {
    // v1 and v2 differ only in the version segment of the path; here the v2 answer is keyed by
    // display names.
    check("GET", "/event_hub/ext/api/v1/wipThresholds/F1", "", null, """{"sew-1":{"min":1,"max":9}}""")(thresholds.getWipThresholdsForFactoryId("F1"))
    check("GET", "/event_hub/ext/api/v2/wipThresholds/F1", "", null, """{"Sewing 1":{"min":1,"max":9}}""")(
      thresholds.getWipThresholdsForFactoryIdWithDisplayNames("F1"))
    refused("/event_hub/ext/api/v1/wipThresholds/F1")(thresholds.getWipThresholdsForFactoryId("F1"))
  }

  @Test def wipThresholdsForSubjectsComeInV1AndV2(): Unit = {
    val request = dto[WipThresholdsListRequest]("""{"subjects":["sew-1"]}""")
    check("POST", "/event_hub/ext/api/v1/wipThresholdsForSubjects/F1", "", """{"subjects":["sew-1"]}""", """{"sew-1":{"max":9}}""")(
      thresholds.getWipThresholdsForSubjects("F1", request))
    check("POST", "/event_hub/ext/api/v2/wipThresholdsForSubjects/F1", "", """{"subjects":["sew-1"]}""", """{"Sewing 1":{"max":9}}""")(
      thresholds.getWipThresholdsForSubjectsWithDisplayNames("F1", request))
  }

  @Test def syncAppStateDataIsAnswered(): Unit = {
    val request = SyncWipDataRequest.builder().subjectKey("f1").wipType("sewing_line").sourceSubject("line-1")
      .orderedCtxFields(asList("style", "size")).ctxSeparator("_").bctxList(asList(new BctxDTO("S1", asList("M")))).build()
    // The expected body is the builder-made DTO serialised by the same Json, so the client must
    // send the DTO exactly as built, with requestId in the query.
    check("POST", "/event_hub/ext/api/v1/wip/syncAppState", "requestId=r-7", Json.toJson(request).toString,
      """{"syncedWipDataList":[{"colouredBCTX":"S1","sizeLevelWipDataList":[{"size":"M","wipData":{"wipIn":9,"wipOut":4,"wipOutPen":1,"wipClear":0}}]}]}""")(
      inject[EventHubRestService].getSyncAppStateData(request, requestId))
    refused("/event_hub/ext/api/v1/wip/syncAppState")(inject[EventHubRestService].getSyncAppStateData(request, requestId))
  }

  @Test def transactionLogsArePaged(): Unit =
    // The transaction id goes in the path, the page and pageSize in the query string, and the log
    // filter in the body.
    check("POST", "/api/v1/wiplog/transactions/t-1", "page=2&pageSize=50", """{"wipType":"sewing_line"}""", """{"logs":[{"id":"l1"}],"total":51}""")(
      wipManagement.transactionLogs("t-1", dto[WipLogsDTOs.LogRequestDTO]("""{"wipType":"sewing_line"}"""), 2, 50))

  @Test def wipDataIsAnswered(): Unit =
    check("POST", "/api/event-hub/wip/getdata", "requestId=r-7", """{"subjects":["sew-1"]}""", """{"data":[{"wipIn":9}]}""")(
      wipManagement.getWipData(requestId, dto[WipDataRequestDTOs.WipDataRequest]("""{"subjects":["sew-1"]}""")))

  @Test def wipDataByBctxIsAnswered(): Unit =
    // Although a requestId is passed, this endpoint's recorded query string is empty.
    check("POST", "/event_hub/ext/api/v1/wip/data", "", """{"bctx":["S1_M"]}""", """{"S1_M":{"wipIn":9}}""")(
      wipManagement.getWipDataByBctx(requestId, dto[BctxWipData.WipDataRequest]("""{"bctx":["S1_M"]}""")))

  @Test def wipDataIngestionAnswersAResponseAnEvent(): Unit = {
    val request = dto[WipIngestionRequestDTOs.WipIngestionRequestDTO]("""{"events":[{"mi":"m1"},{"mi":"m2"}]}""")
    // The answer is a JSON array with one status per event, in request order, and the client must
    // return it as a list.
    check("POST", "/event-hub/wip/v1/ingestdata", "requestId=r-7", """{"events":[{"mi":"m1"},{"mi":"m2"}]}""",
      """[{"mi":"m1","status":"ok"},{"mi":"m2","status":"failed"}]""")(wipManagement.ingestWipData(request, requestId))
    refused("/event-hub/wip/v1/ingestdata")(wipManagement.ingestWipData(request, requestId))
  }
}
