package com.priritix.agent

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.bridge.ReadableMap
import com.priritix.agent.host.Host
import com.priritix.agent.host.HostPromise
import com.priritix.agent.host.HostWorkerProcess
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment

/** Calls as JS makes them through the host stand-in, with the page answering as its script would. */
abstract class BrowserHostTest {
  protected val app = RuntimeEnvironment.getApplication()
  protected val output = mutableListOf<String>()
  protected val host = Host(app) { output += it }

  @After
  fun close() {
    host.execute("PririTixBrowser.closeProcess \"h\" \"l\"")
  }

  protected fun call(line: String): HostPromise = host.execute(line)!!

  /** Starts a call, lets the page answer as its script would, and waits for the call's answer. */
  protected fun answered(line: String, page: String): HostPromise = host.start(line)!!.also {
    host.execute("host.page $page")
    it.await()
  }

  protected fun reply(id: String, value: String, token: String = "${'$'}{token}") =
    """{"type":"priritix.browser.response","id":"$id","ok":true,"value":$value,"context":{"host":${'$'}{host},"generation":${'$'}{generation},"token":$token}}"""

  protected fun request(id: String, method: String, params: String, budget: String = "null") =
    "PririTixBrowser.requestProcess \"h\" \"l\" \"$id\" \"$method\" ${JSONObject.quote(params)} $budget"

  protected fun value(promise: HostPromise) = JSONObject(promise.value as String).getJSONObject("value")

  protected fun open(account: String = "null") = answered(
    "PririTixBrowser.openProcessSession \"h\" \"l\" $account",
    """{"type":"priritix.browser.ready","token":${'$'}{token},"generation":${'$'}{generation},"url":${'$'}{url},"documentId":"d1","nonce":${'$'}{nonce},"origin":0,"domReady":true}""",
  ).also { assertEquals(true, it.value) }

  /** The browser screen opens over an app screen that has the focus. */
  protected fun show() {
    host.execute("host.screen \"android.app.Activity\" \"${File(app.cacheDir, "app.png")}\"")
    assertEquals(true, (call("PririTixBrowser.showProcess \"h\" \"l\"").value as ReadableMap).getBoolean("presentation_changed"))
  }

  /** The browser screen that the second process shows. */
  protected val screen get() = HostWorkerProcess.activity(PririTixBrowserActivity::class.java) as PririTixBrowserActivity

  protected fun views(root: View = screen.window.decorView): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  protected fun shows(text: String) = views().any { it.isShown && (it as? TextView)?.text?.toString() == text }
}
