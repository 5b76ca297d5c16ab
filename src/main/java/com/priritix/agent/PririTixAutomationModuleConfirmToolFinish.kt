/*
 * Settles one confirmation a single time. The first outcome cancels the pending expiry runnable,
 * dismisses the dialog and clears the module's foreground confirmation fields. It then releases
 * the overlay pause lease and resolves the promise.
 */
package com.priritix.agent

import android.app.AlertDialog
import android.os.Handler

import com.facebook.react.bridge.Promise

import kotlin.jvm.internal.Ref

internal class PririTixAutomationModuleConfirmToolFinish(
  private val settled: Ref.BooleanRef,
  private val expiry: Ref.ObjectRef<Runnable?>,
  private val handler: Handler,
  private val dialog: Ref.ObjectRef<AlertDialog?>,
  private val module: PririTixAutomationModule,
  private val id: String,
  private val pause: PririTixPhoneTaskService.OverlayPauseLease?,
  private val promise: Promise
) : (String) -> Unit {
  override fun invoke(outcome: String) {
    // Only the first outcome settles the confirmation; later calls are ignored.
    if (!settled.element) {
      settled.element = true
      expiry.element?.let(handler::removeCallbacks)
      dialog.element?.dismiss()
      // Another confirmation may hold the foreground fields by now, so they are cleared only while
      // they still carry this id.
      if (module.foregroundConfirmationId == id) {
        module.foregroundConfirmationId = null
        module.foregroundConfirmationTask = null
        module.dismissForegroundConfirmation = null
      }
      // Released before resolving, so the overlay pause ends even if nothing awaits the promise.
      pause?.release()
      promise.resolve(outcome)
    }
  }
}
