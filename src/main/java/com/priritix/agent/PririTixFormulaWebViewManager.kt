package com.priritix.agent

import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewWrapper

/**
 * Registered as "PririTixFormulaWebView". It puts the axis-locking web view inside the standard
 * wrapper.
 */
class PririTixFormulaWebViewManager : RNCWebViewManager() {
  override fun getName(): String = "PririTixFormulaWebView"

  override fun createViewInstance(context: ThemedReactContext): RNCWebViewWrapper =
    super.createViewInstance(context, PririTixFormulaWebView(context))
}
