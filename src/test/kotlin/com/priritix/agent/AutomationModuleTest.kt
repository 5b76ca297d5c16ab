/*
 * Calls the automation module as JS does and checks both the returned maps and the side effects
 * seen through Host. Those side effects are output lines, started activities, notifications and
 * the phone task service's receipts. window() connects the accessibility service and then shows a
 * test window, which the click, swipe and snapshot tests need. Calls marked with "&" start without
 * waiting, so the test can answer dialogs or advance the main looper before checking settled and
 * value. disconnect() resets the static state that would otherwise leak into the next test.
 */
package com.priritix.agent

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.widget.ScrollView
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.priritix.agent.host.Host
import com.priritix.agent.host.HostPhone
import com.priritix.agent.host.HostPromise
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The automation module's jobs, called as JS calls them through the packages MainApplication registers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AutomationModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val output = mutableListOf<String>()
  private val host = Host(app) { output += it }

  /**
   * Throws if the line yields no promise, so each helper result is a real call.
   */
  private fun call(line: String): HostPromise = host.execute(line)!!

  private fun map(line: String) = call(line).value as ReadableMap

  /**
   * The default window has one "Allow" button and 40 rows; the service connects before the window
   * appears.
   */
  private fun window(spec: String = "{\"buttons\": [\"Allow\"], \"rows\": 40}") {
    host.execute("host.accessibility")
    host.execute("host.window $spec")
  }

  @After
  fun disconnect() {
    // Static state outlives a test in the same sandbox: the service and the phone's settings.
    PririTixAccessibilityService.instance?.onDestroy()
    // Stopping through the notification is the same path the user takes, and it clears the active
    // task id for the next test.
    PririTixPhoneTaskService.activeTaskId()?.let { host.execute("host.notification \"Stop\"") }
    HostPhone.foregroundAllowed = true
  }

  @Test
  fun accessibilitySetupAnswersOnDeclineAndOnceTheServiceConnects() {
    host.execute("host.window {}")
    // Starts without waiting so the disclosure dialog can be answered; "Cancel" settles it with a
    // declined reason.
    val declined = call("& PririTixAutomation.openAccessibilitySettings false")
    host.execute("host.press \"Cancel\"")
    assertEquals("accessibility_disclosure_declined", (declined.value as ReadableMap).getString("reason_code"))

    val agreed = call("& PririTixAutomation.openAccessibilitySettings false")
    host.execute("host.press \"Agree\"")
    assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    // Agreeing only opens the settings screen; the call stays pending until the service actually
    // connects on the next line.
    assertFalse(agreed.settled)
    host.execute("host.accessibility")
    assertTrue((agreed.value as ReadableMap).getBoolean("enabled"))
    // Once connected, no disclosure is needed.
    assertTrue(map("PririTixAutomation.openAccessibilitySettings false").getBoolean("enabled"))
  }

  @Test
  fun phoneTaskShowsProgressUntilStoppedFromItsNotification() {
    val steps = "\"steps\": [\"Open\", \"Search\", \"Call\"]"
    // completed_steps is the step count minus what remains: 3 − 2 = 1.
    val receipt = map("PririTixAutomation.runPhoneTask \"t1\" {\"title\": \"Book\", $steps, \"remaining\": [\"Search\", \"Call\"]}")
    assertTrue(receipt.getBoolean("active"))
    assertEquals(1, receipt.getInt("completed_steps"))
    assertEquals(listOf("notification Book: 1 of 3 steps done [Stop]"), HostPhone.notifications(app))
    // The same task id updates the existing task; with one step left, 3 − 1 = 2.
    assertEquals(2, map("PririTixAutomation.runPhoneTask \"t1\" {\"title\": \"Book\", $steps, \"remaining\": [\"Call\"]}").getInt("completed_steps"))

    host.execute("host.notification \"Stop\"")
    assertNull(PririTixPhoneTaskService.activeTaskId())
    // The receipt for t1 stays readable after the stop and reports it inactive.
    assertEquals(false, PririTixPhoneTaskService.agentReceipt("t1")["active"])
    assertEquals(emptyList<String>(), HostPhone.notifications(app))
  }

  @Test
  fun taskThatNeverBecomesActiveTimesOutAfterItsRetries() {
    // Keeps the task from ever becoming active, so only the receipt wait can end the call.
    HostPhone.foregroundAllowed = false
    val run = call("& PririTixAutomation.runPhoneTask \"t2\" {\"steps\": [\"One\"], \"retryOnFailure\": true, \"maxAttempts\": 2}")
    val looper = shadowOf(Looper.getMainLooper())
    // Eleven seconds outlast the first attempt, but with maxAttempts 2 the call must still be
    // waiting.
    looper.idleFor(Duration.ofSeconds(11))
    Host.idle()
    assertFalse("the retry keeps waiting", run.settled)
    // Another eleven seconds exhaust the second attempt, and the call fails with the receipt
    // timeout.
    looper.idleFor(Duration.ofSeconds(11))
    run.await()
    assertEquals("phone_task_receipt_timeout", run.code)
  }

  @Test
  fun confirmationsSettleOnceAndPauseTheOverlayMeanwhile() {
    host.execute("host.window {}")
    call("PririTixAutomation.runPhoneTask \"t3\" {\"steps\": [\"One\"], \"withOverlay\": true}")
    // Each confirmation expires after 60000 ms, and a pending one pauses the task's overlay.
    val first = call("& PririTixAutomation.confirmForegroundTool \"c1\" \"t3\" \"First?\" \"\" 60000")
    assertEquals(true, PririTixPhoneTaskService.agentReceipt("t3")["paused"])
    val second = call("& PririTixAutomation.confirmForegroundTool \"c2\" \"t3\" \"Second?\" \"\" 60000")
    // "OK" answers the newest dialog, so c2 settles while c1 stays open.
    host.execute("host.press \"OK\"")
    assertEquals("confirmed", second.value)
    assertFalse(first.settled)
    // The overlay stays paused while c1 is still pending.
    assertEquals(true, PririTixPhoneTaskService.agentReceipt("t3")["paused"])

    // The older one expires on its own, after the newer one cleared the module's state.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    first.await()
    assertEquals("expired", first.value)
    assertEquals(false, PririTixPhoneTaskService.agentReceipt("t3")["paused"])

    val third = call("& PririTixAutomation.confirmForegroundTool \"c3\" \"t3\" \"Third?\" \"\" 60000")
    // Stopping the task settles its pending confirmation as cancelled.
    host.execute("host.notification \"Stop\"")
    third.await()
    assertEquals("cancelled", third.value)
  }

  @Test
  fun actionsNeedTheServiceAndReportTheirStage() {
    // Before any service connects, the failure still carries a diagnostic stage.
    val off = map("PririTixAutomation.dispatchUiAction \"back\" null null")
    assertEquals("accessibility_service_unavailable", off.getString("reason_code"))
    assertEquals("ui_dispatch", off.getMap("native_diagnostic")!!.getString("stage"))

    window()
    assertEquals("node", map("PririTixAutomation.click {\"text\": \"Allow\"}").getString("method"))
    assertTrue("window: clicked Allow" in output)
    // The coordinates fall on the Allow button, so the gesture click also lands on it, as the
    // second output line shows.
    assertEquals("gesture", map("PririTixAutomation.click {\"x\": 160, \"y\": 25}").getString("method"))
    assertEquals(2, output.count { it == "window: clicked Allow" })
    assertEquals("click_target_not_found", map("PririTixAutomation.click {\"text\": \"Missing\"}").getString("reason_code"))

    val shot = map("PririTixAutomation.takeScreenshot")
    assertEquals("screenshot_capture", shot.getMap("native_diagnostic")!!.getString("stage"))
    // The returned URI's path points to a decodable image file whose width matches the reported
    // width.
    val image = BitmapFactory.decodeFile(Uri.parse(shot.getString("uri")).path)
    assertEquals(shot.getInt("width"), image.width)
    val snapshot = map("PririTixAutomation.dispatchUiAction \"snapshot\" null null").getArray("nodes") as ReadableArray
    assertTrue((0 until snapshot.size()).any { snapshot.getMap(it).getString("text") == "Allow" })
  }

  @Test
  fun swipesAreVerifiedUntilTheListEnds() {
    window()
    val first = map("PririTixAutomation.swipe \"up\"")
    assertTrue(first.getBoolean("moved"))
    assertFalse(first.getBoolean("at_boundary"))
    var last = first
    // Swipes until one reports the boundary or stops moving; the assertion after it expects the
    // boundary swipe itself to have moved.
    while (!last.getBoolean("at_boundary") && last.getBoolean("moved")) last = map("PririTixAutomation.swipe \"up\"")
    assertTrue("the swipe that reaches the end moved and says so", last.getBoolean("moved"))
    // Once the last scroll events are in, a gesture at the end cannot show movement.
    host.execute("host.wait 300")
    val beyond = map("PririTixAutomation.swipe \"up\"")
    assertFalse(beyond.getBoolean("ok"))
    assertEquals("scroll_not_verified", beyond.getString("reason_code"))
    assertEquals("swipe_direction_invalid", map("PririTixAutomation.swipe \"sideways\"").getString("reason_code"))
  }

  @Test
  fun scrollVerificationCountsOnlyEventsOfItsNodeThatAdvance() {
    window("{\"rows\": 40}")
    val service = PririTixAccessibilityService.instance!!
    // Breadth-first search from the root for the first ScrollView; if none exists, removeFirst
    // throws on the empty queue.
    val nodes = ArrayDeque(listOf(service.rootInActiveWindow!!))
    var target = nodes.first()
    while (target.className != ScrollView::class.java.name) {
      target = nodes.removeFirst()
      for (index in 0 until target.childCount) nodes.addLast(target.getChild(index))
    }
    // The movement window runs from 100 ms in the past to 900 ms ahead, so the event times used
    // below fall inside it.
    val now = SystemClock.uptimeMillis() - 100
    val movement = PririTixScrollVerification.Movement(target, "up", now, now + 1_000)
    // Builds a scroll event stamped with the target's package and window; with source false, no
    // source node is set.
    fun scrolled(y: Int, time: Long, source: Boolean = true) = AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED).apply {
      eventTime = time
      scrollY = y
      maxScrollY = 680
      packageName = target.packageName
      org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowAccessibilityRecord>(this).apply {
        if (source) setSourceNode(target)
        setWindowId(target.windowId)
      }
    }
    // Traced: 100 sets the baseline, 300 from no source and 300 at the same time are ignored, 50
    // goes backward, and 680 advances to maxScrollY, which marks the boundary.
    assertFalse("the first event is the baseline", movement.accept(scrolled(100, now)))
    assertFalse("an event from elsewhere", movement.accept(scrolled(300, now + 1, source = false)))
    assertFalse("an event that is not newer", movement.accept(scrolled(300, now)))
    assertFalse("content that went back", movement.accept(scrolled(50, now + 2)))
    assertTrue(movement.accept(scrolled(680, now + 3)))
    assertEquals("position", movement.verification)
    assertTrue(movement.atBoundary())
    movement.close()
    // A closed movement accepts nothing, even an advancing event.
    assertFalse("closed", movement.accept(scrolled(700, now + 4)))
  }

  @Test
  fun launchableAppsAreSortedAndCheckedForEnabled() {
    host.execute("host.install {\"package\": \"b.maps\", \"label\": \"maps\"}")
    host.execute("host.install {\"package\": \"a.atlas\", \"label\": \"Maps\"}")
    // A disabled app cannot be launched, so it is not listed.
    host.execute("host.install {\"package\": \"c.camera\", \"label\": \"Camera\", \"enabled\": false}")
    val apps = call("PririTixAutomation.listInstalledApps").value as ReadableArray
    // a.atlas comes first despite being installed second; the app's own packages are filtered out
    // before comparing.
    assertEquals(
      listOf("a.atlas", "b.maps"),
      (0 until apps.size()).map { apps.getMap(it).getString("packageName") }.filter { !it!!.startsWith("com.priritix") },
    )
    assertEquals(true, call("PririTixAutomation.isAppInstalled \"b.maps\"").value)
    assertEquals(false, call("PririTixAutomation.isAppInstalled \"c.camera\"").value)
    assertEquals(false, call("PririTixAutomation.isAppInstalled \"d.missing\"").value)
  }

  @Test
  fun geocodingGivesAtMostFivePlacesOrSaysItIsUnavailable() {
    // Seven places with latitudes 1 to 7, all at longitude 0.
    val places = (1..7).joinToString(",", "[", "]") { "{\"name\": \"Cafe $it\", \"line\": \"$it Main St\", \"latitude\": $it, \"longitude\": 0}" }
    host.execute("host.geocoder $places")
    val found = map("PririTixAutomation.geocodeAddress \"main st\"").getArray("results")!!
    // The results are capped at five of the seven places.
    assertEquals(5, found.size())
    assertEquals("1 Main St", found.getMap(0).getString("formattedAddress"))
    val near = map("PririTixAutomation.reverseGeocode 6.9 0").getArray("results")!!
    // At latitude 6.9, the first result is the place at 7.
    assertEquals("Cafe 7", near.getMap(0).getString("name"))
    // With no geocoder, the call answers with a reason code instead of failing.
    host.execute("host.geocoder null")
    assertEquals("geocoder_unavailable", map("PririTixAutomation.geocodeAddress \"main st\"").getString("reason_code"))
  }

  @Test
  fun pdfViewTellsWhenItLoadedOrFailed() {
    // Copies the sample PDF from the working directory into the cache so the view can open it by
    // file URI.
    val pdf = File(app.cacheDir, "invoice.pdf").also { File("examples/invoice.pdf").copyTo(it, overwrite = true) }
    host.execute("host.view \"PririTixPdfView\" 51 {\"source\": \"file://${pdf.path}\"}")
    host.execute("host.view \"PririTixPdfView\" 52 {\"source\": \"file://${pdf.path}.missing\"}")
    // Loading is asynchronous, and waiting lets both views emit their load or error events.
    host.execute("host.wait 1500")
    assertTrue(output.any { it.startsWith("event topPdfLoad 51 ") && "\"pageCount\":1" in it })
    assertTrue(output.any { it.startsWith("event topPdfError 52 ") && "pdf_open_failed" in it })
  }
}
