package com.priritix.agent

import android.content.Context
import android.os.Build
import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.util.IdentityHashMap
import java.util.UUID

// Isolates WebViews when Profile is available.
object PririTixBrowserProfiles {
  private const val PREFIX = "priritix-task-"
  // We may delete duplicate isolation profiles, never a real app user profile.
  // Host WebViews are tracked with the profile name bound to each of them.
  private val ownedName =
    Regex("^${PREFIX}[a-f0-9-]{36}$")
  private val active = IdentityHashMap<WebView, String>()
  private var initialized = false
  private var cleanupFailed = false

  fun capabilities(context: Context): WritableMap {
    // Keep this compatibility query for host-provider telemetry, but do not
    // expose it as task isolation. Cookie, HTTP-cache, and media identifiers are
    // not controlled by Profile support probes in the shipping WebView.
    val processDirectorySupported =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
      WebViewFeature.isStartupFeatureSupported(
        context,
        WebViewFeature.STARTUP_FEATURE_SET_DIRECTORY_BASE_PATHS,
      )
    return Arguments.createMap().apply {
      // Always false, whatever the probe finds. Only "strategy" reports the process-directory
      // path.
      putBoolean("supported", false)
      putString("strategy", if (processDirectorySupported) "process" else "unavailable")
      putBoolean("process_directory_supported", processDirectorySupported)
      putBoolean("requires_worker_verification", processDirectorySupported)
      // Physical IP separation requires a process-owned socket/network identity.
      // Android WebView has no supported per-View/Service socket or network API.
      putBoolean("egress_pinning_supported", false)
      // Shipping WebView has no supported per-process/task network assignment;
      // only an external system VPN can use a generic VPN transport here.
      putString("network_transport", "system")
      putString("reason", if (processDirectorySupported) null else "browser_isolation_unsupported")
      val provider = WebViewCompat.getCurrentWebViewPackage(context)
      putString("provider_name", provider?.packageName)
      putString("provider_version", provider?.versionName)
    }
  }

  fun bind(view: WebView) {
    // Never create a multi-profile/default-profile hybrid: fail before load so
    // callers do not accidentally silently fall back to shared storage.
    if (cleanupFailed || !WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
      throw IllegalStateException("browser_isolation_unsupported")
    }
    if (!initialized) {
      try {
        val store = ProfileStore.getInstance()
        // Process crashes can leave old names.
        store.allProfileNames.filter { ownedName.matches(it) }.forEach {
          store.deleteProfile(it)
        }
        // Set only after every deletion succeeds; a failed sweep is retried on the next bind.
        initialized = true
      } catch (e: Exception) {
        throw IllegalStateException("browser_profile_cleanup_failed", e)
      }
    }
    val name = PREFIX + UUID.randomUUID()
    // Task-id names would be reusable; UUIDs keep data/cache paths unlinkable.
    WebViewCompat.setProfile(view, name)
    // IdentityHashMap keys by reference, so two views that compare equal still get separate
    // entries.
    active[view] = name
  }

  fun cookies(view: WebView, url: String): String {
    // Fails with browser_host_closed once the view has been closed.
    val name = active[view] ?: throw IllegalStateException("browser_host_closed")
    val profile = WebViewCompat.getProfile(view)
    // Detecting an internal rebinding is more important than reading cookies.
    if (profile.name != name) throw IllegalStateException("browser_profile_changed")
    // A null cookie string becomes "".
    return profile.cookieManager.getCookie(url).orEmpty()
  }

  fun closed(view: WebView) {
    // Removed first, so a second close, or a view that was never bound, does nothing.
    val name = active.remove(view) ?: return
    val store = ProfileStore.getInstance()
    try {
      // Other exception types propagate. Only IllegalStateException falls back to scrubbing.
      store.deleteProfile(name)
    } catch (e: IllegalStateException) {
      try {
        // The only supported scrubber still reachable on a live WebView. If it
        // fails, do not offer a possibly shared store.
        val profile = store.getProfile(name) ?: return
        profile.cookieManager.removeAllCookies(null)
        profile.webStorage.deleteAllData()
        profile.geolocationPermissions.clearAll()
      } catch (_: Exception) {
        cleanupFailed = true
      }
    }
  }
}
