// Stand-in for the host that loads this code: React Native's JS runtime and native bridge
// (libreactnativejni, Hermes) cannot load on the JVM. It starts MainApplication under Robolectric,
// gives the packages a ReactApplicationContext (HostReactContext) and runs typed calls from a file
// or stdin (Host.kt), printing each Promise's answer and each event sent to JS.
// Usage: HostMain [file]
package com.priritix.agent.host

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

fun main(args: Array<String>) {
  args.firstOrNull()?.takeIf { it.isNotBlank() }?.let { System.setProperty(HostSession.INPUT, it) }
  val result = JUnitCore.runClasses(HostSession::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
