package expo.modules.fetch

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

// OkHttp EventListener that logs per-call network_timing marks under the
// `PririTixNetwork` tag, only while that tag is loggable at DEBUG. It records the
// stage, clock readings, a coarse route classification, a validated task id,
// a validated request id and the HTTP status; never a full URL, query string or body.
private class PririTixNetworkTiming : EventListener() {
  /**
   * Created on the first logged mark, then shared by every mark from this listener instance so
   * they can be grouped.
   */
  private val id by lazy { UUID.randomUUID().toString() }
  private var requestID: String? = null

  private fun mark(call: Call, stage: String, statusCode: Int? = null) {
    // Returns before reading the request or building JSON when the tag is not loggable.
    if (!Log.isLoggable("PririTixNetwork", Log.DEBUG)) return
    val request = call.request()
    val segments = request.url.pathSegments
    // uptime_ms is monotonic, unlike at_ms; for example 1_234_567_890 ns becomes 1234.56789.
    val payload = JSONObject()
      .put("stage", stage)
      .put("at_ms", System.currentTimeMillis())
      .put("uptime_ms", SystemClock.elapsedRealtimeNanos() / 1_000_000.0)
      .put("network_id", id)
      .put("method", request.method)
    // Coarse route classification from the path segments only.
    val route = when {
      // First match wins, so a path holding both "tasks" and "hybrid" is classified as task_*.
      segments.contains("tasks") -> {
        // A trailing slash makes the last segment empty, which yields task_other.
        val tail = segments.lastOrNull()
        val name = if (tail == "events" || tail == "cancel") tail else "other"
        "task_${name}"
      }
      segments.contains("hybrid") -> {
        val tail = segments.lastOrNull()
        val name = if (tail == "runs" || tail == "generation" || tail == "checkpoints" ||
            tail == "lease" || tail == "control" || tail == "receipt") tail else "run"
        "hybrid_${name}"
      }
      // The header only counts when no tasks or hybrid segment matched.
      request.header("X-PririTix-Agent-Task-ID") != null -> "generation"
      segments.contains("models") || segments.contains("catalog") ||
          segments.contains("model-registry") -> "catalog"
      else -> "other"
    }
    payload.put("route", route)
    val taskId = request.header("X-PririTix-Agent-Task-ID")
      ?: segments.firstOrNull { it.startsWith("agt_") }
    // Caps task_id at 124 characters.
    if (taskId?.matches(Regex("agt_[A-Za-z0-9_-]{1,120}")) == true) {
      payload.put("task_id", taskId)
    }
    // Set in responseHeadersEnd, so earlier marks carry no request_id.
    val observedRequestID = requestID
    if (observedRequestID != null) {
      payload.put("request_id", observedRequestID)
    }
    if (statusCode != null) payload.put("status", statusCode)
    Log.i("PririTixNetwork", "priritix: network_timing $payload")
  }

  override fun callStart(call: Call) = mark(call, "start")
  override fun requestHeadersEnd(call: Call, request: Request) = mark(call, "request_headers_sent")
  override fun requestBodyEnd(call: Call, byteCount: Long) {
    // Record only that the local body send finished; the byte count is not logged.
    mark(call, "request_body_sent")
  }
  override fun responseHeadersStart(call: Call) =
    mark(call, "response_headers_read_start")
  override fun responseHeadersEnd(call: Call, response: Response) {
    // Accept only a bounded provider request identifier containing the characters
    // expected from a server-side opaque correlation ID. Do not persist arbitrary
    // response-header text if a non-compliant server returns unexpected bytes.
    val value = response.header("X-Oneapi-Request-Id")
    // An absent or non-matching header clears any earlier value.
    requestID = value?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,128}")) }
    mark(call, "headers", response.code)
  }
  // The response body is not read here; only its end is marked.
  override fun responseBodyEnd(call: Call, byteCount: Long) {
    // The response byte count is not logged.
    mark(call, "body_end")
  }
  override fun callEnd(call: Call) = mark(call, "end")
  override fun callFailed(call: Call, ioe: IOException) = mark(call, "failed")
}
