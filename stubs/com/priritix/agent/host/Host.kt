// Part of the host stand-in (see HostMain.kt): reads typed calls, one a line, and runs them the way
// React Native's bridge would run calls from JS, printing what each Promise answers.
//
//   Module.method arg arg ...         a @ReactMethod; args are JSON values, the Promise is added
//   & Module.method arg arg ...       the same, without waiting: its answer is printed, after the
//                                     call's name, once it comes (at the latest at the end)
//   host.writeFile path "text" [n]    writes a file (the text n times), as an earlier step of the
//                                     app would
//   host.copyFile from to             copies a file from this machine into the app's directories
//   host.clipboard "content://…" path puts a content URI on the clipboard, served with the file's
//                                     bytes, as another app's provider would serve it
//   host.view Manager tag {props}     creates a view through a view manager under a React tag
//   host.type tag "text"              types text into the view under a tag
//   host.type "hint" "text"           the user types text into the field showing that hint on the
//                                     screen in front (as host.tap finds its views)
//   host.screen activity file.png     starts an Activity and saves a PNG of its window (or of the
//                                     one of that class the second process or an earlier
//                                     host.screen already shows)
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
//   host.media file folder {columns}  puts an image or video file into MediaStore under a folder,
//                                     as the media scanner would, with columns a camera app sets
//   host.jobs                         runs the scheduled jobs as JobScheduler would, until done
//   host.page {message}               posts a message into the browser tab's page through its
//                                     ReactNativeWebView bridge, as the page's script would; a
//                                     ${key} stands for the value the tab gave the page under
//                                     "key" in the newest script that has them all (token, nonce…):
//                                     for a reply, one that names the request of its "id"; for
//                                     other messages, one evaluated since the line before began
//   host.request tag "url"            the renderer asks the web view under a tag for a resource,
//                                     as a page load does, and prints what its client serves
//   host.serve port "folder"          serves the files of a folder over HTTP on this machine, as a
//                                     web server would; the JVM's jdk.net.hosts.file gives it a name
//   host.tap "label"                  the user taps the view showing that text or description in
//                                     the dialog, the screen the second process shows or the app's
//                                     screen in front, in that order
//   host.shows "text"                 waits until what shows (as for host.tap) has a text beginning
//                                     so, and prints that text whole, as the user reads it
//   host.hybridServer "key"|null      starts the hybrid server stand-in (HostHybridServer) with the
//                                     key it takes, or brings it back up; null takes it down
//   host.hybridRun {spec}             creates or changes a run on that server (HostHybridServer.update)
//   host.hybridState                  prints the server's requests since last time and its runs
//   host.openNotification "text"      taps the notification with that text, prints what it starts
//   (device runtime and app update lines: see DeviceHost.kt; the browser renderer's: BrowserHost.kt)
//
// A call's answer is awaited before the next line runs, unless host.page, host.tap, host.chooser or
// host.pick lines follow it: the page or the user acts while the call waits.
//
// ${cacheDir}, ${filesDir} and ${dataDir} stand for the app's directories, ${hybridServer} for the
// hybrid server's address, ${pairingPort} and ${connectPort} for the ports wireless debugging shows
// (the adbd stand-in's, DeviceHost.kt), ${answer.key.0…} for a value in the last answer (or the
// last host.provider result), as JS would keep it (reading into JSON text too, as JS parses the
// JSON strings that modules resolve), written inside a string argument as that string's text.
package com.priritix.agent.host

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.TextView
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.DynamicFromObject
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.priritix.agent.PririTixBrowserSessionService
import com.sun.net.httpserver.HttpServer
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class Host(private val application: Application, private val out: (String) -> Unit) {
  val context = HostReactContext(application, out)
  val device = DeviceHost(application, out) { answer = it }
  val browser = BrowserHost(application, out)

  private val started = mutableListOf<HostPromise>()

  /** How many scripts had been evaluated when the last line other than host.page began. */
  private var pageAfter = 0L

  /** What the last call that was waited for answered. */
  private var answer: Any? = null

  /** The main process's screens that host.screen started, by class. */
  private val screens = mutableMapOf<Class<*>, Activity>()

  /** The hybrid server stand-in, once a host line started it. */
  var hybridServer: HostHybridServer? = null
    private set

  init {
    // What the phone starts beside the app: its media provider, and ML Kit's context, which the
    // libraries' manifests would start and Robolectric does not merge.
    Robolectric.setupContentProvider(HostMediaProvider::class.java, MediaStore.AUTHORITY)
    if (runCatching { MlKitContext.getInstance() }.isFailure) {
      MlKitContext.initialize(application, listOf(CommonComponentRegistrar()))
    }
    HostKeyStore.install()
    HostPhone.connect(application)
  }

  fun run(lines: List<String>) {
    var waiting: HostPromise? = null
    for (raw in lines) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      if (listOf("host.page", "host.tap", "host.chooser", "host.pick").none(line::startsWith)) waiting = waiting?.let { it.await(); answer = it.value; null }
      out("> $line")
      try {
        if (line.startsWith("& ") || line.startsWith("host.")) execute(expand(line)) else waiting = start(expand(line))
      } catch (error: Throwable) {
        val cause = (error as? java.lang.reflect.InvocationTargetException)?.targetException ?: error
        out("error ${cause.javaClass.simpleName}: ${cause.message}")
      }
    }
    waiting?.await()
    started.forEach { it.await() }
  }

  private fun expand(line: String) = line
    .replace(Regex("\\$\\{answer((\\.[\\w-]+)*)}")) { match ->
      val value = match.groupValues[1].split('.').drop(1).fold<String, Any?>(JSONTokener(toJson(answer)).nextValue()) { value, key ->
        val parsed = (value as? String)?.let { runCatching { JSONTokener(it).nextValue() }.getOrNull() } ?: value
        (parsed as? JSONArray)?.opt(key.toInt()) ?: (parsed as? JSONObject)?.opt(key)
      }
      val json = if (value is String) JSONObject.quote(value) else value.toString()
      // Within a string argument (JSON passed as text) the value is written as that string's text.
      val inString = line.substring(0, match.range.first).replace(Regex("\"(?:[^\"\\\\]|\\\\.)*\""), "").contains('"')
      if (inString) JSONObject.quote(json).let { it.substring(1, it.length - 1) } else json
    }
    .replace("\${cacheDir}", application.cacheDir.path)
    .replace("\${filesDir}", application.filesDir.path)
    .replace("\${dataDir}", application.applicationInfo.dataDir)
    .replace("\${hybridServer}", hybridServer?.address.orEmpty())
    .replace("\${pairingPort}", device.daemon?.pairingPort?.toString().orEmpty())
    .replace("\${connectPort}", device.daemon?.connectPort?.toString().orEmpty())

  /** Runs one call and returns what its Promise answered, or null where it has none. */
  fun execute(command: String): HostPromise? {
    val background = command.startsWith("& ")
    val promise = start(command.removePrefix("& "), background)
    if (background) promise?.let(started::add) else promise?.await()
    return promise
  }

  /** Starts one call and returns its Promise, or null where it has none. */
  fun start(line: String, background: Boolean = false): HostPromise? {
    val target = line.substringBefore(' ')
    if (target == "host.page") {
      postPageMessage(line.substringAfter(' '))
      return null
    }
    pageAfter = ShadowRendererWebView.evaluated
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
    return promise
  }

  /** Waits (up to 30 s) until the tab's page was given every value the message names, then posts it. */
  private fun postPageMessage(template: String) {
    val keys = Regex("\\$\\{([a-zA-Z_]+)}").findAll(template).map { it.groupValues[1] }.toSet()
    // A reply names its request; the page answers the script that carried that request.
    val request = Regex("\"id\":(\"[^\"]*\")").find(template)?.groupValues?.get(1)
    // A reply answers its request, however long ago the page was given it; other messages answer
    // what the page was given since the line before began (a call still on its way, or a tap or
    // link that loaded a page).
    val after = if (request != null) 0L else pageAfter
    val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30)
    while (true) {
      val view = PririTixBrowserSessionService.current?.takeIf { it.initialized() }?.webView
      val values = view?.let { ShadowRendererWebView.of(it).scriptValues(keys, request, after) }
      if (view != null && values != null) {
        val message = keys.fold(template) { text, key -> text.replace("\${$key}", values.getValue(key)) }
        val bridge = ShadowRendererWebView.of(view).getJavascriptInterface("ReactNativeWebView")
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
        idle()
        return
      }
      check(System.currentTimeMillis() < deadline) { "no browser page was given ${keys.joinToString()}" }
      idle()
      Thread.sleep(5)
    }
  }

  private fun hostCall(name: String, args: List<Any?>) {
    when (name) {
      "writeFile" -> File(args[0] as String).apply { parentFile?.mkdirs() }
        .writeText((args[1] as String).repeat((args.getOrNull(2) as? Number)?.toInt() ?: 1))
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
        val view = manager.createView(tag, themed, props, null, null)
        // Laid out over the whole screen, as React Native's layout would place a root-sized view.
        val metrics = application.resources.displayMetrics
        view.measure(exactly(metrics.widthPixels), exactly(metrics.heightPixels))
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        context.uiManager.views[tag] = view
      }
      "request" -> {
        val view = context.uiManager.views.getValue((args[0] as Number).toInt())
        val web = view as? WebView ?: (view as ViewGroup).getChildAt(0) as WebView
        val response = ShadowRendererWebView.request(web, args[1] as String)
        out(if (response == null) "network" else "${response.statusCode} ${response.mimeType} ${response.data?.use { it.readBytes().decodeToString() }.orEmpty()}")
      }
      "tap" -> tap(args[0] as String)
      "serve" -> serve((args[0] as Number).toInt(), File(args[1] as String))
      "shows" -> (args[0] as String).let { text -> out("shows: " + (shown(text) { (it as? TextView)?.text?.startsWith(text) == true } as TextView).text) }
      "type" -> when (val target = args[0]) {
        is String -> (shown(target) { (it as? TextView)?.hint?.toString() == target } as TextView).text = args[1] as String
        else -> (context.uiManager.views.getValue((target as Number).toInt()) as TextView).text = args[1] as String
      }
      "screen" -> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(args[0] as String) as Class<Activity>
        val activity = HostWorkerProcess.activity(type) ?: screens[type]?.takeUnless { it.isDestroyed }
          ?: Robolectric.buildActivity(type).setup().windowFocusChanged(true).get().also { screens[type] = it }
        context.onHostResume(activity)
        idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        File(args[1] as String).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out("saved ${args[1]}")
      }
      "media" -> {
        val source = File(args[0] as String)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(source.extension) ?: error("no type for $source")
        val video = type.startsWith("video/")
        val folder = File(Environment.getExternalStorageDirectory(), args[1] as String)
        val values = ContentValues().apply {
          put(MediaStore.MediaColumns.DISPLAY_NAME, source.name)
          put(MediaStore.MediaColumns.MIME_TYPE, type)
          put(MediaStore.MediaColumns.RELATIVE_PATH, "${args[1]}/")
          put(MediaStore.MediaColumns.BUCKET_ID, folder.path.lowercase().hashCode().toString())
          put(MediaStore.MediaColumns.SIZE, source.length())
          put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
          // What the scanner reads from the file itself.
          if (video) MediaMetadataRetriever().apply { setDataSource(source.path) }.let {
            put(MediaStore.MediaColumns.DURATION, it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
            put(MediaStore.MediaColumns.WIDTH, it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
            put(MediaStore.MediaColumns.HEIGHT, it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
            it.release()
          } else BitmapFactory.Options().apply { inJustDecodeBounds = true }.let {
            BitmapFactory.decodeFile(source.path, it)
            put(MediaStore.MediaColumns.WIDTH, it.outWidth)
            put(MediaStore.MediaColumns.HEIGHT, it.outHeight)
          }
          (args.getOrNull(2) as JSONObject?)?.let { json -> json.keys().forEach { put(it, json.get(it).toString()) } }
        }
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uri = application.contentResolver.insert(collection, values) ?: error("not inserted")
        application.contentResolver.openOutputStream(uri)!!.use { output -> source.inputStream().use { it.copyTo(output) } }
        out("media $uri")
      }
      "jobs" -> {
        val scheduler = application.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        for (job in scheduler.allPendingJobs) {
          scheduler.cancel(job.id)
          @Suppress("UNCHECKED_CAST")
          val type = Class.forName(job.service.className) as Class<JobService>
          val service = Robolectric.buildService(type).create().get()
          val parameters = JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null)
          val running = service.onStartJob(parameters)
          val deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2)
          while (running && !shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
          }
          val state = when {
            running && !shadowOf(service).isJobFinished -> "still running"
            shadowOf(service).isRescheduleNeeded -> "finished, to run again"
            else -> "finished"
          }
          out("job ${job.id} $state")
        }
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
      "openNotification" -> out(HostPhone.openNotification(application, args[0] as String))
      "wait" -> {
        val until = System.currentTimeMillis() + (args[0] as Number).toLong()
        while (System.currentTimeMillis() < until) {
          idle()
          Thread.sleep(5)
        }
      }
      else -> if (!device.call(name, args) && !browser.call(name, args)) error("no host call $name")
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
    type == Dynamic::class.java -> DynamicFromObject(if (value is Number) value.toDouble() else value)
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

  private fun serve(port: Int, root: File) {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange ->
      val file = File(root, exchange.requestURI.path).canonicalFile
      val found = file.isFile && file.path.startsWith(root.canonicalPath + File.separator)
      val body = if (found) file.readBytes() else ByteArray(0)
      exchange.responseHeaders.add("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
      exchange.sendResponseHeaders(if (found) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    out("serving ${root.path} on port $port")
  }

  /** Waits (up to 30 s) for a shown view with that text or description, then taps it. */
  private fun tap(label: String) {
    val target = shown(label) { (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label }
    generateSequence(target) { it.parent as? View }.first { it.isClickable }.performClick()
    idle()
  }

  /**
   * Waits (up to 30 s) until a shown view [matches] in what shows: the newest dialog, the screen the
   * second process shows, then the app's screen in front.
   */
  private fun shown(label: String, matches: (View) -> Boolean): View {
    val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30)
    while (true) {
      val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
      val roots = listOfNotNull(dialog?.window?.decorView, HostWorkerProcess.activity(Activity::class.java)?.window?.decorView, HostPhone.topWindow())
      roots.firstNotNullOfOrNull { find(it, matches) }?.let { return it }
      check(System.currentTimeMillis() < deadline) { "nothing shows $label" }
      idle()
      Thread.sleep(5)
    }
  }

  private fun find(view: View, matches: (View) -> Boolean): View? = when {
    !view.isShown -> null
    matches(view) -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), matches) }
    else -> null
  }

  private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

  companion object {
    private var lastIdle = 0L

    /**
     * Lets the main thread's clock follow real time (at most 100 ms a step) and runs what is due,
     * as Android's looper would between frames; then moves scrolling content as a frame would and
     * starts the services the app asked for, and the second process does its part
     * (HostWorkerProcess).
     */
    fun idle() {
      val now = System.nanoTime()
      val step = if (lastIdle == 0L) 0L else ((now - lastIdle) / 1_000_000).coerceIn(0, 100)
      lastIdle = now
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      HostPhone.animateScrolls()
      HostPhone.runServices(RuntimeEnvironment.getApplication())
      HostWorkerProcess.afterIdle()
      shadowOf(Looper.getMainLooper()).idle()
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
