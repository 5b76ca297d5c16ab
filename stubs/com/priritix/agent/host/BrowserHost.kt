// Part of the host stand-in (see HostMain.kt): the `host.` lines for what the renderer and the rest
// of the phone do around the browser tab that the second process shows, each one thing and no more
// (it runs no page and parses no HTML):
//
//   host.link "url"                    the user follows a link in the page: the client decides
//                                      (shouldOverrideUrlLoading, with a gesture), and the page
//                                      loads unless it blocked the link
//   host.openWindow "url"              the page opens a window (onCreateWindow, from a gesture);
//                                      the window the app hands back follows the url as a link
//   host.loadError failed|http|tls     the current page's load fails: no connection
//                                      (onReceivedError), a 503 (onReceivedHttpError) or an
//                                      untrusted certificate (onReceivedSslError)
//   host.fullscreen                    the page's video goes full screen (onShowCustomView)
//   host.back                          the system back on the browser screen
//   host.toast                         prints the newest toast
package com.priritix.agent.host

import android.app.Activity
import android.app.Application
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.priritix.agent.PririTixBrowserSessionService
import java.util.Date
import org.robolectric.shadows.ShadowToast

class BrowserHost(private val application: Application, private val out: (String) -> Unit) {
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
      else -> return false
    }
    return true
  }

  /** The current tab's page. */
  private fun page(): WebView = PririTixBrowserSessionService.current?.webView ?: error("no browser page")

  /** The view's client decides on a link the user follows; the page loads it unless blocked. */
  private fun follow(view: WebView, url: String) {
    val blocked = view.webViewClient.shouldOverrideUrlLoading(view, ShadowRendererWebView.mainFrame(url, true))
    if (blocked) out("link: blocked $url") else view.loadUrl(url)
  }
}
