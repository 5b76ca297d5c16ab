package com.priritix.agent

import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Process
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.reactnativecommunity.webview.RNCWebViewPackage

class MainApplication : Application(), ReactApplication, Configuration.Provider {
  // WorkManager starts on first use with this configuration (the hybrid stop and notification workers).
  override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(
      MainReactPackage(),
      RNCWebViewPackage(),
      PririTixComposerPackage(),
      PririTixAutomationPackage(),
      PririTixDeviceRuntimePackage(),
      // Browser.
      PririTixBrowserPackage(),
      PririTixIntelligenceOverlayPackage(),
    )

    override fun getJSMainModuleName(): String = "index"

    override fun getUseDeveloperSupport(): Boolean = false

    override val isNewArchEnabled: Boolean = false

    override val isHermesEnabled: Boolean = true
  }

  override fun onCreate() {
    super.onCreate()
    // Browser: the worker process sets WebView's process-wide settings before anything there
    // creates a WebView.
    if (processName() == "$packageName:browser") PririTixBrowserProcessStartup.prepare(this)
  }

  private fun processName(): String? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getProcessName()
    else (getSystemService(ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
      ?.firstOrNull { it.pid == Process.myPid() }?.processName
}
