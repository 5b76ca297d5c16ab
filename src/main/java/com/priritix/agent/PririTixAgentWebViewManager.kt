package com.priritix.agent

import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewWrapper

/**
 * Registered as "PririTixAgentWebView": the standard web view, bound to a WebView profile of its
 * own for as long as it lives, so a task's cookies and storage are kept apart and go with it.
 */
class PririTixAgentWebViewManager : RNCWebViewManager() {
  override fun getName(): String = "PririTixAgentWebView"

  override fun createViewInstance(context: ThemedReactContext): RNCWebViewWrapper =
    super.createViewInstance(context).also { PririTixBrowserProfiles.bind(it.webView) }

  /**
   * The profile is deleted once the view is destroyed, since a profile in use cannot go.
   */
  override fun onDropViewInstance(view: RNCWebViewWrapper) {
    super.onDropViewInstance(view)
    PririTixBrowserProfiles.closed(view.webView)
  }
}
