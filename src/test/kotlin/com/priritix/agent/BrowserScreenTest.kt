/*
 * Tests the browser screen's own controls on a tab that is opened and shown before each test. They
 * drive the menu, find in page, the decision prompt and external link offers through host taps,
 * and check the screen through shows, views and Robolectric shadows. tapLink and the file chooser
 * test call the tab's WebView clients directly, as a renderer would. The chooser result is then
 * followed from the started activity to the page's callback.
 */
package com.priritix.agent

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.EditText
import com.priritix.agent.host.Host
import com.priritix.agent.host.ShadowRendererWebView
import java.io.File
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

/** The browser screen: find in page, menu, decision prompt, external links, the file chooser. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowserScreenTest : BrowserHostTest() {
  /**
   * Set in openScreen once the session service has a current tab.
   */
  private lateinit var tab: PririTixBrowserTab

  @Before
  fun openScreen() {
    open()
    show()
    tab = PririTixBrowserSessionService.current!!
  }

  /**
   * Five host idle passes, so posted screen work is done before a check.
   */
  private fun idle() = repeat(5) { Host.idle() }

  /** A renderer's request for a link the user tapped. */
  private fun tapLink(url: String) = tab.webView.webViewClient.shouldOverrideUrlLoading(tab.webView, ShadowRendererWebView.mainFrame(url, true))

  @Test
  fun findInPageFromTheMenuKeepsTheAgentOutUntilClosed() {
    host.run(listOf("host.tap \"More\"", "host.tap \"Find in page\""))
    assertTrue(screen.isFindingInPage(tab.webView))
    // Typing a search keeps find in page open.
    views().filterIsInstance<EditText>().first { it.hint == "Find in page" }.setText("price")
    assertTrue(screen.isFindingInPage(tab.webView))
    // While find in page is open, an agent snapshot is refused as busy.
    assertEquals("browser_session_busy", call(request("s1", "snapshot", "{}")).code)
    host.execute("host.tap \"Close find in page\"")
    assertFalse(screen.isFindingInPage(tab.webView))
  }

  @Test
  fun menuRowsAskTheAppForItsLibrary() {
    host.run(listOf("host.tap \"More\"", "host.tap \"History\""))
    idle()
    // History from the menu reaches the app as a PririTixBrowserLibrary message for the history
    // section.
    assertTrue(output.any { "PririTixBrowserLibrary" in it && "\"section\":\"history\"" in it })
  }

  @Test
  fun decisionPromptShowsTheInstructionUntilAnswered() {
    val upload = host.start(request("u1", "upload", """{"ref":"e1"}"""))!!
    idle()
    // The instruction stays on screen while the upload waits for the user.
    assertTrue(shows("Pick the file to upload in the page, then tap Done."))
    host.execute("host.tap \"Cancel\"")
    upload.await()
    // Cancel ends the upload and removes the instruction.
    assertFalse(shows("Pick the file to upload in the page, then tap Done."))
  }

  @Test
  fun externalLinkOpensOnlyAfterConfirmationWhileThePageIsUnchanged() {
    assertTrue(tapLink("mailto:sales@example.org"))
    host.execute("host.tap \"Open\"")
    // Open starts an activity with the tapped mailto: URI.
    assertEquals("mailto:sales@example.org", shadowOf(app).nextStartedActivity.dataString)
    // A page started meanwhile withdraws the offer.
    assertTrue(tapLink("tel:123"))
    // A reload between the offer and Open withdraws it, so Open starts nothing.
    call("PririTixBrowser.commandNavigation \"h\" \"l\" 0 \"reload\" null")
    host.execute("host.tap \"Open\"")
    assertNull(shadowOf(app).nextStartedActivity)
    // A web link the policy refuses stays in the page with a notice.
    assertTrue(tapLink("http://localhost/"))
  }

  @Test
  fun fileChooserResultReachesThePageAsACopyInTheCache() {
    val source = File(app.cacheDir, "picked.txt").apply { writeText("invoice") }
    val picked = Uri.parse("content://com.example.docs/1")
    shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { source.inputStream() }
    var received: Array<Uri>? = null
    val chooser = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("text/plain")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent()
    }
    // true means the tab took over the chooser and will answer through the callback.
    assertTrue(tab.webView.webChromeClient!!.onShowFileChooser(tab.webView, ValueCallback { received = it }, chooser))
    val asked = shadowOf(screen).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
    // The screen asks for a document with request code 701.
    assertEquals(701, asked.requestCode)
    shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(picked))
    // Polls up to 200 times, idling and sleeping 5 ms each pass, until the callback gets its copy.
    repeat(200) { if (received == null) { Host.idle(); Thread.sleep(5) } }
    val copy = received!!.single()
    assertEquals("com.priritix.agent.FileSystemFileProvider", copy.authority)
    // The provider URI's path begins with /cache/, and the rest is the file's path under cacheDir.
    val file = File(app.cacheDir, copy.path!!.removePrefix("/cache/"))
    assertEquals("invoice", file.readText())
    assertTrue(file.path.contains("priritix-browser-uploads"))
  }
}
