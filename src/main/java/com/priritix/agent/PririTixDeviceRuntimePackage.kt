/*
 * Registers the device runtime, chat storage and app update native modules with React Native and
 * provides no views.
 */
package com.priritix.agent

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PririTixDeviceRuntimePackage : ReactPackage {
    /**
     * Each call builds fresh instances, so the runtime module's init runs
     * DeviceRuntimeManager.initialize again.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(
        PririTixDeviceRuntimeModule(context),
        PririTixChatStorageModule(context),
        PririTixAppUpdateModule(context)
    )

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
