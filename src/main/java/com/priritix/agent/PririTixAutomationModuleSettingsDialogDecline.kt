package com.priritix.agent

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent

import com.facebook.react.bridge.Promise

/**
 * Dialog click listener that forwards its captured state, plus the clicked dialog and button
 * index, to declineAccessibilityDisclosure.
 */
class PririTixAutomationModuleSettingsDialogDecline(
  private val confirmed: Boolean,
  private val activity: Activity,
  private val settingsIntent: Intent,
  private val action: String,
  private val fallbackIntent: Intent,
  private val fromForeground: Boolean,
  private val module: PririTixAutomationModule,
  private val promise: Promise
) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    module.declineAccessibilityDisclosure(confirmed, activity, settingsIntent, action, fallbackIntent, fromForeground, promise, dialog, which)
  }
}
