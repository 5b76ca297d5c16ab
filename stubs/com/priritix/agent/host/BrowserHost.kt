// Part of the host stand-in (see HostMain.kt): the `host.` lines for what the renderer and the rest
// of the phone do around the browser tab that the second process shows, each one thing and no more
// (it runs no page and parses no HTML):
//
//   host.link "url"                   the user follows a link in the page: the client decides
//                                     (shouldOverrideUrlLoading, with a gesture), and the page
//                                     loads unless it blocked the link
//   host.openWindow "url"             the page opens a window (onCreateWindow, from a gesture);
//                                     the window the app hands back follows the url as a link
//   host.loadError failed|http|tls    the current page's load fails: no connection
//                                     (onReceivedError), a 503 (onReceivedHttpError) or an
//                                     untrusted certificate (onReceivedSslError)
//   host.fullscreen                   the page's video goes full screen (onShowCustomView)
//   host.back                         the system back on the browser screen
//   host.toast                        prints the newest toast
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
//                                     that asked (a content URI whose provider answers with the
//                                     file's own name, size, type and bytes, as the documents
//                                     provider would), or nothing; the line waits (up to 30 s)
//                                     until the page's file input has its answer
package com.priritix.agent.host

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.priritix.agent.PririTixBrowserSessionService
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

class BrowserHost(private val application: Application, private val out: (String) -> Unit) {
  /** Whether the page's file input has had its answer since the chooser last opened. */
  private var chosen = true

  fun call(name: String, args: List<Any?>): Boolean {
    when (name) {
      "link" -> follow(page(), args[0] as String)
      "openWindow" -> {
        val view = page()
        val result = Handler(Looper.getMainLooper()) { message ->
          follow((message.obj as WebView.WebViewTransport).webView, args[0] as String)
          true
        }.obtainMessage(0, view.WebViewTransport())
        out("window: " + if (view.webChromeClient!!.onCreateWindow(view, false, true, result)) "opened" else "refused")
      }
      "loadError" -> {
        val view = page()
        val url = view.url!!
        val client = view.webViewClient
        when (args[0]) {
          "failed" -> client.onReceivedError(view, ShadowRendererWebView.mainFrame(url, false), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
          })
          "http" -> client.onReceivedHttpError(view, ShadowRendererWebView.mainFrame(url, false),
            WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", emptyMap(), null))
          else -> {
            @Suppress("DEPRECATION")
            val certificate = SslCertificate(view.url, "Untrusted issuer", Date(), Date())
            client.onReceivedSslError(view, object : SslErrorHandler() {
              override fun proceed() = out("tls: proceeded")
              override fun cancel() = out("tls: cancelled")
            }, SslError(SslError.SSL_UNTRUSTED, certificate, url))
          }
        }
      }
      "fullscreen" -> {
        val view = page()
        view.webChromeClient!!.onShowCustomView(View(view.context), object : WebChromeClient.CustomViewCallback {
          override fun onCustomViewHidden() = out("video: left full screen")
        })
      }
      @Suppress("DEPRECATION")
      "back" -> (HostWorkerProcess.activity(Activity::class.java) ?: error("no browser screen")).onBackPressed()
      "toast" -> out("toast: ${ShadowToast.getTextOfLatestToast()}")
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
        // The picker is the activity that the request started.
        if (shadowOf(application).peekNextStartedActivity()?.action == Intent.ACTION_OPEN_DOCUMENT) shadowOf(application).nextStartedActivity
        val file = (args[0] as String?)?.let { path ->
          Uri.parse("content://${PickedDocuments.AUTHORITY}/document/" + Uri.encode(File(path).name)).also { uri ->
            val documents = ShadowContentResolver.getProvider(uri) as? PickedDocuments
              ?: Robolectric.setupContentProvider(PickedDocuments::class.java, PickedDocuments.AUTHORITY)
            documents.files[uri] = File(path)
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

  /** The view's client decides on a link the user follows; the page loads it unless blocked. */
  private fun follow(view: WebView, url: String) {
    val blocked = view.webViewClient.shouldOverrideUrlLoading(view, ShadowRendererWebView.mainFrame(url, true))
    if (blocked) out("link: blocked $url") else view.loadUrl(url)
  }
}

/** The phone's documents provider for the files the picker returned: each one's own name, size, type (from its extension) and bytes. */
class PickedDocuments : ContentProvider() {
  val files = HashMap<Uri, File>()

  override fun onCreate() = true

  override fun getType(uri: Uri) = files[uri]?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension.lowercase()) ?: "application/octet-stream" }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
    val file = files[uri] ?: return null
    val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
    return MatrixCursor(columns).apply {
      addRow(columns.map { when (it) { OpenableColumns.DISPLAY_NAME -> file.name; OpenableColumns.SIZE -> file.length(); else -> null } })
    }
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(files[uri] ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

  companion object {
    const val AUTHORITY = "com.android.externalstorage.documents"
  }
}
