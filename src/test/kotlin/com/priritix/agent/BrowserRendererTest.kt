/*
 * Checks what the user and the page do on the browser screen, with the screen opened before every
 * test. Tests move through pages with visit, which sends a navigate request and then reports the
 * page as ready. After each navigation they read the WebView's url or the JSON from
 * commandNavigation. ready must follow each load, because the tab takes the next step only once
 * the new document reports ready. The document counter gives each ready report a fresh documentId
 * and origin.
 */
package com.priritix.agent

import com.priritix.agent.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the page and the user do on the browser screen: history, the address bar, links, windows, load errors, video. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowserRendererTest : BrowserHostTest() {
  /**
   * Raised by each ready(), so documentIds go r1, r2, … and never repeat within a test.
   */
  private var document = 0

  @Before
  fun openScreen() {
    open()
    show()
  }

  private val tab get() = PririTixBrowserSessionService.current!!

  /** The page that just loaded says it is ready. */
  private fun ready() = host.execute(
    "host.page " + """{"type":"priritix.browser.ready","token":${'$'}{token},"generation":${'$'}{generation},"url":${'$'}{url},"documentId":"r${++document}","nonce":${'$'}{nonce},"origin":$document,"domReady":true}""",
  )

  /**
   * Reads the JSON that commandNavigation returns for the action, such as the url and the
   * canGoBack and canGoForward flags.
   */
  private fun navigation(action: String) = JSONObject(call("PririTixBrowser.commandNavigation \"h\" \"l\" 0 \"$action\" null").value as String)

  private fun visit(url: String) {
    // The request id uses document before ready() raises it, so the first visit is "v0" and the
    // next "v1". The "4000" argument is the request's time budget.
    call(request("v$document", "navigate", JSONObject().put("url", url).toString(), "4000"))
    ready()
  }

  @Test
  fun backAndForwardMoveThroughThePagesTheTabLoaded() {
    visit("https://example.com/one")
    visit("https://example.com/two")
    val back = navigation("back")
    assertEquals("https://example.com/one", back.getString("url"))
    assertTrue(back.getBoolean("canGoForward"))
    // The back load must report ready before Forward can act on it.
    ready()
    host.execute("host.tap \"Forward\"")
    assertEquals("https://example.com/two", tab.webView.url)
    ready()
    // Going back as an agent request, manual_navigation, lands on the same page as the menu's
    // back.
    host.execute(request("m1", "manual_navigation", """{"action":"back"}"""))
    assertEquals("https://example.com/one", tab.webView.url)
    ready()
    assertFalse(navigation("back").getBoolean("canGoBack"))
  }

  @Test
  fun theAddressBarOpensWebAddressesOnly() {
    host.run(listOf("host.type \"Search or enter address\" \"example.org/typed\"", "host.tap \"Go\""))
    // A typed address with no scheme opens as https.
    assertEquals("https://example.org/typed", tab.webView.url)
    ready()
    host.run(listOf("host.type \"Search or enter address\" \"http://127.0.0.1/\"", "host.tap \"Go\""))
    // A refused address shows a toast and leaves the current page loaded.
    assertEquals("Only web addresses open here.", ShadowToast.getTextOfLatestToast())
    assertEquals("https://example.org/typed", tab.webView.url)
  }

  @Test
  fun linksLoadAsTheUsersNavigationOrAreRefused() {
    host.execute("host.link \"https://example.net/linked\"")
    assertEquals("https://example.net/linked", tab.webView.url)
    // The app is told of the new load. The url appears with its slash escaped, as \/ in the JSON.
    assertTrue(output.any { "PririTixBrowserNavigation" in it && "example.net\\/linked" in it && "\"loading\":true" in it })
    ready()
    host.execute("host.link \"http://localhost/admin\"")
    assertTrue("link: blocked http://localhost/admin" in output)
    assertEquals("https://example.net/linked", tab.webView.url)
  }

  @Test
  fun onlyGestureLinksWithAnotherAppsSchemeAreOffered() {
    for (url in listOf("javascript:alert(1)", "data:text/html,x", "file:///etc/hosts", "about:blank")) {
      host.execute("host.link ${JSONObject.quote(url)}")
      // The url is the assertion message, so a failure names which scheme still opened a dialog.
      assertNull(url, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
    }
    host.execute("host.link \"tel:+15551234\"")
    // A tel: link does open a dialog, but cancelling it starts no activity.
    host.execute("host.tap \"Cancel\"")
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun aWindowThePageOpensBecomesATabWithItsFirstPage() {
    host.execute("host.openWindow \"https://example.net/window\"")
    assertTrue("window: opened" in output)
    ready()
    val tabs = value(call(request("t1", "browser_command", """{"operation":"tabs","params":{"action":"list"}}"""))).getJSONArray("tabs")
    // The window the page opened is the second tab and already has its first page.
    assertEquals(2, tabs.length())
    assertEquals("https://example.net/window", tabs.getJSONObject(1).getString("url"))
  }

  @Test
  fun loadErrorsShowTheirPanelAndTryAgainReloads() {
    visit("https://example.com/one")
    for ((kind, text) in listOf("failed" to "This page could not be loaded.", "http" to "The site answered with an error.", "tls" to "The connection to this site is not secure.")) {
      host.execute("host.loadError \"$kind\"")
      // Five idle passes let the error panel appear before it is checked.
      repeat(5) { Host.idle() }
      assertTrue(kind, shows(text))
      host.execute("host.tap \"Try again\"")
      ready()
      // Try again reloads, and the panel is gone once the new load reports ready.
      assertFalse(kind, shows(text))
    }
  }

  @Test
  fun fullScreenVideoShowsOverThePageUntilBack() {
    host.execute("host.fullscreen")
    assertTrue(screen.hasFullscreenVideo(tab.webView))
    host.execute("host.back")
    assertFalse(screen.hasFullscreenVideo(tab.webView))
    assertTrue("video: left full screen" in output)
  }
}
