// Part of the host stand-in (see HostMain.kt): reads typed calls, one a line, and runs them the way
// React Native's bridge would run calls from JS, printing what each Promise answers.
//
//   Module.method arg arg ...         a @ReactMethod; args are JSON values, the Promise is added
//   & Module.method arg arg ...       the same, without waiting: its answer is printed, after the
//                                     call's name, once it comes (at the latest at the end)
//   host.writeFile path "text"        writes a file, as an earlier step of the app would
//   host.copyFile from to             copies a file from this machine into the app's directories
//   host.clipboard "content://…" path puts a content URI on the clipboard, served with the file's
//                                     bytes, as another app's provider would serve it
//   host.view Manager tag {props}     creates a view through a view manager under a React tag
//   host.type tag "text"              types text into the view under a tag
//   host.screen activity file.png     starts an Activity and saves a PNG of its window
//   host.window {spec}                shows a window of plain views (HostPhone.showWindow) as the
//                                     app's foreground screen, or another app's
//   host.accessibility                turns the app's accessibility service on, as the user does
//                                     in Settings, and the system connects it
//   host.foreground false|true        whether the system lets services start in the foreground
//   host.press "label"                presses the button of the newest dialog
//   host.notifications                prints the notifications the app shows
//   host.notification "label"         sends the action of that title of the newest notification
//   host.install {spec}               installs an app (HostPhone.install)
//   host.geocoder [places]|null       the places the platform geocoder knows, or no geocoder
//   host.wait ms                      lets that much time pass
//   host.hybridServer "key"|null      starts the hybrid server stand-in (HostHybridServer) with the
//                                     key it takes, or brings it back up; null takes it down
//   host.hybridRun {spec}             creates or changes a run on that server (HostHybridServer.update)
//   host.hybridState                  prints the server's requests since last time and its runs
//   host.tap "text"                   taps the notification with that text and prints what it starts
//
// ${cacheDir}, ${filesDir} and ${dataDir} stand for the app's directories, ${hybridServer} for the
// hybrid server's address, ${answer.key.0…} for a value in the last answer, as JS would keep it.
package com.priritix.agent.host

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Host(private val application: Application, private val out: (String) -> Unit) {
  val context = HostReactContext(application, out)

  private val started = mutableListOf<HostPromise>()

  /** What the last call that was waited for answered. */
  private var answer: Any? = null

  /** The hybrid server stand-in, once a host line started it. */
  var hybridServer: HostHybridServer? = null
    private set

  init {
    HostKeyStore.install()
    HostPhone.connect(application)
  }

  fun run(lines: List<String>) {
    for (raw in lines) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      out("> $line")
      try {
        execute(expand(line))?.takeIf { it.settled }?.let { answer = it.value }
      } catch (error: Throwable) {
        val cause = (error as? java.lang.reflect.InvocationTargetException)?.targetException ?: error
        out("error ${cause.javaClass.simpleName}: ${cause.message}")
      }
    }
    started.forEach { it.await() }
  }

  private fun expand(line: String) = line
    .replace("\${cacheDir}", application.cacheDir.path)
    .replace("\${filesDir}", application.filesDir.path)
    .replace("\${dataDir}", application.applicationInfo.dataDir)
    .replace("\${hybridServer}", hybridServer?.address.orEmpty())
    .replace(Regex("\\$\\{answer((\\.[\\w-]+)*)}")) { match ->
      val value = match.groupValues[1].split('.').drop(1).fold<String, Any?>(JSONTokener(toJson(answer)).nextValue()) { value, key ->
        (value as? JSONArray)?.opt(key.toInt()) ?: (value as? JSONObject)?.opt(key)
      }
      if (value is String) JSONObject.quote(value) else value.toString()
    }

  /** Runs one call and returns what its Promise answered, or null where it has none. */
  fun execute(command: String): HostPromise? {
    val background = command.startsWith("& ")
    val line = command.removePrefix("& ")
    val target = line.substringBefore(' ')
    val args = parseValues(line.substringAfter(' ', ""))
    val moduleName = target.substringBeforeLast('.')
    val methodName = target.substringAfterLast('.')
    if (moduleName == "host") {
      hostCall(methodName, args)
      return null
    }
    val module = context.getNativeModule(moduleName) ?: error("no module $moduleName")
    val method = module.javaClass.methods.firstOrNull {
      it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
    } ?: error("no @ReactMethod $moduleName.$methodName")
    val types = method.parameterTypes
    val label: (String) -> Unit = { out("($target) $it") }
    val promise = if (types.lastOrNull() == Promise::class.java) HostPromise(if (background) label else out) else null
    val given = if (promise != null) types.size - 1 else types.size
    require(args.size == given) { "$target takes $given arguments" }
    val values = types.take(given).mapIndexed { index, type -> convert(args[index], type) }
    method.invoke(module, *(values + listOfNotNull(promise)).toTypedArray())
    if (background) promise?.let(started::add) else promise?.await()
    return promise
  }

  private fun hostCall(name: String, args: List<Any?>) {
    when (name) {
      "writeFile" -> File(args[0] as String).apply { parentFile?.mkdirs() }.writeText(args[1] as String)
      "copyFile" -> File(args[0] as String).copyTo(File(args[1] as String), overwrite = true)
      "clipboard" -> {
        val uri = Uri.parse(args[0] as String)
        val source = File(args[1] as String)
        shadowOf(application.contentResolver).registerInputStreamSupplier(uri) { source.inputStream() }
        (application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
          .setPrimaryClip(ClipData.newRawUri("", uri))
      }
      "view" -> {
        val manager = context.viewManager(args[0] as String) ?: error("no view manager ${args[0]}")
        val tag = (args[1] as Number).toInt()
        val props = ReactStylesDiffMap(convert(args.getOrNull(2) ?: JSONObject(), ReadableMap::class.java) as ReadableMap)
        val themed = ThemedReactContext(context, application, null, 1)
        context.uiManager.views[tag] = manager.createView(tag, themed, props, null, null)
      }
      "type" -> (context.uiManager.views.getValue((args[0] as Number).toInt()) as TextView).text = args[1] as String
      "screen" -> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(args[0] as String) as Class<Activity>
        val activity = Robolectric.buildActivity(type).setup().get()
        context.onHostResume(activity)
        idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        File(args[1] as String).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out("saved ${args[1]}")
      }
      "window" -> context.onHostResume(HostPhone.showWindow(args[0] as JSONObject, out))
      "accessibility" -> HostPhone.enableAccessibility(application, "${application.packageName}.PririTixAccessibilityService")
      "foreground" -> HostPhone.foregroundAllowed = args[0] as Boolean
      "press" -> HostPhone.press(args[0] as String)
      "notification" -> HostPhone.notificationAction(application, args[0] as String)
      "notifications" -> HostPhone.notifications(application).forEach(out)
      "install" -> HostPhone.install(application, args[0] as JSONObject)
      "geocoder" -> HostPhone.places(args[0] as JSONArray?)
      "hybridServer" -> when (val key = args[0] as String?) {
        null -> hybridServer?.stop()
        else -> (hybridServer ?: HostHybridServer(key).also { hybridServer = it }).start()
      }
      "hybridRun" -> hybridServer!!.update(args[0] as JSONObject)
      "hybridState" -> hybridServer!!.report().forEach(out)
      "tap" -> out(HostPhone.tap(application, args[0] as String))
      "wait" -> {
        val until = System.currentTimeMillis() + (args[0] as Number).toLong()
        while (System.currentTimeMillis() < until) {
          idle()
          Thread.sleep(5)
        }
      }
      else -> error("no host call $name")
    }
    idle()
  }

  private fun parseValues(text: String): List<Any?> {
    val tokener = JSONTokener(text.trim())
    val values = mutableListOf<Any?>()
    while (tokener.more()) {
      values += tokener.nextValue().takeUnless { it == JSONObject.NULL }
      if (tokener.nextClean() == 0.toChar()) break
      tokener.back()
    }
    return values
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type == String::class.java -> value as String
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (value as Number).toFloat()
    type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
    ReadableMap::class.java.isAssignableFrom(type) -> JavaOnlyMap().apply {
      val json = value as JSONObject
      json.keys().forEach { key -> putAny(this, key, json.get(key)) }
    }
    ReadableArray::class.java.isAssignableFrom(type) -> JavaOnlyArray().apply {
      val json = value as JSONArray
      for (index in 0 until json.length()) {
        when (val item = json.get(index)) {
          JSONObject.NULL -> pushNull()
          is Boolean -> pushBoolean(item)
          is Number -> pushDouble(item.toDouble())
          is String -> pushString(item)
          is JSONObject -> pushMap(convert(item, ReadableMap::class.java) as JavaOnlyMap)
          else -> pushArray(convert(item, ReadableArray::class.java) as JavaOnlyArray)
        }
      }
    }
    else -> error("cannot pass ${type.simpleName}")
  }

  private fun putAny(map: WritableMap, key: String, value: Any?) {
    when (value) {
      JSONObject.NULL -> map.putNull(key)
      is Boolean -> map.putBoolean(key, value)
      is Number -> map.putDouble(key, value.toDouble())
      is String -> map.putString(key, value)
      is JSONObject -> map.putMap(key, convert(value, ReadableMap::class.java) as JavaOnlyMap)
      else -> map.putArray(key, convert(value, ReadableArray::class.java) as JavaOnlyArray)
    }
  }

  companion object {
    private var lastIdle = 0L

    /**
     * Lets the main thread's clock follow real time (at most 100 ms a step) and runs what is due,
     * as Android's looper would between frames; then moves scrolling content as a frame would and
     * starts the services the app asked for.
     */
    fun idle() {
      val now = System.nanoTime()
      val step = if (lastIdle == 0L) 0L else ((now - lastIdle) / 1_000_000).coerceIn(0, 100)
      lastIdle = now
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      HostPhone.animateScrolls()
      HostPhone.runServices(RuntimeEnvironment.getApplication())
    }
  }
}

