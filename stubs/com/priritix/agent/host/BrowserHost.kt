// Part of the host stand-in (see HostMain.kt): the `host.` lines for what the renderer and the rest
// of the phone do around the browser tab that the second process shows, each one thing and no more
// (it runs no page and parses no HTML):
package com.priritix.agent.host

import android.app.Application

class BrowserHost(private val application: Application, private val out: (String) -> Unit) {
  fun call(name: String, args: List<Any?>): Boolean {
    when (name) {
      else -> return false
    }
    return true
  }
}
