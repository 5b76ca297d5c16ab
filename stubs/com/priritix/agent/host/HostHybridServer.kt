// Part of the host stand-in (see HostMain.kt): the hybrid task server, which cannot be had. Serves on
// 127.0.0.1 (JDK HttpServer) what the app calls, checking the Bearer key on each request:
//   POST /api/agent/hybrid/runs/{run}/lease     renews the run's lease for its owner and epoch;
//                                                answers the run's state (the app checks it)
//   POST /api/agent/hybrid/runs/{run}/control   {"action": "cancel", "request_id"} cancels the run
//   POST /api/agent/tasks/{task}/cancel          cancels a generation task (404 unknown, 409 done)
//   GET  /api/agent/hybrid/notifications         the unread events {event_id, dedup_key, run_id, kind}
//   POST /api/agent/hybrid/notifications/read    {"events": [event_id]} marks them read
// Runs are kept in memory: owner device, epoch, desired state, phase, generation task, renewals. A
// phase that asks for the user (waiting_user, completed, failed) and a cancel add an event.
package com.priritix.agent.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class HostHybridServer(private val key: String) {
  private class Run(val id: String) {
    var device = ""
    var epoch = "1"
    var desired = "running"
    var phase = "running"
    var generation: String? = null
    var renewals = 0
    var control: String? = null
  }

  private val runs = linkedMapOf<String, Run>()
  private val cancelledTasks = mutableSetOf<String>()
  private val events = mutableListOf<JSONObject>()
  private val read = mutableSetOf<String>()
  private val log = mutableListOf<String>()
  private var server: HttpServer? = null
  var port = 0
    private set

  val address get() = "http://127.0.0.1:$port"

  /** Starts listening, on the port it had before when it comes back up. */
  fun start() {
    if (server != null) return
    server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
      executor = Executors.newCachedThreadPool { Thread(it, "HostHybridServer").apply { isDaemon = true } }
      createContext("/") { exchange -> exchange.use(::answer) }
      start()
    }
    port = server!!.address.port
  }

  /** Goes down: connections are refused until [start]; the runs are kept. */
  fun stop() {
    server?.stop(0)
    server = null
  }

  /** Creates a run or changes it: {"run", "device", "epoch", "desired", "phase", "generation"}. */
  @Synchronized
  fun update(spec: JSONObject) {
    val run = runs.getOrPut(spec.getString("run")) { Run(spec.getString("run")) }
    run.device = spec.optString("device", run.device)
    run.epoch = spec.optString("epoch", run.epoch)
    run.desired = spec.optString("desired", run.desired)
    run.generation = spec.optString("generation").ifEmpty { run.generation }
    if (spec.has("phase") && spec.getString("phase") != run.phase) {
      run.phase = spec.getString("phase")
      when (run.phase) {
        "waiting_user" -> event(run, "task_waiting_user")
        "completed" -> event(run, "task_completed")
        "failed" -> event(run, "task_failed")
      }
    }
  }

  /** The requests answered since the last call, then each run's state. */
  @Synchronized
  fun report(): List<String> = log.toList().also { log.clear() } + runs.values.map {
    "run ${it.id}: owner ${it.device}, epoch ${it.epoch}, ${it.desired}, phase ${it.phase}, renewals ${it.renewals}" +
      (it.generation?.let { task -> ", generation $task" + if (task in cancelledTasks) " cancelled" else "" } ?: "")
  } + "events read: ${events.map { it.getString("event_id") }.filter(read::contains)}"

  private fun event(run: Run, kind: String) {
    events += JSONObject().put("event_id", "e${events.size + 1}").put("dedup_key", "${run.id}:$kind")
      .put("run_id", run.id).put("kind", kind)
  }

  private fun state(run: Run) = JSONObject().put("run_id", run.id).put("device_id", run.device).put("epoch", run.epoch)
    .put("executor", "mobile").put("desired_state", run.desired).put("phase", run.phase)

  private fun answer(exchange: HttpExchange) {
    val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }
    val path = exchange.requestURI.path
    val (code, answer) = synchronized(this) {
      when {
        exchange.requestHeaders.getFirst("Authorization") != "Bearer $key" -> 401 to JSONObject().put("error", "unauthorized")
        else -> route(exchange.requestMethod, path, JSONObject(body))
      }.also { (code, _) -> log += "server: ${exchange.requestMethod} $path $code" }
    }
    val bytes = answer.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun route(method: String, path: String, body: JSONObject): Pair<Int, JSONObject> {
    val parts = path.trim('/').split('/')
    val missing = 404 to JSONObject().put("error", "not_found")
    return when {
      method == "GET" && path == NOTIFICATIONS ->
        200 to JSONObject().put("events", JSONArray(events.filterNot { it.getString("event_id") in read }))
      method == "POST" && path == "$NOTIFICATIONS/read" -> {
        val ids = body.optJSONArray("events") ?: JSONArray()
        for (index in 0 until ids.length()) read += ids.getString(index)
        200 to JSONObject().put("read", ids.length())
      }
      method == "POST" && parts.size == 5 && path.startsWith("/api/agent/tasks/") && parts[4] == "cancel" -> {
        val task = parts[3]
        when {
          runs.values.none { it.generation == task } -> missing
          !cancelledTasks.add(task) -> 409 to JSONObject().put("error", "already_cancelled")
          else -> 200 to JSONObject().put("task_id", task).put("status", "cancelled")
        }
      }
      method == "POST" && parts.size == 6 && path.startsWith("/api/agent/hybrid/runs/") -> {
        val run = runs[parts[4]] ?: return missing
        when (parts[5]) {
          // Renews only for the run's owner at its epoch while it should run; the state tells the
          // app either way.
          "lease" -> {
            if (body.optString("device_id") == run.device && body.optString("expected_epoch") == run.epoch &&
              run.desired == "running" && run.phase == "running"
            ) run.renewals++
            200 to state(run)
          }
          "control" -> {
            if (body.optString("action") != "cancel") return 400 to JSONObject().put("error", "unsupported_action")
            if (run.desired != "cancelled") {
              run.desired = "cancelled"
              run.control = body.optString("request_id")
              event(run, "task_cancel")
            }
            200 to state(run).put("request_id", run.control)
          }
          else -> missing
        }
      }
      else -> missing
    }
  }

  companion object {
    const val NOTIFICATIONS = "/api/agent/hybrid/notifications"
  }
}
