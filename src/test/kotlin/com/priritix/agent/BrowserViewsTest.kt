/*
 * Creates each WebView-based view manager through the host by view name, tag and props, then
 * checks what it builds. webView resolves a tag to its RNCWebViewWrapper's inner WebView. Loads
 * and events are checked through output and the renderer shadow's profile map. The HTML view's
 * served files and the overlay's presentation state are checked after requests and refreshes.
 */
package com.priritix.agent

import com.priritix.agent.host.ShadowRendererWebView
import com.reactnativecommunity.webview.RNCWebViewWrapper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view managers, each created through its package with its props. */
@RunWith(RobolectricTestRunner::class)
class BrowserViewsTest : BrowserHostTest() {
  private fun webView(tag: Int) = (host.context.uiManager.resolveView(tag) as RNCWebViewWrapper).webView

  @Test
  fun agentViewHasAProfileOfItsOwnUntilDropped() {
    host.execute("host.view \"PririTixAgentWebView\" 61 {\"source\":{\"uri\":\"https://example.org/a\"}}")
    host.execute("host.view \"PririTixAgentWebView\" 62 {}")
    val first = ShadowRendererWebView.profiles[webView(61)]!!
    // Two agent views get different profiles.
    assertTrue(first != ShadowRendererWebView.profiles[webView(62)])
    assertEquals("https://example.org/a", webView(61).url)
    assertTrue(output.any { it.startsWith("event topLoadingFinish 61") })
    PririTixAgentWebViewManager().onDropViewInstance(host.context.uiManager.resolveView(61) as RNCWebViewWrapper)
    // Dropping a view removes its profile from the ProfileStore.
    assertFalse(androidx.webkit.ProfileStore.getInstance().allProfileNames.contains(first))
  }

  @Test
  fun htmlViewServesOnlyItsLocalFiles() {
    File(app.filesDir, "priritix-files/doc/index.html").apply { parentFile!!.mkdirs(); writeText("<h1>Hi</h1>") }
    File(app.filesDir, "secret.txt").writeText("no")
    host.execute("host.view \"PririTixHtmlWebView\" 63 {\"previewNetworkEnabled\":false}")
    host.execute("host.request 63 \"https://priritix-html.invalid/doc/index.html\"")
    host.execute("host.request 63 \"https://priritix-html.invalid/../secret.txt\"")
    host.execute("host.request 63 \"https://example.org/\"")
    // The file under priritix-files is served with 200. A path that climbs out gets 404, and
    // another host gets 403 while the network is off.
    assertEquals(listOf("200 text/html <h1>Hi</h1>", "404 text/plain ", "403 text/plain "), output.filter { it.matches(Regex("^\\d{3} .*")) })
    host.execute("host.view \"PririTixHtmlWebView\" 64 {\"previewNetworkEnabled\":true}")
    host.execute("host.request 64 \"https://example.org/\"")
    // With previewNetworkEnabled, another host is left to the network.
    assertEquals("network", output.last())
  }

  @Test
  fun formulaViewIsTheAxisLockingWebView() {
    host.execute("host.view \"PririTixFormulaWebView\" 65 {}")
    assertTrue(webView(65) is PririTixFormulaWebView)
  }

  @Test
  fun overlayTellsItsViewportOnceAndRecordsItsGeometry() {
    host.execute("host.view \"PririTixIntelligenceOverlay\" 66 {\"active\":true}")
    val events = output.filter { it.startsWith("event topViewportChange 66") }
    assertEquals(1, events.size)
    // The one viewport event reports a width of 320.
    assertTrue("\"width\":320" in events.single())
    val overlay = host.context.uiManager.resolveView(66) as PririTixIntelligenceOverlayView
    overlay.scheduleRefresh()
    host.execute("host.wait 20")
    // A refresh with nothing changed sends no second event.
    assertEquals(1, output.count { it.startsWith("event topViewportChange 66") })
    assertEquals("inline", PririTixIntelligencePresentation.read(app).getString("state"))
    overlay.setOverlayActive(false)
    overlay.scheduleRefresh()
    host.execute("host.wait 20")
    // Turning the overlay off changes the stored state from inline to suspended.
    assertEquals("suspended", PririTixIntelligencePresentation.read(app).getString("state"))
  }
}
