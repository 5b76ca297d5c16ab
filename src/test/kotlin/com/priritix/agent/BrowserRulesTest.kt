/*
 * Checks the rules that the browser worker relies on. It covers which URLs may load, which
 * incoming messages the worker accepts, and which page replies count. It also covers request id
 * reuse and time budgets, how large payloads move through a file descriptor, and startup leases
 * under noBackupFilesDir. message builds a valid worker message from the tab's own identity and
 * client, and each test changes one field to see it refused. answered pairs a request with a page
 * reply; a reply with the wrong token or generation leaves the request to time out.
 */
package com.priritix.agent

import android.os.Bundle
import android.os.Message
import android.os.ParcelFileDescriptor
import android.os.Process
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the browser's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class BrowserRulesTest : BrowserHostTest() {
  @Test
  fun urlPolicyAllowsOnlyPublicWebAddresses() {
    // Allowed are public hosts and IP literals, an optional port and a trailing dot. Refused cases
    // include other schemes, user info, port 0, local names, underscores or a leading hyphen,
    // loopback and private addresses, an octet with a leading zero or above 255, and about: and
    // javascript: URLs.
    val allowed = listOf("https://example.org/", "http://shop.example.co.uk:8080/a?b", "https://example.org./", "http://93.184.216.34/", "https://[2606:2800:220:1::]/", "http://files.priritix.test:8089/r.txt")
    val refused = listOf(
      "ftp://example.org/", "https://user@example.org/", "https://example.org:0/", "http://localhost/", "http://a.localhost/",
      "http://printer.local/", "http://db.internal/", "http://bad_name.org/", "http://-x.org/", "http://127.0.0.1/", "http://10.1.2.3/",
      "http://192.168.1.1/", "http://172.16.0.1/", "http://100.64.0.1/", "http://169.254.1.1/", "http://224.0.0.1/", "http://010.1.2.3/",
      "http://256.1.2.3/", "https://[::1]/", "https://[fd00::1]/", "https://[2001:db8::1]/", "about:blank", "javascript:alert(1)",
    )
    allowed.forEach { assertTrue(it, PririTixBrowserUrlPolicy.allowed(it)) }
    refused.forEach { assertFalse(it, PririTixBrowserUrlPolicy.allowed(it)) }
    // about:blank passes only when allowBlank is set.
    assertTrue(PririTixBrowserUrlPolicy.allowed("about:blank", allowBlank = true))
  }

  /** A message to the worker as the app's side would send it, with what the test changes. */
  private fun message(id: String, tab: PririTixBrowserTab, change: Bundle.() -> Unit = {}) = Message.obtain().apply {
    // Every field that is filled here is one the worker checks: session, token, protocol 1, id and
    // method. sendingUid and replyTo below are set to match the tab as well.
    data = Bundle().apply {
      putString("session", tab.identity.getString("session"))
      putString("token", tab.identity.getString("token"))
      putInt("protocol", 1)
      putString("id", id)
      putString("method", "browser_command")
      putString("params", """{"operation":"interaction_state","params":{}}""")
      change()
    }
    replyTo = tab.client
    sendingUid = Process.myUid()
  }

  @Test
  fun workerTakesOnlyItsOwnSessionTokenUidAndClient() {
    open()
    val tab = PririTixBrowserSessionService.current!!
    // Each of a–e breaks exactly one rule: token, session, protocol, sending uid, or reply client.
    // Only f matches the tab in every field.
    tab.receive(message("a", tab) { putString("token", "0".repeat(64)) })
    tab.receive(message("b", tab) { putString("session", "other") })
    tab.receive(message("c", tab) { putInt("protocol", 2) })
    tab.receive(message("d", tab).apply { sendingUid = Process.myUid() + 1 })
    tab.receive(message("e", tab).apply { replyTo = android.os.Messenger(android.os.Handler(android.os.Looper.getMainLooper())) })
    tab.receive(message("f", tab))
    // Filtering to one-letter ids keeps just the ids sent in this test, so only f was taken.
    assertEquals(setOf("f"), tab.service.usedIds.filter { it.length == 1 }.toSet())
  }

  @Test
  fun pageRepliesCountOnlyWithTheRequestsTokenAndGeneration() {
    open()
    // A reply with a forged token does not count, so the read waits its 3000 ms budget and times
    // out.
    assertEquals("browser_request_timeout", answered(request("r1", "read", "{}", "3000"), reply("r1", """{"text":"x"}""", "\"forged\"")).code)
    // Turns the generation placeholder into 0, so the reply carries an old generation.
    val stale = reply("r2", """{"text":"x"}""").replace("\"generation\":\${generation}", "\"generation\":0")
    assertEquals("browser_request_timeout", answered(request("r2", "read", "{}", "3000"), stale).code)
    // An expected_native_generation that is not the tab's current one is refused at once as stale.
    assertEquals("browser_verification_stale", call(request("r3", "read", """{"expected_native_generation":7}""")).code)
  }

  @Test
  fun requestIdsAreSpentOnceAndBudgetsMustLeaveTimeToAnswer() {
    open()
    // The first wait returns after its 300 ms.
    assertEquals(300, value(call(request("x1", "wait", """{"timeout_ms":300}"""))).getInt("waited_ms"))
    // Reusing x1 after it finished is denied.
    assertEquals("browser_method_denied", call(request("x1", "wait", """{"timeout_ms":300}""")).code)
    host.start(request("x2", "wait", """{"timeout_ms":2000}"""))
    // Reusing x2 while it is still running is invalid.
    assertEquals("browser_request_invalid", call(request("x2", "wait", "{}")).code)
    // A 1500 ms budget leaves the snapshot no time to answer, so it times out.
    assertEquals("browser_request_timeout", call(request("x3", "snapshot", "{}", "1500")).code)
    // A fractional budget is rejected.
    assertEquals("browser_request_invalid", call(request("x4", "snapshot", "{}", "2.5")).code)
    assertEquals("browser_method_denied", call(request("x5", "evaluate", "{}")).code)
  }

  @Test
  fun largeParamsAndResultsTravelThroughAFileDescriptor() {
    val data = Bundle()
    // Up to 16384 characters stay inline in the bundle and no descriptor is returned.
    assertNull(PririTixBrowserTransport.attach(data, "params", "x".repeat(16384), app))
    assertEquals(16384, data.getString("params")!!.length)
    // 16385 characters move to a params_fd descriptor, and the params key is removed.
    val descriptor = PririTixBrowserTransport.attach(data, "params", "y".repeat(16385), app)!!
    assertFalse(data.containsKey("params"))
    assertEquals("y".repeat(16385), PririTixBrowserTransport.read(data.getParcelable<ParcelFileDescriptor>("params_fd")!!) { false })
    descriptor.close()
    open()
    val text = "z".repeat(20000)
    // 20000 characters exceed the limit both ways, yet the page's echo comes back whole.
    val found = answered(request("big", "find", JSONObject().put("text", text).toString(), "10000"), reply("big", JSONObject().put("echo", text).toString()))
    assertEquals(text, value(found).getString("echo"))
    val tab = PririTixBrowserSessionService.current!!
    // The page gets the request in chunks of at most 16384 characters.
    assertTrue(org.robolectric.Shadows.shadowOf(tab.webView).lastEvaluatedJavascript.contains("bridge.stage(\"big\",0,\"{\\\"text\\\":\\\"zzz"))
  }

  @Test
  fun startupIsClaimedOnceUnderLeasesThatCleanupReleases() {
    open()
    val root = File(app.noBackupFilesDir, "browser-process")
    // Opening wrote startup.json, marked claimed, with a deadline on the elapsedRealtime clock
    // that has not yet passed.
    val startup = JSONObject(File(root, "startup.json").readText())
    assertTrue(startup.getBoolean("claimed"))
    val session = startup.getString("session")
    assertTrue(startup.getLong("deadline") > android.os.SystemClock.elapsedRealtime())
    val lease = File(root, "$session.lock")
    // In one JVM, tryLock on a file region that this process already holds throws
    // OverlappingFileLockException. So the throw shows the session's lease is held.
    assertTrue(runCatching { RandomAccessFile(lease, "rw").use { it.channel.tryLock() } }.exceptionOrNull() is OverlappingFileLockException)
    call("PririTixBrowser.closeProcess \"h\" \"l\"")
    // Closing the process removes startup.json, the session's folder and its lock file.
    assertFalse(File(root, "startup.json").exists())
    assertFalse(File(root, session).exists())
    assertFalse("cleanup releases and removes the lease", lease.exists())
    // The next start removes an earlier worker's lease once it is free, with that worker's files.
    val stale = "11111111-1111-1111-1111-111111111111"
    // An unlocked lease and folder left under another session id.
    File(root, "$stale.lock").createNewFile()
    File(root, stale).mkdirs()
    // A new open cleans up the free lease and its folder. It also writes a new session into
    // startup.json.
    answered(
      "PririTixBrowser.openProcessSession \"h2\" \"l2\" null",
      """{"type":"priritix.browser.ready","token":${'$'}{token},"generation":${'$'}{generation},"url":${'$'}{url},"documentId":"d1","nonce":${'$'}{nonce},"origin":0,"domReady":true}""",
    )
    assertFalse(File(root, "$stale.lock").exists())
    assertFalse(File(root, stale).exists())
    assertNotEquals(session, JSONObject(File(root, "startup.json").readText()).getString("session"))
    call("PririTixBrowser.closeProcess \"h2\" \"l2\"")
  }
}
