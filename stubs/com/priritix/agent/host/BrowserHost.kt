// Part of the host stand-in (see HostMain.kt): the `host.` lines for what the renderer and the rest
// of the phone do around the browser tab that the second process shows, each one thing and no more
// (it runs no page and parses no HTML):
//
//   host.alert "message"              the page shows an alert (onJsAlert); prints what the page
//                                     gets once it is answered (undefined)
//   host.confirm "message"            the page asks to confirm (onJsConfirm); prints what the page
//                                     gets once it is answered (true or false)
//   host.prompt "message" "default"   the page asks for text (onJsPrompt); prints what the page
//                                     gets once it is answered (the text, or null)
//   host.download "url"               a link answers with a file: the renderer's request goes
//                                     through the client first, then the response's headers go to
//                                     the view's DownloadListener
//   host.chooser "accept"             the page's file input (accept types, comma-separated) opens
//                                     the chooser (onShowFileChooser), once the page has what was
//                                     sent to it; prints what the page gets (the renderer refuses a
//                                     second answer)
//   host.pick "path"|null             the phone's document picker returns that file to the screen
//                                     that asked (a content URI served with the file's bytes, as
//                                     the documents provider would serve it), or nothing; the line
//                                     waits (up to 30 s) until the page's file input has its answer
package com.priritix.agent.host

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.priritix.agent.PririTixBrowserSessionService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class BrowserHost(private val application: Application, private val out: (String) -> Unit) {
  /** Whether the page's file input has had its answer since the chooser last opened. */
  private var chosen = true

  fun call(name: String, args: List<Any?>): Boolean {
    when (name) {
      "alert", "confirm", "prompt" -> {
        val view = page()
        val answered = JsResult.ResultReceiver { result ->
          out("page gets " + when {
            name == "alert" -> "undefined"
            !result.result -> if (name == "prompt") "null" else "false"
            result is JsPromptResult -> JSONObject.quote(result.stringResult)
            else -> "true"
          })
        }
        val client = view.webChromeClient!!
        val url = view.url.orEmpty()
        when (name) {
          "alert" -> client.onJsAlert(view, url, args[0] as String, JsResult(answered))
          "confirm" -> client.onJsConfirm(view, url, args[0] as String, JsResult(answered))
          else -> client.onJsPrompt(view, url, args[0] as String, args.getOrNull(1) as String?, JsPromptResult(answered))
        }
      }
      "download" -> {
        val view = page()
        val url = args[0] as String
        ShadowRendererWebView.request(view, url)
        val response = URL(url).openConnection() as HttpURLConnection
        try {
          ShadowRendererWebView.of(view).downloadListener.onDownloadStart(url, view.settings.userAgentString,
            response.getHeaderField("Content-Disposition"), response.contentType, response.contentLengthLong)
        } finally {
          response.disconnect()
        }
      }
      "chooser" -> {
        Host.idle()
        val view = page()
        var answered = false
        val files = ValueCallback<Array<Uri>?> { uris ->
          check(!answered) { "the file chooser was answered twice" }
          answered = true
          chosen = true
          out(if (uris.isNullOrEmpty()) "page gets no file" else "page gets ${uris.joinToString()}")
        }
        val params = object : WebChromeClient.FileChooserParams() {
          override fun getMode() = MODE_OPEN
          override fun getAcceptTypes() = (args[0] as String).split(',').map { it.trim() }.toTypedArray()
          override fun isCaptureEnabled() = false
          override fun getTitle() = null
          override fun getFilenameHint() = null
          override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        chosen = false
        if (!view.webChromeClient!!.onShowFileChooser(view, files, params)) {
          chosen = true
          out("chooser not shown: page gets no file")
        }
      }
      "pick" -> {
        val screen = HostWorkerProcess.activity(Activity::class.java) ?: error("no screen asks for a document")
        val asked = shadowOf(screen).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
          ?: error("no document picker is open")
        val file = (args[0] as String?)?.let { path ->
          Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(File(path).name)).also { uri ->
            shadowOf(application.contentResolver).registerInputStreamSupplier(uri) { File(path).inputStream() }
          }
        }
        shadowOf(screen).receiveResult(asked.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, file?.let { Intent().setData(it) })
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30)
        while (!chosen) {
          check(System.currentTimeMillis() < deadline) { "the page's file input has no answer" }
          Host.idle()
          Thread.sleep(5)
        }
      }
      else -> return false
    }
    return true
  }

  /** The web view of the browser's current tab. */
  private fun page(): WebView = PririTixBrowserSessionService.current?.takeIf { it.initialized() }?.webView ?: error("no browser page")
}