/** Prints and keeps what the module answers; calls from JS get the same two outcomes. */
class HostPromise(private val out: (String) -> Unit) : Promise {
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var settled = false

  fun await(timeoutMs: Long = TimeUnit.SECONDS.toMillis(30)) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!settled && System.currentTimeMillis() < deadline) {
      Host.idle()
      Thread.sleep(5)
    }
    if (!settled) out("pending: no answer within ${timeoutMs / 1000} s")
  }

  override fun resolve(value: Any?) = settle("resolve ${toJson(value)}") { this.value = value }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    settle("reject $code $message") { this.code = code ?: "EUNSPECIFIED" }

  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, throwable.message, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, throwable.message, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable?.message, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  @Deprecated("") override fun reject(message: String) = reject(null, message, null, null)

  private fun settle(line: String, keep: () -> Unit) {
    synchronized(this) {
      check(!settled) { "settled twice" }
      keep()
      settled = true
    }
    out(line)
  }
}

/** JSON text of a value a module hands to JS. */
fun toJson(value: Any?): String = when (value) {
  null -> "null"
  is String -> JSONObject.quote(value)
  is ReadableMap -> JSONObject(plain(value.toHashMap()) as Map<*, *>).toString()
  is ReadableArray -> JSONArray(plain(value.toArrayList()) as List<*>).toString()
  else -> JSONObject.wrap(value).toString()
}

private fun plain(value: Any?): Any? = when (value) {
  is ReadableMap -> plain(value.toHashMap())
  is ReadableArray -> plain(value.toArrayList())
  is Map<*, *> -> value.mapValues { plain(it.value) }
  is List<*> -> value.map(::plain)
  else -> value
}
