// Part of the host stand-in (see HostMain.kt): Android's part for the app's second process.
// Robolectric runs one process. A service or activity that the manifest puts in a process of its
// own (the browser worker, ":browser") starts that process here: the worker's statics begin as in
// a fresh process, its own MainApplication is created under its process name, then the component
// is created; the app binds the service and gets its binder on the main looper. Messages between
// the two sides go through Messenger binders that copy each message through a Parcel, as Binder
// IPC does, so the sides share no Bundle or file descriptor. When the worker kills its process,
// its file locks go with it, its statics are dropped and the app's connections hear
// onServiceDisconnected.
package com.priritix.agent.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ComponentInfo
import android.os.Handler
import android.os.IBinder
import android.os.IMessenger
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import android.os.Process
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowProcess

object HostWorkerProcess {
  /** Classes whose statics belong to the worker process. */
  private val processClasses = listOf(
    "com.priritix.agent.PririTixBrowserProcessStartup",
    "com.priritix.agent.PririTixBrowserSessionService",
    "androidx.webkit.ProcessGlobalConfig",
  )
  private val handler = Handler(Looper.getMainLooper())
  private val initial: Map<Field, Any?> = statics().associateWith { field ->
    when (val value = field.get(null)) {
      is Collection<*> -> value.toList()
      is Map<*, *> -> value.toMap()
      is AtomicBoolean -> value.get()
      is AtomicReference<*> -> value.get()
      else -> value
    }
  }
  private var running: String? = null
  private var service: ServiceController<out Service>? = null
  private var serviceIntent: Intent? = null
  private var binder: IBinder? = null
  private val connections = LinkedHashMap<ServiceConnection, ComponentName>()
  private val activities = mutableListOf<ActivityController<out Activity>>()
  private val messengers = IdentityHashMap<IBinder, IBinder>()

  /** The process a component runs in, when it is not the app's main process. */
  private fun processOf(info: ComponentInfo): String? = info.processName?.takeIf { it != info.applicationInfo.processName }

  /** Binds a service of the second process; null when the service runs in the main process. */
  fun bind(context: Context, intent: Intent, connection: ServiceConnection): Boolean? {
    val component = intent.component ?: return null
    val process = processOf(context.packageManager.getServiceInfo(component, 0)) ?: return null
    start(process)
    @Suppress("UNCHECKED_CAST")
    val controller = service ?: Robolectric.buildService(Class.forName(component.className) as Class<Service>, intent).create().also { service = it; serviceIntent = intent }
    val remote = binder ?: across(controller.get().onBind(intent) ?: return false).also { binder = it }
    connections[connection] = component
    handler.post { if (connections[connection] == component) connection.onServiceConnected(component, remote) }
    return true
  }

  /** The service's last connection going unbinds and destroys it, as Android does. */
  fun unbind(connection: ServiceConnection): Boolean {
    connections.remove(connection) ?: return false
    val controller = service ?: return true
    if (connections.isEmpty()) {
      service = null
      binder = null
      controller.get().onUnbind(serviceIntent)
      controller.destroy()
    }
    return true
  }

  /** A bound service that was never started keeps running while bound. */
  fun stop(context: Context, intent: Intent): Boolean? {
    val component = intent.component ?: return null
    return processOf(context.packageManager.getServiceInfo(component, 0))?.let { false }
  }

  /** The activity of that class that the second process shows, if any. */
  fun activity(type: Class<*>): Activity? = activities.map { it.get() }.lastOrNull { type.isInstance(it) && !it.isDestroyed }

  /**
   * Runs after the main looper idles: activities the app started into the second process open,
   * and a worker that killed its process dies.
   */
  fun afterIdle() {
    val application = RuntimeEnvironment.getApplication()
    val started = shadowOf(application).peekNextStartedActivity()
    val component = started?.component
    val process = component?.let { runCatching { processOf(application.packageManager.getActivityInfo(it, 0)) }.getOrNull() }
    if (process != null) {
      shadowOf(application).nextStartedActivity
      start(process)
      @Suppress("UNCHECKED_CAST")
      activities += Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, started).setup().windowFocusChanged(true)
    }
    if (running != null && ShadowProcess.wasKilled(Process.myPid())) die()
  }

  private fun start(process: String) {
    if (running == process) return
    ShadowProcess.clearKilledProcesses()
    reset()
    running = process
    val main = RuntimeEnvironment.getApplication()
    val application = main.javaClass.getDeclaredConstructor().newInstance() as Application
    Application::class.java.getDeclaredMethod("attach", Context::class.java).apply { isAccessible = true }.invoke(application, main.baseContext)
    // The new process is bound under its own name while its Application starts.
    val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
    val bound = field(thread.javaClass, "mBoundApplication").get(thread)
    val name = field(bound.javaClass, "processName")
    val mainName = name.get(bound)
    name.set(bound, process)
    try {
      application.onCreate()
    } finally {
      name.set(bound, mainName)
    }
  }

  private fun die() {
    ShadowProcess.clearKilledProcesses()
    running = null
    service = null
    binder = null
    messengers.clear()
    activities.forEach { runCatching { it.pause().stop().destroy() } }
    activities.clear()
    reset()
    // The bindings stay until the app unbinds them; each hears that its service is gone.
    connections.forEach { (connection, component) -> handler.post { connection.onServiceDisconnected(component) } }
  }

  /** The worker's statics as a fresh process has them; files it held open are closed first. */
  private fun reset() {
    for ((field, value) in initial) {
      val current = field.get(null)
      if (current is AutoCloseable && current::class.java.name.startsWith("java.")) runCatching { current.close() }
      @Suppress("UNCHECKED_CAST")
      when {
        !Modifier.isFinal(field.modifiers) -> field.set(null, value)
        current is AtomicBoolean -> current.set(value as Boolean)
        current is AtomicReference<*> -> (current as AtomicReference<Any?>).set(value)
        current is MutableCollection<*> -> (current as MutableCollection<Any?>).run { clear(); addAll(value as List<Any?>) }
        current is MutableMap<*, *> -> (current as MutableMap<Any?, Any?>).run { clear(); putAll(value as Map<Any?, Any?>) }
      }
    }
  }

  private fun statics(): List<Field> = processClasses.flatMap { name ->
    Class.forName(name).declaredFields.filter { Modifier.isStatic(it.modifiers) && !it.isSynthetic && it.name != "INSTANCE" && it.name != "Companion" }
  }.onEach { it.isAccessible = true }

  private fun field(type: Class<*>, name: String): Field = generateSequence(type) { it.superclass }
    .firstNotNullOf { runCatching { it.getDeclaredField(name) }.getOrNull() }.apply { isAccessible = true }

  /** The binder the other side gets for a Messenger: each message it sends arrives as a copy. */
  private fun across(target: IBinder): IBinder = messengers.getOrPut(target) { CrossProcessMessenger(Messenger(target)) }

  private class CrossProcessMessenger(private val target: Messenger) : IMessenger.Stub() {
    override fun send(message: Message) {
      val parcel = Parcel.obtain()
      try {
        message.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = Message.CREATOR.createFromParcel(parcel)
        copy.replyTo = copy.replyTo?.let { Messenger(across(it.binder)) }
        target.send(copy)
      } finally {
        parcel.recycle()
      }
    }
  }
}
