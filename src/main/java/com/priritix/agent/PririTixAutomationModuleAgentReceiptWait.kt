package com.priritix.agent

import android.os.Handler

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal class PririTixAutomationModuleAgentReceiptWait(
  private val taskId: String,
  private val handler: Handler,
  private val timeout: Runnable,
  private val promise: Promise
) : () -> Unit {
  override fun invoke() {
    // Any other value of active, including a missing key, leaves the promise pending.
    val receipt = PririTixPhoneTaskService.agentReceipt(taskId)
    // Resolve as soon as the task service reports the task as active.
    if (receipt["active"] == true) {
      // Removing the timeout keeps it from running once this promise is resolved.
      handler.removeCallbacks(timeout)
      promise.resolve(Arguments.makeNativeMap(receipt))
    }
  }
}
