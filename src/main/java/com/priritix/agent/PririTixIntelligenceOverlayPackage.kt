/*
 * Registers the overlay view manager with React Native and contributes no native modules, so the
 * package adds only the overlay view.
 */
package com.priritix.agent

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PririTixIntelligenceOverlayPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    emptyList()

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(PririTixIntelligenceOverlayManager())
}
