/*
 * Registers the browser native module and three web view managers (agent, formula and HTML) with
 * React Native. Each call creates new instances, and the module gets the passed application
 * context.
 */
package com.priritix.agent

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PririTixBrowserPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(PririTixBrowserModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(
            PririTixAgentWebViewManager(),
            PririTixFormulaWebViewManager(),
            PririTixHtmlWebViewManager(),
        )
}
