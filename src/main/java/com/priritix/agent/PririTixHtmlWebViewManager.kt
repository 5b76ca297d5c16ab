package com.priritix.agent

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.reactnativecommunity.webview.RNCWebViewClient
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewWrapper

/**
 * Registered as "PririTixHtmlWebView": shows HTML from the app's files at
 * https://priritix-html.invalid/, each request answered by the view's localResource.
 */
class PririTixHtmlWebViewManager : RNCWebViewManager() {
  override fun getName(): String = "PririTixHtmlWebView"

  override fun createViewInstance(context: ThemedReactContext): RNCWebViewWrapper =
    super.createViewInstance(context, PririTixHtmlWebView(context))

  override fun addEventEmitters(reactContext: ThemedReactContext, viewWrapper: RNCWebViewWrapper) {
    viewWrapper.webView.webViewClient = object : RNCWebViewClient() {
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        (view as PririTixHtmlWebView).localResource(request)
    }
  }

  /**
   * Lets the preview load https resources from the network besides the local files.
   */
  @ReactProp(name = "previewNetworkEnabled")
  fun setPreviewNetworkEnabled(view: RNCWebViewWrapper, enabled: Boolean) {
    (view.webView as PririTixHtmlWebView).previewNetworkEnabled = enabled
  }
}
