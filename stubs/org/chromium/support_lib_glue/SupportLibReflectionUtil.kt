// Part of the host stand-in (see com/priritix/agent/host/HostMain.kt): the support-library glue a
// WebView provider ships, which androidx.webkit finds through WebView's class loader. Robolectric
// has no provider, so this one offers what the app uses, written from androidx.webkit's boundary
// interfaces: document-start scripts, kept per view for the renderer stand-in
// (ShadowRendererWebView), and named profiles, each with a cookie store of its own.
package org.chromium.support_lib_glue

import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebView
import com.priritix.agent.host.ShadowRendererWebView
import java.lang.reflect.InvocationHandler

object SupportLibReflectionUtil {
  private val cookies = LinkedHashMap<String, CookieManager>()

  @JvmStatic
  fun createWebViewProviderFactory(): InvocationHandler = handler { name, args ->
    when (name) {
      "getSupportedFeatures" -> arrayOf("DOCUMENT_START_SCRIPT:1", "MULTI_PROFILE", "MULTI_PROCESS_QUERY")
      "createWebView" -> webView(args[0] as WebView)
      // Pages render in a process apart from the app's, as on Android 8 and later.
      "getStatics" -> handler { query, _ -> if (query == "isMultiProcessEnabled") true else throw UnsupportedOperationException(query) }
      "getProfileStore" -> profileStore
      else -> throw UnsupportedOperationException(name)
    }
  }

  private fun handler(body: (String, Array<out Any?>) -> Any?) = InvocationHandler { proxy, method, args ->
    when (method.name) {
      "equals" -> proxy === args?.get(0)
      "hashCode" -> System.identityHashCode(proxy)
      "toString" -> "HostWebViewProvider"
      else -> body(method.name, args ?: emptyArray())
    }
  }

  private fun webView(view: WebView): InvocationHandler = handler { name, args ->
    when (name) {
      "addDocumentStartJavaScript" -> {
        val script = args[0] as String
        val scripts = ShadowRendererWebView.documentStartScripts.getOrPut(view) { mutableListOf() }
        scripts += script
        handler { removal, _ -> if (removal == "remove") scripts.remove(script) else throw UnsupportedOperationException(removal) }
      }
      "setProfile" -> {
        val profile = args[0] as String
        cookies.getOrPut(profile) { RoboCookieManager() }
        ShadowRendererWebView.profiles[view] = profile
      }
      "getProfile" -> profile(ShadowRendererWebView.profiles[view] ?: "Default")
      else -> throw UnsupportedOperationException(name)
    }
  }

  private val profileStore: InvocationHandler = handler { name, args ->
    when (name) {
      "getOrCreateProfile" -> profile((args[0] as String).also { cookies.getOrPut(it) { RoboCookieManager() } })
      "getProfile" -> (args[0] as String).takeIf { it in cookies }?.let(::profile)
      "getAllProfileNames" -> cookies.keys.toList()
      "deleteProfile" -> {
        val profile = args[0] as String
        // A profile that a view not yet destroyed still uses cannot go.
        val users = ShadowRendererWebView.profiles.filter { it.value == profile }.keys
        check(users.all { ShadowRendererWebView.of(it).wasDestroyCalled() }) { "Profile $profile is in use" }
        cookies.remove(profile) != null
      }
      else -> throw UnsupportedOperationException(name)
    }
  }

  private fun profile(name: String): InvocationHandler = handler { method, _ ->
    when (method) {
      "getName" -> name
      "getCookieManager" -> cookies.getOrPut(name) { RoboCookieManager() }
      else -> throw UnsupportedOperationException(method)
    }
  }
}
