// Part of the host stand-in (see HostMain.kt): the web renderer. Robolectric's WebView loads no page
// and runs no script. This shadow keeps that, and does what the rest of a WebView would around it:
// every load commits at once (the client hears started, commit-visible, finished) and joins the
// back-forward list, which back and forward move through, each main-frame request goes through the
// client's shouldInterceptRequest first, the document-start scripts and
// the profile that androidx.webkit hands the WebView provider are kept per view, and every script
// the app evaluates is kept so that a page message posted for the page (host.page) can carry the
// values the page was given. Its class loader is the WebView provider's, which holds the support
// library glue (org.chromium.support_lib_glue in stubs/). A page dialog's result answers the page on
// a cancel as on a confirm (ShadowRendererJsResult, below).
package com.priritix.agent.host

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.util.WeakHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebView::class)
class ShadowRendererWebView : ShadowWebView() {
  @RealObject private lateinit var view: WebView

  /** Scripts the app evaluated in this view, newest last, each with its place in the order of all. */
  private val scripts = ArrayList<Pair<Long, String>>()

  /** A new load becomes the back-forward list's newest entry, dropping those ahead of the current one. */
  @Implementation
  override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>?) {
    pushEntryToHistory(url)
    commit(url, additionalHttpHeaders)
  }

  private fun commit(url: String, headers: MutableMap<String, String>?) {
    performSuccessfulPageLoadClientCallbacks()
    request(view, url, headers.orEmpty())
    super.loadUrl(url, headers)
  }

  /** A reload loads the current page again. */
  @Implementation
  override fun reload() {
    super.reload()
    view.url?.let { commit(it, lastAdditionalHttpHeaders) }
  }

  /** Back and forward move through the list and load the entry they reach. */
  @Implementation
  override fun goBack() {
    if (!canGoBack()) return
    super.goBack()
    commit(view.url, null)
  }

  @Implementation
  override fun goForward() {
    if (!canGoForward()) return
    super.goForward()
    commit(view.url, null)
  }

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    scripts += ++evaluated to script
    if (scripts.size > 64) scripts.removeAt(0)
    super.evaluateJavascript(script, callback)
  }

  /** The page takes the size and place its view is given, as any view does. */
  @Implementation
  protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
    reflector(PlainView::class.java, view).onMeasure(widthMeasureSpec, heightMeasureSpec)

  @Implementation
  protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
    reflector(PlainView::class.java, view).setFrame(left, top, right, bottom)

  @ForType(View::class)
  private interface PlainView {
    @Direct fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    @Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
  }

  /** The renderer draws at once, so a visual state callback comes back on the next loop turn. */
  @Implementation
  fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
    Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
  }

  /**
   * The value of "key" in the newest script evaluated after the given place that gives every one
   * of the keys (and names the request, when one is given, as a JSON string), as JSON text, or null
   * while none gives them all.
   */
  fun scriptValues(keys: Collection<String>, request: String?, after: Long): Map<String, String>? = scripts.asReversed()
    .filter { (place, script) -> place > after && (request == null || script.contains(request)) }.map { it.second }.firstNotNullOfOrNull { script ->
    keys.associateWith { key -> Regex("\"${Regex.escape(key)}\":(\"(?:[^\"\\\\]|\\\\.)*\"|-?[0-9.]+|true|false|null)").find(script)?.groupValues?.get(1) }
      .takeIf { values -> values.values.none { it == null } }?.mapValues { it.value!! }
  }

  companion object {
    /** How many scripts the app has evaluated in any view. */
    var evaluated = 0L
      private set

    /** Document-start scripts and the profile name of each view, as the provider keeps them. */
    val documentStartScripts = WeakHashMap<WebView, MutableList<String>>()
    val profiles = WeakHashMap<WebView, String>()

    @JvmStatic
    @Implementation
    fun getWebViewClassLoader(): ClassLoader = ShadowRendererWebView::class.java.classLoader!!

    fun of(view: WebView): ShadowRendererWebView = Shadow.extract(view)

    /**
     * The device's WebView provider package, whose manifest tells androidx.webkit which startup
     * features it has (a per-process data directory and its base paths).
     */
    fun installProvider(context: Context) {
      val application = ApplicationInfo().apply { packageName = "com.android.webview" }
      val provider = PackageInfo().apply {
        packageName = "com.android.webview"
        versionName = "host"
        applicationInfo = application
        services = arrayOf(ServiceInfo().apply {
          packageName = "com.android.webview"
          name = "org.chromium.android_webview.services.StartupFeatureMetadataHolder"
          applicationInfo = application
          metaData = Bundle().apply {
            putBoolean("STARTUP_FEATURE_SET_DATA_DIRECTORY_SUFFIX", true)
            putBoolean("STARTUP_FEATURE_SET_DIRECTORY_BASE_PATH", true)
          }
        })
      }
      shadowOf(context.packageManager).installPackage(provider)
      setCurrentWebViewPackage(provider)
    }

    /** Asks the view's client for a main-frame GET, as the renderer does before loading it. */
    fun request(view: WebView, url: String, headers: Map<String, String> = emptyMap()) =
      view.webViewClient?.shouldInterceptRequest(view, mainFrame(url, false, headers))

    /** A main-frame GET of the url, from a user's gesture or not. */
    fun mainFrame(url: String, gesture: Boolean, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
      override fun getUrl(): Uri = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = gesture
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = headers
    }
  }
}

/**
 * The result the renderer hands with a page dialog. Robolectric's shadow of it keeps a cancel to
 * itself; in its place the real JsResult runs, which answers the page on a cancel too.
 */
@Implements(JsResult::class)
class ShadowRendererJsResult
