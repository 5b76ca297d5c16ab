/*
 * Runnable that holds every argument of one scheduled task run. When it runs, it passes them to
 * the module's runScheduledTask in the same order. The references are fixed when the object is
 * built, so the later call sees the same start time, flags, step and candidate lists, promise and
 * remaining list. The params map is held by reference, so any changes made to it after
 * construction still show up in the run.
 */
package com.priritix.agent

import com.facebook.react.bridge.Promise

import java.util.HashMap

class PririTixAutomationModuleRunTask(
  private val startTime: Long,
  private val restart: Boolean,
  private val module: PririTixAutomationModule,
  private val taskId: String,
  private val params: HashMap<*, *>,
  private val withOverlay: Boolean,
  private val steps: List<*>?,
  private val withFallback: Boolean,
  private val fallbackSteps: List<*>?,
  private val retryOnFailure: Boolean,
  private val candidates: List<*>?,
  private val resultItems: List<*>?,
  private val maxAttempts: Int,
  private val silent: Boolean,
  private val promise: Promise,
  private val remaining: List<String>
) : Runnable {
  override fun run() {
    module.runScheduledTask(
      startTime,
      restart,
      taskId,
      params,
      withOverlay,
      steps,
      withFallback,
      fallbackSteps,
      retryOnFailure,
      candidates,
      resultItems,
      maxAttempts,
      silent,
      promise,
      remaining
    )
  }
}
