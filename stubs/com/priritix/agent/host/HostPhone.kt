// Part of the host stand-in (see HostMain.kt): what the rest of the phone does around the app, where
// Robolectric only records it. Services that the app starts are created and run as Android runs
// them; the accessibility service is connected once the user turns it on; another app's window,
// installed apps and the platform geocoder's places are set up from `host.` lines; dialog buttons
// and notification actions are pressed as the user would press them.
package com.priritix.agent.host

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.location.Address
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

object HostPhone {
  private val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
  private var startId = 0

  /** Whether services may start in the foreground; Android refuses it to apps in the background. */
  var foregroundAllowed = true

  /** The connected accessibility service, once the user turned it on. */
  var accessibility: AccessibilityService? = null
    private set

  /** Creates each service the app started and delivers its intents; destroys those that stopped. */
  fun runServices(application: Application) {
    val shadow = shadowOf(application)
    while (true) {
      val intent = shadow.nextStartedService ?: break
      val component = intent.component ?: continue
      val controller = services.getOrPut(component) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(component.className) as Class<Service>, intent).create()
      }
      if (!foregroundAllowed) {
        shadowOf(controller.get()).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("background"))
      }
      controller.withIntent(intent).startCommand(0, ++startId)
    }
    while (true) {
      val intent = shadow.nextStoppedService ?: break
      services.remove(intent.component)?.destroy()
    }
    services.entries.removeAll { (_, controller) ->
      shadowOf(controller.get()).isStoppedBySelf.also { stopped -> if (stopped) controller.destroy() }
    }
  }

  /**
   * Puts the phone on a working Wi-Fi network, as a phone in use is; Robolectric's starts with
   * none, so work that needs a connection would never run.
   */
  fun connect(application: Application) {
    val manager = application.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(manager).setActiveNetworkInfo(
      ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
    )
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
      shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
  }

  /** Turns the app's accessibility service on in Settings and connects it, as the system does. */
  fun enableAccessibility(application: Application, className: String) {
    val component = ComponentName(application, className)
    Settings.Secure.putString(application.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, component.flattenToString())
    val manager = application.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    shadowOf(manager).setEnabled(true)
    @Suppress("UNCHECKED_CAST")
    val service = Robolectric.buildService(Class.forName(className) as Class<AccessibilityService>).create().get()
    accessibility = service
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
  }

  /**
   * Runs the part of a frame that moves scrolling content: drawing a window calls each view's
   * computeScroll, which advances its scroll animation, and Robolectric has no surface to draw the
   * windows on.
   */
  fun animateScrolls() {
    val global = WindowManagerGlobal.getInstance()
    val pending = ArrayDeque(global.viewRootNames.mapNotNull(global::getRootView))
    while (pending.isNotEmpty()) {
      val view = pending.removeFirst()
      view.computeScroll()
      if (view is ViewGroup) for (index in 0 until view.childCount) pending.addLast(view.getChildAt(index))
    }
  }

  /** The root view of the topmost window that takes input (overlays aside). */
  fun topWindow(): View? {
    val global = WindowManagerGlobal.getInstance()
    return global.viewRootNames.mapNotNull(global::getRootView).lastOrNull { view ->
      view.isShown && (view.layoutParams as? WindowManager.LayoutParams)?.type != WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
    }
  }

  /**
   * Shows a window of plain views, as another app (or the app's own screen) would:
   * {"title": "…", "buttons": ["…"], "field": "text", "password": "text", "rows": 40}. The buttons
   * say in the log when they are clicked; the rows scroll.
   */
  fun showWindow(spec: JSONObject, out: (String) -> Unit): Activity {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val column = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.WHITE)
    }
    spec.optString("title").takeIf { it.isNotEmpty() }?.let { title ->
      column.addView(TextView(activity).apply { text = title; textSize = 22f; setTextColor(Color.BLACK) })
    }
    val buttons = spec.optJSONArray("buttons") ?: JSONArray()
    for (index in 0 until buttons.length()) {
      val label = buttons.getString(index)
      column.addView(Button(activity).apply {
        text = label
        isAllCaps = false
        setOnClickListener { out("window: clicked $label") }
      })
    }
    spec.optString("field").takeIf { it.isNotEmpty() }?.let { text ->
      column.addView(EditText(activity).apply { setText(text) })
    }
    spec.optString("password").takeIf { it.isNotEmpty() }?.let { text ->
      column.addView(EditText(activity).apply { setText(text); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD })
    }
    val rows = spec.optInt("rows")
    if (rows > 0) {
      val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
      for (index in 1..rows) list.addView(TextView(activity).apply { text = "Row $index"; textSize = 20f; setTextColor(Color.DKGRAY) })
      column.addView(ScrollView(activity).apply { addView(list) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }
    activity.setContentView(column)
    return activity
  }

  /** Presses the button of the newest dialog that shows [label]. */
  fun press(label: String) {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as? AlertDialog ?: error("no dialog")
    val button = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
      .mapNotNull(dialog::getButton)
      .firstOrNull { it.isShown && it.text.toString() == label } ?: error("no button $label")
    button.performClick()
  }

  /** Each notification the app shows: its title, text and action titles. */
  fun notifications(application: Application): List<String> {
    val manager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return shadowOf(manager).allNotifications.map { notification ->
      val extras = notification.extras
      "notification ${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")}" +
        notification.actions.orEmpty().joinToString("") { " [${it.title}]" }
    }
  }

  /** Sends the action titled [label] of the newest notification that has one. */
  fun notificationAction(application: Application, label: String) {
    val manager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val action = shadowOf(manager).allNotifications.asReversed()
      .flatMap { it.actions.orEmpty().asList() }
      .firstOrNull { it.title.toString() == label } ?: error("no notification action $label")
    action.actionIntent.send()
  }

  /**
   * Taps the notification whose text is [text], as the user does in the shade: sends its content
   * intent, removes it where it cancels itself on a tap, and tells what it started.
   */
  fun openNotification(application: Application, text: String): String {
    val manager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val posted = manager.activeNotifications.lastOrNull { it.notification.extras.getCharSequence("android.text")?.toString() == text }
      ?: error("no notification $text")
    posted.notification.contentIntent.send()
    if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
    val started = shadowOf(application).nextStartedActivity ?: return "started nothing"
    return "started ${started.component?.className} ${started.action} ${started.dataString}"
  }

  /** Installs an app: {"package": "…", "label": "…", "enabled": true, "launcher": true}. */
  fun install(application: Application, spec: JSONObject) {
    val packageName = spec.getString("package")
    val info = ApplicationInfo().apply {
      this.packageName = packageName
      enabled = spec.optBoolean("enabled", true)
      nonLocalizedLabel = spec.optString("label", packageName)
    }
    shadowOf(application.packageManager).installPackage(PackageInfo().apply {
      this.packageName = packageName
      applicationInfo = info
    })
    if (spec.optBoolean("launcher", true)) {
      val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      shadowOf(application.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
          this.packageName = packageName
          name = "$packageName.MainActivity"
          applicationInfo = info
        }
        nonLocalizedLabel = info.nonLocalizedLabel
      })
    }
  }

  /** The platform geocoder's places, or null for a phone without one. */
  fun places(spec: JSONArray?) {
    ShadowPlatformGeocoder.places = spec?.let { list ->
      (0 until list.length()).map(list::getJSONObject).map { place ->
        Address(Locale.US).apply {
          latitude = place.getDouble("latitude")
          longitude = place.getDouble("longitude")
          featureName = place.optString("name").ifEmpty { null }
          thoroughfare = place.optString("street").ifEmpty { null }
          subThoroughfare = place.optString("number").ifEmpty { null }
          locality = place.optString("city").ifEmpty { null }
          adminArea = place.optString("region").ifEmpty { null }
          countryName = place.optString("country").ifEmpty { null }
          place.optString("line").takeIf { it.isNotEmpty() }?.let { setAddressLine(0, it) }
        }
      }
    }
  }
}
