/*
 * Registers the automation native module and the PDF view manager with React Native. Each call
 * builds new instances, and the module gets the given application context.
 */
package com.priritix.agent

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PririTixAutomationPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(PririTixAutomationModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(PririTixPdfViewManager())
}
