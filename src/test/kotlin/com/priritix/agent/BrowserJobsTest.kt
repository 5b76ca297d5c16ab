/*
 * Runs the browser's jobs against a worker in its second process, using the helpers inherited from
 * BrowserHostTest. Most tests call open() first, then send requestProcess lines built by request()
 * under a fresh id. When the page has to answer, answered() replays a page message built by
 * reply() and waits for the call. value() pulls the JSON value out of an answer. show() brings the
 * browser screen to the front for steps that need the user, and the base class's close() ends the
 * process after each test.
 */
package com.priritix.agent

import android.graphics.BitmapFactory
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import com.priritix.agent.host.Host
import java.io.File
import java.net.URI
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The browser's jobs, called as JS calls them, with the worker in its second process. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowserJobsTest : BrowserHostTest() {
  @Test
  fun accountsAreListedCreatedAndKeptWhileAWorkerUsesThem() {
    assertTrue((call("PririTixBrowser.accountCapabilities").value as ReadableMap).getBoolean("supported"))
    // ensureDefaultAccount returns the same account on a second call instead of creating another.
    val default = JSONObject(call("PririTixBrowser.ensureDefaultAccount").value as String)
    assertEquals(default.toString(), call("PririTixBrowser.ensureDefaultAccount").value)
    assertEquals("browser_account_name_invalid", call("PririTixBrowser.createAccount \"\"").code)
    // The name is trimmed, so " Work " is stored as "Work", and the list then holds the default
    // account and Work.
    val work = JSONObject(call("PririTixBrowser.createAccount \" Work \"").value as String)
    assertEquals("Work", work.getString("name"))
    assertEquals(2, org.json.JSONArray(call("PririTixBrowser.listAccounts").value as String).length())
    open("\"${work.getString("id")}\"")
    // An account in use by the open session cannot be deleted until that session closes.
    assertEquals("browser_account_busy", call("PririTixBrowser.deleteAccount \"${work.getString("id")}\"").code)
    call("PririTixBrowser.closeProcess \"h\" \"l\"")
    assertEquals(true, call("PririTixBrowser.deleteAccount \"${work.getString("id")}\"").value)
    assertEquals(1, org.json.JSONArray(call("PririTixBrowser.listAccounts").value as String).length())
  }

  @Test
  fun tabsOpenSwitchAndCloseAndRefuseLoopback() {
    open()
    var count = 0
    // Each tabs request gets a new id (t1, t2, …) from the counter; the action JSON is nested
    // under params.
    val tabs = { action: String -> request("t${++count}", "browser_command", """{"operation":"tabs","params":$action}""") }
    val created = value(call(tabs("""{"action":"new","url":"https://example.org/"}"""))).getString("created_tab_id")
    assertEquals(created, value(call(tabs("""{"action":"list"}"""))).getString("active_tab_id"))
    assertEquals("main", value(call(tabs("""{"action":"switch","tab_id":"main"}"""))).getString("active_tab_id"))
    // Closing the created tab leaves only "main".
    assertEquals(1, value(call(tabs("""{"action":"close","tab_id":"$created"}"""))).getJSONArray("tabs").length())
    // Loopback URLs are refused for new tabs.
    assertEquals("browser_public_url_required", call(tabs("""{"action":"new","url":"http://localhost/"}""")).code)
    assertTrue(output.any { "PririTixBrowserTabs" in it })
  }

  @Test
  fun navigationThatThePageNeverProvesEndsAtTheWatchdog() {
    open()
    val view = PririTixBrowserSessionService.current!!.webView
    // With a 3000 ms budget and no page proof, the call ends at the watchdog even though the load
    // was issued.
    assertEquals("browser_dom_ready_timeout", call(request("n1", "navigate", """{"url":"https://example.org/a"}""", "3000")).code)
    assertEquals("https://example.org/a", shadowOf(view).lastLoadedUrl)
    assertTrue(output.any { "PririTixBrowserNavigation" in it && "browser_dom_ready_timeout" in it })
  }

  @Test
  fun documentProofPollRetriesAfterTheViewBrieflyLeftItsUrl() {
    open()
    val tab = PririTixBrowserSessionService.current!!
    val view = tab.webView
    val url = "https://example.org/b"
    // A load whose visible commit the renderer does not report, so only the document proof commits it.
    shadowOf(view).pushEntryToHistory(url)
    view.webViewClient.onPageStarted(view, url, null)
    Host.idle()
    val first = shadowOf(view).lastEvaluatedJavascriptCallback
    // The proof's answer comes while a redirect briefly holds the view.
    shadowOf(view).pushEntryToHistory("https://example.org/redirect")
    // The probe's "null" answer arrives while the view shows the redirect URL, so this answer
    // cannot commit the page.
    first.onReceiveValue("null")
    shadowOf(view).pushEntryToHistory(url)
    // The view is back on the URL, and 100 ms on the main looper lets the poll send a new probe.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    val second = shadowOf(view).lastEvaluatedJavascriptCallback
    assertTrue(second !== first && "__priritixNativeDocumentIdentity" in shadowOf(view).lastEvaluatedJavascript)
    // An answer whose nonce matches the tab's documentStartNonce commits the URL.
    second.onReceiveValue(JSONObject.quote("""{"url":"$url","nonce":"${tab.documentStartNonce}","documentId":"d2","origin":1,"domReady":true}"""))
    assertEquals(url, tab.committedUrl)
  }

  @Test
  fun domRequestIsInjectedAndThePagesReplyReachesTheCaller() {
    open()
    // The page's reply is delivered through host.page and reaches the caller as the request's
    // value.
    val snapshot = answered(request("s1", "snapshot", "{}", "10000"), reply("s1", """{"elements":[{"ref":"e1"}]}"""))
    assertEquals("e1", value(snapshot).getJSONArray("elements").getJSONObject(0).getString("ref"))
    val click = answered(request("c1", "click", """{"ref":"e1"}""", "10000"), reply("c1", """{"ok":true,"dispatched":true}"""))
    assertTrue(value(click).getBoolean("dispatched"))
    val script = shadowOf(PririTixBrowserSessionService.current!!.webView).lastEvaluatedJavascript
    // The injected script passes the request's id, method and params straight to the page bridge.
    assertTrue(script.contains("bridge.run(\"c1\",\"click\",{\"ref\":\"e1\"}"))
  }

  @Test
  fun waitEndsAfterItsTimeOrWhenThePageFindsTheText() {
    open()
    // A wait with no text runs its full timeout and reports the time waited.
    assertEquals(250, value(call(request("w1", "wait", """{"timeout_ms":250}"""))).getInt("waited_ms"))
    val found = answered(request("w2", "wait", """{"text":"Total","timeout_ms":5000}"""), reply("w2", """{"ok":true,"verified":true}"""))
    assertTrue(value(found).getBoolean("found"))
    // With no page reply within 300 ms, a text wait fails with wait_timeout.
    assertEquals("wait_timeout", call(request("w3", "wait", """{"text":"Total","timeout_ms":300}""")).code)
  }

  @Test
  fun screenshotDrawsThePageAndBlacksOutWhatThePageMarks() {
    open()
    show()
    val view = PririTixBrowserSessionService.current!!.webView
    val shot = host.start(request("p1", "screenshot", "{}", "20000"))!!
    // The page reports its size and one rectangle, from (10,10) to (60,30), to black out.
    host.execute("host.page ${reply("p1", """{"url":"about:blank","blocked":false,"width":${view.width},"height":${view.height},"screenshot_id":"capture-7","rectangles":[{"x":10,"y":10,"width":50,"height":20}]}""")}")
    // Several idle passes let the capture's queued steps run before the validation probe is
    // checked.
    repeat(20) { Host.idle() }
    // The page vouches for its capture id.
    assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("validateCapture(\"capture-7\")"))
    // Answering true accepts the capture id, which lets the screenshot finish.
    shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("true")
    shot.await()
    val png = BitmapFactory.decodeFile(File(URI(value(shot).getString("uri"))).path)
    // (30,18) lies inside the marked rectangle, so the pixel is black.
    assertEquals(android.graphics.Color.BLACK, png.getPixel(30, 18))
    assertEquals(view.width, png.width)
  }

  @Test
  fun decisionsWaitForTheUserOnTheBrowserScreen() {
    open()
    // Without the browser screen in front, a takeover is refused.
    assertEquals("browser_needs_user_foreground", call(request("k0", "takeover", "{}")).code)
    show()
    val takeover = host.start(request("k1", "takeover", "{}"))!!
    host.execute("host.tap \"Done\"")
    takeover.await()
    assertTrue(value(takeover).getBoolean("user_completed"))
    val upload = host.start(request("u1", "upload", """{"ref":"e2"}"""))!!
    host.execute("host.tap \"Cancel\"")
    upload.await()
    // Cancelling the upload reports the cancellation as scoped to the file selection.
    assertEquals("file_selection", value(upload).getString("cancellation_scope"))
  }

  @Test
  fun commandsPreferencesPanelAndClose() {
    open()
    // Reports generation 1 for the session that open() created.
    assertEquals(1, JSONObject(call("PririTixBrowser.commandBrowser \"h\" \"l\" 0 \"interaction_state\" \"{}\"").value as String).getInt("generation"))
    assertEquals("browser_method_denied", call("PririTixBrowser.commandBrowser \"h\" \"l\" 0 \"shutdown\" \"{}\"").code)
    val state = JSONObject(call("PririTixBrowser.commandNavigation \"h\" \"l\" 0 \"reload\" null").value as String)
    assertTrue(state.getBoolean("humanLoading"))
    assertEquals(true, call("PririTixBrowser.setUIPreferences \"h\" \"l\" true").value)
    assertTrue(PririTixBrowserSessionService.current!!.hapticsEnabled)
    assertEquals(true, call("PririTixBrowser.setPanelVisible \"h\" \"l\" \"p\" true").value)
    // Cancelling with the matching lease succeeds, while the lease "x" is rejected as stale.
    assertEquals(true, call("PririTixBrowser.cancelProcess \"h\" \"l\" \"gone\"").value)
    assertEquals("browser_stale_host_lease", call("PririTixBrowser.cancelProcess \"h\" \"x\" \"gone\"").code)
    assertEquals(true, call("PririTixBrowser.closeProcess \"h\" \"l\"").value)
    // After closing, the same lease cannot open a session again, and the startup file is gone.
    assertEquals("browser_stale_host_lease", call("PririTixBrowser.openProcessSession \"h\" \"l\" null").code)
    assertFalse(File(app.noBackupFilesDir, "browser-process/startup.json").exists())
  }

  @Test
  fun endSessionAndPanelHiddenComeFromTheMenu() {
    open()
    show()
    // The taps run in order: the first menu hides the panel, and the second ends the session.
    host.run(listOf("host.tap \"More\"", "host.tap \"Back to chat\"", "host.tap \"More\"", "host.tap \"End browser session\""))
    // Flushes the main looper so the events from both menu choices are delivered.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(output.any { "PririTixBrowserPanelHidden" in it })
    assertTrue(output.any { "PririTixBrowserEndSession" in it })
  }

  @Test
  fun tabAndPublicDownloadsFetchFromThisMachine() {
    val site = File(app.cacheDir, "site").apply { mkdirs() }
    File(site, "r.txt").writeText("report")
    // Serves the site folder on port 8091 so the download fetches it over HTTP.
    host.execute("host.serve 8091 \"${site.path}\"")
    open()
    val file = File(URI(value(call(request("d1", "download", """{"url":"http://files.priritix.test:8091/r.txt"}""", "10000"))).getString("uri")))
    assertEquals("report", file.readText())
    // Tab downloads land under the cache's browser directory.
    assertTrue(file.path.startsWith(File(app.cacheDir, "priritix-browser").path))
    val public = call("PririTixBrowser.downloadPublic \"x\" \"http://files.priritix.test:8091/r.txt\" 0").value as ReadableMap
    // The byte count is six, the length of "report".
    assertEquals(6.0, public.getDouble("bytes"), 0.0)
    // The loopback address is refused for public downloads.
    assertEquals("browser_public_url_required", call("PririTixBrowser.downloadPublic \"y\" \"http://127.0.0.1:8091/r.txt\" 0").code)
  }

  @Test
  fun appFilesAreCapturedMaskedReleasedAndCleaned() {
    host.execute("host.view \"PririTixAgentWebView\" 51 {\"source\":{\"uri\":\"https://example.org/p\"}}")
    val policy = """{"url":"https://example.org/p","width":320,"height":470,"rectangles":[{"x":20,"y":40,"width":100,"height":30}]}"""
    // The policy marks (20,40) to (120,70), so pixel (60,55) must be black.
    val capture = call("PririTixBrowser.captureWebView \"c\" 51 $policy").value as ReadableMap
    val png = File(URI(capture.getString("uri")!!))
    assertEquals(android.graphics.Color.BLACK, BitmapFactory.decodeFile(png.path).getPixel(60, 55))
    // A URL that differs from the view's URL makes the capture invalid.
    assertEquals("browser_capture_invalid", call("PririTixBrowser.captureWebView \"d\" 51 ${policy.replace("/p\"", "/q\"")}").code)
    call("PririTixBrowser.cancel \"e\"")
    // After capture id "e" is cancelled, a capture under that id is refused.
    assertEquals("browser_capture_invalid", call("PririTixBrowser.captureWebView \"e\" 51 $policy").code)
    call("PririTixBrowser.finish \"e\"")
    call("PririTixBrowser.releaseFile \"file:///etc/hostname\"")
    // Releasing a file outside the app's capture folder leaves it in place.
    assertTrue(File("/etc/hostname").exists())
    call("PririTixBrowser.releaseFile \"${png.toURI()}\"")
    assertFalse(png.exists())
    // A capture file with a very old modification time, which cleanup is expected to delete.
    val old = File(app.cacheDir, "priritix-browser/00000000-0000-0000-0000-000000000000.png").apply { writeText("x"); setLastModified(1000) }
    call("PririTixBrowser.cleanup")
    assertFalse(old.exists())
  }
}
