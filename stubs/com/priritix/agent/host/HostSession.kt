// Part of the host stand-in (see HostMain.kt): the Robolectric sandbox the calls run in, with
// MainApplication started from the manifest as Android would start it.
package com.priritix.agent.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostSession {
  @Test
  fun run() {
    val lines = File(System.getProperty(INPUT, "/dev/stdin")).readLines()
    Host(RuntimeEnvironment.getApplication()) { println(it) }.run(lines)
  }

  companion object {
    const val INPUT = "priritix.host.input"
  }
}
