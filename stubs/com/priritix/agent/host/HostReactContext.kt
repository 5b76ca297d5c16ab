// Part of the host stand-in (see HostMain.kt): the ReactApplicationContext that React Native's
// runtime would hand to the packages. Modules come from MainApplication's packages, created on the
// first call that needs one; events sent to JS are printed; views are found through HostUIManager.
// Services that the manifest puts in a second process are bound through HostWorkerProcess, and the
// device's WebView provider (ShadowRendererWebView) is installed.
package com.priritix.agent.host

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import java.lang.reflect.Proxy

class HostReactContext(context: Context, private val out: (String) -> Unit) :
  ReactApplicationContext(context), EventDispatcherProvider {
  val uiManager = HostUIManager(out)

  init {
    HostWorkerProcess.toString()
    ShadowRendererWebView.installProvider(context)
    DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(context)
    // The UI queue is the main looper; modules and JS get their own threads, as in React Native.
    initializeMessageQueueThreads(
      ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), ::handleException)
    )
  }

  /** MainApplication's packages, as React Native reads them from its ReactNativeHost. */
  val packages: List<ReactPackage> by lazy {
    val host = (context.applicationContext as ReactApplication).reactNativeHost
    val method = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
    method.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    method.invoke(host) as List<ReactPackage>
  }

  private val modules = mutableMapOf<String, NativeModule>()
  private val managers = mutableMapOf<String, ViewManager<*, *>>()

  /** The module of that name, created by its package the first time a call needs it. */
  override fun getNativeModule(moduleName: String): NativeModule? = modules[moduleName]
    ?: packages.firstNotNullOfOrNull { pkg ->
      if (pkg is BaseReactPackage) pkg.getModule(moduleName, this)
      else pkg.createNativeModules(this).firstOrNull { it.name == moduleName }
    }?.also {
      it.initialize()
      modules[moduleName] = it
    }

  /** The view manager of that name, created by its package the first time a view needs it. */
  fun viewManager(name: String): ViewManager<*, *>? = managers[name]
    ?: packages.firstNotNullOfOrNull { pkg ->
      if (pkg is ViewManagerOnDemandReactPackage) pkg.createViewManager(this, name)
      else pkg.createViewManagers(this).firstOrNull { it.name == name }
    }?.also { managers[name] = it }

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      out("event ${jsInterface.simpleName}.${method.name} ${args.orEmpty().joinToString(" ") { toJson(it) }}")
      null
    } as T

  override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>) =
    modules.values.any(nativeModuleInterface::isInstance)

  override fun getNativeModules(): Collection<NativeModule> = modules.values

  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    modules.values.firstOrNull(nativeModuleInterface::isInstance)?.let(nativeModuleInterface::cast)

  override fun getCatalystInstance(): CatalystInstance =
    throw UnsupportedOperationException("The host runs without a bridge")

  override fun hasActiveCatalystInstance() = false

  override fun hasActiveReactInstance() = true

  override fun hasCatalystInstance() = false

  override fun hasReactInstance() = true

  override fun destroy() {
    modules.values.forEach { it.invalidate() }
  }

  override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean =
    HostWorkerProcess.bind(this, service, conn) ?: super.bindService(service, conn, flags)

  override fun unbindService(conn: ServiceConnection) {
    if (!HostWorkerProcess.unbind(conn)) super.unbindService(conn)
  }

  override fun stopService(name: Intent): Boolean = HostWorkerProcess.stop(this, name) ?: super.stopService(name)

  override fun handleException(e: Exception) {
    out("exception ${e.javaClass.name}: ${e.message}")
  }

  override fun isBridgeless() = true

  override fun getJavaScriptContextHolder(): JavaScriptContextHolder? = null

  override fun getJSCallInvokerHolder(): CallInvokerHolder? = null

  override fun getFabricUIManager(): UIManager = uiManager

  override fun getEventDispatcher(): EventDispatcher = uiManager.eventDispatcher

  override fun getSourceURL(): String? = null

  override fun registerSegment(segmentId: Int, path: String, callback: Callback) = Unit
}
